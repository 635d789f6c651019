/*
 * Simulates a flag as a rectangular grid of particles joined by springs, and writes texture
 * coordinates so the cloth can be drawn. Subclasses supply the concrete point and link types
 * through the factory methods; layoutPoints must run before buildGrid, because buildGrid reads the
 * points array to pin the four corners and create the links. Each update integrates every unpinned
 * point, clears each point's force offset, then applies all links relaxIterations times. The draw
 * methods fill a GLGeometry vertex array under one of three mappings: plain, screen-rotated or
 * scaled by display density.
 */
package com.nordafen.miwallpaper.flag;

import android.util.DisplayMetrics;

import com.nordafen.miwallpaper.flag.FlagWallpaperRenderer.Rotation;
import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.render.GLGeometry;
import com.nordafen.physics.Point3D;
import com.nordafen.physics.Simulation;
import com.nordafen.util.Logger.LogTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * POINT and LINK are the concrete particle and spring types; their arrays come from newPointArray
 * and newLinkArray because Java cannot create an array of a type parameter.
 */
public abstract class FlagGrid<POINT extends Particle,LINK extends Spring> implements Simulation.Updater{
	private static final LogTag LOG = new LogTag("FlagData");
	/**
	 * In a fresh layout x runs from minX to maxX across the rows and y from minY to maxY across
	 * the columns.
	 */
	public final float minX, minY, maxX, maxY;
	public final int cols, rows;

	public final int uSegments, vSegments;

	/**
	 * The texture fill methods step by geometry.stride, not by this field.
	 */
	public final int stride;
	/**
	 * Starts true and is set again after each rotated or density-scaled texture fill; no code here
	 * clears it.
	 */
	protected boolean dirty = true;

	public int indexOf(int col, int row) {
		// Column-major: with rows 3, point (col 2, row 1) is at index 2 * 3 + 1 = 7.
		return col * rows + row;
	}

	protected LINK[] links;

	protected POINT[] points;
	/**
	 * Number of passes over all links per update; more passes hold the cloth closer to its rest
	 * lengths.
	 */
	protected int relaxIterations;

	public POINT getPoint(int col, int row) {
		return points[indexOf(col, row)];
	}

