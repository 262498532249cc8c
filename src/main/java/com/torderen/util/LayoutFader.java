/*
 * Fades the screen-transformation layout in or out on the thread that runs it, which
 * UiUtils.fadeScreen makes the UI thread. A fade-in makes the layout visible first, then takes
 * alpha from 0 to 1 over 150 ms while accelerating. A fade-out goes from 1 to 0 over 250 ms while
 * decelerating. When either ends, FadeListener hides the layout if needed and runs the follow-up
 * task.
 */
package com.torderen.util;

import android.animation.ObjectAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.torderen.GameHost;
import com.torderen.tangram.R;

final class LayoutFader implements Runnable {
	final GameHost      host;
	final boolean       fadeIn;
	final GameHost.Task2 task;

	LayoutFader(GameHost host, boolean fadeIn, GameHost.Task2 task) {
		this.host   = host;
		this.fadeIn = fadeIn;
		this.task   = task;
	}

	@Override
	public void run() {
		LinearLayout layout = (LinearLayout) host.getActivity().findViewById(R.id.layouForScreenTranformations);
		FadeListener listener = new FadeListener(this, layout);

		if (fadeIn) layout.setVisibility(LinearLayout.VISIBLE);
		ObjectAnimator anim = ObjectAnimator.ofFloat(layout, "alpha", fadeIn ? 0.0f : 1.0f, fadeIn ? 1.0f : 0.0f);
		anim.setDuration(fadeIn ? 150 : 250);
		anim.addListener(listener);
		anim.setInterpolator(fadeIn ? new AccelerateInterpolator() : new DecelerateInterpolator());
		anim.start();
	}
}
