package com.nordafen.miwallpaper.flag;

import com.nordafen.physics.AbstractPoint3D;

public abstract class Particle extends AbstractPoint3D {
  public final int gridX;
  public final int gridY;
  public final int index;
  protected float restLength;
  protected boolean pinned = false;

  /**
   * The restLength parameter shadows the field. The field starts at 0 and gains a quarter of the
   * parameter for each side that has a neighbour in the grid. Interior particles get the full
   * value, edge particles 3/4 and corners 1/2, and that sum is the mass.
   */
  public Particle(FlagGrid grid, int gridX, int gridY, int index, float x, float y, float z, float restLength, boolean pinned) {
    this.gridX = gridX;
    this.gridY = gridY;
    this.index = index;
    this.pinned = pinned;
    if (gridX > 0) {
      this.restLength += restLength / 4;
    }
    if (gridY > 0) {
      this.restLength += restLength / 4;
    }
    if (gridX < grid.cols - 1) {
      this.restLength += restLength / 4;
    }
    if (gridY < grid.rows - 1) {
      this.restLength += restLength / 4;
    }
  }

  @Override
  public float getMass() {
    return restLength;
  }

}
