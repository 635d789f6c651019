/*
 * Position and mass accessors that AbstractPoint3D.update reads and writes on every step.
 */
package com.nordafen.physics;

public interface Point3D {
    public float getX();
    public float getY();
    public float getZ();
    public float getMass();
    public void setPosition(float x, float y, float z);
}
