/*
 * Kinds of track object, with the pickups COIN and BONE after the hazards.
 */
package unnamed;

/**
 * The four hazards come first: GameState picks a hazard from them by index.
 */
public enum ObstacleType {
    LION,
    BARRIER,
    CRATE,
    ROCKS,
    COIN,
    BONE
}
