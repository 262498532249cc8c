package com.torderen;

import com.torderen.util.UiUtils;

/**
 * Runs on the UI thread: installs the new screen, fading out the previous one first if there is one.
 */
class ScreenChangeTask implements Runnable {
    final com.torderen.tangram.ScreenFactory.ScreenName screenName;
    final AbGActivity activity;
    final Screen newScreen;
    final Screen previousScreen;
    final boolean animated;

    ScreenChangeTask(AbGActivity activity, com.torderen.tangram.ScreenFactory.ScreenName screenName, Screen previousScreen, boolean animated, Screen newScreen) {
        this.activity = activity;
        this.screenName = screenName;
        this.previousScreen = previousScreen;
        this.animated = animated;
        this.newScreen = newScreen;
    }

    @Override
    public void run() {
        // the comparison result is not used
        for (Screen s : activity.screenHistory) {
            screenName.equals(s.getScreenName());
        }
        final GameHost.Task2 finalizer = new ScreenChangeFinisher (this);

        if (previousScreen == null) {
            finalizer.run();
        } else {
            UiUtils.fadeScreen(true, activity, finalizer);
        }
    }
}
