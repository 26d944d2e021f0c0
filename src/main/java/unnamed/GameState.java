package unnamed;

import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArrayList;

public final class GameState {

    public final CopyOnWriteArrayList<Obstacle> obstacles = new CopyOnWriteArrayList<Obstacle>();
    public final SharedPreferences prefs;
    public final SoundPlayer sound;
    public final StateMachine machine = new StateMachine(GameStatus.READY);
    public Player player = new Player();
    public long lastTime;
    public float speed;
    public float maxSpeed;
    public float deceleration;
    public float nextSpawnZ;
    public int lives;
    public int coins;

    public GameState(SharedPreferences prefs, SoundPlayer sound) {
        this.prefs = prefs;
        this.sound = sound;
    }

    public void spawnChunk() {
    }

    public void save() {
    }
}
