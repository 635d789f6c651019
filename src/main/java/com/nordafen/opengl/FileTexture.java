package com.nordafen.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * A texture decoded from an image file; a missing or unreadable file decodes to null and gives no
 * texture.
 */
public class FileTexture extends GLTexture {

    public final File file;

    public FileTexture(int unit, File file ) {
        super( unit );
        this.file = file;
    }

    @Override
    protected Bitmap decodeBitmap( GLRenderer renderer ) {
        return BitmapFactory.decodeFile( file.getPath() );
    }
}
