/*
 * Robolectric tests of the activity as a user meets it. Each launch resolves the launcher intent
 * and builds the activity through setup. Touches go into the GL view's listener as a down and an
 * up. Frames drive the renderer by hand, then idle the main looper so the HUD refresh runs.
 * Relaunching on the same prefs checks what survives a pause and destroy.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent checks that MainActivity is the activity the launcher
        // opens.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        // setup runs create, start and resume, so the HUD refresh is already posted.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** A touch from (x0, y0) to (x1, y1) on the game view. */
    private static void touch(MainActivity a, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        a.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // The up comes 100 ms after the down; only where the two points lie decides tap, lane move
        // or jump.
        a.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Frames as the GL thread runs them, 50 ms each, then the HUD's refresh. */
    private static void frames(MainActivity a, int n) {
        // Surface calls come before the frames, as the GL thread makes them.
        a.renderer.onSurfaceCreated(null, null);
        a.renderer.onSurfaceChanged(null, 1080, 1920);
        for (int i = 0; i < n; i++) {
            a.game.lastTime = System.nanoTime() - 50_000_000L;
            a.renderer.onDrawFrame(null);
        }
        // 250 ms is past the 200 ms refresh, so the HUD has been rewritten at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void launcherStartsTheGameAndATapRunsIt() {
        MainActivity a = launch().get();
        assertTrue(a.view.getParent() != null);
        assertTrue(a.hud.getText().toString().contains("Tap to start"));

        // Same start and end point, so it is a tap, which starts the run.
        touch(a, 500, 900, 500, 900);
        frames(a, 10);
        assertEquals(GameStatus.PLAYING, a.game.machine.getValue());
        int score = (int) (a.game.player.z * 2f);
        assertTrue(score > 0);
        // No coins were taken, so the HUD score is z × 2 alone.
        assertTrue(a.hud.getText().toString().startsWith("Score " + score + " "));
    }

    @Test
    public void swipesMoveAndJump() {
        MainActivity a = launch().get();
        touch(a, 500, 900, 500, 900);
        // A 400 px swipe to the right moves the target one lane to +x.
        touch(a, 300, 900, 700, 900);
        assertEquals(GameState.LANE_WIDTH, a.game.player.targetX, 0f);
        touch(a, 700, 900, 300, 900);
        // Two left swipes from +LANE pass the centre and reach -LANE.
        touch(a, 700, 900, 300, 900);
        assertEquals(-GameState.LANE_WIDTH, a.game.player.targetX, 0f);
        // A 400 px swipe up jumps.
        touch(a, 500, 900, 500, 500);
        assertTrue(a.game.player.jumping);
    }

    @Test
    public void leavingPausesAndARelaunchContinues() {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        touch(a, 500, 900, 500, 900);
        frames(a, 10);
        // onPause runs during this, which pauses and saves the run.
        c.pause().stop().destroy();
        assertEquals(GameStatus.PAUSED, a.game.machine.getValue());

        // A new activity reads the same "game" prefs, so it restores the run paused.
        MainActivity b = launch().get();
        assertEquals(GameStatus.PAUSED, b.game.machine.getValue());
        assertEquals(a.game.player.z, b.game.player.z, 0f);
        assertTrue(b.hud.getText().toString().contains("tap to continue"));
        touch(b, 500, 900, 500, 900);
        assertEquals(GameStatus.PLAYING, b.game.machine.getValue());
    }

    @Test
    public void soundControlMutesAndIsKept() {
        ActivityController<MainActivity> c = launch();
        // The click toggles mute and saves it.
        c.get().soundButton.performClick();
        assertTrue(c.get().game.sound.muted);
        assertEquals("Sound off", c.get().soundButton.getText().toString());
        c.pause().stop().destroy();

        MainActivity b = launch().get();
        // The GameState constructor reads muted back from prefs.
        assertTrue(b.game.sound.muted);
        b.soundButton.performClick();
        assertFalse(b.game.sound.muted);
    }
}
