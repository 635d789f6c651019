/*
 * Holds the updaters and a shared damping factor. step calls every updater in array order with the
 * elapsed time and its square.
 */
package com.nordafen.physics;

import com.nordafen.util.Logger.LogTag;

public class Simulation {
    private static final LogTag LOG = new LogTag("Physics");
    public final Updater updaters[];
    public final float damping;
    public final long timeStamp;

    public Simulation(Updater updaters[], float damping, long timeStamp) {
        this.updaters = updaters;
        this.damping = damping;
        this.timeStamp = timeStamp;
    }

    public void step(long delta) {
        // Divides by 10^9, so delta is read as nanoseconds. For example, 16,000,000 gives 0.016 s
        // and a square of 0.000256.
        final float deltaTime = (delta / 1000f / 1000f / 1000f);
        final float deltaTimeSquared = deltaTime*deltaTime;

        for (Updater u : this.updaters) {
            u.update(this, deltaTime, deltaTimeSquared);
        }
    }

    public interface Updater {
        public void update(Simulation sim, float deltaTime, float deltaTimeSquared);
    }
}
