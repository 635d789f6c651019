/*
 * Android live-wallpaper service in which each engine drives its own WorldRunner. On engine
 * creation the runner is initialised on the engine's surface and gets the scene returned by
 * createScene. Redraw, touch, visibility and destroy events are then forwarded to that runner.
 */
package com.nordafen.opengl.utils;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.nordafen.opengl.FrameTask;
import com.nordafen.opengl.WorldRunner;
import com.nordafen.util.Logger.LogTag;

/**
 * Wallpaper service in which each engine owns its own WorldRunner. Subclasses supply the scene
 * through createScene.
 */
public abstract class
GLWallpaperService
   extends WallpaperService
{
   private static final LogTag LOG = new LogTag("GLWorldWallpaperService");

   @Override
   public void
   onCreate()
   {
   }
   

   @Override
   public Engine
   onCreateEngine()
   {
      // Each call yields a new engine with a separate runner.
      return new GLEngine();
   }
   
   
   /**
    * Called from each engine's onCreate after its runner is initialised; the returned task becomes
    * that runner's scene.
    */
   public abstract FrameTask createScene(Engine engine);
   
   
   private class
   GLEngine
      extends Engine
   {
      
      public final WorldRunner runner = new WorldRunner();


      @Override
      public void
      onCreate(SurfaceHolder surfaceHolder)
      {
         super.onCreate(surfaceHolder);
         // Without this the system delivers no touches to onTouchEvent.
         setTouchEventsEnabled(true);
         runner.init(GLWallpaperService.this, surfaceHolder);
         FrameTask scene = createScene(this);
         runner.setScene(scene);
      }
      

      @Override
      public void
      onDestroy()
      {
         // Releases the runner before the base engine tears itself down.
         runner.release();
         super.onDestroy();
      }
      

      @Override
      public void
      onSurfaceRedrawNeeded(SurfaceHolder sh)
      {
         super.onSurfaceRedrawNeeded(sh);
         runner.onRedraw();
      }
      

      @Override
      public void
      onTouchEvent(MotionEvent event)
      {
         super.onTouchEvent(event);
         runner.onTouch(event);
      }
      

      @Override
      public void
      onVisibilityChanged(boolean visible)
      {
         super.onVisibilityChanged(visible);
         // A hidden wallpaper disables the runner and becoming visible enables it again.
         if(visible)
         {
            runner.setEnabled(true);
         }
         else
         {
            runner.setEnabled(false);
         }
      }
   }
}
