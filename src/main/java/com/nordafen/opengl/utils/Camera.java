package com.nordafen.opengl.utils;

import com.nordafen.opengl.render.Projection;

import org.a.h;
import org.a.i;

public class Camera
{
   private float angleX = 0;
   private float angleY = 0;
   private i positionVector = new i();
   private i targetVector = new i();
   private h eyeRotation = new h();
   private h upRotation = new h();


   /**
    * Applies eyeRotation.a to new eye and up vectors before setting the view. The center point is
    * passed through unchanged.
    */
   public void
   applyLookAt(Projection projection, float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
               float upX, float upY, float upZ)
   {
      i eye = new i(eyeX, eyeY, eyeZ);
      eyeRotation.a(eye);
      i up = new i(upX, upY, upZ);
      eyeRotation.a(up);
      projection.setLookAt(eye.a, eye.b, eye.c, centerX, centerY, centerZ, up.a, up.b, up.c);
   }

   
}
