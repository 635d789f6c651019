/*
 * A cloth flag whose particles keep their positions inside one interleaved float array, which is
 * copied into GL vertex data when drawn. Springs pull particle pairs toward their rest length, and
 * each update runs the base step, recomputes per-triangle face normals, then pushes every
 * triangle's corners by the wind's component along its normal. drawMesh sums the triangle normals
 * and edge vectors around each vertex into normal and tangent slots of that same array before
 * copying it to the mesh. Dirty flags chain these steps: update marks face normals dirty,
 * recomputing them marks vertex sums dirty, and update sets the base dirty flag that drawMesh
 * clears. computeFaceNormals, normalIndex and update all walk cells with x outer and y inner, so
 * their offsets stay in step.
 */
package com.nordafen.miwallpaper.flag;

import com.nordafen.physics.Simulation;
import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.render.GLGeometry;
import com.nordafen.util.Logger.LogTag;

public class SimpleFlag extends FlagGrid {
	private static final boolean assertionsOff = true;
	private static final LogTag simpleDataTag = new LogTag("FlagDataSimple");

	/**
	 * Holds no coordinates of its own: position is the grid's shared vertices array and index is
	 * this point's float offset into it, so every move writes straight into the mesh data.
	 */
	public static class Particle extends com.nordafen.miwallpaper.flag.Particle {
		public final float[] position;

		public Particle(SimpleFlag grid, int gridX, int gridY, int index, float x, float y, float z, float mass) {
			super(grid, gridX, gridY, index, x, y, z, mass, false);
			// Aliases the array rather than copying it, so grid.vertices must already be allocated
			// when this constructor runs.
			this.position = grid.vertices;
			// The previous position starts equal to the current one.
			position[(index + 0)] = (this.lastX = x);
			position[(index + 1)] = (this.lastY = y);
			position[(index + 2)] = (this.lastZ = z);
		}

		@Override
        public float getX() {
			return position[(index + 0)];
		}

		@Override
		public void setPosition(float x, float y, float z) {
			// Overwrites only the current coordinates; lastX, lastY and lastZ keep their old
			// values.
			position[(this.index + 0)] = x;
			position[(this.index + 1)] = y;
			position[(this.index + 2)] = z;
		}

		@Override
        public float getY() {
			return position[(index + 1)];
		}

		/**
		 * Adds an offset in place; SpringConstraint.apply uses this to move its ends.
		 */
		public void translate(float x, float y, float z) {
			position[(this.index + 0)] = (x + position[(this.index + 0)]);
			position[(this.index + 1)] = (y + position[(this.index + 1)]);
			position[(this.index + 2)] = (z + position[(this.index + 2)]);
		}

		@Override
        public float getZ() {
			return position[(index + 2)];
		}
	}

	public static class SpringConstraint extends Spring<Particle> {
		public SpringConstraint(SimpleFlag grid, Particle start, Particle end, float strength) {
			super(grid, start, end, strength);
		}

		// Pulls the ends toward the rest length; a pinned end stays put and the free end takes the whole correction.
		@Override
		public void apply() {
			float deltaX = end.position[(end.index + 0)] - start.position[(start.index + 0)];
			float deltaY = end.position[(end.index + 1)] - start.position[(start.index + 1)];
			float deltaZ = end.position[(end.index + 2)] - start.position[(start.index + 2)];
			float distSqr = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
			// Stretched springs give a positive factor and compressed ones a negative factor, and
			// the ratio part stays between -1 and 1. For example, rest length 1 (squared 1),
			// distance 2 (squared 4), strength 1 gives (4 - 1) / (4 + 1) / 1.4142 ≈ 0.424.
			float factor = (distSqr - restLengthSquared) / (distSqr + restLengthSquared) * strength / 1.4142F;
			if (start.pinned) {
				// When both ends are pinned nothing moves.
				if (!end.pinned) {
					// The free end moves by twice the factor, the same total change in separation
					// as when both ends share it; the minus sign sends it toward start when
					// stretched.
					end.translate(factor * deltaX * -2.0F, factor * deltaY * -2.0F, factor * -deltaZ * 2.0F);
				}
			} else if (end.pinned) {
				// Mirror case: start moves by twice the factor along delta, toward end when
				// stretched.
				start.translate(factor * deltaX * 2.0F, factor * deltaY * 2.0F, factor * deltaZ * 2.0F);
			} else {
				// Both free: each end takes factor × delta, start along delta and end against it,
				// closing the gap from both sides.
				deltaX *= factor;
				deltaY *= factor;
				deltaZ *= factor;
				start.translate(deltaX, deltaY, deltaZ);
				end.translate(-deltaX, -deltaY, -deltaZ);
			}
		}
	}

