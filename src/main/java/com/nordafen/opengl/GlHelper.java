/*
 * Holds static helpers for GLES 2.0 setup: compiling shader source, with an optional text rewrite
 * first, and filling direct NIO buffers for vertex data. A ShaderModifier rewrites source text by
 * shader type before compileShader uploads it, and modifiers can be chained through next.
 * loadShader reads a raw resource into a string and passes it to compileShader. Failed compiles
 * and failed reads both give -1, which callers test with >= 0.
 */
package com.nordafen.opengl;

import android.content.Context;
import android.opengl.GLES20;

import com.nordafen.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlHelper {
    private static final Logger.LogTag logger = new Logger.LogTag("GL");
    private static Boolean loggingEnabled = null;

    public static void log(GlResource source, Object... params) {
    }

    public interface ShaderModifier {
        String modify(int type, String code);

        /**
         * Replaces the "//@@@ WIREFRAME_DECL" and "//@@@ WIREFRAME_CODE" markers in the shader
         * text; if a marker is missing, String.replace leaves the code unchanged. With prefix "a",
         * it declares "varying vec2 aIndicesV;".
         */
        class WireframeModifier implements ShaderModifier {
            public final String varyingPrefix;
            public final boolean wireframe;
            public final ShaderModifier next;

            public WireframeModifier(String varyingPrefix, boolean wireframe, ShaderModifier next) {
                this.varyingPrefix = varyingPrefix;
                this.wireframe = wireframe;
                this.next = next;
            }

            @Override
            public String modify(int type, String code) {
                switch (type) {
                    // The vertex shader declares the varying and copies the <prefix>Indices
                    // attribute into it, so the shader must already declare that attribute.
                    case GLES20.GL_VERTEX_SHADER:
                        code = code.replace(
                                "//@@@ WIREFRAME_DECL",
                                "varying vec2 " + varyingPrefix + "IndicesV;\n");
                        code = code.replace(
                                "//@@@ WIREFRAME_CODE",
                                varyingPrefix + "IndicesV = " + varyingPrefix + "Indices;\n");
                        break;
                    case GLES20.GL_FRAGMENT_SHADER:
                        code = code.replace(
                                "//@@@ WIREFRAME_DECL",
                                "varying vec2 " + varyingPrefix + "IndicesV;\n");
                        // Edge test: the fractional part of the interpolated indices lies within
                        // 0.01 of 0 or 1. For example, IndicesV (2.005, 1.5) gives fract (0.005,
                        // 0.5); 0.005 < 0.01, so the fragment is painted (0.668, 0, 0.5, 1)
                        // instead of the lit colour.
                        if (wireframe) {
                            code = code.replace("//@@@ WIREFRAME_CODE",
                                    "    vec2 wireframeRatio = fract(" + varyingPrefix
                                            + "IndicesV);\n"
                                            + "    if (any(lessThan(vec4(wireframeRatio, 1.0 - wireframeRatio), vec4(0.01)))) {\n"
                                            + "        texColor = vec4(" + varyingPrefix
                                            + "IndicesV.x/3.0, 0.0, " + varyingPrefix
                                            + "IndicesV.y/3.0, 1.0);\n"
                                            + "    } else {\n"
                                            + "        texColor = vec4((ambient + diffuse), texColor.a) * texColor + vec4(specular, texColor.a);"
                                            + "\n"
                                            + "    }\n");
                        } else {
                            // Non-wireframe path emits only the lighting line, which expects
                            // texColor, ambient, diffuse and specular to be defined in the shader.
                            code = code.replace("//@@@ WIREFRAME_CODE",
                                    "    texColor = vec4((ambient + diffuse), texColor.a) * texColor + vec4(specular, texColor.a);\n");
                        }
                        break;
                }
                // Other shader types pass through unchanged, and the chained modifier then runs on
                // the already rewritten text.
                return next != null ? next.modify(type, code) : code;
            }
        }

    }

    /**
     * The modifier runs before the source is uploaded. On a failed compile the shader object is
     * deleted and -1 is returned in place of its name.
     */
    public static int compileShader(int type, String code, ShaderModifier modifier) {
        int shader = GLES20.glCreateShader(type);
        if (modifier != null) {
            code = modifier.modify(type, code);
        }
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != GLES20.GL_TRUE) {
            StringBuilder builder = new StringBuilder();
            builder.append("SHADER: ");
            builder.append(GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = -1;
        }
        return shader;
    }

    public static int loadShader(Context context, int type, int id, ShaderModifier modifier) {
        int shader;
        // Reads the whole raw resource, decodes it with the platform default charset and compiles
        // it; an IOException gives -1, the same as a compile failure.
        try (InputStream inputStream = context.getResources().openRawResource(id)) {
            int available = inputStream.available();
            byte[] buffer = new byte[available];
            inputStream.read(buffer);
            shader = compileShader(type, new String(buffer), modifier);
        } catch (IOException ex) {
            shader = -1;
        }
        return shader;
    }

    /**
     * With a null buffer, allocates a native-order direct buffer of exactly data.length floats.
     * Otherwise it rewrites the given one from position 0, which needs capacity for data.length
     * values or put throws BufferOverflowException. Either way the position ends at 0, ready for
     * GL to read.
     */
    public static FloatBuffer fillFloatBuffer(FloatBuffer buffer, float[] data) {
        int requiredLength = data.length;
        if (buffer == null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(requiredLength * Float.BYTES);
            byteBuffer.order(ByteOrder.nativeOrder());
            buffer = byteBuffer.asFloatBuffer();
        } else {
            buffer.position(0);
        }
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }

    /**
     * Same reuse-or-allocate rules as fillFloatBuffer, for shorts such as index data.
     */
    public static ShortBuffer fillShortBuffer(ShortBuffer buffer, short[] data) {
        int requiredLength = data.length;
        if (buffer == null) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(requiredLength * Short.BYTES);
            byteBuffer.order(ByteOrder.nativeOrder());
            buffer = byteBuffer.asShortBuffer();
        } else {
            buffer.position(0);
        }
        buffer.put(data);
        buffer.position(0);
        return buffer;
    }
}
