/*
 * Particle callback that, when run, schedules another spark burst at the same badge position.
 */
package com.torderen.tangram.board;

import com.torderen.GameHost;

class SparkCallback implements GameHost.Task2 {
    final SparkBurst burst;

    SparkCallback(SparkBurst burst) {
        this.burst = burst;
    }

    @Override
    public void run() {
        burst.game.scheduleSparks(burst.x, burst.y);
    }
}