	@SuppressWarnings("unchecked")
	public FlagGrid(float minX, float minY, float maxX, float maxY, int cols, int rows, int uSegments, int vSegments, int stride, FlagGrid oldGrid) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.cols = cols;
		this.rows = rows;
		this.uSegments = uSegments;
		this.vSegments = vSegments;
		this.stride = stride;
	}

	/**
	 * Orders the pair so (3, 7) and (7, 3) both give 3 * 100000 + 7 = 300007; distinct pairs get
	 * distinct keys only while every index stays below 100000.
	 */
	private int linkKey(int index1, int index2) {
		if (index1 < index2) {
			return (index2) + index1 * 100000;
		} else {
			return index1 + index2 * 100000;
		}
	}

	abstract protected LINK createLink(FlagGrid grid, POINT start, POINT end, float strength);

	abstract protected POINT createPoint(FlagGrid grid, int col, int row, float x, float y, float z, float mass);

	@SuppressWarnings("unchecked")
	protected void buildGrid() {
		ArrayList<POINT> corners = new ArrayList<POINT>();
		corners.add(getPoint(0, 0));
		corners.add(getPoint(0, rows - 1));
		corners.add(getPoint(cols - 1, 0));
		corners.add(getPoint(cols - 1, rows - 1));

		for (POINT p : corners) {
			p.pinned = true;
		}

		ArrayList<LINK> tempLinks = new ArrayList<LINK>();
		// about two thirds of the larger grid dimension
		relaxIterations = (Math.max(cols, rows) - 7) * 2 / 3;
		// With max(cols, rows) 16 this gives 9 * 2 / 3 = 6, then 8; integer division truncates
		// toward zero, so a larger dimension of 4 gives -2, then 0, and update applies no links.
		relaxIterations += 2;
		// border links
		for (int col = 0; col < cols - 1; col++) {
			// These border links are added without a linkKeys entry, so the flood below still
			// creates its own link for each neighbouring pair.
			tempLinks.add(createLink(this, getPoint(col, 0), getPoint(col + 1, 0), 1f));
			tempLinks.add(createLink(this, getPoint(col, rows - 1), getPoint(col + 1, rows - 1), 1f));
		}
		for (int row = 0; row < rows - 1; row++) {
			tempLinks.add(createLink(this, getPoint(0, row), getPoint(0, row + 1), 1f));
			tempLinks.add(createLink(this, getPoint(cols - 1, row), getPoint(cols - 1, row + 1), 1f));
		}
		HashSet<Integer> linkKeys = new HashSet<Integer>();
		ArrayList<POINT> frontier = new ArrayList<POINT>();
		ArrayList<POINT> nextFrontier = new ArrayList<POINT>();

		for (POINT p : corners) {
			expandNeighbors(p, tempLinks, frontier, linkKeys, 1, 1f);
		}

		// Breadth-first flood from the corners: a point enters the next frontier only when a new
		// link reaches it, and each unordered pair is linked once, so the loop ends after a pass
		// that adds no link.
		while (!frontier.isEmpty()) {
			for (POINT p : frontier) {
				expandNeighbors(p, tempLinks, nextFrontier, linkKeys, 1, 1f);
			}
			frontier.clear();
			// Swaps the two lists instead of allocating a new one per pass; frontier was cleared
			// first, so it becomes the empty next frontier.
			ArrayList<POINT> t = frontier;
			frontier = nextFrontier;
			nextFrontier = t;
		}

		// border links
		for (int col = 0; col < cols - 1; col++) {
			tempLinks.add(createLink(this, getPoint(col, 0), getPoint(col + 1, 0), 1f));
			tempLinks.add(createLink(this, getPoint(col, rows - 1), getPoint(col + 1, rows - 1), 1f));
		}
		for (int row = 0; row < rows - 1; row++) {
			tempLinks.add(createLink(this, getPoint(0, row), getPoint(0, row + 1), 1f));
			tempLinks.add(createLink(this, getPoint(cols - 1, row), getPoint(cols - 1, row + 1), 1f));
		}

		// The array is sized exactly, so toArray fills this.links rather than returning a new
		// array.
		this.links = newLinkArray(tempLinks.size());
		tempLinks.toArray(this.links);

	}

	protected void layoutPoints(float weight, FlagGrid oldGrid) {
		// Mass is split evenly: weight 12 on a 3 by 4 grid gives 1 per point.
		float weightPerPoint = weight / cols / rows;
		points = newPointArray(cols * rows);

		// Here dx follows rows and dy follows cols, matching the fresh layout below; with minX 0,
		// maxX 10 and rows 11, dx is 1, so row 5 sits at x 5. A rows or cols of 1 divides by zero.
		float dx = (maxX - minX) / (rows - 1);
		float dy = (maxY - minY) / (cols - 1);
		// old grid interpolation
		if (oldGrid != null && oldGrid.maxX - oldGrid.minX == maxX - minX && oldGrid.maxY - oldGrid.minY == maxY - minY) {
			// Interpolates at the same fraction of the columns and rows, so x and y here follow col
			// and row: a point takes the cloth where the old grid had its counterpart.
			final float prevDx = (oldGrid.maxX - oldGrid.minX) / (oldGrid.cols - 1);
			final float prevDy = (oldGrid.maxY - oldGrid.minY) / (oldGrid.rows - 1);

			for (int col = 0; col < cols; col++)
				for (int row = 0; row < rows; row++) {
					final float actX = (maxX - minX) * col / (cols - 1);
					final float actY = (maxY - minY) * row / (rows - 1);
					// nearest old cell index, shifted back by one
					int oldCol = Math.max(0, Math.round((oldGrid.cols - 1) * actX / (maxX - minX) - 1));
					int oldRow = Math.max(0, Math.round((oldGrid.rows - 1) * actY / (maxY - minY) - 1));
					float xRel = (actX - oldCol * prevDx) / prevDx;
					float yRel = (actY - oldRow * prevDy) / prevDy;

					// 4 nearest old points
					Point3D p00 = oldGrid.getPoint(oldCol, oldRow);
					Point3D p01 = oldGrid.getPoint(oldCol, oldRow + 1);
					Point3D p10 = oldGrid.getPoint(oldCol + 1, oldRow);
					Point3D p11 = oldGrid.getPoint(oldCol + 1, oldRow + 1);

					// bilinear interpolation
					float mult00 = (1 - xRel) * (1 - yRel);
					float mult01 = (1 - xRel) * yRel;
					float mult10 = xRel * (1 - yRel);
					float mult11 = xRel * yRel;

					float x = p00.getX() * mult00 + p01.getX() * mult01 + p10.getX() * mult10 + p11.getX() * mult11;
					float y = p00.getY() * mult00 + p01.getY() * mult01 + p10.getY() * mult10 + p11.getY() * mult11;
					float z = p00.getZ() * mult00 + p01.getZ() * mult01 + p10.getZ() * mult10 + p11.getZ() * mult11;
					points[indexOf(col, row)] = createPoint(this, col, row, x, y, z, weightPerPoint);
				}

		} else {
			for (int col = 0; col < cols; col++)
				for (int row = 0; row < rows; row++) {
					// Without a matching old grid, points start as a flat, evenly spaced sheet at
					// z 0.
					points[indexOf(col, row)] = createPoint(this, col, row, minX + row * dx, minY + col * dy, 0, weightPerPoint);
				}

		}
	}

	public abstract void applyForce(float broadForceX, float broadForceY, float broadForceZ);
	
	@Override
	public void update(Simulation sim, float dt, float dtSquared) {
		for (int col = 0; col < cols; col++)
			for (int row = 0; row < rows; row++) {
				final POINT p = points[col * rows + row];
				if (!p.pinned) {
					p.update(sim, dt, dtSquared);
				}
				// clear force
				p.setOffset(0, 0, 0);
			}
		// Links are applied only after all points have moved, so each relaxation pass sees this
		// step's new positions.
		for (int i = 0; i < relaxIterations; i++) {
			for (LINK l : links)
				l.apply();
		}
	}

	protected void tryAddLink(POINT from, POINT to, ArrayList<LINK> links, ArrayList<POINT> nextFrontier, Set<Integer> linkKeys, float strengthFactor) {
		// HashSet.add returns false for a key already present, so a repeated pair adds neither a
		// link nor a frontier entry.
		if (linkKeys.add(linkKey(from.index, to.index))) {
			nextFrontier.add(to);
			links.add(createLink(this, from, to, strengthFactor));
		}
	}

	/**
	 * gridX is a column and gridY a row; the bounds checks keep each neighbour inside the grid,
	 * for example gridX < cols - distance keeps gridX + distance at most cols - 1.
	 */
	protected void expandNeighbors(POINT p, ArrayList<LINK> links, ArrayList<POINT> nextFrontier, Set<Integer> linkKeys, int distance, float strengthFactor) {
		if (p.gridX >= distance) {
			tryAddLink(p, getPoint(p.gridX - distance, p.gridY), links, nextFrontier, linkKeys, strengthFactor);
		}
		if (p.gridX < cols - distance) {
			tryAddLink(p, getPoint(p.gridX + distance, p.gridY), links, nextFrontier, linkKeys, strengthFactor);
		}
		if (p.gridY >= distance) {
			tryAddLink(p, getPoint(p.gridX, p.gridY - distance), links, nextFrontier, linkKeys, strengthFactor);
		}
		if (p.gridY < rows - distance) {
			tryAddLink(p, getPoint(p.gridX, p.gridY + distance), links, nextFrontier, linkKeys, strengthFactor);
		}
	}

	/**
	 * Rewrites only the texture coordinates in the geometry's vertex data.
	 */
	public void draw(GLGeometry geometry) {
		float[] vertices = geometry.getVertexData(true);
		fillTexCoords(geometry, vertices);
	}

	public abstract void drawMesh(GLGeometry geometry, GLRenderer renderer);

	public void drawRotated(GLGeometry geometry, GLRenderer renderer, float minPercentageX, float minPercentageY, int textureWidth, int textureHeight, Rotation r) {
		float[] vertices = geometry.getVertexData(true);
		fillRotatedTexCoords(geometry, vertices, renderer, minPercentageX, minPercentageY, textureWidth, textureHeight, r);
	}

	public void drawScaled(GLGeometry geometry, GLRenderer renderer, int textureWidth, int textureHeight, float stretchX, float stretchY) {
		float[] vertices = geometry.getVertexData(true);
		fillDpiTexCoords(geometry, vertices, renderer, textureWidth, textureHeight, stretchX, stretchY);
	}

	protected void fillTexCoords(GLGeometry geometry, float[] vertices) {
		int offset = geometry.offsets[GLGeometry.Offsets.TEXTURE_COORDS];
		// Vertices are ordered with uS outer and vS inner; uSegments 5 gives u values 0, 0.25,
		// 0.5, 0.75 and 1.
		for (int uS = 0; uS < uSegments; uS++)
			for (int vS = 0; vS < vSegments; vS++) {
				vertices[offset + 0] = uS / (float) (uSegments - 1);
				vertices[offset + 1] = vS / (float) (vSegments - 1);
				offset += geometry.stride;
			}
	}

	protected void fillRotatedTexCoords(GLGeometry geometry, float[] vertices, GLRenderer renderer, float minPercentageX, float minPercentageY, int textureWidth, int textureHeight, final Rotation originalRotation) {

		Rotation r = originalRotation;

		// When the surface is wider than tall, ROT_0 and ROT_180 step to Rotation.next and the
		// quarter turns step to Rotation.previous before the mapping is chosen.
		boolean reallyLandscape = renderer.getSurfaceWidth() > renderer.getSurfaceHeight();
		if (reallyLandscape) {
			switch (r) {
			case ROT_0:
			case ROT_180:
				r = Rotation.next(r);
				break;
			case ROT_90:
			case ROT_270:
				r = Rotation.previous(r);
				break;
			}
		}
		float startPercentageX, endPercentageX, startPercentageY, endPercentageY;

		float width, height;
		float uStart, uEnd, vStart, vEnd;
		switch (r) {
		case ROT_180:
		case ROT_0:
			boolean rot0 = r == Rotation.ROT_0;
			// start uPercentage
			{
				if (rot0) {
					// For ROT_180 start and end swap, so startPercentageX is greater than
					// endPercentageX and uStart becomes negative, mirroring the texture.
					startPercentageX = (float) Math.floor((renderer.getSurfaceWidth() - textureWidth) * minPercentageX);
					endPercentageX = startPercentageX + textureWidth;
				} else {
					endPercentageX = (float) Math.floor((renderer.getSurfaceWidth() - textureWidth) * (1 - minPercentageX));
					startPercentageX = endPercentageX + textureWidth;
				}
				// end uPercentage
				width = renderer.getSurfaceWidth();
				// Linear map from surface pixels to texture coordinates: pixel startPercentageX
				// gives 0 and endPercentageX gives 1. Example: width 1000, textureWidth 200,
				// minPercentageX 0.5 gives start 400 and end 600, so uStart = 1/200 and uEnd = -2.
				// A textureWidth of 0 divides by zero.
				uStart = 1 / (endPercentageX - startPercentageX);
				uEnd = -uStart * startPercentageX;
			}
			// start vPercentage
			{
				if (rot0) {
					startPercentageY = (float) Math.floor((renderer.getSurfaceHeight() - textureHeight) * minPercentageY);
					endPercentageY = startPercentageY + textureHeight;
				} else {
					endPercentageY = (float) Math.floor((renderer.getSurfaceHeight() - textureHeight) * (1 - minPercentageY));
					startPercentageY = endPercentageY + textureHeight;
				}
				// end vPercentage
				height = renderer.getSurfaceHeight();
				vStart = 1 / (endPercentageY - startPercentageY);
				vEnd = -vStart * startPercentageY;
			}
			{
				// Writes into a pair four floats past the texture coordinate offset, separate from
				// the pair filled by fillTexCoords.
				int offset = geometry.offsets[GLGeometry.Offsets.TEXTURE_COORDS] + 4;
				for (int uS = 0; uS < uSegments; uS++) {
					// In this branch v follows uS across the height and u follows vS across the
					// width, and v is flipped by 1 minus. Example: height 800, textureHeight 400,
					// minPercentageY 0.25 gives start 100, end 500, vStart 1/400 and vEnd -0.25;
					// at half of uS the pixel is 400, giving 0.75 and v 0.25.
					float v = 1 - (vStart * height * uS / (uSegments - 1) + vEnd);
					for (int vS = 0; vS < vSegments; vS++) {
						float u = uStart * width * vS / (vSegments - 1) + uEnd;
						vertices[offset + 0] = u;
						vertices[offset + 1] = v;
						offset += geometry.stride;
					}
				}
			}
			break;
		default:
			boolean rot90 = r == Rotation.ROT_90;
			// start vPercentage
			{
				if (rot90) {
					// ROT_90 takes its vertical offset from 1 - minPercentageY and ROT_270 from
					// minPercentageY, with start and end swapped for ROT_270.
					startPercentageY = (float) Math.floor((renderer.getSurfaceHeight() - textureHeight) * (1 - minPercentageY));
					endPercentageY = startPercentageY + textureHeight;
				} else {
					endPercentageY = (float) Math.floor((renderer.getSurfaceHeight() - textureHeight) * minPercentageY);
					startPercentageY = endPercentageY + textureHeight;
				}
				// end vPercentage
				height = renderer.getSurfaceHeight();
				vStart = 1 / (endPercentageY - startPercentageY);
				vEnd = -vStart * startPercentageY;
			}
			// start uPercentage
			{
				if (rot90) {
					startPercentageX = (float) Math.floor((renderer.getSurfaceWidth() - textureWidth) * minPercentageX);
					endPercentageX = startPercentageX + textureWidth;
				} else {
					endPercentageX = (float) Math.floor((renderer.getSurfaceWidth() - textureWidth) * (1 - minPercentageX));
					startPercentageX = endPercentageX + textureWidth;
				}
				// end uPercentage
				width = renderer.getSurfaceWidth();
				uStart = 1 / (endPercentageX - startPercentageX);
				uEnd = -uStart * startPercentageX;
			}
			{
				int offset = geometry.offsets[GLGeometry.Offsets.TEXTURE_COORDS] + 4;
				for (int uS = 0; uS < uSegments; uS++) {
					// Unlike the ROT_0 branch, u here follows uS and v follows vS, with no
					// vertical flip.
					float u = uStart * width * uS / (uSegments - 1) + uEnd;
					for (int vS = 0; vS < vSegments; vS++) {
						float v = vStart * height * vS / (vSegments - 1) + vEnd;
						vertices[offset + 0] = u;
						vertices[offset + 1] = v;
						offset += geometry.stride;
					}
				}
			}
			break;
		}
		dirty = true;
	}

	protected void fillDpiTexCoords(GLGeometry geometry, float[] vertices, GLRenderer renderer, int textureWidth, int textureHeight, float stretchX, float stretchY) {
		final DisplayMetrics dm = renderer.context.getResources().getDisplayMetrics();
		float xDpi = dm.xdpi;
		float yDpi = dm.ydpi;
		float pixelDensity = dm.density;

		// Scales the texture by physical density. Example: xdpi 320, density 2, stretchX 1 gives
		// 320 * 3 / 160 / 2 = 3.
		float defaultScaleU = xDpi * 3 / 160 * stretchX / pixelDensity;
		float defaultScaleV = yDpi * 3 / 160 * stretchY / pixelDensity;
		// Writes into a pair two floats past the texture coordinate offset; the U scale multiplies
		// v, which steps with uS, and the V scale multiplies u, which steps with vS, so
		// coordinates run from 0 up to each scale.
		int offset = geometry.offsets[GLGeometry.Offsets.TEXTURE_COORDS] + 2;

		for (int uS = 0; uS < uSegments; uS++) {
			float v = uS / (float) (uSegments - 1) * defaultScaleU;
			for (int vS = 0; vS < vSegments; vS++) {
				float u = vS / (float) (vSegments - 1) * defaultScaleV;
				vertices[offset + 0] = u;
				vertices[offset + 1] = v;
				offset += geometry.stride;
			}
		}
		dirty = true;
	}

	/**
	 * Subclasses return an array of this exact length so buildGrid can copy the collected links
	 * into it.
	 */
	abstract protected LINK[] newLinkArray(int size);

	abstract protected POINT[] newPointArray(int size);

}
