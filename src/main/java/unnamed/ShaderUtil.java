/*
 * Runs the GLES 2.0 steps for one shader: create, give it source, compile and check the status.
 */
package unnamed;

import android.opengl.GLES20;
import android.util.Log;

public final class ShaderUtil {

    private ShaderUtil() {
    }

    /**
     * Compiles a shader of the given type. On a create or compile failure it logs, deletes the
     * shader and returns 0.
     */
    public static int loadShader(String source, int type) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            Log.e("ShaderUtils", "Could not create shader " + type);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // GL_COMPILE_STATUS comes back as 0 on failure.
        int[] s = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, s, 0);
        if (s[0] == 0) {
            // The info log is read before the shader is deleted, while it still exists.
            Log.e("ShaderUtils", "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
