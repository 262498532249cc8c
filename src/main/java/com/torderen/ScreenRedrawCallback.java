/*
 * Fades the screen back in; ScreenChangeFinisher registers it to run once on the next drawn frame.
 */
package com.torderen;

import com.torderen.util.UiUtils;

class ScreenRedrawCallback implements GameHost.Task2 {
	final ScreenChangeFinisher finisher;
	ScreenRedrawCallback(ScreenChangeFinisher finisher) {
		this.finisher = finisher;
	}
	@Override
	public void run() {
		UiUtils.fadeScreen(false, finisher.task.activity, null);
	}
}
