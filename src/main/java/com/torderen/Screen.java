/*
 * Base class for screens driven by the render loop. Each pass calls update and then render, and
 * show and hide handle changes of screen. toString returns the ScreenFactory name. handleBack lets
 * an open settings fragment take a back press first. ScreenFragment describes a component with its
 * own update, render and show/hide cycle that a screen can host, such as FragmentHolderScreen's
 * fragment.
 */
package com.torderen;

import android.graphics.Bitmap;

import com.torderen.tangram.ScreenFactory.ScreenName;
import com.torderen.tangram.settings.SettingsFragment;

public abstract class Screen {
    public abstract void update(double timestep);
    /**
     * Returns whether the buffer changed. On false, GRendererView posts only a one-pixel frame.
     */
    public abstract boolean render(double timestep, Bitmap backbuffer);

    public abstract void hide(boolean animated);
    public abstract void show();

    public boolean isOverlay() {
        return false;
    }

    public abstract ScreenName getScreenName();

    @Override
    public String toString() {
        return getScreenName().name();
    }

    public boolean handleBack(GameHost host) {
        // Returns true only when a settings fragment was hidden, so subclasses treat the back
        // press as consumed.
        if (SettingsFragment.hideSettingsFragment(host)) {
            return true;
        }
        return false;
    }

    public static interface ScreenFragment {
        public static enum FragmentPhase {
            HIDDEN,
            IN_ANIM,
            SHOW,
            OUT_ANIM;
        }

        public void setBuffer(Bitmap bitmap);
        public void setInput(GRendererView.InputEvents input);
        public boolean render(double timestep, Bitmap backbuffer, boolean showTop);
        public boolean isPaused();
        public void update(double timestep);

        public boolean show();
        public boolean hide(boolean animated);
        public boolean isActive();

    }
}
