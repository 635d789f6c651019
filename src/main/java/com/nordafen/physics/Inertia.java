/*
 * A Simulation whose velocity vector, starting at zero, AbstractPoint3D.update adds to every
 * point's offset.
 */
package com.nordafen.physics;

public class Inertia extends Simulation {
    protected float
            velocityX = 0f,
            velocityY = 0f,
            velocityZ = 0f;

    public Inertia(Updater[] updaters, float damping, long timeStamp) {
        super(updaters, damping, timeStamp);
    }
}
