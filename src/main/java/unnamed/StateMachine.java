/*
 * Keeps the current GameStatus in an AtomicReference, so a conditional move is one
 * compare-and-set.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the GameStatus. Input changes it on the UI thread while frames read it on the GL thread.
 */
public final class StateMachine {

    private final AtomicReference<GameStatus> value;

    public StateMachine(GameStatus initial) {
        value = new AtomicReference<GameStatus>(initial);
    }

    public GameStatus getValue() {
        return value.get();
    }

    /**
     * Moves to {@code to} if the status is {@code from}, or from any status when {@code from} is
     * null. Returns whether it moved.
     */
    public boolean transition(GameStatus from, GameStatus to) {
        if (from == null) {
            value.set(to);
            return true;
        }
        // If two moves race from the same status, only one succeeds; the other gets false.
        return value.compareAndSet(from, to);
    }
}
