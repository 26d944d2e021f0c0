/*
 * A track object's type, position and hit box. The constructor fixes y and the half sizes from the
 * type alone; x and z come from the caller. The flags record what has already happened to it.
 */
package unnamed;

/**
 * Something on the track. x, y and z are the centre of its hit box, which follows the model that
 * GameRenderer draws for its type; phase offsets its bobbing and turning.
 */
public final class Obstacle {

    public final ObstacleType type;
    public float x;
    public float y;
    public float z;
    public float halfWidth;
    public float halfHeight;
    public float halfDepth;
    /**
     * Random in [0, 2π), so objects of one type don't bob or turn in step.
     */
    public float phase = (float) (Math.random() * 2.0 * Math.PI);
    /**
     * Marks a pickup already taken, so a coin counts only once.
     */
    public boolean collected;
    public boolean hit;

    public Obstacle(ObstacleType type, float x, float z) {
        this.type = type;
        this.x = x;
        this.z = z;
        switch (type) {
            case LION:
                // Drawn 0.65 below y, so the hit box stands on the track.
                box(0.6f, 0.65f, 0.65f, 1.0f);
                break;
            case BARRIER:
                // 0.71 high: low enough to jump
                box(0.92f, 0.355f, 0.355f, 0.31f);
                break;
            case CRATE:
                box(0.55f, 0.54f, 0.54f, 0.55f);
                break;
            case ROCKS:
                box(0.8f, 0.53f, 0.53f, 0.8f);
                break;
            case COIN:
                // At running height
                box(0.38f, 0.9f, 0.38f, 0.38f);
                break;
            case BONE:
                // High in the air, reached by a jump
                box(0.4f, 1.9f, 0.25f, 0.3f);
                break;
        }
    }

    /**
     * The box spans y ± halfHeight: a barrier's runs from 0 to 0.71, a crate's from 0 to 1.08, a
     * coin's from 0.52 to 1.28 and a bone's from 1.65 to 2.15.
     */
    private void box(float halfWidth, float y, float halfHeight, float halfDepth) {
        this.halfWidth = halfWidth;
        this.y = y;
        this.halfHeight = halfHeight;
        this.halfDepth = halfDepth;
    }
}
