/*
 * Holds one run and the rules that input applies to it. The constructor always seeds a fresh run
 * through newRun, then, if prefs say the last run was playing or paused, lays the saved distance,
 * lane, lives, coins and speed over it and waits paused. tap, moveLane and jump first check the
 * StateMachine's status, so each does nothing in the wrong phase. spawnChunk lays one row at
 * nextSpawnZ and pushes that point further ahead; save writes the same keys the constructor reads
 * back.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The run: the dog, the obstacles ahead, speed, lives and coins, and whether it is running.
 * GameRenderer advances it each frame; input starts, steers and pauses it. Kept in prefs by save().
 */
public final class GameState {

    // The lanes are the centres of the track's three tiles, each 6.4 / 3 wide.
    public static final float LANE_WIDTH = 6.4f / 3f;
    // With a deceleration of 30 a jump rises 1.35, over the 0.71 barrier, and lasts 0.6 s.
    private static final float JUMP_SPEED = 9f;
    /**
     * Forward speed of a new run; a restored run takes its saved speed instead.
     */
    private static final float START_SPEED = 12f;
    // Open track ahead of a new or restored run
    private static final float RUN_UP = 30f;

    /**
     * Copy-on-write, so a tap that clears it on the UI thread never breaks an iteration running on
     * another thread.
     */
    public final CopyOnWriteArrayList<Obstacle> obstacles = new CopyOnWriteArrayList<Obstacle>();
    public final SharedPreferences prefs;
    public final SoundPlayer sound;
    public final StateMachine machine;
    public Player player;
    // System.nanoTime() of the last frame; 0 until a timed frame
    public long lastTime;
    public float speed;
    public float maxSpeed = 24f;
    // Gravity while jumping
    public float deceleration = 30f;
    /**
     * z at which spawnChunk lays its next row; each call moves it 12 to 20 further on.
     */
    public float nextSpawnZ;
    public int lives;
    public int coins;

    private final Random random = new Random();

    /**
     * Restores the run that save() kept: one saved running or paused comes back paused where it
     * was; otherwise a new run waits to start.
     */
    public GameState(SharedPreferences prefs, SoundPlayer sound) {
        this.prefs = prefs;
        this.sound = sound;
        sound.muted = prefs.getBoolean("muted", false);
        // Runs first so every field has a new-run value; the restore below overwrites only what
        // was saved.
        newRun();
        String status = prefs.getString("status", GameStatus.READY.name());
        if (status.equals(GameStatus.PLAYING.name()) || status.equals(GameStatus.PAUSED.name())) {
            player.z = prefs.getFloat("distance", 0f);
            // The saved lane is a target, so x starts already settled in it rather than easing
            // over.
            player.x = player.targetX = prefs.getFloat("lane", 0f);
            lives = prefs.getInt("lives", lives);
            coins = prefs.getInt("coins", coins);
            speed = prefs.getFloat("speed", speed);
            // Obstacles aren't saved, so the track opens RUN_UP ahead of the restored distance.
            nextSpawnZ = player.z + RUN_UP;
            machine = new StateMachine(GameStatus.PAUSED);
        } else {
            machine = new StateMachine(GameStatus.READY);
        }
    }

    private void newRun() {
        player = new Player();
        obstacles.clear();
        lives = 4;
        coins = 0;
        speed = START_SPEED;
        nextSpawnZ = RUN_UP;
        lastTime = 0;
    }

    /**
     * A tap starts a waiting run, continues a paused one, runs again after game over, and jumps
     * while running.
     */
    public void tap() {
        if (machine.transition(GameStatus.READY, GameStatus.PLAYING)
                || machine.transition(GameStatus.PAUSED, GameStatus.PLAYING)) {
            return;
        }
        if (machine.getValue() == GameStatus.GAME_OVER) {
            // Resets lives, coins, speed, track and lastTime before the status flips, so the first
            // PLAYING frame sees a fresh run.
            newRun();
            machine.transition(GameStatus.GAME_OVER, GameStatus.PLAYING);
        } else {
            jump();
        }
    }

    /**
     * Moves one lane: -1 towards -x (left on screen), 1 towards +x, never past the outer lanes.
     */
    public void moveLane(int dir) {
        if (machine.getValue() != GameStatus.PLAYING) return;
        // From the centre lane, two calls with 1 give 2.133 and then 4.267, which the clamp brings
        // back to 2.133.
        player.targetX = MathUtil.clamp(player.targetX + dir * LANE_WIDTH, -LANE_WIDTH, LANE_WIDTH);
    }

    /**
     * Jumps from the ground while running.
     */
    public void jump() {
        // Ignored while already jumping, so a second tap in the air does nothing.
        if (machine.getValue() != GameStatus.PLAYING || player.jumping) return;
        player.jumping = true;
        player.vy = JUMP_SPEED;
    }

    public void pause() {
        machine.transition(GameStatus.PLAYING, GameStatus.PAUSED);
        // Saves even when the status wasn't PLAYING, so whatever status is current is written.
        save();
    }

    /**
     * Adds a row at nextSpawnZ: hazards in up to two lanes, so one always stays open, coins along
     * the open lane and a bone over each barrier.
     */
    public void spawnChunk() {
        float z = nextSpawnZ;
        // This lane index, 0 to 2, always gets coins and never a hazard.
        int open = random.nextInt(3);
        for (int lane = 0; lane < 3; lane++) {
            // Lanes 0, 1 and 2 map to x of -LANE_WIDTH, 0 and +LANE_WIDTH.
            float x = (lane - 1) * LANE_WIDTH;
            if (lane == open) {
                for (int i = 0; i < 3; i++) obstacles.add(new Obstacle(ObstacleType.COIN, x, z + i * 2f));
            } else if (random.nextInt(4) > 0) {
                // Indices 0 to 3 are LION, BARRIER, CRATE and ROCKS, so no pickup comes from here.
                ObstacleType type = ObstacleType.values()[random.nextInt(4)];
                obstacles.add(new Obstacle(type, x, z));
                if (type == ObstacleType.BARRIER) obstacles.add(new Obstacle(ObstacleType.BONE, x, z));
            }
        }
        // The next row falls 12 to 20 ahead, past the 4 units this row's coins at z, z+2 and z+4
        // cover.
        nextSpawnZ = z + 12f + random.nextFloat() * 8f;
    }

    public void save() {
        prefs.edit()
                .putString("status", machine.getValue().name())
                .putFloat("distance", player.z)
                .putFloat("lane", player.targetX)
                .putInt("lives", lives)
                .putInt("coins", coins)
                .putFloat("speed", speed)
                .putBoolean("muted", sound.muted)
                .apply();
    }
}
