/*
 * Streams queued 16-bit PCM through one AudioTrack. The constructor starts the track and a daemon
 * thread that takes each sample array off the queue in order and writes it whole, blocking until
 * the track accepts it. stop drops the backlog, and release ends the thread and frees the track.
 * Vibration goes through play, separately from the audio.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the sounds that GameRenderer queues (22050 Hz mono 16-bit PCM) in order on a thread of
 * its own, and gives short buzzes.
 */
public final class SoundPlayer {

    // The player's Sound on/off choice; GameRenderer queues nothing while it is set.
    public volatile boolean muted;
    // Loudness from 0 to 1, applied by GameRenderer as it builds each sound
    public volatile float volume = 0.6f;
    /**
     * Unbounded, so producers never block; only the sound thread takes from it.
     */
    public final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();

    private final Vibrator vibrator;
    private final AudioTrack track;
    private final Thread thread;

    public SoundPlayer(Context context) {
        vibrator = context.getSystemService(Vibrator.class);
        AudioFormat format = new AudioFormat.Builder()
                .setSampleRate(22050)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build();
        // A streaming track with the smallest buffer the format allows, so a sound written after
        // stop starts quickly.
        track = new AudioTrack.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        // Started before any write, so streamed samples play as they arrive.
        track.play();
        thread = new Thread(this::run, "SoundPlayer");
        // Daemon, so it never keeps the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            while (true) {
                // Blocks until a sound is queued; interrupt wakes it with InterruptedException,
                // which ends the loop.
                short[] samples = queue.take();
                // Written as bytes in native order, which the track takes whole.
                ByteBuffer bytes = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
                // Two bytes per sample: 22050 samples, one second of sound, take 44100 bytes.
                bytes.asShortBuffer().put(samples);
                // WRITE_BLOCKING returns only when every byte is in the track, so sounds play one
                // after another.
                track.write(bytes, bytes.capacity(), AudioTrack.WRITE_BLOCKING);
            }
        } catch (InterruptedException e) {
            // Released
        }
    }

    /**
     * Vibrates once with the given amplitude (1 to 255) for ms milliseconds.
     */
    public void play(int amplitude, long ms) {
        // VibrationEffect takes the duration first and the amplitude second.
        vibrator.vibrate(VibrationEffect.createOneShot(ms, amplitude));
    }

    /**
     * Drops the sounds still waiting and cuts the one playing, so the next one queued plays at once.
     */
    public void stop() {
        // The queue is cleared first so the thread has nothing new to write; pause and flush drop
        // what the track holds, and play readies it for the next write.
        queue.clear();
        track.pause();
        track.flush();
        track.play();
    }

    public void release() {
        thread.interrupt();
        track.release();
    }
}
