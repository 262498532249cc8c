/*
 * Ends a LayoutFader animation. After a fade-out it hides the layout with GONE, and in either
 * direction it posts the fader's task 5 ms later on the main thread, with no screen-change check.
 */
package com.torderen.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.LinearLayout;

class FadeListener extends AnimatorListenerAdapter {
	final LayoutFader   fader;
	final LinearLayout  layout;

	FadeListener(LayoutFader fader, LinearLayout layout) {
		this.fader  = fader;
		this.layout = layout;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (!fader.fadeIn) {
			layout.setVisibility(LinearLayout.GONE);
		}
		if (fader.task != null) {
			UiUtils.postDelayed(fader.task, 5, false, fader.host);
		}
	}
}
