/*
 * Shows a full-screen promotion: show inflates the promo layout and raises a flag, render then
 * paints the promo image once into the frame buffer, and update turns taps on a circular button or
 * a top band into opening a store page. Analytics events are logged only on the first opening of
 * the screen and the first store opening from it, each guarded by a stored boolean preference.
 * hide removes the inflated layout again.
 */
package com.torderen.tangram.screen;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.Screen;
import com.torderen.tangram.R;
import com.torderen.tangram.ScreenFactory;
import com.torderen.tangram.TangramResources;
import com.torderen.util.AnalyticsManager;
import com.torderen.util.CanvasDraw;
import com.torderen.util.Point;
import com.torderen.util.RatingAndIntegrity;
import com.torderen.util.UiUtils;

import java.util.ArrayList;

public class PromoScreen extends Screen {
    private final TangramResources resources;
    private final GameHost host;
    private Canvas canvas;
    /**
     * Raised by show and cleared by render right after its single draw of the image.
     */
    private volatile boolean pendingDraw;
    private final Point buttonPosition;
    private final float buttonRadius;
    private final float topBound;
    private final float bottomBound;

    public PromoScreen(GameHost host) {
        this.host = host;
        pendingDraw = false;
        resources = TangramResources.getInstance();
        // Scale of the layout without ads; here it sizes only the button radius, e.g. s = 1.5
        // gives a radius of 120.
        final float s = UiUtils.getScale(UiUtils.AdState.ADS_NEVER_SHOWN);
        buttonPosition = UiUtils.toLayoutPoint(new Point(240, 692));
        buttonRadius = 80*s;
        // topBound and bottomBound are the layout y values of design rows 10 and 110, bounding the
        // horizontal band that also opens the store.
        topBound = UiUtils.toLayoutPoint(new Point(240, 10)).y;
        bottomBound = UiUtils.toLayoutPoint(new Point(240, 110)).y;
    }

    @Override
    public boolean render(double deltaMS, Bitmap buffer) {
        // The Canvas wraps the first buffer passed in and is reused, so every later frame draws
        // into that same bitmap.
        if (canvas == null) { canvas = new Canvas(buffer); }

        // The image is drawn only once after show sets the flag; later frames return false
        // because nothing changed.
        if (pendingDraw) {
            CanvasDraw.drawBitmapCenteredAt(canvas, resources.flowPromoImage,
                    UiUtils.toLayoutPoint(new Point(240, 360)));
            pendingDraw = false;
            return true;
        }
        return false;
    }

    @Override
    public void hide(boolean isPauseEvent) {
        UiUtils.removeViewById(host.getActivity(), R.id.promo_root);
    }

    @Override
    public void update(double deltaMS) {
        // All pending touches are taken and the queue cleared on each update, so events do not
        // pile up while this screen is shown.
        ArrayList<GRendererView.InputEvents.TouchEvent> events = host.getInputEvents().drainTouches();
        host.getInputEvents().clear();
        if (events.size() > 0) {
            for (GRendererView.InputEvents.TouchEvent event : events) {
                if (event.action == GRendererView.InputEvents.TouchAction.DOWN) {
                    // a tap on the button or inside the top band opens the store page
                    if (Point.distanceSquared(event.toPoint(), buttonPosition) < buttonRadius*buttonRadius
                            || event.toPoint().y > topBound && event.toPoint().y < bottomBound)
                    {
                        // Since && binds tighter than ||, this runs for a tap inside the circle,
                        // or for one whose y lies strictly between topBound and bottomBound at any
                        // x; each such DOWN in one batch opens the page again.
                        RatingAndIntegrity.openRatingPageFor(host, "com.torderen.flow.free.connect.pipe",
                                "&referrer=utm_source%3Dtangrammaster%26utm_content%3Dcont1%26utm_campaign%3Dcamp1");
                        // Once the preference is set, later taps still open the page but log
                        // nothing.
                        if (!host.getState().getPreferences().getBoolean("prefOpenedConnectTheDotsFromPromoScreen", false)) {
                            AnalyticsManager.logEvent("Opened 'Connect The Dots' in Play Store");
                            host.getState().getPreferences().setBoolean("prefOpenedConnectTheDotsFromPromoScreen", true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public ScreenFactory.ScreenName getScreenName() {
        return ScreenFactory.ScreenName.PROMO;
    }

    @Override
    public void show() {
        UiUtils.fadeInView(host.getActivity(), R.layout.promo);
        // Makes the next render call paint the image once.
        pendingDraw = true;
        if (!host.getState().getPreferences().getBoolean("prefOpenedPromoScreen", false)) {
            AnalyticsManager.logEvent("Opened PromoScreen");
            host.getState().getPreferences().setBoolean("prefOpenedPromoScreen", true);
        }
    }
}
