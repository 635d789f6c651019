package com.nordafen.miwallpaper.flag;

import com.nordafen.physics.AbstractPoint3D;

public abstract class Particle extends AbstractPoint3D {
  public final int gridX;
  public final int gridY;
  public final int index;
  protected float mass;
  protected boolean pinned = false;

  /**
   * The mass parameter shadows the field. The field starts at 0 and gains a quarter of the
   * parameter for each side that has a neighbour in the grid. Interior particles get the full
   * value, edge particles 3/4 and corners 1/2, and getMass returns that sum.
   */
  public Particle(FlagGrid grid, int gridX, int gridY, int index, float x, float y, float z, float mass, boolean pinned) {
    this.gridX = gridX;
    this.gridY = gridY;
    this.index = index;
    this.pinned = pinned;
    if (gridX > 0) {
      this.mass += mass / 4;
    }
    if (gridY > 0) {
      this.mass += mass / 4;
    }
    if (gridX < grid.cols - 1) {
      this.mass += mass / 4;
    }
    if (gridY < grid.rows - 1) {
      this.mass += mass / 4;
    }
  }

  @Override
  public float getMass() {
    return mass;
  }

}
