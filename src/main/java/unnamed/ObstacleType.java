package unnamed;

/**
 * GameRenderer picks meshes and shadow sizes by this declaration order.
 */
public enum ObstacleType {
    LION,
    BARRIER,
    CRATE,
    ROCKS,
    COIN,
    BONE
}
