/*
 * Builds meshes from parts. box and segmentedEllipsoid each return a part, whose arrays come from
 * vertex appending into three Float lists. mesh concatenates parts with addPart and copies the
 * lists into native-order direct buffers for GL. addQuad and triangle append straight to lists the
 * caller owns, so several shapes can share one mesh.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Builds triangle lists: 3 floats per position and normal, 4 per color (alpha 1). A part is
 * {positions, normals, colors} as float arrays, appended to lists by addPart. Triangles are
 * counter-clockwise seen from outside, and normals point outward with length 1.
 */
public final class MeshUtil {

    private MeshUtil() {
    }

    /**
     * Adds a quad from corner (x0, y0, z0) to (x1, y1, z1). Height runs along x, so the other two
     * corners are (x1, y1, z0) and (x0, y0, z1). Every vertex gets the normal (nx, ny, 0).
     */
    public static void addQuad(float x0, float y0, float z0, float x1, float y1, float z1, float nx, float ny,
                               float r, float g, float b,
                               ArrayList<Float> pos, ArrayList<Float> nrm, ArrayList<Float> col) {
        float[][] c = {{x0, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x0, y0, z1}};
        // Splits corners 0-1-2-3 into triangles 0-3-2 and 0-2-1; the quad's winding follows from
        // the order of the two corners given.
        for (int i : new int[]{0, 3, 2, 0, 2, 1}) {
            vertex(pos, nrm, col, c[i][0], c[i][1], c[i][2], nx, ny, 0f, r, g, b);
        }
    }

    /**
     * A w × h × d box centred on (cx, cy, cz), flat shaded.
     */
    public static float[][] box(float w, float h, float d, float r, float g, float b, float cx, float cy, float cz) {
        // Corner i lies on the + side of x, y and z where bits 0, 1 and 2 of i are set.
        float[][] c = new float[8][];
        // For example, i = 5 sets bits 0 and 2, giving the corner at (+w/2, -h/2, +d/2) from the
        // centre.
        for (int i = 0; i < 8; i++) {
            c[i] = new float[]{
                    cx + ((i & 1) == 0 ? -w : w) / 2f,
                    cy + ((i & 2) == 0 ? -h : h) / 2f,
                    cz + ((i & 4) == 0 ? -d : d) / 2f};
        }
        // Faces -x, +x, -y, +y, -z, +z
        int[][] faces = {{0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}};
        ArrayList<Float> pos = new ArrayList<Float>();
        ArrayList<Float> nrm = new ArrayList<Float>();
        ArrayList<Float> col = new ArrayList<Float>();
        for (int[] f : faces) {
            // Two triangles share the face's first and third corners, so 6 faces give 36 vertices.
            triangle(pos, nrm, col, c[f[0]], c[f[1]], c[f[2]], r, g, b);
            triangle(pos, nrm, col, c[f[0]], c[f[2]], c[f[3]], r, g, b);
        }
        return new float[][]{ListUtil.toFloatArray(pos), ListUtil.toFloatArray(nrm), ListUtil.toFloatArray(col)};
    }

    public static float[][] ellipsoid(float rx, float ry, float rz, float r, float g, float b, float cx, float cy, float cz) {
        // 8 stacks by 12 slices, which is 96 cells of 6 vertices: 576 in all.
        return segmentedEllipsoid(rx, ry, rz, r, g, b, cx, cy, cz, 8, 12);
    }

