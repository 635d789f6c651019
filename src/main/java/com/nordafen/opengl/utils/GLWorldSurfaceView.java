/*
 * SurfaceView that binds a WorldRunner to its own surface holder at construction and forwards
 * every touch event to it.
 */
package com.nordafen.opengl.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.nordafen.opengl.WorldRunner;

public class
GLWorldSurfaceView
   extends SurfaceView
{
   public final WorldRunner runner = new WorldRunner();
   
   
   public GLWorldSurfaceView(Context context)
   {
      super(context);
      init(context);
   }
   
   
   public GLWorldSurfaceView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(context);
   }
   
   
   private void init(Context context)
   {
      runner.init(context, getHolder());
      
      setOnTouchListener(new View.OnTouchListener()
      {
         @Override
         public boolean
         onTouch(View v, MotionEvent event)
         {
            runner.onTouch(event);
            // Returning true consumes the event, so the view keeps receiving the rest of the
            // gesture.
            return true;
         }
      });
   }
}