	/**
	 * Two-stage cache: fresh face normals make the per-vertex sums stale, which are rebuilt only
	 * on the next drawMesh.
	 */
	private boolean faceNormalsDirty = true;
	private boolean vertexNormalsDirty = true;
	/**
	 * Set by applyForce and read in update; zero until set, so no wind is applied.
	 */
	private float windX = 0.0F;
	private float windY = 0.0F;
	private float windZ = 0.0F;
	/**
	 * One vector reused for every triangle in update, holding only the latest triangle's force.
	 */
	private org.joml.Vector3f scratch = new org.joml.Vector3f();
	/**
	 * stride floats per point: position first, plus normal and tangent sums written in place by
	 * accumulateVertexNormals.
	 */
	private float[] vertices;
	/**
	 * Twelve floats per cell, two triangles of six each. For example, cols 4 and rows 3 give 6 × 3
	 * × 2 × 2 = 72.
	 */
	private float[] normals;

	public SimpleFlag(float weight, float minX, float minY, float maxX, float maxY, int cols, int rows, int stride, FlagGrid oldGrid) {
		super(minX, minY, maxX, maxY, cols, rows, cols, rows, stride, oldGrid);
		// Allocated before layoutPoints, since particles made by newNode read grid.vertices when
		// constructed.
		vertices = new float[cols * rows * stride];
		layoutPoints(weight, oldGrid);
		normals = new float[6 * (cols - 1) * (rows - 1) * 2];
		buildGrid();
	}

	private int normalIndex(int x, int y, int triangle) {
		// Float offset of a triangle's six values, where triangle 0 is the cell's first triangle and
		// 1 its second. For example, rows 5, cell (1, 2), triangle 1 gives 6 × (1 + 2 × 6) = 78. The
		// cell order must match the loops in computeFaceNormals.
		return 6 * (triangle + 2 * (x * (rows - 1) + y));
	}

