/*
 * Keeps model, view and projection matrices for a GL program and uploads the derived model-view,
 * model-view-projection and normal matrices to the uMVMatrix, uMVPMatrix and uNMatrix uniforms.
 * The setters only record parameters and raise dirty flags. The getters rebuild a matrix only when
 * its flag is set, and each rebuild marks the matching uniform stale. onSelect then uploads each
 * stale uniform. onLink has to run before onSelect, because it looks up the uniform locations and
 * derives the aspect factors from the renderer's surface size; onDestroy resets both.
 */
package com.nordafen.opengl.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.nordafen.opengl.GLRenderer;
import com.nordafen.opengl.GlHelper;
import com.nordafen.opengl.GlProgram;
import com.nordafen.opengl.GlResource;
import com.nordafen.util.Logger.LogTag;

public class Projection
   implements GlResource, GlProgram.ProgramListener
{
   
   private static final LogTag LOG = new LogTag("GLProjection");
   
   
   /**
    * ORTOHRAPHIC builds a box from the scaled aspect bounds. PERSPECTIVE uses the field of view,
    * or a frustum of the same bounds when the field of view is not positive.
    */
   public enum ProjectionType { ORTOHRAPHIC, PERSPECTIVE }
   
   /**
    * Locations stay -1 until onLink, and OpenGL ES silently ignores glUniform calls with location
    * -1, so a shader lacking one of these uniforms just skips that upload.
    */
   protected int mvpLocation = -1;
   protected int mvLocation = -1;
   protected int normalLocation = -1;
   
   /**
    * Scratch buffer for the inverse model-view, reused so getNormalMatrix allocates nothing.
    */
   protected float[] inverseTemp = new float[16];
   protected float[] modelMatrix = new float[16];
   protected float[] viewMatrix = new float[16];
   protected float[] projectionMatrix = new float[16];
   protected float[] modelViewMatrix = new float[16];
   protected float[] mvpMatrix = new float[16];
   protected float[] normalMatrix = new float[16];
   
   /**
    * The first four flags mark matrices to recompute; the three ending in UniformDirty mark
    * matrices to upload in onSelect. All start true, so the first onSelect computes and uploads
    * everything.
    */
   protected boolean modelViewDirty = true;
   protected boolean mvpDirty = true;
   protected boolean normalDirty = true;
   protected boolean projectionDirty = true;
   protected boolean mvUniformDirty = true;
   protected boolean mvpUniformDirty = true;
   protected boolean normalUniformDirty = true;
   
   protected ProjectionType projectionType = ProjectionType.PERSPECTIVE;
   protected float scale = 1.0f;
   protected float fieldOfView = 60.0f;
   protected boolean fitAspect = true;
   protected float nearPlane = 1.0f;
   protected float farPlane = 100.0f;
   /**
    * Aspect factors set by onLink: the shorter surface side gets a ratio below 1 and the other
    * stays 1.
    */
   protected float aspectX = 1.0f;
   protected float aspectY = 1.0f;
   
   
   
   public
   Projection()
   {
      // Starting modelMatrix as identity makes the model-view equal the view matrix until the
      // model is changed.
      Matrix.setIdentityM(modelMatrix, 0);
   }
   
   
   protected void
   updateProjectionMatrix()
   {
      // Bounds are centred on the axes and span scale times the aspect factor. Example: a portrait
      // 1080x1920 surface with fitAspect gives aspectX 0.5625 and aspectY 1, so scale 2 spans x
      // from -0.5625 to 0.5625 and y from -1 to 1.
      switch(projectionType)
      {
         default:
         {
            
            break;
         }
         case ORTOHRAPHIC:
         {
            Matrix.orthoM(projectionMatrix, 0,
               -scale * aspectX / 2.0f, scale * aspectX / 2.0f,
               -scale * aspectY / 2.0f, scale * aspectY / 2.0f,
               nearPlane, farPlane);
            break;
         }
         case PERSPECTIVE:
         {
            // Android's perspectiveM takes the vertical field of view in degrees and a
            // width/height ratio, here aspectX/aspectY, which is 0.5625 in the portrait example.
            if(fieldOfView > 0)
            {
               Matrix.perspectiveM(projectionMatrix, 0, fieldOfView, aspectX / aspectY,
                  nearPlane, farPlane);
            }
            else
            {
               Matrix.frustumM(projectionMatrix, 0,
                  -scale * aspectX / 2.0f, scale * aspectX / 2.0f,
                  -scale * aspectY / 2.0f, scale * aspectY / 2.0f,
                  nearPlane, farPlane);
            }
            break;
         }
      }
      // A new projection invalidates the MVP product built from it.
      mvpDirty = true;
   }
   
   
   public void
   setLookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ,
      float upX, float upY, float upZ)
   {
      Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
      // A new view changes the model-view and everything derived from it, so all three matrices
      // and all three uniforms are marked stale.
      normalDirty = true;
      mvpDirty = true;
      modelViewDirty = true;
      normalUniformDirty = true;
      mvpUniformDirty = true;
      mvUniformDirty = true;
   }
   
   
   public void
   setProjection(ProjectionType projection, float scale, float near, float far,
      float fieldOfView, boolean fit)
   {
      this.projectionType = projection;
      this.scale = scale;
      this.fieldOfView = fieldOfView;
      this.fitAspect = fit;
      this.nearPlane = near;
      this.farPlane = far;
      // Marks the projection and the MVP stale; getProjectionMatrix rebuilds the projection when
      // the MVP is next computed, and the next onSelect uploads it.
      projectionDirty = true;
      mvpDirty = true;
      mvpUniformDirty = true;
   }
   
   
   @Override
   public void
   onDestroy(GlProgram program)
   {
      GlHelper.log(this, ": programDestroyedGL()");
      // Resets to neutral values so nothing from the destroyed program is used before the next
      // onLink.
      aspectX = aspectY = 1.0f;
      mvpLocation = mvLocation = normalLocation = -1;
   }
   
   
   @Override
   public void
   onLink(GLRenderer renderer, GlProgram program)
   {
      GlHelper.log(this, ": programCreatedGL()");
      
      int id = program.getProgramId();
      
      // Compute aspect ratio
      aspectX = (fitAspect && renderer.getSurfaceHeight() > renderer.getSurfaceWidth()) ? (((float)renderer.getSurfaceWidth()) / renderer.getSurfaceHeight()) : 1;
    
      // Landscape or square surfaces shrink Y: 1920x1080 gives 0.5625 and a square gives 1.
      // Without fitAspect both factors stay 1.
      aspectY = (fitAspect && renderer.getSurfaceHeight() <= renderer.getSurfaceWidth()) ? (((float)renderer.getSurfaceHeight()) / renderer.getSurfaceWidth()) : 1;
      
      // The surface size may have changed, so the projection and MVP are rebuilt on next use.
      mvpDirty = true;
      projectionDirty = true;
      mvpLocation = GLES20.glGetUniformLocation(id, "uMVPMatrix");
      mvLocation = GLES20.glGetUniformLocation(id, "uMVMatrix");
      normalLocation = GLES20.glGetUniformLocation(id, "uNMatrix");
      mvUniformDirty = true;
      mvpUniformDirty = true;
      normalUniformDirty = true;
   }
   
   
   @Override
   public void
   onSelect(GLRenderer renderer, GlProgram program)
   {
      GlHelper.log(this, ": programSelectedGL()");
      if(mvpUniformDirty)
      {
         // MVP goes first because getMvpMatrix may recompute the model-view and set
         // mvUniformDirty. The check after it then uploads that model-view in the same call.
         GLES20.glUniformMatrix4fv(mvpLocation, 1, false, getMvpMatrix(), 0);
         mvpUniformDirty = false;
      }
      if(mvUniformDirty)
      {
         GLES20.glUniformMatrix4fv(mvLocation, 1, false, getModelViewMatrix(), 0);
         mvUniformDirty = false;
      }
      if(normalUniformDirty)
      {
         GLES20.glUniformMatrix4fv(normalLocation, 1, false, getNormalMatrix(), 0);
         normalUniformDirty = false;
      }
   }


   public float[]
   getProjectionMatrix()
   {
      if(projectionDirty)
      {
         updateProjectionMatrix();
         projectionDirty = false;
      }
      return projectionMatrix;
   }


   public float[]
   getModelViewMatrix()
   {
      if(modelViewDirty)
      {
         // Model-view is view times model, so the model transform applies to vertices first.
         Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
         modelViewDirty = false;
         mvUniformDirty = true;
      }
      return modelViewMatrix;
   }
   
   
   public float[]
   getMvpMatrix()
   {
      if(mvpDirty)
      {
         // Computes projection times model-view, refreshing either factor first if it is stale.
         Matrix.multiplyMM(mvpMatrix, 0, getProjectionMatrix(), 0, getModelViewMatrix(), 0);
         mvpDirty = false;
         mvpUniformDirty = true;
      }
      return mvpMatrix;
   }
   
   
   public float[]
   getNormalMatrix()
   {
      if(normalDirty)
      {
         // The normal matrix is the transpose of the inverse model-view, which keeps normals
         // perpendicular to surfaces under non-uniform scaling.
         Matrix.invertM(inverseTemp, 0, getModelViewMatrix(), 0);
         Matrix.transposeM(normalMatrix, 0, inverseTemp, 0);
         normalDirty = false;
         normalUniformDirty = true;
      }
      return normalMatrix;
   }
}
