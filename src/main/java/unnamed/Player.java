/*
 * The dog's position and motion, changed by GameState input and by each frame.
 */
package unnamed;

/**
 * The dog: x is across the lanes, y the height above the track, z the distance run.
 */
public final class Player {

    public float x;
    public float y;
    public float z;
    // The lane centre that x eases towards
    public float targetX;
    /**
     * Upward speed; jump sets it to 9 and sets jumping.
     */
    public float vy;
    // Run animation angle for the legs
    public float phase;
    // Seconds of invulnerability left after a hit
    public float stumbleTimer;
    public boolean jumping;
}
