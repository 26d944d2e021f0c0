/*
 * Robolectric tests of the run rules. They drive GameRenderer's frame callback on the test thread
 * with a fixed 50 ms step, and place obstacles at set distances ahead of the dog, so results don't
 * depend on the random rows. setUp builds a GameState on the app's prefs, sizes the renderer and
 * taps once, so every test starts running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GameplayTest {

    private static final float LANE = GameState.LANE_WIDTH;

    private SharedPreferences prefs;
    private SoundPlayer sound;
    private GameState game;
    private GameRenderer renderer;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("game", Context.MODE_PRIVATE);
        sound = new SoundPlayer(app);
        game = new GameState(prefs, sound);
        renderer = new GameRenderer(game);
        // Surface callbacks are called with no GL object and a 1080 by 1920 portrait size before
        // any frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        // READY moves to PLAYING; a saved run restored PAUSED would also move to PLAYING.
        game.tap();
    }

    /** Runs n frames of 50 ms each, as the GL thread would. */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Backdating lastTime by 50 ms makes each frame measure a 50 ms step, however long the
            // test takes.
            game.lastTime = System.nanoTime() - 50_000_000L;
            renderer.onDrawFrame(null);
        }
    }

    private Obstacle place(ObstacleType type, float x, float ahead) {
        // Distances count from the dog's current z, so a negative ahead is behind it.
        Obstacle o = new Obstacle(type, x, game.player.z + ahead);
        game.obstacles.add(o);
        return o;
    }

    @Test
    public void runMovesSpeedsUpSpawnsAndCulls() {
        // A crate 20 behind must be gone after two frames.
        Obstacle behind = place(ObstacleType.CRATE, 0f, -20f);
        float speed = game.speed;
        frames(2);
        assertEquals(GameStatus.PLAYING, game.machine.getValue());
        assertTrue(game.player.z > 0f);
        assertTrue(game.speed > speed);
        // Spawning must keep rows laid at least 95 ahead of the dog.
        assertTrue(game.nextSpawnZ >= game.player.z + 95f);
        assertFalse(game.obstacles.contains(behind));

        // One frame's speed-up must stop exactly at maxSpeed.
        game.speed = game.maxSpeed - 0.001f;
        frames(1);
        assertEquals(game.maxSpeed, game.speed, 0f);
    }

    @Test
    public void everySpawnedRowLeavesALaneOpen() {
        game.obstacles.clear();
        // Rows fall at least 12 apart, so grouping hazards by their exact z groups them by row.
        for (int i = 0; i < 300; i++) game.spawnChunk();
        Map<Float, Set<Float>> hazardLanes = new HashMap<Float, Set<Float>>();
        for (Obstacle o : game.obstacles) {
            // Coins fill the open lane and bones sit over barriers, so neither counts as a blocked
            // lane.
            if (o.type == ObstacleType.COIN || o.type == ObstacleType.BONE) continue;
            hazardLanes.computeIfAbsent(o.z, k -> new HashSet<Float>()).add(o.x);
        }
        for (Set<Float> lanes : hazardLanes.values()) assertTrue(lanes.size() <= 2);
    }

    @Test
    public void laneMovesStopAtTheEdges() {
        // The second move is clamped, so the dog ends one lane right, not two.
        game.moveLane(1);
        game.moveLane(1);
        frames(10);
        assertEquals(LANE, game.player.x, 1e-3f);
        game.moveLane(-1);
        // From +LANE: 0, then -LANE, then clamped at -LANE.
        game.moveLane(-1);
        game.moveLane(-1);
        frames(10);
        assertEquals(-LANE, game.player.x, 1e-3f);
    }

    @Test
    public void jumpClearsABarrierAndCollectsTheBoneOverIt() {
        // At a start speed of 12 the dog reaches 3.6 ahead in about 0.3 s, mid-jump, near the 1.35
        // peak.
        place(ObstacleType.BARRIER, 0f, 3.6f);
        Obstacle bone = place(ObstacleType.BONE, 0f, 3.6f);
        game.tap();
        float top = 0f;
        // 20 frames are 1 s, longer than the 0.6 s jump, so the dog has landed when the loop ends.
        for (int i = 0; i < 20; i++) {
            frames(1);
            top = Math.max(top, game.player.y);
        }
        assertTrue(top > 0.71f);
        assertFalse(game.player.jumping);
        assertEquals(0f, game.player.y, 0f);
        assertEquals(4, game.lives);
        assertTrue(bone.collected);
        // The bone counts as one coin.
        assertEquals(1, game.coins);

        // The same barrier without a jump
        place(ObstacleType.BARRIER, 0f, 3.6f);
        // Nearly the same 3.6 ahead, run into on the ground, costs one life.
        frames(20);
        assertEquals(3, game.lives);
    }

    @Test
    public void coinCountsOnceAndHides() {
        // A coin in the right lane is missed, so the count stays at one.
        Obstacle coin = place(ObstacleType.COIN, 0f, 1f);
        place(ObstacleType.COIN, LANE, 1f);
        frames(6);
        assertTrue(coin.collected);
        assertEquals(1, game.coins);
    }

    @Test
    public void hitCostsOneLifeThenBlinks() {
        // Both are in the dog's lane, yet only one life goes: the rocks arrive while stumbleTimer
        // from the crate is still running.
        place(ObstacleType.CRATE, 0f, 2f);
        place(ObstacleType.ROCKS, 0f, 5f);
        frames(12);
        assertEquals(3, game.lives);
        assertTrue(game.player.stumbleTimer > 0f);
    }

    @Test
    public void lastLifeEndsTheRunAndKeepsTheBest() {
        prefs.edit().putInt("high_score", 10).apply();
        game.lives = 1;
        game.coins = 3;
        place(ObstacleType.LION, 0f, 2f);
        frames(6);
        assertEquals(GameStatus.GAME_OVER, game.machine.getValue());
        // The score is z × 2 plus 3 coins × 50 = 150.
        int score = (int) (game.player.z * 2f) + 150;
        assertEquals(score, prefs.getInt("high_score", 0));

        // A lower score leaves a higher best; a tap runs again
        prefs.edit().putInt("high_score", 100000).apply();
        // A tap after game over starts a fresh run with 4 lives.
        game.tap();
        assertEquals(GameStatus.PLAYING, game.machine.getValue());
        assertEquals(4, game.lives);
        game.lives = 1;
        place(ObstacleType.LION, 0f, 2f);
        frames(6);
        assertEquals(GameStatus.GAME_OVER, game.machine.getValue());
        assertEquals(100000, prefs.getInt("high_score", 0));
    }

    @Test
    public void savedRunRestoresPaused() {
        game.coins = 2;
        game.lives = 3;
        game.moveLane(-1);
        // No save or pause is called, so the restore below reads what the frames wrote.
        frames(5);
        float z = game.player.z;

        GameState restored = new GameState(prefs, sound);
        assertEquals(GameStatus.PAUSED, restored.machine.getValue());
        assertEquals(z, restored.player.z, 0f);
        // moveLane set targetX, which is saved as the lane and restored as x.
        assertEquals(-LANE, restored.player.x, 0f);
        assertEquals(3, restored.lives);
        assertEquals(2, restored.coins);
        restored.tap();
        assertEquals(GameStatus.PLAYING, restored.machine.getValue());
    }
}
