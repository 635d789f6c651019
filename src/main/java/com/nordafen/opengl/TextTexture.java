/*
 * Renders a string into a bitmap for upload as a texture, laid out against the surface's shorter
 * side. renderText converts sizes from sp to pixels and multiplies them by scale. It then shrinks
 * the font until lines break only at separators, and draws each line's glyph outline with an
 * optional stroke and blur, aligned within the widest line. decodeBitmap passes the fields
 * straight through, so the bitmap is built when GLTexture first needs it.
 */
package com.nordafen.opengl;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.nordafen.util.AppUtils;
import com.nordafen.util.Logger.LogTag;

public class TextTexture extends GLTexture {

    private static final LogTag logger = new LogTag( "GLTextureFromText" );

    public final String text;
    public final float scale;
    public final Typeface typeface;
    public final int textStyle;
    public final Paint.Align alignment;
    public final float fontSize;
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;
    public final float blurRadius;

    public TextTexture( int unit,
                        String text, float scale,
                        Typeface typeface, int textStyle, Paint.Align alignment,
                        float fontSize,
                        int fillColor, int strokeColor, float strokeWidth, float blurRadius )
    {
        super( unit );
        this.text = text;
        this.scale = scale;
        this.typeface = typeface;
        this.textStyle = textStyle;
        this.alignment = alignment;
        this.fontSize = fontSize;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.blurRadius = blurRadius;
    }

