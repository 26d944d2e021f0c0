/*
 * Builds a GameRenderer on Robolectric and checks the geometry and GL setup it leaves behind, then
 * checks the triangle data that MeshUtil produces for single parts. The first test runs the
 * surface callbacks with null GL arguments at a portrait 1080×1920 size. It then uses reflection
 * to inspect every public Mesh field. The second test uses a fixed centre so that each triangle
 * can be checked against it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {

    @Test
    public void surfaceCreationBuildsEveryMesh() throws Exception {
        // The renderer is given a GameState that has its own preferences and a SoundPlayer, so
        // that building it needs only a Robolectric context.
        Context app = RuntimeEnvironment.getApplication();
        GameRenderer renderer = new GameRenderer(new GameState(app.getSharedPreferences("t", 0), new SoundPlayer(app)));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);

        int meshes = 0;
        // Only public fields can be seen through getFields, so a Mesh kept in a private field is
        // neither checked nor counted toward the 16.
        for (Field f : GameRenderer.class.getFields()) {
            if (f.getType() != Mesh.class) continue;
            Mesh m = (Mesh) f.get(renderer);
            assertNotNull(f.getName(), m);
            // A positive multiple of three means the mesh is made of whole triangles; for example,
            // 36 vertices make 12 triangles.
            assertTrue(f.getName(), m.vertexCount > 0 && m.vertexCount % 3 == 0);
            // Positions and normals take three floats per vertex and colours take four, so 36
            // vertices need buffers with limits of 108, 108 and 144.
            assertEquals(f.getName(), m.vertexCount * 3, m.positions.limit());
            assertEquals(f.getName(), m.vertexCount * 3, m.normals.limit());
            assertEquals(f.getName(), m.vertexCount * 4, m.colors.limit());
            meshes++;
        }
        assertEquals(16, meshes);
        // A program handle of zero would mean no shader program was set.
        assertTrue(renderer.program != 0);
        // Mirrored x, so world +x shows on the right
        assertTrue(renderer.projectionMatrix[0] < 0);
    }

    @Test
    public void partsHaveOutwardUnitNormals() {
        float[][][] parts = {
                MeshUtil.box(1f, 2f, 3f, 0.5f, 0.5f, 0.5f, 1f, 2f, 3f),
                MeshUtil.segmentedEllipsoid(1f, 2f, 0.5f, 0.5f, 0.5f, 0.5f, 1f, 2f, 3f, 6, 8)};
        for (float[][] part : parts) {
            float[] p = part[0], n = part[1];
            // The third array holds RGBA colours: four floats for each vertex, where each vertex
            // takes three position floats.
            assertEquals(p.length / 3 * 4, part[2].length);
            // Each step of 9 floats covers one triangle, but only the normal of the triangle's
            // first vertex is tested.
            for (int i = 0; i < p.length; i += 9) {
                // Each triangle's normal points away from the centre (1, 2, 3).
                float cx = (p[i] + p[i + 3] + p[i + 6]) / 3f - 1f;
                float cy = (p[i + 1] + p[i + 4] + p[i + 7]) / 3f - 2f;
                float cz = (p[i + 2] + p[i + 5] + p[i + 8]) / 3f - 3f;
                // A positive dot product between the offset of the centroid from (1, 2, 3) and the
                // normal means the normal faces away from the centre.
                assertTrue(cx * n[i] + cy * n[i + 1] + cz * n[i + 2] > 0f);
                assertEquals(1f, (float) Math.sqrt(n[i] * n[i] + n[i + 1] * n[i + 1] + n[i + 2] * n[i + 2]), 1e-4f);
            }
        }
    }
}
