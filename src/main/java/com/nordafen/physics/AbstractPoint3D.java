/*
 * Moves a point by one Verlet-style step each time Simulation.step calls update. The new position
 * is the current one, plus the damped displacement since the last step, plus 0.5·dt²/mass times
 * the sum of the stored offset and the simulation's velocity. The simulation passed in must be an
 * Inertia, because its velocity fields are read through a cast. lastX/Y/Z hold the previous
 * position, while offsets persist across steps: setOffset replaces them and applyForce adds force
 * divided by mass.
 */
package com.nordafen.physics;

import com.nordafen.util.Logger.LogTag;

public abstract class AbstractPoint3D implements Simulation.Updater, Point3D {
    private static final LogTag LOG = new LogTag("Point3DBase");
    protected float lastX, lastY, lastZ;
    protected float
        offsetX = 0f,
        offsetY = 0f,
        offsetZ = 0f;

    @Override
    public void update(Simulation sim, float dt, float dtSquared) {
        final float currX = getX();
        final float currY = getY();
        final float currZ = getZ();
        final float prevX = lastX;
        final float prevY = lastY;
        final float prevZ = lastZ;

        // The current position must be saved before setPosition so the next step measures its
        // displacement from this step's start.
        lastX = currX;
        lastY = currY;
        lastZ = currZ;

        // For example, with dt² 0.01 and mass 2 the factor is 0.0025. With damping 1, current 1,
        // previous 0.9, offset 4 and velocity 0, the new x is 1 + 0.1 + 0.01 = 1.11.
        final float massFactor = 0.5f * dtSquared / getMass();

        this.setPosition(
                (currX + sim.damping * (currX - prevX)) + massFactor * (offsetX + ((Inertia)sim).velocityX),
                (currY + sim.damping * (currY - prevY)) + massFactor * (offsetY + ((Inertia)sim).velocityY),
                (currZ + sim.damping * (currZ - prevZ)) + massFactor * (offsetZ + ((Inertia)sim).velocityZ)
        );
    }

    public void setOffset(float x, float y, float z) {
        this.offsetX = x;
        this.offsetY = y;
        this.offsetZ = z;
    }

    /**
     * update never clears the offsets, so forces added here keep acting on every later step until
     * setOffset overwrites them.
     */
    public void applyForce(float fx, float fy, float fz) {
        final float m = getMass();
        offsetX += fx / m;
        offsetY += fy / m;
        offsetZ += fz / m;
    }
}
