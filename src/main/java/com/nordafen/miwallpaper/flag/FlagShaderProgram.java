/*
 * Builds the flag's GL program from the flag vertex and fragment shader resources, with a
 * wireframe modifier for "mesh" switched by the constructor flag.
 */
package com.nordafen.miwallpaper.flag;

import com.nordafen.opengl.GlProgram;
import com.nordafen.opengl.GlHelper.ShaderModifier.WireframeModifier;
import com.nordafen.util.Logger.LogTag;

public class FlagShaderProgram extends GlProgram {
  private static final LogTag logger = new LogTag("FlagProgram");

  protected FlagShaderProgram(boolean wireframe) {
    super(R.raw.flag_vertex, R.raw.flag_fragment, new WireframeModifier("mesh", wireframe, null));
  }
}
