/*
 * Supplies a GLTexture's bitmap by decoding an app resource id through the renderer's context.
 */
package com.nordafen.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourceTexture extends GLTexture {

    public final int resId;

    public ResourceTexture(int unit, int resource ) {
        super( unit );
        resId = resource;
    }

    public ResourceTexture(int unit, int resource, int wrapST ) {
        super( unit, wrapST );
        resId = resource;
    }

    @Override
    protected Bitmap decodeBitmap( GLRenderer renderer ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turns off density scaling, so the texture has the pixel size stored in the resource.
        options.inScaled = false;
        return BitmapFactory.decodeResource( renderer.context.getResources(), resId, options );
    }
}
