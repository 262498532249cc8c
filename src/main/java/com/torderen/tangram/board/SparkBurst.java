/*
 * Delayed event that adds one spark particle at a random point around the centre of the badge
 * whose top-left corner is (x, y). The particle carries a SparkCallback that schedules another
 * burst at the same spot.
 */
package com.torderen.tangram.board;

import com.torderen.particles.SpriteParticle;
import com.torderen.tangram.TangramResources;
import com.torderen.util.EventScheduler;
import com.torderen.util.Point;

class SparkBurst implements EventScheduler.ScheduledEvent {
    final TangramGame game;
    final float x, y;

    SparkBurst(TangramGame game, float x, float y) {
        this.game = game;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        // Random spark position around the badge centre
        double angle = Math.random() * Math.PI * 2, distance = (1 - Math.random() * Math.random()) * 0.16 * game.badgeBitmap.getWidth();
        // Distance is at most 0.16 of the badge width, e.g. 16 for width 100, and averages three
        // quarters of that bound because the product of two randoms is usually small.
        double tx = x + game.badgeBitmap.getWidth() / 2 + Math.cos(angle) * distance;
        double ty = y + game.badgeBitmap.getHeight() / 2 + Math.sin(angle) * distance;
        game.particles.add(new SpriteParticle(game.resources.scaleX, new Point(tx, ty), 15.0F, 40.0F, 2700.0F, 0.5F,
                1.0995574F, game.sparkSprite, TangramResources.getInstance().shineYellow, new SparkCallback(this)));
    }
}
