/*
 * Phases of a run, moved between through StateMachine by taps, pauses and game over.
 */
package unnamed;

public enum GameStatus {
    // Before the first run, waiting for a tap
    READY,
    PLAYING,
    PAUSED,
    GAME_OVER
}
