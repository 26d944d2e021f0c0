/*
 * Drives SoundPlayer through Robolectric's ShadowAudioTrack and records every buffer written to a
 * track as 16-bit samples in a blocking queue. setUp links a player, game and renderer, taps once
 * and puts a coin at (0, 1). The draw frames that follow can then make the game collect that coin
 * and play its sound. The tests check the chime samples and the vibration, muting, and the rule
 * that stop drops buffers that are still waiting while letting a later buffer through.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private final LinkedBlockingQueue<short[]> written = new LinkedBlockingQueue<short[]>();
    /**
     * The bytes in each write are decoded in native order, two bytes per sample, so a buffer of
     * 3087 samples arrives as 6174 bytes.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        short[] samples = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer().get(samples);
        written.add(samples);
    };
    private Context app;
    private SoundPlayer sound;
    private GameState game;
    private GameRenderer renderer;

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(listener);
        app = RuntimeEnvironment.getApplication();
        sound = new SoundPlayer(app);
        game = new GameState(app.getSharedPreferences("game", Context.MODE_PRIVATE), sound);
        renderer = new GameRenderer(game);
        // The coin is added after the tap, so it is present for the first frame the tests draw.
        game.tap();
        game.obstacles.add(new Obstacle(ObstacleType.COIN, 0f, 1f));
    }

    @After
    public void tearDown() {
        // The listener is static shadow state, so it must be removed; otherwise it would keep
        // filling this instance's queue during other tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
        sound.release();
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Moving lastTime 50 ms back before each draw makes every frame see roughly 50 ms
            // elapsed, whatever the real time between calls.
            game.lastTime = System.nanoTime() - 50_000_000L;
            renderer.onDrawFrame(null);
        }
    }

    private short[] next() throws InterruptedException {
        // poll returns null after five seconds, so a missing buffer fails the test with an
        // exception when it is indexed.
        return written.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void coinChimeReachesTheTrackAndBuzzes() throws Exception {
        frames(4);
        short[] chime = next();
        // 140 ms at 22050 Hz; sample 100 of the 659.25 Hz tone, fading over 1543 samples
        assertEquals(3087, chime.length);
        // The expected value at sample 100 is the tone scaled to full 16-bit range and by volume,
        // then reduced by the linear fade factor 1 − 100/1543.
        double expected = Math.sin(2 * Math.PI * 659.25 * 100 / 22050) * 32767 * sound.volume * (1 - 100 / 1543f);
        // A tolerance of 2 allows for rounding to short.
        assertEquals(expected, chime[100], 2);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(35L, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void mutedCoinQueuesNothing() throws Exception {
        sound.muted = true;
        frames(4);
        assertEquals(1, game.coins);
        // The marker is put straight onto the player's queue, which bypasses the muting check.
        sound.queue.offer(new short[]{7});
        // Buffers play in order, so the marker comes first only if the coin queued nothing.
        assertEquals(7, next()[0]);
    }

    @Test
    public void stopDropsWaitingSounds() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        ShadowAudioTrack.OnAudioDataWrittenListener blocker = (track, data, format) -> {
            try {
                // This listener stalls the thread writing the first buffer, so later buffers stay
                // queued until the latch is released.
                hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        ShadowAudioTrack.addAudioDataListener(blocker);
        sound.queue.offer(new short[]{1});
        while (!sound.queue.isEmpty()) Thread.sleep(5);
        sound.queue.offer(new short[]{2});
        sound.queue.offer(new short[]{3});
        sound.stop();
        hold.countDown();
        sound.queue.offer(new short[]{4});
        // The next buffers recorded are 1 and then 4, which shows that stop discarded 2 and 3
        // while buffers offered later still play.
        assertEquals(1, next()[0]);
        assertEquals(4, next()[0]);
        ShadowAudioTrack.removeAudioDataListener(blocker);
    }
}