	// Each grid cell holds two triangles; every triangle stores its face normal followed by one edge vector.
	private void computeFaceNormals() {
		// Skips the work when positions have not changed since the last computation.
		if (!faceNormalsDirty) {
			return;
		}
		faceNormalsDirty = false;
		int index = 0;
		for (int x = 0; x < cols - 1; ++x) {
			for (int y = 0; y < rows - 1; ++y) {
				// Triangle 0 uses corners (x, y), (x, y+1), (x+1, y); its normal is the cross
				// product of the edge to (x, y+1) with the edge to (x+1, y), left unnormalized so
				// its length is twice the triangle's area.
				int offset1 = vertexOffset(x, y);
				int offset2 = vertexOffset(x, y + 1);
				int offset3 = vertexOffset(x + 1, y);
				float x1 = vertices[(offset2 + 0)] - vertices[(offset1 + 0)];
				float y1 = vertices[(offset2 + 1)] - vertices[(offset1 + 1)];
				float z1 = vertices[(offset2 + 2)] - vertices[(offset1 + 2)];
				float x2 = vertices[(offset3 + 0)] - vertices[(offset1 + 0)];
				float y2 = vertices[(offset3 + 1)] - vertices[(offset1 + 1)];
				float z2 = vertices[(offset3 + 2)] - vertices[(offset1 + 2)];
				normals[(index++)] = (y1 * z2 - z1 * y2);
				normals[(index++)] = (z1 * x2 - x1 * z2);
				normals[(index++)] = (x1 * y2 - y1 * x2);
				// Triangle 0 stores its edge from (x, y) to (x+1, y).
				normals[(index++)] = x2;
				normals[(index++)] = y2;
				normals[(index++)] = z2;
				// Triangle 1 uses corners (x, y+1), (x+1, y+1), (x+1, y), so offset4 equals
				// offset2.
				int offset4 = vertexOffset(x, y + 1);
				int offset5 = vertexOffset(x + 1, y + 1);
				int offset6 = vertexOffset(x + 1, y);
				x1 = vertices[(offset5 + 0)] - vertices[(offset4 + 0)];
				y1 = vertices[(offset5 + 1)] - vertices[(offset4 + 1)];
				z1 = vertices[(offset5 + 2)] - vertices[(offset4 + 2)];
				x2 = vertices[(offset6 + 0)] - vertices[(offset4 + 0)];
				y2 = vertices[(offset6 + 1)] - vertices[(offset4 + 1)];
				z2 = vertices[(offset6 + 2)] - vertices[(offset4 + 2)];
				normals[(index++)] = (y1 * z2 - z1 * y2);
				normals[(index++)] = (z1 * x2 - x1 * z2);
				normals[(index++)] = (x1 * y2 - y1 * x2);
				// Triangle 1 stores its edge from (x, y+1) to (x+1, y+1).
				normals[(index++)] = x1;
				normals[(index++)] = y1;
				normals[(index++)] = z1;
			}
		}
		vertexNormalsDirty = true;
	}

	// Sums the normals and edge vectors of the triangles around each vertex into the mesh data.
	private void accumulateVertexNormals(GLGeometry mesh) {
		// Called first so that newly computed face normals set vertexNormalsDirty before it is
		// tested.
		computeFaceNormals();
		if (!vertexNormalsDirty) {
			return;
		}
		vertexNormalsDirty = false;
		// Per-vertex sums are written into the vertices array at the mesh's normal and tangent
		// offsets, stepping by stride. The loop runs x outer and y inner, the same order
		// vertexOffset uses, so each sum lands beside its particle's position.
		int normalOffset = mesh.offsets[GLGeometry.Offsets.NORMAL];
		int tangentOffset = mesh.offsets[GLGeometry.Offsets.TANGENT];
		for (int x = 0; x < cols; ++x) {
			for (int y = 0; y < rows; ++y) {
				int nx = normalOffset + 0;
				int ny = normalOffset + 1;
				int nz = normalOffset + 2;
				int tx = tangentOffset + 0;
				int ty = tangentOffset + 1;
				int tz = tangentOffset + 2;
				// Cleared first because the sums below use +=, and the previous frame's values sit
				// in the same slots.
				vertices[nx] = 0.0F;
				vertices[ny] = 0.0F;
				vertices[nz] = 0.0F;
				vertices[tx] = 0.0F;
				vertices[ty] = 0.0F;
				vertices[tz] = 0.0F;
				// Vertex (x, y) touches up to six triangles: triangle 1 of cell (x-1, y-1), both
				// of cell (x-1, y), both of cell (x, y-1) and triangle 0 of cell (x, y). The
				// bounds checks drop cells off the grid edge, so a corner vertex gets one or two.
				if (x > 0) {
					if (y > 0) {
						int face = normalIndex(x - 1, y - 1, 1);
						vertices[nx] += normals[(face++)];
						vertices[ny] += normals[(face++)];
						vertices[nz] += normals[(face++)];
						vertices[tx] += normals[(face++)];
						vertices[ty] += normals[(face++)];
						vertices[tz] += normals[(face++)];
					}
					if (y < rows - 1) {
						// Reading twelve floats from triangle 0 runs on into triangle 1 of the
						// same cell, since the two are stored back to back.
						int face = normalIndex(x - 1, y, 0);
						vertices[nx] += normals[(face++)];
						vertices[ny] += normals[(face++)];
						vertices[nz] += normals[(face++)];
						vertices[tx] += normals[(face++)];
						vertices[ty] += normals[(face++)];
						vertices[tz] += normals[(face++)];
						vertices[nx] += normals[(face++)];
						vertices[ny] += normals[(face++)];
						vertices[nz] += normals[(face++)];
						vertices[tx] += normals[(face++)];
						vertices[ty] += normals[(face++)];
						vertices[tz] += normals[(face++)];
					}
				}
				if (x < cols - 1) {
					int face;
					if (y > 0) {
						face = normalIndex(x, y - 1, 0);
						vertices[nx] += normals[(face++)];
						vertices[ny] += normals[(face++)];
						vertices[nz] += normals[(face++)];
						vertices[tx] += normals[(face++)];
						vertices[ty] += normals[(face++)];
						vertices[tz] += normals[(face++)];
						vertices[nx] += normals[(face++)];
						vertices[ny] += normals[(face++)];
						vertices[nz] += normals[(face++)];
						vertices[tx] += normals[(face++)];
						vertices[ty] += normals[(face++)];
						vertices[tz] += normals[(face++)];
					}
					if (y < rows - 1) {
						face = normalIndex(x, y, 0);
						vertices[nx] += normals[(face++)];
						vertices[ny] += normals[(face++)];
						vertices[nz] += normals[(face++)];
						vertices[tx] += normals[(face++)];
						vertices[ty] += normals[(face++)];
						vertices[tz] += normals[(face++)];
					}
				}
				normalOffset += stride;
				tangentOffset += stride;
			}
		}
	}

