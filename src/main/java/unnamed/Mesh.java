/*
 * Immutable holder of one triangle list: its vertex count and the three direct float buffers that
 * MeshUtil fills.
 */
package unnamed;

import java.nio.FloatBuffer;

/**
 * Triangle list ready for drawing: 3 floats per position and normal, 4 per RGBA color.
 */
public final class Mesh {

    // Passed as 2 for every mesh; nothing reads it.
    public final byte kind;
    /**
     * Counts vertices, not triangles: a box gives 36.
     */
    public final int vertexCount;
    public final FloatBuffer positions;
    public final FloatBuffer normals;
    public final FloatBuffer colors;

    public Mesh(byte kind, int vertexCount, FloatBuffer positions, FloatBuffer normals, FloatBuffer colors) {
        this.kind = kind;
        this.vertexCount = vertexCount;
        this.positions = positions;
        this.normals = normals;
        this.colors = colors;
    }
}
