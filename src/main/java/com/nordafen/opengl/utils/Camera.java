package com.nordafen.opengl.utils;

import com.nordafen.opengl.render.Projection;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera
{
   private float angleX = 0;
   private float angleY = 0;
   private Vector3f positionVector = new Vector3f();
   private Vector3f targetVector = new Vector3f();
   private Quaternionf eyeRotation = new Quaternionf();
   private Quaternionf upRotation = new Quaternionf();


   /**
    * Applies eyeRotation to new eye and up vectors before setting the view. The center point is
    * passed through unchanged.
    */
   public void
   applyLookAt(Projection projection, float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
               float upX, float upY, float upZ)
   {
      Vector3f eye = new Vector3f(eyeX, eyeY, eyeZ);
      eyeRotation.transform(eye);
      Vector3f up = new Vector3f(upX, upY, upZ);
      eyeRotation.transform(up);
      projection.setLookAt(eye.x, eye.y, eye.z, centerX, centerY, centerZ, up.x, up.y, up.z);
   }

   
}
