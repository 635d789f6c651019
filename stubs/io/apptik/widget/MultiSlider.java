// A stand-in for io.apptik.widget.MultiSlider (the served 1.2 lacks OnTrackingChangeListener): two draggable thumbs, called members only.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-thumb slider with a 0 to 100 range by default, drawn as a grey track with a coloured span
 * and circles between the thumbs. Unlike the library's MultiSlider, this stub always has exactly
 * two thumbs, and it ignores the XML attributes passed to its constructor, which the library reads
 * for settings such as the range and the thumb count.
 */
public class MultiSlider extends View {
    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    public class Thumb {
        int value;

        public int getValue() {
            return value;
        }

        /** Clamps to min..max and reports a change to the value listener. */
        public Thumb setValue(int value) {
            value = Math.max(min, Math.min(max, value));
            if (value != this.value) {
                this.value = value;
                if (valueListener != null) {
                    valueListener.onValueChanged(MultiSlider.this, this, thumbs[0] == this ? 0 : 1, value);
                }
                invalidate();
            }
            return this;
        }
    }

    private final Thumb[] thumbs = {new Thumb(), new Thumb()};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int min = 0, max = 100;
    private Thumb dragged;
    private OnThumbValueChangeListener valueListener;
    private OnTrackingChangeListener trackingListener;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * context.getResources().getDisplayMetrics().density;
        thumbs[1].value = max;
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener l) {
        valueListener = l;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener l) {
        trackingListener = l;
    }

    private float toX(int value) {
        return radius + (getWidth() - 2 * radius) * (value - min) / Math.max(1, max - min);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float y = getHeight() / 2f;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(Color.rgb(0x3F, 0x51, 0xB5));
        canvas.drawLine(toX(thumbs[0].value), y, toX(thumbs[1].value), y, paint);
        for (Thumb thumb : thumbs) {
            canvas.drawCircle(toX(thumb.value), y, radius, paint);
        }
    }

    /** Drags the thumb nearest the touch; a thumb cannot pass the other one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                final float x0 = toX(thumbs[0].value), x1 = toX(thumbs[1].value);
                // On a tie (thumbs together) the thumb on the touch's side is taken.
                dragged = Math.abs(x - x0) < Math.abs(x - x1) || (x0 == x1 && x < x0) ? thumbs[0] : thumbs[1];
                getParent().requestDisallowInterceptTouchEvent(true);
                if (trackingListener != null) {
                    trackingListener.onStartTrackingTouch(this, dragged, dragged.value);
                }
                // fall through: the down position moves the thumb too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragged != null) {
                    int value = min + Math.round((x - radius) * (max - min) / Math.max(1f, getWidth() - 2 * radius));
                    value = dragged == thumbs[0] ? Math.min(value, thumbs[1].value) : Math.max(value, thumbs[0].value);
                    dragged.setValue(value);
                }
                if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                    return true;
                }
                // fall through: an up ends the drag
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null && trackingListener != null) {
                    trackingListener.onStopTrackingTouch(this, dragged, dragged.value);
                }
                dragged = null;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