	private int vertexOffset(int x, int y) {
		// Float offset of point (x, y), with y varying fastest. For example, stride 8, rows 10,
		// point (2, 3) gives 8 × 23 = 184.
		return stride * (x * rows + y);
	}

	/**
	 * grid must be a SimpleFlag, or the cast throws ClassCastException.
	 */
	protected SpringConstraint newSpring(FlagGrid grid, Particle start, Particle end, float strength) {
		return new SpringConstraint((SimpleFlag) grid, start, end, strength);
	}

	@Override
	protected Spring createLink(FlagGrid grid, com.nordafen.miwallpaper.flag.Particle start, com.nordafen.miwallpaper.flag.Particle end, float strength) {
		// start and end must be SimpleFlag.Particle instances, or these casts throw
		// ClassCastException.
		return newSpring(grid, (Particle) start, (Particle) end, strength);
	}

	@Override
	protected com.nordafen.miwallpaper.flag.Particle createPoint(FlagGrid grid, int gridX, int gridY, float x, float y, float z, float mass) {
		return newNode(grid, gridX, gridY, x, y, z, mass);
	}

	@Override
	public void applyForce(float x, float y, float z) {
		// Only stored here; particles feel it during the next update.
		windX = x;
		windY = y;
		windZ = z;
	}