    /**
     * An ellipsoid with radii (rx, ry, rz) centred on (cx, cy, cz), smooth shaded, in stacks from
     * top to bottom and slices around y.
     */
    public static float[][] segmentedEllipsoid(float rx, float ry, float rz, float r, float g, float b,
                                               float cx, float cy, float cz, int stacks, int slices) {
        ArrayList<Float> pos = new ArrayList<Float>();
        ArrayList<Float> nrm = new ArrayList<Float>();
        ArrayList<Float> col = new ArrayList<Float>();
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                // Two triangles per grid cell; cells touching the top or bottom have corners that
                // coincide at the pole.
                int[][] quad = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i, j}, {i + 1, j + 1}, {i + 1, j}};
                for (int[] v : quad) {
                    // theta runs from 0 at the top (uy 1) to pi at the bottom; phi goes once round
                    // y, and j = slices lands back on j = 0.
                    double theta = Math.PI * v[0] / stacks;
                    double phi = 2.0 * Math.PI * v[1] / slices;
                    float ux = (float) (Math.sin(theta) * Math.cos(phi));
                    float uy = (float) Math.cos(theta);
                    float uz = (float) (Math.sin(theta) * Math.sin(phi));
                    // The surface normal of an ellipsoid at unit direction u is u scaled by 1 / radius.
                    vertex(pos, nrm, col, cx + rx * ux, cy + ry * uy, cz + rz * uz, ux / rx, uy / ry, uz / rz, r, g, b);
                }
            }
        }
        return new float[][]{ListUtil.toFloatArray(pos), ListUtil.toFloatArray(nrm), ListUtil.toFloatArray(col)};
    }

    /**
     * Appends, so parts stack into one mesh in the order they are added.
     */
    public static void addPart(float[][] part, ArrayList<Float> pos, ArrayList<Float> nrm, ArrayList<Float> col) {
        for (float v : part[0]) pos.add(v);
        for (float v : part[1]) nrm.add(v);
        for (float v : part[2]) col.add(v);
    }

    /**
     * Adds one flat triangle. Its normal is (p1 - p0) × (p2 - p0).
     */
    public static void triangle(ArrayList<Float> pos, ArrayList<Float> nrm, ArrayList<Float> col,
                                float[] p0, float[] p1, float[] p2, float r, float g, float b) {
        // Edges a = p1 - p0 and b = p2 - p0; their cross product points toward the side from which
        // p0, p1, p2 run counter-clockwise.
        float ax = p1[0] - p0[0], ay = p1[1] - p0[1], az = p1[2] - p0[2];
        float bx = p2[0] - p0[0], by = p2[1] - p0[1], bz = p2[2] - p0[2];
        float nx = ay * bz - az * by;
        float ny = az * bx - ax * bz;
        float nz = ax * by - ay * bx;
        for (float[] p : new float[][]{p0, p1, p2}) {
            vertex(pos, nrm, col, p[0], p[1], p[2], nx, ny, nz, r, g, b);
        }
    }

    public static FloatBuffer toBuffer(float[] data) {
        // Four bytes per float in native byte order, in direct memory that GL can read from.
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data);
        // Rewinds after put, so the buffer is read from its first float.
        fb.position(0);
        return fb;
    }

    public static Mesh createFlower() {
        // A stem 0.4 tall standing on y 0, four pink petals 0.09 off its top in ±x and ±z, and a
        // yellow centre.
        return mesh(
                box(0.05f, 0.4f, 0.05f, 0.25f, 0.6f, 0.2f, 0f, 0.2f, 0f),
                ellipsoid(0.09f, 0.05f, 0.09f, 0.95f, 0.45f, 0.65f, -0.09f, 0.42f, 0f),
                ellipsoid(0.09f, 0.05f, 0.09f, 0.95f, 0.45f, 0.65f, 0.09f, 0.42f, 0f),
                ellipsoid(0.09f, 0.05f, 0.09f, 0.95f, 0.45f, 0.65f, 0f, 0.42f, -0.09f),
                ellipsoid(0.09f, 0.05f, 0.09f, 0.95f, 0.45f, 0.65f, 0f, 0.42f, 0.09f),
                ellipsoid(0.06f, 0.06f, 0.06f, 1f, 0.85f, 0.2f, 0f, 0.44f, 0f));
    }

    public static Mesh createStone() {
        // A large grey ellipsoid with a smaller, darker one set off to +x and +z.
        return mesh(
                ellipsoid(0.55f, 0.32f, 0.45f, 0.55f, 0.55f, 0.58f, 0f, 0.2f, 0f),
                ellipsoid(0.3f, 0.2f, 0.28f, 0.45f, 0.46f, 0.5f, 0.4f, 0.12f, 0.2f));
    }

    /**
     * A post from y -0.85 to 0.85 with a board at its top, facing -z.
     */
    public static Mesh createSign() {
        return mesh(
                box(0.12f, 1.7f, 0.12f, 0.46f, 0.3f, 0.15f, 0f, 0f, 0f),
                box(1.1f, 0.55f, 0.08f, 0.62f, 0.42f, 0.22f, 0f, 0.55f, -0.1f),
                box(0.9f, 0.35f, 0.02f, 0.95f, 0.9f, 0.78f, 0f, 0.55f, -0.15f));
    }

    private static Mesh mesh(float[][]... parts) {
        ArrayList<Float> pos = new ArrayList<Float>();
        ArrayList<Float> nrm = new ArrayList<Float>();
        ArrayList<Float> col = new ArrayList<Float>();
        for (float[][] part : parts) addPart(part, pos, nrm, col);
        // Positions hold 3 floats per vertex, so their count over 3 is the vertex count.
        return new Mesh((byte) 2, pos.size() / 3, toBuffer(ListUtil.toFloatArray(pos)),
                toBuffer(ListUtil.toFloatArray(nrm)), toBuffer(ListUtil.toFloatArray(col)));
    }

    /**
     * Adds one vertex; the normal is scaled to length 1.
     */
    private static void vertex(ArrayList<Float> pos, ArrayList<Float> nrm, ArrayList<Float> col,
                               float x, float y, float z, float nx, float ny, float nz, float r, float g, float b) {
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero normal stays zero instead of dividing by zero.
        if (len == 0f) len = 1f;
        pos.add(x);
        pos.add(y);
        pos.add(z);
        nrm.add(nx / len);
        nrm.add(ny / len);
        nrm.add(nz / len);
        col.add(r);
        col.add(g);
        col.add(b);
        col.add(1f);
    }
}
