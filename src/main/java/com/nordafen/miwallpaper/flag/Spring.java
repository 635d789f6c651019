/*
 * Holds a spring between two grid particles, with a strength and a squared rest length derived
 * from their grid offsets; subclasses implement apply.
 */
package com.nordafen.miwallpaper.flag;

public abstract class Spring<POINT extends Particle> {
  public final FlagGrid grid;
  public final POINT start;
  public final POINT end;
  public final float strength;
  public final float restLengthSquared;

  public Spring(FlagGrid grid, POINT start, POINT end, float strength) {
    this.grid = grid;
    this.start = start;
    this.end = end;
    this.strength = strength;
    float deltaX = (grid.maxX - grid.minX) / (grid.rows - 1);
    float deltaY = (grid.maxY - grid.minY) / (grid.cols - 1);
    float distanceX = (end.gridX - start.gridX) * deltaX;
    float distanceY = (end.gridY - start.gridY) * deltaY;
    // For example, minX 0, maxX 1 and 11 rows give deltaX 0.1, so particles one gridX step apart
    // get 0.01.
    this.restLengthSquared = distanceX * distanceX + distanceY * distanceY;
  }

  public abstract void apply();
}
