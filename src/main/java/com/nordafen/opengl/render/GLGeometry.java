package com.nordafen.opengl.render;

import static android.opengl.GLES20.*;

import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GlHelper;
import com.nordafen.opengl.GlProgram;
import com.nordafen.opengl.GlProgram.ProgramListener;
import com.nordafen.opengl.GlResource;
import com.nordafen.opengl.GlStateListener;
import com.nordafen.util.Logger.LogTag;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renderable geometry stored as interleaved vertex data
 */
public abstract class GLGeometry implements GlResource, ProgramListener, GlStateListener {

    private static final LogTag log = new LogTag("GLGeometry");

    /**
     * Drawn as one indexed triangle strip from two buffer objects: vertices in slot 0 and indices
     * in slot 1.
     */
    public static class TriangleStrip extends GLGeometry {

        private static final LogTag log = new LogTag("GLGeometry.TriangleStrip");

        // Null when in destroyed state
        protected int[] buffers;

        // VERTEX

        private FloatBuffer vertexBuffer;

        /**
         * Interleaved vertex data, stride floats per vertex
         */
        protected float[] vertices;

        // INDICES

        private ShortBuffer indexBuffer;

        protected boolean indexDirty;
        protected short[] indices;

        protected boolean vertexDirty;

        public TriangleStrip(String name, int attributeFlags, int textureCoordCount, boolean visible) {
            super(name, attributeFlags, textureCoordCount, visible);
            indexDirty = true;
            vertexDirty = true;
        }

        @Override
        public void onDestroy(GlProgram program) {
            GlHelper.log(this, ": programDestroyedGL()");
            super.onDestroy(program);
            // Both buffers are deleted together, so render needs a fresh onLink to recreate
            // them.
            if (buffers != null) {
                glDeleteBuffers(2, buffers, 0);
                buffers = null;
            }
        }

        /**
         * Requires onLink to have run, since buffers is created there. Vertex and index data are
         * uploaded only when marked dirty.
         */
        @Override
        public void render(GLRenderer renderer, int value) {
            GlHelper.log(this, ": renderGL()");
            boolean dirty = renderer.setBufferOwnerIfChanged(this);
            if (dirty || programReady) {
                glBindBuffer(GL_ARRAY_BUFFER, buffers[0]);
                glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
            }
            if (vertexDirty) {
                // Sizes are in bytes: 4 per float, 2 per short.
                glBufferData(GL_ARRAY_BUFFER, vertices.length * Float.BYTES,
                        vertexBuffer = GlHelper.fillFloatBuffer(vertexBuffer, vertices), GL_DYNAMIC_DRAW);
                vertexDirty = false;
            }
            if (indexDirty) {
                glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices.length * Short.BYTES,
                        indexBuffer = GlHelper.fillShortBuffer(indexBuffer, indices), GL_DYNAMIC_DRAW);
                indexDirty = false;
            }

            // Rebind the attribute pointers when the renderer state changed or
            // the program was linked again
            if (dirty || attribsDirty) {
                bindAttributes();
                attribsDirty = false;
            }
            glDrawElements(GL_TRIANGLE_STRIP, indices.length, GL_UNSIGNED_SHORT, 0);
        }

        @Override
        public void onLink(GLRenderer renderer, GlProgram program) {
            GlHelper.log(this, ": programCreatedGL()");
            super.onLink(renderer, program);
            // A newly linked program gets new buffers, so both arrays must be uploaded again.
            buffers = new int[2];
            glGenBuffers(2, buffers, 0);
            indexDirty = true;
            vertexDirty = true;
        }

        @Override
        public float[] getVertexData(boolean modifiable) {
            vertexDirty = true;
            return vertices;
        }

