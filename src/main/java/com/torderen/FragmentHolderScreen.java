/*
 * Hosts one ScreenFragment as a full screen. update passes the host's input events to the fragment
 * and advances it, and render draws it into the back buffer. Once the fragment reports it is
 * inactive, render drops it and asks the host to end the fragment. A fragment must be set with
 * setScreenFragment before render has anything to draw. Back goes first to the base screen
 * handling and then hides the fragment without animation.
 */
package com.torderen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.tangram.ScreenFactory;

public class FragmentHolderScreen extends Screen {
    private Screen.ScreenFragment fragment;
    private final GameHost host;
    private Canvas canvas;

    public FragmentHolderScreen(GameHost host) {
        this.host = host;
    }

    @Override
    public boolean render(double timestep, Bitmap backbuffer) {
        if (canvas == null)
            canvas = new Canvas(backbuffer);
        // With no fragment, or an inactive one, each call asks the host to end the fragment and
        // reports nothing updated.
        if (fragment == null || !fragment.isActive()) {
            host.endFragment();
            return false;
        }
        boolean updated = fragment.render(timestep, backbuffer, false);
        // Checked again after rendering, since the fragment may become inactive during this
        // render; clearing the field sends later calls to the early exit above.
        if (!fragment.isActive()) {
            fragment = null;
            host.endFragment();
        }
        return updated;
    }

    @Override
    public boolean handleBack(GameHost host) {
        if (super.handleBack(host))
            return true;
        if (fragment != null) {
            fragment.hide(false);
            return true;
        }
        return false;
    }

    @Override
    public void hide(boolean animated) {
        if (fragment != null) {
            // The fragment is always hidden with animation, whatever the argument. Once it is
            // forgotten, show does nothing until a new fragment is set.
            fragment.hide(true);
            fragment = null;
        }
    }

    @Override
    public void show() {
        if (fragment != null)
            fragment.show();
    }

    @Override
    public void update(double timestep) {
        if (fragment != null) {
            fragment.setInput(host.getInputEvents());
            fragment.update(timestep);
        }
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.FREGMENT_HOLDER;
    }

    public void setScreenFragment(Screen.ScreenFragment screen) {
        // Null is rejected. Any previous fragment is hidden with animation before it is replaced.
        if (screen == null)
            throw new IllegalStateException();
        if (fragment != null) {
            fragment.hide(true);
        }
        fragment = screen;
    }
}
