/*
 * Produces a bitmap through decodeBitmap, uploads it as a GL texture and binds it to a fixed unit.
 * The bitmap is decoded ahead of time through execute, as a GlTask, or lazily on a size query or a
 * context change. onContextChanged uploads it with linear filtering and the wrap modes, then
 * recycles it; apply binds the texture. reset deletes the texture and clears the size, so the next
 * use decodes again. Decoding and upload are synchronized on the instance.
 */
package com.nordafen.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.nordafen.util.Logger.LogTag;

import static android.opengl.GLES20.*;

public abstract class GLTexture extends GlStateTracker implements GlTask {

    private static final LogTag logger = new LogTag( "GLTexture" );

    /**
     * Offset from GL_TEXTURE0; for example, 2 selects GL_TEXTURE2.
     */
    public final int unit;
    public final int wrapS;
    public final int wrapT;

    protected int[] textureIds = null;
    protected int width = 0;
    protected int height = 0;

    /**
     * True after any decode attempt, even one that returned null.
     */
    protected boolean decoded = false;
    protected Bitmap bitmap;

    public GLTexture( int unit ) {
        this.unit = unit;
        this.wrapS = GL_CLAMP_TO_EDGE;
        this.wrapT = GL_CLAMP_TO_EDGE;
    }

    public GLTexture(int unit, int wrapST ) {
        this.unit = unit;
        this.wrapS = this.wrapT = wrapST;
    }

    private synchronized void recycleBitmap() {
        if ( bitmap != null ) {
            // The field is cleared after recycling, so loadBitmap decodes afresh rather than
            // returning a recycled bitmap.
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Returns the cached bitmap if one is held. A null decode still sets decoded, so getWidth and
     * getHeight report 0 without decoding again.
     */
    private synchronized Bitmap loadBitmap( GLRenderer renderer ) {
        if ( bitmap != null )
            return bitmap;
        bitmap = decodeBitmap( renderer );
        width = bitmap != null ? bitmap.getWidth() : 0;
        height = bitmap != null ? bitmap.getHeight() : 0;
        decoded = true;
        return bitmap;
    }

    protected abstract Bitmap decodeBitmap( GLRenderer renderer );

    /**
     * The first call may decode on the calling thread. After upload the bitmap is recycled but
     * decoded stays true, so the size is still reported.
     */
    public int getWidth( GLRenderer renderer ) {
        if ( !decoded )
            loadBitmap( renderer );
        return width;
    }

    public int getHeight( GLRenderer renderer ) {
        if ( !decoded )
            loadBitmap( renderer );
        return height;
    }

    public int getUnit() {
        return unit;
    }

    @Override
    public synchronized void execute( GLRenderer renderer ) {
        // Decodes ahead of time, so a later onContextChanged finds the bitmap cached.
        loadBitmap( renderer );
    }

    @Override
    public synchronized void apply( GLRenderer renderer ) {
        super.apply( renderer );
        // With no uploaded texture nothing is bound, and the unit keeps its previous binding.
        if ( textureIds != null ) {
            glActiveTexture( GL_TEXTURE0 + unit );
            glBindTexture( GL_TEXTURE_2D, textureIds[ 0 ] );
        }
    }

    /**
     * Clears decoded, so the next size query or context change decodes again.
     */
    @Override
    public synchronized void reset() {
        super.reset();
        if ( textureIds != null ) {
            GLES20.glDeleteTextures( 1, textureIds, 0 );
            textureIds = null;
        }

        recycleBitmap();

        width = 0;
        height = 0;
        decoded = false;
    }

    @Override
    public synchronized void onContextChanged( GLRenderer renderer, int currentResetCount ) {
        super.onContextChanged( renderer, currentResetCount );
        // Uses the bitmap cached by execute or a size query, or decodes it now.
        Bitmap bitmap = loadBitmap( renderer );
        if ( bitmap != null ) {
            textureIds = new int[ 1 ];
            glGenTextures( 1, textureIds, 0 );
            glActiveTexture( GL_TEXTURE0 + unit );
            glBindTexture( GL_TEXTURE_2D, textureIds[ 0 ] );
            GLUtils.texImage2D( GL_TEXTURE_2D, 0, bitmap, 0 );
            glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR );
            glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR );
            glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, wrapS );
            glTexParameteri( GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, wrapT );
            // Only the GL copy remains after this. decoded stays true, so the width and height
            // stay valid.
            recycleBitmap();
        } else textureIds = null;
    }
}
