/*
 * Renders and advances the game scene through the three GLSurfaceView.Renderer callbacks.
 * onSurfaceCreated compiles a lit, fogged shader program, records its uniform and attribute
 * locations, and builds or obtains all sixteen meshes as float buffers. onSurfaceChanged sets a
 * perspective projection with the X axis mirrored. Each onDrawFrame first steps the game, but only
 * while the state machine reports PLAYING: it moves the player by a clamped frame time, spawns and
 * culls obstacles, resolves pickups and hits, synthesizes short sound buffers and saves. It then
 * draws hills, clouds, track, scenery, obstacles and the player through drawModel, which reads the
 * shared modelMatrix each caller fills just before the call.
 */
package unnamed;

import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer for the game.
 * Advances the game state each frame and then draws the scene.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

    // Reference to game core logic/state
    public final GameState game;

    // Math matrices and buffers
    public final float[] projectionMatrix = new float[16];
    /**
     * Rebuilt every frame by setLookAtM in onDrawFrame, so camera changes take effect on the next
     * drawModel call.
     */
    public final float[] viewMatrix = new float[16];
    /**
     * Scratch model transform shared by every draw site: each one resets it to identity, applies
     * its own transforms and then calls drawModel, so leftover state from an earlier draw never
     * carries over.
     */
    public final float[] modelMatrix = new float[16];
    /**
     * Output buffers of drawModel, overwritten on each call and uploaded at once; nothing else
     * reads them between draws.
     */
    public final float[] modelViewMatrix = new float[16];
    public final float[] mvpMatrix = new float[16];
    /**
     * Uploaded to uLightPos once per frame. The vertex shader normalizes it and dots it with
     * eye-space normals, so it acts as a fixed direction in eye space that turns with the camera,
     * not as a point light in the world.
     */
    public final float[] lightPosition = new float[]{2.5f, 6.0f, -3.0f};

    // Shader program handles
    public int program;
    /**
     * All six locations are filled in onSurfaceCreated from the linked program; drawModel and
     * onDrawFrame depend on them being set first.
     */
    public int mvpMatrixLocation;
    public int mvMatrixLocation;
    public int lightPosLocation;
    public int positionLocation;
    public int normalLocation;
    public int colorLocation;

    // Meshes
    public Mesh trackMesh;
    /**
     * Meshes are built once in onSurfaceCreated; the last three come from MeshUtil factories. Any
     * that are still null are skipped by drawModel.
     */
    public Mesh treeMesh;
    public Mesh playerMesh;
    public Mesh legMesh;
    public Mesh lionMesh;
    public Mesh barrierMesh;
    public Mesh crateMesh;
    public Mesh rocksMesh;
    public Mesh coinMesh;
    public Mesh boneMesh;
    public Mesh shadowMesh;
    public Mesh hillMesh;
    public Mesh cloudMesh;
    public Mesh flowerMesh;
    public Mesh stoneMesh;
    public Mesh signMesh;

    // State variables
    public int lives = 4;
    /**
     * Decays by 0.016 per drawn frame after being set to 0.22, so a shake lasts 14 frames (0.22 /
     * 0.016 = 13.75). The lives field above holds the game's lives as seen on the previous frame,
     * and only a drop in that count restarts the shake.
     */
    public float shakeAmount;

    /**
     * Only stores the shared state; GL setup is left entirely to onSurfaceCreated.
     */
    public GameRenderer(GameState game) {
        this.game = game;
    }

    /**
     * Draws a mesh with the currently set modelMatrix transformation.
     */
    public final void drawModel(Mesh m) {
        // A null mesh, such as a field not yet assigned, returns before any matrix work or GL
        // call.
        if (m == null) return;

        // Multiply View matrix by Model matrix
        Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);

        // Calculate complete MVP matrix
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);

        // Upload matrices to shader
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        // The vertex shader needs modelView separately from MVP: it uses it for eye-space depth
        // (fog) and for turning normals into eye space for lighting.
        GLES20.glUniformMatrix4fv(mvMatrixLocation, 1, false, modelViewMatrix, 0);

        // Bind buffers to attributes
        GLES20.glEnableVertexAttribArray(positionLocation);
        // The FloatBuffer is passed as client-side vertex data with stride 0, so positions are
        // read as tightly packed xyz triples when glDrawArrays runs, not when the pointer is set.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 0, m.positions);

        GLES20.glEnableVertexAttribArray(normalLocation);
        GLES20.glVertexAttribPointer(normalLocation, 3, GLES20.GL_FLOAT, false, 0, m.normals);

        GLES20.glEnableVertexAttribArray(colorLocation);
        // Colours are four floats per vertex; the alpha feeds the blending set up in
        // onSurfaceCreated.
        GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 0, m.colors);

        // Draw triangles
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, m.vertexCount);

        // Disable attributes
        GLES20.glDisableVertexAttribArray(positionLocation);
        // Disabling after each draw leaves no attribute array enabled between draws, so each call
        // sets up exactly the three arrays it binds.
        GLES20.glDisableVertexAttribArray(normalLocation);
        GLES20.glDisableVertexAttribArray(colorLocation);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig cfg) {
        // Sky colour shown wherever no geometry is drawn; glClear uses it at the start of every
        // frame.
        GLES20.glClearColor(0.36f, 0.7f, 0.96f, 1.0f);

        // Depth test
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // With LEQUAL, a fragment at exactly the stored depth still passes, so a later draw at the
        // same depth overwrites an earlier one instead of being rejected.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);

        // Transparency enabled
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending. It matters for the shadow mesh, whose alpha runs from 0.5 at
        // the centre to 0.05 at the rim. Because blending reads what is already in the colour
        // buffer, shadows must be drawn after the ground they lie on, which onDrawFrame does.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Lighting is computed per vertex: light = clamp(0.45 + 0.75 × diffuse, 0, 1). A face
        // turned straight to the light gets 0.45 + 0.75 = 1.2, clamped to 1; a face turned away
        // keeps the 0.45 ambient. vDepth is the distance in front of the eye, passed on for fog.
        String vertexShader =
                "\n" +
                        "        uniform mat4 uMVPMatrix;\n" +
                        "        uniform mat4 uMVMatrix;\n" +
                        "        uniform vec3 uLightPos;\n" +
                        "        \n" +
                        "        attribute vec4 aPosition;\n" +
                        "        attribute vec3 aNormal;\n" +
                        "        attribute vec4 aColor;\n" +
                        "        \n" +
                        "        varying vec4 vColor;\n" +
                        "        varying float vDepth;\n" +
                        "        \n" +
                        "        void main() {\n" +
                        "            vec4 eyePosition = uMVMatrix * aPosition;\n" +
                        "            gl_Position = uMVPMatrix * aPosition;\n" +
                        "            vDepth = max(0.0, -eyePosition.z);\n" +
                        "            \n" +
                        "            // Transform normal to eye space\n" +
                        "            vec3 modelViewNormal = normalize(vec3(uMVMatrix * vec4(aNormal, 0.0)));\n" +
                        "            vec3 lightVector = normalize(uLightPos);\n" +
                        "            \n" +
                        "            // Diffuse directional lighting + warm ambient\n" +
                        "            float diffuse = max(dot(modelViewNormal, lightVector), 0.0);\n" +
                        "            float ambient = 0.45;\n" +
                        "            float light = clamp(ambient + diffuse * 0.75, 0.0, 1.0);\n" +
                        "            \n" +
                        "            vColor = vec4(aColor.rgb * light, aColor.a);\n" +
                        "        }\n" +
                        "    ";

        // Fog factor = clamp((95 − depth) / 55, 0, 1): depth 40 or nearer gives 1 (pure vertex
        // colour), 67.5 gives 0.5, and 95 or more gives 0 (pure fog colour). This lines up with
        // onDrawFrame skipping obstacles more than 90 ahead.
        String fragmentShader =
                "\n" +
                        "        precision mediump float;\n" +
                        "        varying vec4 vColor;\n" +
                        "        varying float vDepth;\n" +
                        "        \n" +
                        "        void main() {\n" +
                        "            // Soft atmospheric fog in the distance\n" +
                        "            float fogStart = 40.0;\n" +
                        "            float fogEnd = 95.0;\n" +
                        "            float fogFactor = clamp((fogEnd - vDepth) / (fogEnd - fogStart), 0.0, 1.0);\n" +
                        "            vec4 fogColor = vec4(0.55, 0.78, 0.98, 1.0); // Vibrant sky blue\n" +
                        "            \n" +
                        "            gl_FragColor = mix(fogColor, vColor, fogFactor);\n" +
                        "        }\n" +
                        "    ";

        // Compile shaders and create program
        int vShader = ShaderUtil.loadShader(vertexShader, GLES20.GL_VERTEX_SHADER);
        // Both shader handles are attached below, so the compiled sources must keep the uniform
        // and attribute names looked up later.
        int fShader = ShaderUtil.loadShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER);

        // glCreateProgram returns 0 when it cannot create a program; that case is logged and
        // program stays 0.
        int p = GLES20.glCreateProgram();
        if (p == 0) {
            Log.e("ShaderUtils", "Could not create GLES program");
        } else {
            // Attach vertex shader
            GLES20.glAttachShader(p, vShader);
            // Attach fragment shader
            GLES20.glAttachShader(p, fShader);
            // Perform linkage
            GLES20.glLinkProgram(p);

            // Validate program status
            int[] s = new int[1];
            // The link status is written into the one-element array s.
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, s, 0);

            if (s[0] != GLES20.GL_TRUE) {
                // Extract link error trace
                String e = GLES20.glGetProgramInfoLog(p);
                Log.e("ShaderUtils", "Could not link program: " + e);
                // Discard program
                GLES20.glDeleteProgram(p);
                // Resetting p to 0 after deletion means a failed link leaves program at 0, the
                // same as a failed create.
                p = 0;
            }
        }
        // Stored for onDrawFrame, which makes it current with glUseProgram before every frame's
        // draws.
        program = p;

        // Look up uniform and attribute locations
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        // The name strings must match the shader sources exactly. A name that is not an active
        // uniform yields location -1, and GL silently ignores glUniform calls made with -1.
        mvMatrixLocation = GLES20.glGetUniformLocation(program, "uMVMatrix");
        lightPosLocation = GLES20.glGetUniformLocation(program, "uLightPos");

        // Attribute locations used by drawModel for the position, normal and colour arrays.
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        normalLocation = GLES20.glGetAttribLocation(program, "aNormal");
        colorLocation = GLES20.glGetAttribLocation(program, "aColor");

        // Generate Track Mesh
        java.util.ArrayList<Float> tPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> tNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> tCol = new java.util.ArrayList<Float>();

        // Rows of three tiles, each row 1.5 deep
        float z = -30f;
        int i = 0;
        while (z < 30f) {
            float next = z + 1.5f;
            float zEnd = next;
            if (zEnd > 30f) {
                zEnd = 30f;
            }

            for (int l = 0; l < 3; l++) {
                // Lane tiles start at the track's left edge, -3.2, and each lane is LANE_WIDTH
                // wide.
                float x0 = -3.2f + l * GameState.LANE_WIDTH;
                float x1 = x0 + GameState.LANE_WIDTH;

                // The colour index shifts by 3 per lane and by 1 per row. Row 0 gives indices 0,
                // 3, 2 across the lanes and row 1 gives 1, 0, 3, so neighbouring tiles differ and
                // the pattern drifts from row to row.
                int c = (l * 3 + i) % 4;
                Color col;
                if (c == 0) {
                    col = new Color(0.88f, 0.68f, 0.46f);
                } else if (c == 1) {
                    col = new Color(0.83f, 0.62f, 0.40f);
                } else if (c == 2) {
                    col = new Color(0.79f, 0.57f, 0.36f);
                } else {
                    col = new Color(0.91f, 0.72f, 0.50f);
                }

                MeshUtil.addQuad(
                        x0, 0f, z,
                        x1, 0f, zEnd,
                        0f, 1f,
                        col.red, col.green, col.blue,
                        tPos, tNrm, tCol
                );
            }
            i = i + 1;
            z = next;
        }

        // Grass banks on both sides
        MeshUtil.addQuad(-23.2f, 0.35f, -30f, -3.2f, 0f, 30f, 0.15f, 0.98f, 0.26f, 0.68f, 0.26f, tPos, tNrm, tCol);
        // Each bank is 20 wide and slopes from height 0 at the track edge up to 0.35 at its outer
        // edge. The two banks are mirror images, which is why the pair before the colour flips
        // between 0.15 and -0.15.
        MeshUtil.addQuad(3.2f, 0f, -30f, 23.2f, 0.35f, 30f, -0.15f, 0.98f, 0.26f, 0.68f, 0.26f, tPos, tNrm, tCol);

        // Track edges
        MeshUtil.addQuad(-3.55f, 0.02f, -30f, -3.2f, 0.02f, 30f, 0f, 1f, 0.58f, 0.45f, 0.28f, tPos, tNrm, tCol);
        // The edge strips sit at y 0.02 so they stay above the bank, which at x ±3.55 has risen
        // only about 0.006 (0.35 × 0.35 / 20).
        MeshUtil.addQuad(3.2f, 0.02f, -30f, 3.55f, 0.02f, 30f, 0f, 1f, 0.58f, 0.45f, 0.28f, tPos, tNrm, tCol);

        // Fence posts and rails along both sides
        float cur = -30f;
        while (cur < 30f) {
            float nxt = cur + 3.6f;
            if (nxt > 30f) {
                nxt = 30f;
            }

            MeshUtil.addPart(MeshUtil.box(0.18f, 1.15f, 0.18f, 0.52f, 0.32f, 0.16f, -3.55f, 0.55f, cur), tPos, tNrm, tCol);
            MeshUtil.addPart(MeshUtil.box(0.18f, 1.15f, 0.18f, 0.52f, 0.32f, 0.16f, 3.55f, 0.55f, cur), tPos, tNrm, tCol);

            // Rails are only added for spans longer than 0.5, so a sliver left by float drift at
            // the block end gets no rail. Each rail is seg long and centred on the span, at
            // heights 0.88 and 0.46.
            if (nxt > cur + 0.5f) {
                float seg = nxt - cur;
                float mid = cur + seg / 2f;
                MeshUtil.addPart(MeshUtil.box(0.1f, 0.14f, seg, 0.58f, 0.36f, 0.18f, -3.55f, 0.88f, mid), tPos, tNrm, tCol);
                MeshUtil.addPart(MeshUtil.box(0.1f, 0.14f, seg, 0.58f, 0.36f, 0.18f, -3.55f, 0.46f, mid), tPos, tNrm, tCol);
                MeshUtil.addPart(MeshUtil.box(0.1f, 0.14f, seg, 0.58f, 0.36f, 0.18f, 3.55f, 0.88f, mid), tPos, tNrm, tCol);
                MeshUtil.addPart(MeshUtil.box(0.1f, 0.14f, seg, 0.58f, 0.36f, 0.18f, 3.55f, 0.46f, mid), tPos, tNrm, tCol);
            }

            // The int cast truncates toward zero, so the post positions become -30, -26, -22, -19,
            // …, 24, 27. Only -22 (from -22.8) is a multiple of 11, so this extra cluster appears
            // once per block.
            if ((int) cur % 11 == 0) {
                MeshUtil.addPart(MeshUtil.box(0.9f, 0.7f, 0.8f, 0.48f, 0.5f, 0.54f, -4.6f, 0.35f, cur + 1.2f), tPos, tNrm, tCol);
                MeshUtil.addPart(MeshUtil.box(0.2f, 0.4f, 0.2f, 0.22f, 0.65f, 0.22f, 4.2f, 0.2f, cur + 1.8f), tPos, tNrm, tCol);
                MeshUtil.addPart(MeshUtil.box(0.25f, 0.25f, 0.25f, 0.85f, 0.35f, 0.75f, 4.2f, 0.42f, cur + 1.8f), tPos, tNrm, tCol);
            }
            cur = nxt;
        }

        // Each list is copied into a float array and then into a FloatBuffer for drawModel. The
        // vertex count is the number of position floats divided by three.
        FloatBuffer tPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(tPos));
        FloatBuffer tNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(tNrm));
        FloatBuffer tColB = MeshUtil.toBuffer(ListUtil.toFloatArray(tCol));
        trackMesh = new Mesh((byte) 2, tPos.size() / 3, tPosB, tNrmB, tColB);

        // Tree: a trunk box 2.1 tall placed at height 1.05, topped by three overlapping ellipsoids
        // of slightly different greens.
        java.util.ArrayList<Float> rPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> rNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> rCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.box(0.48f, 2.1f, 0.48f, 0.46f, 0.28f, 0.14f, 0.0f, 1.05f, 0.0f), rPos, rNrm, rCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(1.35f, 1.05f, 1.25f, 0.24f, 0.68f, 0.26f, 0.0f, 2.45f, 0.0f), rPos, rNrm, rCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(1.05f, 0.9f, 1.0f, 0.30f, 0.76f, 0.30f, -0.55f, 3.05f, 0.15f), rPos, rNrm, rCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.95f, 0.82f, 0.9f, 0.20f, 0.60f, 0.22f, 0.55f, 3.0f, -0.25f), rPos, rNrm, rCol);

        FloatBuffer rPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(rPos));
        FloatBuffer rNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(rNrm));
        FloatBuffer rColB = MeshUtil.toBuffer(ListUtil.toFloatArray(rCol));
        treeMesh = new Mesh((byte) 2, rPos.size() / 3, rPosB, rNrmB, rColB);

        // Player body: a set of ellipsoids around the origin, with the parts at z 0.45 to 0.94
        // toward +z and a small one at z -0.48. Legs are left out so drawLeg can swing them
        // separately.
        java.util.ArrayList<Float> pPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> pNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> pCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.ellipsoid(0.34f, 0.28f, 0.48f, 0.44f, 0.47f, 0.53f, 0f, 0.58f, 0f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.13f, 0.25f, 0.46f, 0.96f, 0.97f, 0.99f, 0f, 0.60f, 0.02f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.36f, 0.30f, 0.34f, 0.44f, 0.47f, 0.53f, 0f, 0.98f, 0.45f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.13f, 0.29f, 0.32f, 0.96f, 0.97f, 0.99f, 0f, 1.0f, 0.46f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.20f, 0.14f, 0.18f, 0.96f, 0.97f, 0.99f, 0f, 0.88f, 0.80f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.08f, 0.055f, 0.055f, 0.12f, 0.12f, 0.12f, 0f, 0.89f, 0.94f, 6, 8), pPos, pNrm, pCol);

        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.38f, 0.06f, 0.18f, 0.05f, 0.55f, 0.95f, 0f, 0.77f, 0.40f, 7, 12), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.08f, 0.08f, 0.04f, 1f, 0.82f, 0.15f, 0f, 0.68f, 0.58f, 7, 10), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.11f, 0.22f, 0.10f, 0.38f, 0.40f, 0.46f, -0.27f, 1.05f, 0.48f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.11f, 0.22f, 0.10f, 0.38f, 0.40f, 0.46f, 0.27f, 1.05f, 0.48f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.08f, 0.18f, 0.08f, 0.44f, 0.47f, 0.53f, 0f, 0.78f, -0.48f), pPos, pNrm, pCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.08f, 0.08f, 0.08f, 0.96f, 0.97f, 0.99f, 0f, 0.92f, -0.54f), pPos, pNrm, pCol);

        FloatBuffer pPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(pPos));
        FloatBuffer pNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(pNrm));
        FloatBuffer pColB = MeshUtil.toBuffer(ListUtil.toFloatArray(pCol));
        playerMesh = new Mesh((byte) 2, pPos.size() / 3, pPosB, pNrmB, pColB);

        // Every leg part is centred below y 0, so the mesh hangs from its origin; drawLeg rotates
        // about that origin, and the leg swings from its top.
        java.util.ArrayList<Float> lPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> lNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> lCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.11f, 0.22f, 0.11f, 0.44f, 0.48f, 0.54f, 0.0f, -0.18f, 0.0f, 8, 10), lPos, lNrm, lCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.14f, 0.08f, 0.15f, 0.93f, 0.95f, 0.97f, 0.0f, -0.38f, -0.02f, 8, 10), lPos, lNrm, lCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.07f, 0.035f, 0.055f, 0.52f, 0.34f, 0.28f, -0.045f, -0.43f, -0.06f, 7, 9), lPos, lNrm, lCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.07f, 0.035f, 0.055f, 0.52f, 0.34f, 0.28f, 0.045f, -0.43f, -0.06f, 7, 9), lPos, lNrm, lCol);

        FloatBuffer lPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(lPos));
        FloatBuffer lNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(lNrm));
        FloatBuffer lColB = MeshUtil.toBuffer(ListUtil.toFloatArray(lCol));
        legMesh = new Mesh((byte) 2, lPos.size() / 3, lPosB, lNrmB, lColB);

        // The head parts sit at z -0.65 to -1.10 and the tail parts at z +0.82 to 1.02. The mesh
        // therefore faces -z, toward a player who advances along +z.
        java.util.ArrayList<Float> cPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> cNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> cCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.ellipsoid(0.55f, 0.48f, 0.78f, 0.95f, 0.65f, 0.14f, 0.0f, 0.72f, 0.12f), cPos, cNrm, cCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.72f, 0.78f, 0.48f, 0.70f, 0.25f, 0.04f, 0.0f, 1.30f, -0.45f, 10, 14), cPos, cNrm, cCol);

        MeshUtil.addPart(MeshUtil.ellipsoid(0.46f, 0.50f, 0.42f, 0.95f, 0.65f, 0.14f, 0f, 1.30f, -0.65f), cPos, cNrm, cCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(0.28f, 0.20f, 0.25f, 0.98f, 0.92f, 0.82f, 0f, 1.10f, -0.92f), cPos, cNrm, cCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.10f, 0.07f, 0.07f, 0.16f, 0.10f, 0.06f, 0f, 1.18f, -1.10f, 6, 8), cPos, cNrm, cCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.06f, 0.06f, 0.04f, 0.05f, 0.04f, 0.03f, -0.17f, 1.38f, -1.00f, 6, 8), cPos, cNrm, cCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.06f, 0.06f, 0.04f, 0.05f, 0.04f, 0.03f, 0.17f, 1.38f, -1.00f, 6, 8), cPos, cNrm, cCol);

        // Four legs: two sides, front and back
        float[] sideX = {-0.32f, 0.32f};
        // One leg per corner: x ±0.32 and z -0.35 or 0.58, each centred at height 0.28.
        for (int s = 0; s < 2; s++) {
            float legX = sideX[s];
            float[] legZs = {-0.35f, 0.58f};
            for (int f = 0; f < 2; f++) {
                float legZ = legZs[f];
                MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.16f, 0.38f, 0.16f, 0.95f, 0.65f, 0.14f, legX, 0.28f, legZ, 7, 9), cPos, cNrm, cCol);
            }
        }

        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.10f, 0.38f, 0.10f, 0.95f, 0.65f, 0.14f, 0f, 0.92f, 0.82f, 7, 9), cPos, cNrm, cCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.18f, 0.18f, 0.18f, 0.70f, 0.25f, 0.04f, 0f, 1.12f, 1.02f, 7, 9), cPos, cNrm, cCol);

        FloatBuffer cPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(cPos));
        FloatBuffer cNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(cNrm));
        FloatBuffer cColB = MeshUtil.toBuffer(ListUtil.toFloatArray(cCol));
        lionMesh = new Mesh((byte) 2, cPos.size() / 3, cPosB, cNrmB, cColB);

        // Barrier: two end blocks at x ±0.75 and a crossbar at height 0.58.
        java.util.ArrayList<Float> roPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> roNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> roCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.box(0.32f, 0.48f, 0.48f, 0.36f, 0.22f, 0.12f, -0.75f, 0.24f, 0.0f), roPos, roNrm, roCol);
        MeshUtil.addPart(MeshUtil.box(0.32f, 0.48f, 0.48f, 0.36f, 0.22f, 0.12f, 0.75f, 0.24f, 0.0f), roPos, roNrm, roCol);
        MeshUtil.addPart(MeshUtil.box(1.85f, 0.26f, 0.62f, 0.48f, 0.30f, 0.16f, 0.0f, 0.58f, 0.0f), roPos, roNrm, roCol);

        FloatBuffer roPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(roPos));
        FloatBuffer roNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(roNrm));
        FloatBuffer roColB = MeshUtil.toBuffer(ListUtil.toFloatArray(roCol));
        barrierMesh = new Mesh((byte) 2, roPos.size() / 3, roPosB, roNrmB, roColB);

        // Crate: a cube with thin bands at top and bottom. The small boxes at z -0.55 sit just
        // past the cube's half-depth of 0.525, on the face toward -z, which is the side the player
        // approaches from.
        java.util.ArrayList<Float> bPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> bNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> bCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.box(1.05f, 1.05f, 1.05f, 0.72f, 0.48f, 0.26f, 0.0f, 0.55f, 0.0f), bPos, bNrm, bCol);
        MeshUtil.addPart(MeshUtil.box(1.10f, 0.12f, 1.10f, 0.52f, 0.32f, 0.16f, 0.0f, 1.02f, 0.0f), bPos, bNrm, bCol);
        MeshUtil.addPart(MeshUtil.box(1.10f, 0.12f, 1.10f, 0.52f, 0.32f, 0.16f, 0.0f, 0.08f, 0.0f), bPos, bNrm, bCol);
        MeshUtil.addPart(MeshUtil.box(0.24f, 0.18f, 0.04f, 0.94f, 0.86f, 0.74f, 0.0f, 0.52f, -0.55f), bPos, bNrm, bCol);
        MeshUtil.addPart(MeshUtil.box(0.08f, 0.10f, 0.04f, 0.94f, 0.86f, 0.74f, -0.14f, 0.66f, -0.55f), bPos, bNrm, bCol);
        MeshUtil.addPart(MeshUtil.box(0.08f, 0.11f, 0.04f, 0.94f, 0.86f, 0.74f, -0.05f, 0.70f, -0.55f), bPos, bNrm, bCol);
        MeshUtil.addPart(MeshUtil.box(0.08f, 0.11f, 0.04f, 0.94f, 0.86f, 0.74f, 0.05f, 0.70f, -0.55f), bPos, bNrm, bCol);
        MeshUtil.addPart(MeshUtil.box(0.08f, 0.10f, 0.04f, 0.94f, 0.86f, 0.74f, 0.14f, 0.66f, -0.55f), bPos, bNrm, bCol);

        FloatBuffer bPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(bPos));
        FloatBuffer bNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(bNrm));
        FloatBuffer bColB = MeshUtil.toBuffer(ListUtil.toFloatArray(bCol));
        crateMesh = new Mesh((byte) 2, bPos.size() / 3, bPosB, bNrmB, bColB);

        // Rocks: three squashed ellipsoids with different centres and shades.
        java.util.ArrayList<Float> sPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> sNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> sCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.85f, 0.55f, 0.72f, 0.48f, 0.50f, 0.55f, 0.0f, 0.52f, 0.0f, 7, 10), sPos, sNrm, sCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.55f, 0.32f, 0.48f, 0.60f, 0.62f, 0.66f, -0.32f, 0.72f, -0.18f, 7, 10), sPos, sNrm, sCol);
        MeshUtil.addPart(MeshUtil.segmentedEllipsoid(0.45f, 0.26f, 0.40f, 0.38f, 0.40f, 0.44f, 0.42f, 0.30f, 0.18f, 7, 10), sPos, sNrm, sCol);

        FloatBuffer sPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(sPos));
        FloatBuffer sNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(sNrm));
        FloatBuffer sColB = MeshUtil.toBuffer(ListUtil.toFloatArray(sCol));
        rocksMesh = new Mesh((byte) 2, sPos.size() / 3, sPosB, sNrmB, sColB);

        // The coin is built by hand as a disc: 16 wedges of radius 0.38, 0.12 thick along local z,
        // so its faces look along ±z until rotated.
        java.util.ArrayList<Float> biPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> biNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> biCol = new java.util.ArrayList<Float>();

        float bodyR = 0.38f;
        float bodyH = 0.12f;
        int bodySegs = 16;

        for (int b = 0; b < bodySegs; b++) {
            // Each wedge spans 2π / 16, that is 22.5°. Wedge b runs from angle b × 22.5° to (b +
            // 1) × 22.5°, and wedge 15 ends at 360°, closing the ring.
            float ang0 = b * (2.0f * (float) Math.PI / bodySegs);
            float ang1 = (b + 1) * (2.0f * (float) Math.PI / bodySegs);
            float x0 = bodyR * (float) Math.cos(ang0);
            float y0 = bodyR * (float) Math.sin(ang0);
            float x1 = bodyR * (float) Math.cos(ang1);
            float y1 = bodyR * (float) Math.sin(ang1);

            // Front face (Z = +bodyH/2)
            biPos.add(0.0f); biPos.add(0.0f); biPos.add(bodyH / 2.0f);
            biPos.add(x0); biPos.add(y0); biPos.add(bodyH / 2.0f);
            biPos.add(x1); biPos.add(y1); biPos.add(bodyH / 2.0f);
            for (int j = 0; j < 3; j++) {
                biNrm.add(0.0f); biNrm.add(0.0f); biNrm.add(1.0f);
                biCol.add(1.0f); biCol.add(0.88f); biCol.add(0.12f); biCol.add(1.0f);
            }

            // Back face (Z = -bodyH/2)
            biPos.add(0.0f); biPos.add(0.0f); biPos.add(-bodyH / 2.0f);
            biPos.add(x1); biPos.add(y1); biPos.add(-bodyH / 2.0f);
            biPos.add(x0); biPos.add(y0); biPos.add(-bodyH / 2.0f);
            for (int j = 0; j < 3; j++) {
                biNrm.add(0.0f); biNrm.add(0.0f); biNrm.add(-1.0f);
                biCol.add(1.0f); biCol.add(0.88f); biCol.add(0.12f); biCol.add(1.0f);
            }

            // Rim faces
            biPos.add(x0); biPos.add(y0); biPos.add(bodyH / 2.0f);
            biPos.add(x0); biPos.add(y0); biPos.add(-bodyH / 2.0f);
            biPos.add(x1); biPos.add(y1); biPos.add(-bodyH / 2.0f);

            biPos.add(x0); biPos.add(y0); biPos.add(bodyH / 2.0f);
            biPos.add(x1); biPos.add(y1); biPos.add(-bodyH / 2.0f);
            biPos.add(x1); biPos.add(y1); biPos.add(bodyH / 2.0f);

            // The rim normal is the chord midpoint, which is not unit length: 0.38 × cos 11.25° ≈
            // 0.373. The shader normalizes normals after transforming them, so only the direction
            // matters.
            float nx = (x0 + x1) / 2.0f;
            float ny = (y0 + y1) / 2.0f;
            float nz = 0.0f;
            for (int j = 0; j < 6; j++) {
                biNrm.add(nx); biNrm.add(ny); biNrm.add(nz);
                // The rim uses green 0.78 against the faces' 0.88, so the edge reads slightly
                // darker.
                biCol.add(1.0f); biCol.add(0.78f); biCol.add(0.12f); biCol.add(1.0f);
            }
        }

        // Raised emblem on both faces
        MeshUtil.addPart(MeshUtil.box(0.18f, 0.14f, 0.02f, 0.96f, 0.62f, 0.08f, 0.0f, -0.04f, 0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.08f, 0.02f, 0.96f, 0.62f, 0.08f, -0.11f, 0.08f, 0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.09f, 0.02f, 0.96f, 0.62f, 0.08f, -0.04f, 0.12f, 0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.09f, 0.02f, 0.96f, 0.62f, 0.08f, 0.04f, 0.12f, 0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.08f, 0.02f, 0.96f, 0.62f, 0.08f, 0.11f, 0.08f, 0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.18f, 0.14f, 0.02f, 0.96f, 0.62f, 0.08f, 0.0f, -0.04f, -0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.08f, 0.02f, 0.96f, 0.62f, 0.08f, -0.11f, 0.08f, -0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.09f, 0.02f, 0.96f, 0.62f, 0.08f, -0.04f, 0.12f, -0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.09f, 0.02f, 0.96f, 0.62f, 0.08f, 0.04f, 0.12f, -0.074999996f), biPos, biNrm, biCol);
        MeshUtil.addPart(MeshUtil.box(0.06f, 0.08f, 0.02f, 0.96f, 0.62f, 0.08f, 0.11f, 0.08f, -0.074999996f), biPos, biNrm, biCol);

        FloatBuffer biPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(biPos));
        FloatBuffer biNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(biNrm));
        FloatBuffer biColB = MeshUtil.toBuffer(ListUtil.toFloatArray(biCol));
        coinMesh = new Mesh((byte) 2, biPos.size() / 3, biPosB, biNrmB, biColB);

        // Bone: a shaft 0.65 long with two knob boxes at each end, offset ±0.12 in y, all at the
        // mesh origin height.
        java.util.ArrayList<Float> fPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> fNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> fCol = new java.util.ArrayList<Float>();

        MeshUtil.addPart(MeshUtil.box(0.65f, 0.20f, 0.20f, 1.0f, 0.85f, 0.20f, 0.0f, 0.0f, 0.0f), fPos, fNrm, fCol);
        MeshUtil.addPart(MeshUtil.box(0.20f, 0.22f, 0.20f, 1.0f, 0.85f, 0.20f, -0.34f, 0.12f, 0.0f), fPos, fNrm, fCol);
        MeshUtil.addPart(MeshUtil.box(0.20f, 0.22f, 0.20f, 1.0f, 0.85f, 0.20f, -0.34f, -0.12f, 0.0f), fPos, fNrm, fCol);
        MeshUtil.addPart(MeshUtil.box(0.20f, 0.22f, 0.20f, 1.0f, 0.85f, 0.20f, 0.34f, 0.12f, 0.0f), fPos, fNrm, fCol);
        MeshUtil.addPart(MeshUtil.box(0.20f, 0.22f, 0.20f, 1.0f, 0.85f, 0.20f, 0.34f, -0.12f, 0.0f), fPos, fNrm, fCol);

        FloatBuffer fPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(fPos));
        FloatBuffer fNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(fNrm));
        FloatBuffer fColB = MeshUtil.toBuffer(ListUtil.toFloatArray(fCol));
        boneMesh = new Mesh((byte) 2, fPos.size() / 3, fPosB, fNrmB, fColB);

        // Flat elliptical shadow, opaque center fading to the rim
        java.util.ArrayList<Float> sdPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> sdNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> sdCol = new java.util.ArrayList<Float>();

        // 14 wedges form an ellipse with radius 0.55 in x and 0.75 in z, lying flat at y 0.02. The
        // centre vertex has alpha 0.5 and the rim vertices 0.05; GL interpolates between them, so
        // the shadow fades smoothly outward.
        int sSegs = 14;
        for (int seg = 0; seg < sSegs; seg++) {
            float ang0 = seg * (2.0f * (float) Math.PI / sSegs);
            float ang1 = (seg + 1) * (2.0f * (float) Math.PI / sSegs);
            float x0 = 0.55f * (float) Math.cos(ang0);
            float z0 = 0.75f * (float) Math.sin(ang0);
            float x1 = 0.55f * (float) Math.cos(ang1);
            float z1 = 0.75f * (float) Math.sin(ang1);

            // GL_TRIANGLES shares no vertices, so the centre vertex is written again for every
            // wedge, with its own normal and colour.
            sdPos.add(0.0f); sdPos.add(0.02f); sdPos.add(0.0f);
            sdNrm.add(0.0f); sdNrm.add(1.0f); sdNrm.add(0.0f);
            sdCol.add(0.12f); sdCol.add(0.08f); sdCol.add(0.05f); sdCol.add(0.5f);

            sdPos.add(x0); sdPos.add(0.02f); sdPos.add(z0);
            sdNrm.add(0.0f); sdNrm.add(1.0f); sdNrm.add(0.0f);
            sdCol.add(0.12f); sdCol.add(0.08f); sdCol.add(0.05f); sdCol.add(0.05f);

            sdPos.add(x1); sdPos.add(0.02f); sdPos.add(z1);
            sdNrm.add(0.0f); sdNrm.add(1.0f); sdNrm.add(0.0f);
            sdCol.add(0.12f); sdCol.add(0.08f); sdCol.add(0.05f); sdCol.add(0.05f);
        }

        FloatBuffer sdPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(sdPos));
        FloatBuffer sdNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(sdNrm));
        FloatBuffer sdColB = MeshUtil.toBuffer(ListUtil.toFloatArray(sdCol));
        shadowMesh = new Mesh((byte) 2, sdPos.size() / 3, sdPosB, sdNrmB, sdColB);

        java.util.ArrayList<Float> hPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> hNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> hCol = new java.util.ArrayList<Float>();

        // The hill front is a flat triangle 10 wide and 6.5 tall in the z = 0 plane. Two more
        // triangles run from its base corners and peak to a point at (0, 1.2, 2.2), adding a back
        // slope in a different shade.
        float[] hp0 = {-5f, 0f, 0f};
        float[] hp1 = {0f, 6.5f, 0f};
        float[] hp2 = {5f, 0f, 0f};

        MeshUtil.triangle(hPos, hNrm, hCol, hp0, hp1, hp2, 0.36f, 0.62f, 0.72f);
        MeshUtil.triangle(hPos, hNrm, hCol, hp0, new float[]{0f, 1.2f, 2.2f}, hp1, 0.28f, 0.52f, 0.67f);
        MeshUtil.triangle(hPos, hNrm, hCol, hp1, new float[]{0f, 1.2f, 2.2f}, hp2, 0.42f, 0.68f, 0.76f);

        FloatBuffer hPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(hPos));
        FloatBuffer hNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(hNrm));
        FloatBuffer hColB = MeshUtil.toBuffer(ListUtil.toFloatArray(hCol));
        hillMesh = new Mesh((byte) 2, hPos.size() / 3, hPosB, hNrmB, hColB);

        java.util.ArrayList<Float> cldPos = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> cldNrm = new java.util.ArrayList<Float>();
        java.util.ArrayList<Float> cldCol = new java.util.ArrayList<Float>();

        // Cloud: three white ellipsoids strung along x, the middle one raised 0.25.
        MeshUtil.addPart(MeshUtil.ellipsoid(1.70f, 0.65f, 0.80f, 0.95f, 0.98f, 1.0f, -1.10f, 0.0f, 0.0f), cldPos, cldNrm, cldCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(1.40f, 0.80f, 0.85f, 0.98f, 0.99f, 1.0f, 0.10f, 0.25f, 0.0f), cldPos, cldNrm, cldCol);
        MeshUtil.addPart(MeshUtil.ellipsoid(1.50f, 0.65f, 0.80f, 0.95f, 0.98f, 1.0f, 1.20f, 0.0f, 0.0f), cldPos, cldNrm, cldCol);

        FloatBuffer cldPosB = MeshUtil.toBuffer(ListUtil.toFloatArray(cldPos));
        FloatBuffer cldNrmB = MeshUtil.toBuffer(ListUtil.toFloatArray(cldNrm));
        FloatBuffer cldColB = MeshUtil.toBuffer(ListUtil.toFloatArray(cldCol));
        cloudMesh = new Mesh((byte) 2, cldPos.size() / 3, cldPosB, cldNrmB, cldColB);

        // The last three meshes come ready-made from MeshUtil; drawModel skips any of them that is
        // null.
        flowerMesh = MeshUtil.createFlower();
        stoneMesh = MeshUtil.createStone();
        signMesh = MeshUtil.createSign();
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport covers the whole surface. The height is floored at 1 so that a zero-height
        // surface cannot divide by zero: 1080 × 1920 gives aspect 0.5625.
        GLES20.glViewport(0, 0, width, height);
        float aspect = (float) width / (height < 1 ? 1 : height);
        // 56° vertical field of view, near plane 0.4, far plane 150. Fog is complete at depth 95,
        // well before the far plane clips anything.
        Matrix.perspectiveM(this.projectionMatrix, 0, 56f, aspect, 0.4f, 150f);
        
        // Mirror the X axis by negating element [0]
        this.projectionMatrix[0] = -this.projectionMatrix[0];
    }

    @Override
    public final void onDrawFrame(GL10 gl) {
        // One timestamp per frame drives the time step, the shake phase and the obstacle animation
        // time t below.
        long nowNs = System.nanoTime();

        // Update entities and physics
        CopyOnWriteArrayList<Obstacle> obs = game.obstacles;
        SharedPreferences prefs = game.prefs;
        Player pl = game.player;
        StateMachine fsm = game.machine;

        if (fsm.getValue() != GameStatus.PLAYING) {
            game.lastTime = nowNs;    // prevent dt spike on resume
        } else {
            long last = game.lastTime;
            // On the first PLAYING frame after lastTime is reset to 0, only the time is recorded,
            // so no step runs with an undefined dt.
            if (last == 0) {
                game.lastTime = nowNs;
            } else {
                game.lastTime = nowNs;
                // Nanoseconds become seconds, clamped to between 1 ms and 50 ms. A 200 ms stall
                // therefore advances only 0.05 s, which bounds how far the player and obstacles
                // can move in one frame and so how far through a hit box they can pass.
                float dt = MathUtil.clamp((nowNs - last) / 1_000_000_000f, 0.001f, 0.05f);

                // Advance forward
                pl.z += game.speed * dt;
                // Speed rises by 0.18 per second until it reaches maxSpeed, which then holds it.
                game.speed += 0.18f * dt;
                if (game.speed > game.maxSpeed) game.speed = game.maxSpeed;

                // Smooth lane transition
                float laneT = dt * 15f;
                if (laneT > 1f) laneT = 1f;
                pl.x += (pl.targetX - pl.x) * laneT;

                // Simple gravity for jump height
                if (pl.jumping) {
                    // deceleration works as gravity. Velocity is updated before position, and
                    // reaching y ≤ 0 snaps the player to the ground and ends the jump. The branch
                    // only runs once something else has set jumping and an upward vy.
                    pl.vy -= game.deceleration * dt;
                    pl.y += pl.vy * dt;
                    if (pl.y <= 0) {
                        pl.y = 0;
                        pl.vy = 0;
                        pl.jumping = false;
                    }
                }

                // Run animation phase
                pl.phase += game.speed * 1.5f * dt;

                // The timer counts down and stops at 0. While it is above 0, hits are ignored and
                // the player blinks.
                if (pl.stumbleTimer > 0) {
                    float left = pl.stumbleTimer - dt;
                    pl.stumbleTimer = left < 0f ? 0f : left;
                }

                // Keep generating terrain ahead of player
                float HORIZON = 95f;
                while (game.nextSpawnZ < pl.z + HORIZON) game.spawnChunk();

                // Cull far-behind entities so the array stays bounded
                Iterator<Obstacle> cullIterator = obs.iterator();
                while (cullIterator.hasNext()) {
                    Obstacle o = cullIterator.next();
                    if (o.z < pl.z - 15f) obs.remove(o);
                }

                // Player hit volume (slightly forgiving)
                float pW = 0.32f;
                float pH = 0.65f;
                float pD = 0.45f;

                SoundPlayer sound = game.sound;
                Iterator<Obstacle> hitIterator = obs.iterator();
                while (hitIterator.hasNext()) {
                    Obstacle o = hitIterator.next();
                    // The collected and hit flags make each obstacle count at most once.
                    if (o.collected || o.hit) continue;
                    // Example of the X test: player at x 0 and obstacle at x 0.6 with halfWidth
                    // 0.3 gives |−0.6| = 0.6 < 0.62, an overlap. In Y the player spans y to y +
                    // 0.65, so a jump clears an obstacle once pl.y reaches o.y + halfHeight.
                    boolean overlapX = Math.abs(pl.x - o.x) < pW + o.halfWidth;
                    boolean overlapY = pl.y < o.y + o.halfHeight && pl.y + pH > o.y - o.halfHeight;
                    boolean overlapZ = Math.abs(pl.z - o.z) < pD + o.halfDepth;
                    if (!(overlapX && overlapY && overlapZ)) continue;

                    // Coins and bones are handled the same way: each adds one to the coin count
                    // and plays the pickup chime.
                    if (o.type == ObstacleType.COIN || o.type == ObstacleType.BONE) {
                        o.collected = true;
                        game.coins += 1;
                        sound.play(140, 35L);
                        if (!sound.muted) {
                            final float gain = sound.volume;
                            // The chime is 22050 × 140 / 1000 = 3087 samples. The first 1543
                            // samples use f1 and the rest f2, and in each half the envelope falls
                            // linearly from 1 to 0.
                            final int sr = 22050;
                            final int durMs = 140;
                            final int samples = sr * durMs / 1000;
                            final double f1 = 659.25;
                            final double f2 = 987.77;
                            final int half = samples / 2;
                            short[] buf = new short[samples];
                            for (int i = 0; i < samples; i++) {
                                double f = i < half ? f1 : f2;
                                double t = (double) i / sr;
                                float env = i < half ? (1f - (float) i / half) : (1f - (float) (i - half) / half);
                                env = MathUtil.clamp(env, 0f, 1f);
                                // Each sample is scaled to the 16-bit range by the volume gain and
                                // the envelope, then clamped before the cast to short.
                                double s = Math.sin(2 * Math.PI * f * t) * 32767.0 * gain * env;
                                buf[i] = (short) MathUtil.clampInt((int) s, -32768, 32767);
                            }
                            // The finished buffer is handed to the sound player's queue; no sound
                            // is queued when muted.
                            sound.queue.offer(buf);
                        }
                    } else {
                        if (pl.stumbleTimer > 0) continue; // invulnerability
                        // Marking the obstacle hit stops it from costing a second life and from
                        // being tested again.
                        o.hit = true;
                        game.lives -= 1;
                        // 1.6 seconds of invulnerability, which is also how long the player blinks
                        // when drawn.
                        pl.stumbleTimer = 1.6f;
                        sound.play(255, 140L);
                        float volume = sound.volume;
                        // play noisy thud
                        if (!sound.muted) {
                            // The thud is 10% louder than the volume setting, capped at full
                            // scale.
                            float gain = volume * 1.1f;
                            if (gain > 1f) gain = 1f;
                            final int sr = 22050;
                            final int durMs = 160;
                            // 22050 × 160 / 1000 = 3528 samples. Random noise passes through a
                            // one-pole low-pass (15% new sample, 85% previous) to soften it. The
                            // squared envelope makes the sound die away faster than a straight
                            // linear fade.
                            final int samples = sr * durMs / 1000;
                            short[] buf = new short[samples];
                            double lowPass = 0;
                            for (int i = 0; i < samples; i++) {
                                double n = Math.random() * 2 - 1;
                                lowPass = 0.15 * n + 0.85 * lowPass;
                                float env = 1f - i / (float) samples;
                                // 85 Hz tone (534.07 = 2 * PI * 85) mixed with low-passed noise
                                double mix = Math.sin((double) i / sr * 534.0707511102648) * 0.4 * 0.35 + 0.65 * lowPass;
                                double s = mix * 32767.0 * gain * (env * env);
                                buf[i] = (short) MathUtil.clampInt((int) s, -32768, 32767);
                            }
                            sound.queue.offer(buf);
                        }
                        if (game.lives <= 0) {
                            fsm.transition(null, GameStatus.GAME_OVER);
                            sound.stop();
                            // The score is twice the distance run plus 50 per coin. At z 300 with
                            // 12 coins it is 600 + 600 = 1200. It is stored only if it beats the
                            // saved "high_score", with 0 when none exists; apply writes the
                            // preferences asynchronously.
                            int dist = (int) (pl.z * 2f);
                            int finalScore = dist + game.coins * 50;
                            if (finalScore > prefs.getInt("high_score", 0)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("high_score", finalScore);
                                editor.apply();
                            }
                            sound.play(220, 280L);
                            // play descending game-over tune
                            if (!sound.muted) {
                                final float gain = volume;
                                final int sr = 22050;
                                final int durMs = 500;
                                // 500 ms gives 11025 samples, so noteLen is 2756. At i = 11024, i
                                // / noteLen is 4, which the clamp turns back into note index 3.
                                // Within each note the fade falls from 1 to 0.4.
                                final int samples = sr * durMs / 1000;
                                final double[] notes = {440.0, 392.0, 349.23, 261.63}; // descending notes
                                final int noteLen = samples / 4;
                                short[] buf = new short[samples];
                                for (int i = 0; i < samples; i++) {
                                    int noteIdx = MathUtil.clampInt(i / noteLen, 0, 3);
                                    double f = notes[noteIdx];
                                    double t = (double) i / sr;
                                    float fade = MathUtil.clamp(1f - (float) (i % noteLen) / noteLen * 0.6f, 0f, 1f);
                                    double s = Math.sin(2 * Math.PI * f * t) * 32767f * gain * fade;
                                    buf[i] = (short) MathUtil.clampInt((int) s, -32768, 32767);
                                }
                                sound.queue.offer(buf);
                            }
                            game.save();
                            // Ends the collision checks for this frame, so nothing after the final
                            // life is lost can count as a pickup or a hit.
                            break;
                        }
                    }
                }
                // Saved once per PLAYING frame, after all collisions are resolved.
                game.save();
            }
        }

        // Drawing runs every frame in any status, so paused or game-over screens still show the
        // scene, with nothing moving.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glUseProgram(program);
        // Uniform values persist in the program, so the light only needs uploading once per frame,
        // before the first draw.
        GLES20.glUniform3fv(lightPosLocation, 1, lightPosition, 0);

        // Screen shake update
        int curLives = game.lives;
        // Comparing with the previous frame's lives catches a loss wherever it happened. A rise,
        // for example when a new run starts, only refreshes the copy.
        if (curLives < lives) {
            shakeAmount = 0.22f; // trigger shake on loss
        }
        lives = curLives;
        if (shakeAmount > 0.0f) {
            // The decay is per frame, not per second: at 60 fps a 0.22 shake lasts about 0.23 s,
            // and at higher frame rates it is shorter.
            shakeAmount = shakeAmount - 0.016f;
            if (shakeAmount < 0.0f) shakeAmount = 0.0f;
        }
        // The two sine waves use different periods: about 126 ms for x (2π × 20 ms) and 94 ms for
        // y, so the shake does not follow a straight line. At the starting 0.22, the largest
        // offsets are 0.176 in x and 0.077 in y.
        float shakeX = shakeAmount > 0.0f ? ((float) Math.sin(nowNs / 20000000.0f) * shakeAmount * 0.8f) : 0.0f;
        float shakeY = shakeAmount > 0.0f ? ((float) Math.sin(nowNs / 15000000.0f) * shakeAmount * 0.35f) : 0.0f;

        // Camera behind and above the player, following its lane partially
        // The eye follows 35% of the player's x and the look-at point 60%. The camera sits 6.4
        // behind at height 3 and looks 10.5 ahead.
        float eyeX = (pl.x * 0.35f) + shakeX;
        float eyeY = 3.0f + shakeY;
        float eyeZ = pl.z - 6.4f;
        float centerX = (pl.x * 0.6f) + shakeX;
        float centerY = 1.25f + shakeY;
        float centerZ = pl.z + 10.5f;

        // +y is up, which together with the mirrored projection decides the screen orientation.
        Matrix.setLookAtM(viewMatrix, 0,
                eyeX, eyeY, eyeZ,
                centerX, centerY, centerZ,
                0f, 1f, 0f);

        // Hills stay a fixed 78 ahead, so they move with the player. Odd indices sit 9 further
        // back and are scaled 1.7 × 1.25 instead of 1.35 × 1.
        float hillZ = pl.z + 78f;
        float[] hillX = {-10.5f, -3.5f, 5.5f, 12f};

        for (int h = 0; h < 4; h++) {
            Matrix.setIdentityM(modelMatrix, 0);
            // When h is even, the terms in h % 2 vanish, leaving z offset 0 and scale 1.35 by 1;
            // when h is odd, they give z offset 9 and scale 1.7 by 1.25.
            Matrix.translateM(modelMatrix, 0, hillX[h], -0.05f, hillZ + h % 2 * 9f);
            Matrix.scaleM(modelMatrix, 0, h % 2 * 0.35f + 1.35f, 1f + h % 2 * 0.25f, 1f);
            drawModel(hillMesh);
        }

        // The clouds, like the hills, stay a fixed distance ahead (48 plus each cloud's own
        // offset), so they never get closer.
        float cloudZ = pl.z + 48f;
        float[][] cloudOffsets = {{-5.5f, 5.8f, 0f}, {4.8f, 6.6f, 4f}, {0.5f, 7.3f, 14f}};
        for (int cloudIdx = 0; cloudIdx < 3; cloudIdx++) {
            float cx = cloudOffsets[cloudIdx][0];
            float cy = cloudOffsets[cloudIdx][1];
            float cloudDz = cloudOffsets[cloudIdx][2];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, cx, cy, cloudZ + cloudDz);
            Matrix.scaleM(modelMatrix, 0, 1.15f, 0.75f, 0.9f);
            drawModel(cloudMesh);
        }

        // Four blocks, segIdx − 1 to segIdx + 2, are drawn, each centred at k × 60 + 30. At z 130,
        // segIdx is 2, and the blocks cover z 60 to 300, that is 70 behind to 170 ahead.
        int segIdx = (int) (pl.z / 60f);
        int block = -1;
        while (block < 3) { // Render 4 track blocks
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 0f, 0f, (segIdx + block) * 60f + 30f);
            drawModel(trackMesh);
            block = block + 1;
        }

        float farZ = pl.z + 85f;
        float nearZ = pl.z - 10f;
        float treeSpacing = 9f;
        // The start is snapped to a multiple of 9 so tree positions stay fixed in the world. The
        // right side is offset by 4.5, staggering the two rows.
        float treeZ = (int) (nearZ / treeSpacing) * treeSpacing;
        while (treeZ <= farZ) {
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, -5.2f, 0.1f, treeZ);
            drawModel(treeMesh);
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 5.2f, 0.1f, treeZ + 4.5f);
            drawModel(treeMesh);
            treeZ += treeSpacing;
        }

        float propSpacing = 7f;
        // Scenery slots are 7 apart, from 8 behind to 88 ahead. At z 100 that is slots floor(92 /
        // 7) = 13 to ceil(188 / 7) = 27, which is 15 slots. Each slot's contents depend only on
        // idx, so scenery stays in place in the world as the window moves.
        int firstDecor = (int) Math.floor((pl.z - 8f) / propSpacing);
        int lastDecor = (int) Math.ceil((pl.z + 88f) / propSpacing);
        for (int idx = firstDecor; idx <= lastDecor; idx++) {
            float dz = idx * propSpacing;
            // Deterministic per-slot hash (linear congruential step)
            int decorHash = (int) ((idx * 1103515245L + 12345L) & 0x7FFFFFFF);
            int flowerVariant = decorHash % 3;
            int stoneVariant = decorHash / 3 % 3;
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, -4.35f, 0.02f, dz + 1.1f);
            // flowerVariant 0, 1 or 2 gives a left-flower scale of 0.85, 0.93 or 1.01. The right
            // flower takes its scale, 0.72 to 0.92, from the second digit, stoneVariant.
            float flowerScale = 0.85f + flowerVariant * 0.08f;
            Matrix.scaleM(modelMatrix, 0, flowerScale, flowerScale, flowerScale);
            drawModel(flowerMesh);
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, 4.35f, 0.02f, dz + 3.0f);
            float flowerScaleRight = 0.72f + stoneVariant * 0.10f;
            Matrix.scaleM(modelMatrix, 0, flowerScaleRight, flowerScaleRight, flowerScaleRight);
            drawModel(flowerMesh);

            // A sign goes in every ninth slot, on the left and turned +8° when idx is even,
            // otherwise on the right and turned -8°. A negative odd idx has remainder -1, so it
            // also goes on the right.
            if (idx % 9 == 0) {
                Matrix.setIdentityM(modelMatrix, 0);
                float signX = (idx % 2 == 0) ? -4.75f : 4.75f;
                Matrix.translateM(modelMatrix, 0, signX, 0.85f, 2.5f + dz);
                Matrix.rotateM(modelMatrix, 0, (idx % 2 == 0) ? 8f : -8f, 0f, 1f, 0f);
                drawModel(signMesh);
            }
            // Every third slot gets a pair of stones, a larger one on the left and a smaller one
            // on the right.
            if (idx % 3 == 0) {
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, -3.85f, 0.05f, dz + 4.0f);
                Matrix.scaleM(modelMatrix, 0, 0.65f, 0.65f, 0.65f);
                drawModel(stoneMesh);
                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, 3.85f, 0.05f, dz + 1.0f);
                Matrix.scaleM(modelMatrix, 0, 0.55f, 0.55f, 0.55f);
                drawModel(stoneMesh);
            }
        }

        // Animation time in seconds. It drives the lion bob and the coin and bone bob and spin;
        // o.phase offsets each obstacle so they do not move in step.
        float t = nowNs / 1e9f;
        // This loop also iterates a snapshot, so the list can change during drawing without
        // affecting it.
        for (Obstacle o : obs) {
            if (o.collected) continue;
            // Only obstacles from 8 behind to 90 ahead are drawn. Beyond 90, fog has nearly hidden
            // them (fog is complete at depth 95).
            if (o.z < pl.z - 8f) continue;
            if (o.z > pl.z + 90f) continue;

            // Shadow under the obstacle, sized by type
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, o.x, 0.015f, o.z);
            float shadowScale;
            // A new ObstacleType constant reaches default, whose return abandons the rest of the
            // frame, so later obstacles and the player go undrawn.
            switch (o.type) {
                case LION:
                    shadowScale = 1.5f;
                    break;
                case BARRIER:
                    shadowScale = 1.7f;
                    break;
                case CRATE:
                    shadowScale = 1.3f;
                    break;
                case ROCKS:
                    shadowScale = 1.4f;
                    break;
                case COIN:
                case BONE:
                    shadowScale = 0.7f;
                    break;
                default:
                    SwitchErrors.noMatch();
                    return;
            }
            // The shadow is scaled in x and z only, so it stays a flat ellipse whatever the
            // obstacle type.
            Matrix.scaleM(modelMatrix, 0, shadowScale, 1.0f, shadowScale);
            drawModel(shadowMesh);

            Matrix.setIdentityM(modelMatrix, 0);
            switch (o.type) {
                case LION:
                    // The lion is lowered 0.65 from its y and bobs ±0.04 at 4 rad/s.
                    float lionY = o.y - 0.65f + (float) Math.sin(t * 4f + o.phase) * 0.04f;
                    Matrix.translateM(modelMatrix, 0, o.x, lionY, o.z);
                    drawModel(lionMesh);
                    break;
                case BARRIER:
                    Matrix.translateM(modelMatrix, 0, o.x, 0f, o.z);
                    drawModel(barrierMesh);
                    break;
                case CRATE:
                    Matrix.translateM(modelMatrix, 0, o.x, 0f, o.z);
                    drawModel(crateMesh);
                    break;
                case ROCKS:
                    Matrix.translateM(modelMatrix, 0, o.x, 0f, o.z);
                    // The rocks' angle depends on phase alone, with no time term, so each pile
                    // keeps a fixed random-looking rotation.
                    float rocksRot = (o.phase * 53f) % 360f;
                    Matrix.rotateM(modelMatrix, 0, rocksRot, 0f, 1f, 0f);
                    drawModel(rocksMesh);
                    break;
                case COIN:
                    float coinY = o.y + (float) Math.sin(t * 5f + o.phase) * 0.12f;
                    // The coin spins at 160° per second and bobs ±0.12 at 5 rad/s; the modulo
                    // keeps the angle bounded as t grows.
                    float coinRot = (o.phase * 35f + 160f * t) % 360f;
                    Matrix.translateM(modelMatrix, 0, o.x, coinY, o.z);
                    Matrix.rotateM(modelMatrix, 0, coinRot, 0f, 1f, 0f);
                    drawModel(coinMesh);
                    break;
                case BONE:
                    float boneY = o.y + (float) Math.sin(t * 5f + o.phase) * 0.12f;
                    // The bone spins a little slower than the coin, at 140° per second, with the
                    // same bob.
                    float boneRot = (o.phase * 30f + 140f * t) % 360f;
                    Matrix.translateM(modelMatrix, 0, o.x, boneY, o.z);
                    Matrix.rotateM(modelMatrix, 0, boneRot, 0f, 1f, 0f);
                    drawModel(boneMesh);
                    break;
                default:
                    SwitchErrors.noMatch();
                    return;
            }
        }

        // Player (blinks while stumbling)
        boolean blinker = pl.stumbleTimer > 0 && (((int) (pl.stumbleTimer * 10f)) % 2 == 0);
        if (!blinker) {
            Matrix.setIdentityM(modelMatrix, 0);
            // The shadow shrinks as the player rises: at y 1.5 the scale is 0.5, and from y 1.65
            // up it stays at the 0.45 floor.
            float altitudeScale = MathUtil.clamp(1.0f - pl.y / 3.0f, 0.45f, 1.0f);
            Matrix.translateM(modelMatrix, 0, pl.x, 0.018f, pl.z);
            Matrix.scaleM(modelMatrix, 0, altitudeScale, 1.0f, altitudeScale);
            drawModel(shadowMesh);

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, pl.x, pl.y, pl.z);
            // roll towards lane tilt
            float laneTilt = MathUtil.clamp((pl.targetX - pl.x) * -8f, -15f, 15f);
            Matrix.rotateM(modelMatrix, 0, laneTilt, 0f, 0f, 1f);
            drawModel(playerMesh);

            // Animate legs
            float legAngle = pl.jumping ? -35f : (float) Math.sin(pl.phase) * 28f;
            drawLeg(pl, -0.21f,  0.25f,  legAngle,  laneTilt);
            drawLeg(pl,  0.21f,  0.25f, -legAngle,  laneTilt);
            drawLeg(pl, -0.21f, -0.28f, -legAngle,  laneTilt);
            drawLeg(pl,  0.21f, -0.28f,  legAngle,  laneTilt);
        }
    }

    /**
     * Repeats the body's translation and lane roll so each leg follows the body, then moves to the
     * hip offset 0.35 up and swings about x. Because rotateM and translateM post-multiply,
     * vertices get the swing first, then the hip offset, then the roll and the world position.
     */
    public final void drawLeg(Player pl, float ox, float oz, float angle, float laneTilt) {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, pl.x, pl.y, pl.z);
        Matrix.rotateM(modelMatrix, 0, laneTilt, 0f, 0f, 1f);
        Matrix.translateM(modelMatrix, 0, ox, 0.35f, oz);
        Matrix.rotateM(modelMatrix, 0, angle, 1f, 0f, 0f);
        drawModel(legMesh);
    }
}