        /**
         * Rows must be at least 2. With 1 row the index count is negative and the allocation
         * throws. Example with 3 columns and 3 rows: 9 vertices and 3*2*2 + 2*1 = 14 indices. That
         * is 6 per pair of rows plus 2 degenerate ones at the single join.
         */
        public void generateGrid(int columns, int rows) {
            vertices = new float[columns * rows * stride];
            indices = new short[(columns * 2) * (rows - 1) + 2 * (rows - 2)];
            int i, j, idx;

            int offset;

            if ((attributeFlags & AttributeFlags.INDICES) != 0) {
                offset = offsets[Offsets.INDICES];
                // Grid coordinates of every vertex go to the indices attribute
                for (j = 0; j < rows; j++) {
                    for (i = 0; i < columns; i++) {
                        idx = offset;
                        vertices[idx++] = i;
                        vertices[idx++] = j;
                        offset += stride;
                    }
                }

                // The loop advanced offset one stride per vertex past its starting point.
                assert vertices.length + offsets[Offsets.INDICES] == offset;
            }

            // Triangle strip indices, rows joined by degenerate triangles
            idx = 0;
            for (i = 0; i < rows - 1; i++) {
                offset = i * columns;
                if (i > 0) {
                    // Repeating the last vertex of the previous row and the first of this one adds
                    // degenerate triangles, so all rows form one strip.
                    indices[idx++] = (short) (offset + columns - 1);
                    indices[idx++] = (short) (offset + 0);
                }
                // Values are cast to 16 bits and drawn as GL_UNSIGNED_SHORT, so vertex numbers
                // must stay below 65536.
                indices[idx++] = (short) (offset + 0);
                indices[idx++] = (short) (offset + columns);
                for (j = 1; j < columns; j++) {
                    indices[idx++] = (short) (offset + j);
                    indices[idx++] = (short) (offset + j + columns);
                }
            }

            assert indices.length == idx;

            // The old client buffers are dropped because the array sizes may have changed.
            vertexBuffer = null;
            indexBuffer = null;

            indexDirty = true;
            vertexDirty = true;
        }
    }

    // Pattern of data within vertex buffer; the position is always present
    public static final class AttributeFlags {

        // Optional normals
        public static final int NORMAL = 1;

        // Optional tangents
        public static final int TANGENT = 2;

        // Optional two component indices
        public static final int INDICES = 4;
    }

    /**
     * Must equal the number of slots in Offsets, which index the offsets array.
     */
    public final static int OFFSET_LENGTH = 5;

    public final static class Offsets {
        public final static int POSITION = 0;
        public final static int NORMAL = 1;
        public final static int TANGENT = 2;
        public final static int INDICES = 3;
        public final static int TEXTURE_COORDS = 4;
    }

    /**
     * Returns the float offset of a slot within one vertex. It returns -1 when the attribute is
     * absent or the slot is unknown. The order is position, normal, tangent, grid indices, texture
     * coordinates. Example for NORMAL | INDICES with 2 texture sets: 0, 3, -1, 6, 8.
     */
    public static int offsetFor(int flags, int textureCoordCount, int slot) {
        switch (slot) {
            case Offsets.POSITION:
                return 0;
            case Offsets.NORMAL:
                if ((flags & AttributeFlags.NORMAL) == 0) {
                    return -1;
                }
                return 3;
            case Offsets.TANGENT:
                if ((flags & AttributeFlags.TANGENT) == 0) {
                    return -1;
                }
                return 3 + ((flags & AttributeFlags.NORMAL) != 0 ? 3 : 0);
            case Offsets.INDICES:
                if ((flags & AttributeFlags.INDICES) == 0) {
                    return -1;
                }
                return 3 + ((flags & AttributeFlags.NORMAL) != 0 ? 3 : 0) + ((flags & AttributeFlags.TANGENT) != 0 ? 3 : 0);
            case Offsets.TEXTURE_COORDS:
                // We only want one texture coordinate offset. It should point
                // to an array of coordinates
                if (textureCoordCount <= 0) {
                    return -1;
                }
                // All texture coordinate sets start here and follow each other, 2 floats each.
                return 3 + ((flags & AttributeFlags.NORMAL) != 0 ? 3 : 0) + ((flags & AttributeFlags.TANGENT) != 0 ? 3 : 0) + ((flags & AttributeFlags.INDICES) != 0 ? 2 : 0);
            default:
                return -1;
        }
    }

    public static int[] computeOffsets(int attributeFlags, int textureCoordCount) {
        int[] offsets = new int[OFFSET_LENGTH];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = offsetFor(attributeFlags, textureCoordCount, i);
        }
        return offsets;
    }

    /**
     * Based on the specified flags, computes the float length of the stride used
     * to move from vertex to vertex
     */
    public static int stride(int attributeFlags, int textureCoordCount) {
        // Example: NORMAL | INDICES with 2 texture sets gives 3 + 3 + 2 + 4 = 12 floats, or 48
        // bytes per vertex.
        return 3 + ((attributeFlags & AttributeFlags.NORMAL) != 0 ? 3 : 0) + ((attributeFlags & AttributeFlags.TANGENT) != 0 ? 3 : 0) + ((attributeFlags & AttributeFlags.INDICES) != 0 ? 2 : 0) + 2 * textureCoordCount;
    }

    /**
     * The flags we pass indicate to us the ordering of the vertex data. Set
     * these based on the offsets of the data within the vbo
     */
    public final int[] offsets;

    /**
     * This is the float length of each vertex within the vbo
     */
    public final int stride;

    /**
     * Indicates the number of texture coordinates
     */
    public final int textureCoordCount;

    /**
     * Makes sure the user can hide various components
     */
    public final AtomicBoolean visible;

    /**
     * This is how we know what type of data is where
     */
    public final int attributeFlags;

    /**
     * Each geometry will have a name so that it can be identifed from other
     * geometries
     */
    public final String name;

    /**
     * Set when the attribute pointers have to be bound again
     */
    protected boolean attribsDirty;

    /**
     * Indicates that the geometry has linked to a program and can now generate
     * useful GL calls
     */
    protected boolean programReady;

    /**
     * Locations of the attribute variables in the linked program, -1 when
     * not known
     */
    protected int positionLoc = -1;
    protected int normalLoc = -1;
    protected int tangentLoc = -1;
    protected int indexLoc = -1;
    protected int[] textureLocs;

    public GLGeometry(String name, int attributeFlags, int textureCoordCount, boolean visible) {
        this.name = name;
        this.attributeFlags = attributeFlags;
        this.textureCoordCount = textureCoordCount;
        this.offsets = computeOffsets(this.attributeFlags, this.textureCoordCount);
        this.stride = stride(this.attributeFlags, this.textureCoordCount);
        this.visible = new AtomicBoolean(visible);
        // Locations start at -1 so that bindAttributes skips them until onLink fills them in.
        this.textureLocs = new int[this.textureCoordCount];
        for (int i = 0; i < textureCoordCount; i++) {
            this.textureLocs[i] = -1;
        }
    }

    /**
     * GL takes stride and offsets in bytes, hence the factor of 4 per float. Attributes at
     * location -1 are neither enabled nor bound.
     */
    protected void bindAttributes() {
        if (positionLoc >= 0) {
            glEnableVertexAttribArray(positionLoc);
            /** 3 components for position */
            glVertexAttribPointer(positionLoc, 3, GL_FLOAT, false, stride * Float.BYTES, offsets[Offsets.POSITION] * Float.BYTES);
        }
        if (normalLoc >= 0) {
            glEnableVertexAttribArray(normalLoc);
            glVertexAttribPointer(normalLoc, 3, GL_FLOAT, false, stride * Float.BYTES, offsets[Offsets.NORMAL] * Float.BYTES);
        }
        if (tangentLoc >= 0) {
            glEnableVertexAttribArray(tangentLoc);
            glVertexAttribPointer(tangentLoc, 3, GL_FLOAT, false, stride * Float.BYTES, offsets[Offsets.TANGENT] * Float.BYTES);
        }
        if (indexLoc >= 0) {
            glEnableVertexAttribArray(indexLoc);
            glVertexAttribPointer(indexLoc, 2, GL_FLOAT, false, stride * Float.BYTES, offsets[Offsets.INDICES] * Float.BYTES);
        }
        int offset = offsets[Offsets.TEXTURE_COORDS];
        for (int i = 0; i < textureCoordCount; i++) {
            if (textureLocs[i] >= 0) {
                glEnableVertexAttribArray(textureLocs[i]);
                glVertexAttribPointer(textureLocs[i], 2, GL_FLOAT, false, stride * Float.BYTES, offset * Float.BYTES);
            }

            // iterate the offset because we allow for multiple sub arrays
            // for the coordinates within the master vbo
            offset += 2;
        }
    }

    public abstract float[] getVertexData(boolean modifiable);

    @Override
    public void onDestroy(GlProgram program) {
        GlHelper.log(this, ": programDestroyedGL()");
        positionLoc = -1;
        normalLoc = -1;
        tangentLoc = -1;
        indexLoc = -1;
        for (int i = 0; i < textureCoordCount; i++) {
            this.textureLocs[i] = -1;
        }
    }

    @Override
    public void select(GLRenderer renderer) {
        GlHelper.log(this, ": updateGL()");
    }

    @Override
    public void onLink(GLRenderer renderer, GlProgram program) {
        GlHelper.log(this, ": programCreatedGL()");

        final int programId = program.getProgramId();
        // Shader attribute names are the geometry name plus a suffix such as "Position" or
        // "TextureCoords0". Position is looked up without a check. Every other attribute present
        // in the layout must exist in the shader.
        positionLoc = glGetAttribLocation(programId, name + "Position");
        if (offsets[Offsets.NORMAL] >= 0) {
            normalLoc = glGetAttribLocation(programId, name + "Normal");
            assert (normalLoc >= 0);
        }
        if (offsets[Offsets.TANGENT] >= 0) {
            tangentLoc = glGetAttribLocation(programId, name + "Tangent");
            assert (tangentLoc >= 0);
        }
        if (offsets[Offsets.INDICES] >= 0) {
            indexLoc = glGetAttribLocation(programId, name + "Indices");
            assert (indexLoc >= 0);
        }
        for (int i = 0; i < textureCoordCount; i++) {
            textureLocs[i] = glGetAttribLocation(programId, name + "TextureCoords" + i);
            assert (textureLocs[i] >= 0);
        }
        // attribsDirty makes the next draw bind pointers against the new locations.
        programReady = true;
        attribsDirty = true;
    }

    @Override
    public void onSelect(GLRenderer renderer, GlProgram program) {
        GlHelper.log(this, ": programSelectedGL()");
    }
}