	@Override
	public void update(Simulation simulation, float dt, float dtSquared) {
		// Runs the base step first so the normals below reflect the new positions.
		super.update(simulation, dt, dtSquared);

		// Forced dirty because the base step moved particles, so the cached face normals are
		// stale.
		faceNormalsDirty = true;
		computeFaceNormals();
		int index = 0;
		// Pushes the corners of each triangle along its normal, scaled by the wind's component along it.
		for (int x = 0; x < cols - 1; ++x) {
			for (int y = 0; y < rows - 1; ++y) {
				// Unit normal times the wind's dot product with it. For example, normal (0, 0, 2)
				// and wind (1, 0, 3) give (0, 0, 1) × 3 = (0, 0, 3); wind lying in the triangle's
				// plane gives zero.
				scratch.set(normals[(index++)], normals[(index++)], normals[(index++)]).normalize();
				scratch.mul(scratch.dot(windX, windY, windZ));
				// Skips the stored edge vector to reach the cell's second triangle.
				++index;
				++index;
				++index;

				com.nordafen.miwallpaper.flag.Particle p1 = getPoint(x, y);
				com.nordafen.miwallpaper.flag.Particle p2 = getPoint(x + 1, y);
				com.nordafen.miwallpaper.flag.Particle p3 = getPoint(x, y + 1);
				com.nordafen.miwallpaper.flag.Particle p4 = getPoint(x + 1, y + 1);
				// p1, p2 and p3 are triangle 0's corners.
				p1.applyForce(scratch.x, scratch.y, scratch.z);
				p2.applyForce(scratch.x, scratch.y, scratch.z);
				p3.applyForce(scratch.x, scratch.y, scratch.z);
				scratch.set(normals[(index++)], normals[(index++)], normals[(index++)]).normalize();
				scratch.mul(scratch.dot(windX, windY, windZ));
				++index;
				++index;
				++index;

				// Triangle 1's corners are (x+1, y+1), (x+1, y) and (x, y+1), so p2 and p3 receive
				// force from both triangles.
				p4.applyForce(scratch.x, scratch.y, scratch.z);
				p2.applyForce(scratch.x, scratch.y, scratch.z);
				p3.applyForce(scratch.x, scratch.y, scratch.z);
			}
		}

		// Tells drawMesh to rebuild and copy the vertex data.
		dirty = true;
	}

	@Override
	public void draw(GLGeometry mesh) {
		// assertionsOff is a constant true, so this check never runs. It compares the mesh stride
		// against this grid's stride, the per-vertex step vertexOffset uses.
		if (!assertionsOff && mesh.stride != stride) {
			throw new AssertionError();
		}
		fillTexCoords(mesh, vertices);
	}

	@Override
	public void drawMesh(GLGeometry mesh, GLRenderer renderer) {
		if (dirty) {
			dirty = false;
			float[] vertexData = mesh.getVertexData(true);
			// Normal and tangent sums are written into vertices before the copy so they travel
			// with the positions.
			accumulateVertexNormals(mesh);
			// Copies vertexData.length floats, so vertices must be at least that long or arraycopy
			// throws IndexOutOfBoundsException.
			System.arraycopy(vertices, 0, vertexData, 0, vertexData.length);
		}
	}

	@Override
	public void drawRotated(GLGeometry mesh, GLRenderer renderer, float minPercentageX, float minPercentageY, int textureWidth, int textureHeight, FlagWallpaperRenderer.Rotation rotation) {
		// The same disabled stride check as in draw.
		if (!assertionsOff && mesh.stride != stride) {
			throw new AssertionError();
		}
		fillRotatedTexCoords(mesh, vertices, renderer, minPercentageX, minPercentageY, textureWidth, textureHeight, rotation);
	}

	@Override
	public void drawScaled(GLGeometry mesh, GLRenderer renderer, int textureWidth, int textureHeight, float stretchX, float stretchY) {
		fillDpiTexCoords(mesh, vertices, renderer, textureWidth, textureHeight, stretchX, stretchY);
	}

	@Override
	protected com.nordafen.miwallpaper.flag.Particle[] newPointArray(int count) {
		// Returns a SimpleFlag.Particle array, so storing any other particle type throws
		// ArrayStoreException.
		return createNodeArray(count);
	}

	protected Particle newNode(FlagGrid grid, int gridX, int gridY, float x, float y, float z, float mass) {
		// The particle's index is its vertexOffset, tying it to its slot in vertices.
		return new Particle((SimpleFlag) grid, gridX, gridY, vertexOffset(gridX, gridY), x, y, z, mass);
	}

	@Override
	protected Spring[] newLinkArray(int size) {
		// Returns a SpringConstraint array, so storing any other spring type throws
		// ArrayStoreException.
		return createSpringArray(size);
	}

	protected Particle[] createNodeArray(int count) {
		return new Particle[count];
	}

	protected SpringConstraint[] createSpringArray(int length) {
		return new SpringConstraint[length];
	}
}
