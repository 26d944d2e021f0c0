/*
 * Builds the screen in code: the GL view fills a FrameLayout, with the HUD text top-left and the
 * sound button top-right. onTouch turns each finished touch into a tap, lane move or jump on the
 * shared GameState. The HUD is rewritten after every touch and by a 200 ms loop on the main
 * thread. onResume starts that loop and resumes the view; onPause stops the loop, saves the run
 * paused and pauses the view.
 */
package unnamed;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Starts the game: a full-screen GLSurfaceView driven by GameRenderer, with a text HUD and a
 * Sound on/off control over it. Touch input goes straight to the GameState.
 */
public final class MainActivity extends Activity {

    public GameState game;
    public GameRenderer renderer;
    public GLSurfaceView view;
    public TextView hud;
    public Button soundButton;

    private SoundPlayer sound;
    private float downX;
    private float downY;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 200 ms, so the HUD follows changes the GL thread makes between
     * touches; onResume starts it and onPause removes it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            updateHud();
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sound = new SoundPlayer(this);
        // The prefs file "game" is where the run, the mute choice and the best score are kept
        // across launches.
        game = new GameState(getSharedPreferences("game", MODE_PRIVATE), sound);
        renderer = new GameRenderer(game);
        view = new GLSurfaceView(this);
        // Asks for an OpenGL ES 2.0 context before setRenderer, which GLSurfaceView requires in
        // that order.
        view.setEGLContextClientVersion(2);
        view.setRenderer(renderer);
        view.setOnTouchListener(this::onTouch);

        hud = new TextView(this);
        hud.setTextColor(0xffffffff);
        hud.setShadowLayer(4f, 1f, 1f, 0xff000000);
        hud.setTextSize(18f);
        hud.setPadding(24, 24, 24, 24);

        soundButton = new Button(this);
        // Saves right after toggling, so the choice survives a relaunch even if no pause follows.
        soundButton.setOnClickListener(v -> {
            sound.muted = !sound.muted;
            game.save();
            updateHud();
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(view);
        int wrap = FrameLayout.LayoutParams.WRAP_CONTENT;
        root.addView(hud, new FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP | Gravity.START));
        root.addView(soundButton, new FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP | Gravity.END));
        setContentView(root);
        updateHud();
    }

    /**
     * A tap starts, continues, runs again or jumps; a swipe left or right moves a lane that way on
     * screen; a swipe up jumps.
     */
    private boolean onTouch(View v, MotionEvent e) {
        // Only the down and up points matter; moves in between are ignored.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX();
            downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = e.getX() - downX;
            float dy = e.getY() - downY;
            // 40 dp in pixels: at a density of 3 a finger must travel 120 px on either axis to
            // count as a swipe.
            float swipe = 40f * getResources().getDisplayMetrics().density;
            if (Math.abs(dx) < swipe && Math.abs(dy) < swipe) {
                game.tap();
            } else if (Math.abs(dx) > Math.abs(dy)) {
                game.moveLane(dx > 0 ? 1 : -1);
            } else if (dy < 0) {
                game.jump();
            }
            updateHud();
        }
        // Returning true claims the gesture from ACTION_DOWN, which is what lets the ACTION_UP
        // arrive here.
        return true;
    }

    private void updateHud() {
        String action;
        switch (game.machine.getValue()) {
            case READY:
                action = "Tap to start";
                break;
            case PAUSED:
                action = "Paused: tap to continue";
                break;
            case GAME_OVER:
                action = "Game over: tap to run again";
                break;
            default:
                action = "Tap or swipe up to jump, swipe sideways to change lane";
        }
        // The score as GameRenderer counts it at game over
        int score = (int) (game.player.z * 2f) + game.coins * 50;
        // With z 100 and 3 coins the score is 200 + 150 = 350; Best is read fresh from prefs each
        // time.
        hud.setText("Score " + score + "   Coins " + game.coins + "   Lives " + game.lives
                + "   Best " + game.prefs.getInt("high_score", 0) + "\n" + action);
        soundButton.setText(sound.muted ? "Sound off" : "Sound on");
    }

    @Override
    protected void onResume() {
        super.onResume();
        view.onResume();
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
        // Pauses and saves the run before the GL view stops, so a relaunch restores it paused.
        game.pause();
        view.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sound thread and frees the audio track.
        sound.release();
    }
}