    public static Bitmap renderText( GLRenderer renderer,
                                     String text, float scale,
                                     Typeface typeface, int textStyle, Paint.Align alignment,
                                     float fontSize,
                                     int fillColor, int strokeColor, float strokeWidth, float blurRadius )
    {
        // All three inputs are in sp and are scaled the same way.
        final float fontPixelSize = AppUtils.spToPx( fontSize ) * scale;
        final float strokePixelSize = AppUtils.spToPx( strokeWidth ) * scale;
        final float blurPixelSize = AppUtils.spToPx( blurRadius ) * scale;
        TextPaint textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        textPaint.setTypeface( Typeface.create( typeface, textStyle ) );
        textPaint.setColor( fillColor );
        // One scaled sp unit, used both as the shrink step and as the lower limit on the font
        // size.
        float pixelSize = AppUtils.spToPx( 1.0f ) * scale;
        // Four scaled units plus stroke and blur. For example, a pixelSize of 3, a stroke of 6 and
        // no blur give 18, so border and shadow are both 18.
        float margin = 2.0f * 2.0f * pixelSize + ( strokePixelSize + blurPixelSize );
        int border = (int) Math.ceil( margin );
        int shadow = (int) Math.ceil( margin );
        // Both sizes are 0 when the surface is not ready.
        int shortSide = Math.min( renderer.getSurfaceWidth(), renderer.getSurfaceHeight() );
        // For example, a short side of 1080, scale 0.5 and border 18 give max(270, 504) = 504.
        int measureWidth = Math.max( shortSide / 4, (int) ( shortSide * scale - 2 * border ) );
        StaticLayout textLayout;
        int textWidth, textHeight, maxWidth;
        float textSize = fontPixelSize;
        // Shrink the font until no line is broken in the middle of a word.
        while ( true ) {
            // The size is truncated to a whole number of pixels.
            textPaint.setTextSize( (int) textSize );
            textLayout = new StaticLayout( text, textPaint, measureWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
            boolean adjust = false;
            maxWidth = 0;
            for ( int i = 0, n = textLayout.getLineCount(); i < n; ++i ) {
                int end = textLayout.getLineEnd( i );
                // A break is bad when AppUtils.isSeparator rejects the characters on either side
                // of it; the end of the last line, equal to the text length, is never checked.
                if ( end > 0 && end < text.length() && !AppUtils.isSeparator( text.charAt( end - 1 ), text.charAt( end ) ) ) {
                    adjust = true;
                    // Shrinks once per bad break in this pass, so two bad breaks shrink the font
                    // by two steps.
                    textSize -= pixelSize;
                }
                maxWidth = (int) Math.max( Math.ceil( textLayout.getLineWidth( i ) ), maxWidth );
            }
            // Also stops once the size is at or below one step, even if bad breaks remain.
            if ( !adjust || textSize <= pixelSize )
                break;
        }
        textHeight = textLayout.getHeight();
        textWidth = maxWidth + 2 * border;
        int bitmapWidth = textWidth;
        // Width is the widest line plus a border on each side; height is the layout height plus
        // the shadow margin above and below.
        int bitmapHeight = textHeight + 2 * shadow;
        // Works out to shadow, which centers the text vertically.
        float yOffset = ( bitmapHeight - textHeight ) / 2.0f;
        try {
            Bitmap bitmap = Bitmap.createBitmap( bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888 );
            Canvas canvas = new Canvas( bitmap );
            Path path = new Path();
            for ( int i = 0,  n = textLayout.getLineCount(); i < n; ++i ) {
                int lineStart = textLayout.getLineStart( i );
                int lineEnd = textLayout.getLineEnd( i );
                float lineWidth = textLayout.getLineWidth( i );
                // For example, CENTER with a widest line of 400, a line of 300 and border 18
                // starts the line at x = 68. A null alignment throws here and is caught below,
                // giving null.
                switch ( alignment ) {
                    case LEFT:
                        textPaint.getTextPath( text, lineStart, lineEnd, border, yOffset + textLayout.getLineBaseline( i ), path );
                        break;
                    case RIGHT:
                        textPaint.getTextPath( text, lineStart, lineEnd, maxWidth - lineWidth + border, yOffset + textLayout.getLineBaseline( i ), path );
                        break;
                    case CENTER:
                        textPaint.getTextPath( text, lineStart, lineEnd, border + ( maxWidth - lineWidth ) / 2.0f, yOffset + textLayout.getLineBaseline( i ), path );
                        break;
                }
                // The outline is drawn in strokeColor, blurred when a radius is set, and the fill
                // is drawn over it afterwards.
                if ( strokePixelSize > 0.0f ) {
                    if ( blurPixelSize > 0.0f )
                        textPaint.setMaskFilter( new BlurMaskFilter( blurPixelSize, BlurMaskFilter.Blur.NORMAL ) );
                    textPaint.setStyle( Paint.Style.STROKE );
                    textPaint.setStrokeWidth( strokePixelSize );
                    textPaint.setColor( strokeColor );
                    canvas.drawPath( path, textPaint );
                    if ( blurPixelSize > 0.0f )
                        textPaint.setMaskFilter( null );
                    textPaint.setStyle( Paint.Style.FILL );
                } else {
                    // With no stroke, a blur draws an inner-blurred outline in the fill color,
                    // using the blur radius as the stroke width.
                    if ( blurPixelSize > 0.0f ) {
                        textPaint.setMaskFilter( new BlurMaskFilter( blurPixelSize, BlurMaskFilter.Blur.INNER ) );
                        textPaint.setStyle( Paint.Style.STROKE );
                        textPaint.setStrokeWidth( blurPixelSize );
                        textPaint.setColor( fillColor );
                        canvas.drawPath( path, textPaint );
                        textPaint.setMaskFilter( null );
                    }
                    textPaint.setStyle( Paint.Style.FILL );
                }
                // Restores the fill color, since the stroke pass may have changed it.
                textPaint.setColor( fillColor );
                canvas.drawPath( path, textPaint );
            }
            return bitmap;
        } catch ( Throwable t ) {
            return null;
        }
    }

    @Override
    protected Bitmap decodeBitmap( GLRenderer renderer ) {
        return renderText( renderer, text, scale, typeface, textStyle, alignment, fontSize, fillColor, strokeColor, strokeWidth, blurRadius );
    }
}
