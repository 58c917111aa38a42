/*
 * Robolectric tests of the CG video overlay on MainActivity. play starts it through CG_Begain with
 * a test VideoCallback whose progress the test sets, then fakes the TextureView's surface becoming
 * ready. idle moves the main looper's clock so timed updates run. The cases cover type 2, which
 * shows progress and speed texts, and type 1, which shows only the video, and closing by tap,
 * close button, video end and pause.
 */
package com.miderio.fishingonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miderio.fishingonline.start.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CGTest {
    private MainActivity main;
    /**
     * Set by the tests and read by the overlay through GetProgress; ends counts PlayEnd calls.
     */
    private int progress = 0;
    private int ends = 0;

    private final VideoCallback game = new VideoCallback() {
        public int GetProgress() {
            return progress;
        }

        public String GetSpeed() {
            return "512KB";
        }

        // Calls CG.CG_End as a game would; the tests then expect the instance cleared and the
        // overlay views gone.
        public void PlayEnd() {
            ends++;
            CG.CG_End();
        }
    };

    @Before
    public void start() throws Exception {
        main = Device.launch().get();
    }

    private void play(int type) {
        CG.CG_Begain(game, "bgm", "1.2.0", "30MB", type);
        TextureView video = main.findViewById(R.id.cg_trueview);
        // Robolectric never creates the surface, so the listener is called by hand with a 320 by
        // 180 texture.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        idle(0);
    }

    private void idle(long ms) {
        // idleFor moves the fake clock forward and runs every task due by then; idle(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ShadowMediaPlayer.State player() {
        // Reads the private mediaPlayer field by reflection, so the name must match CG's field.
        MediaPlayer player = ReflectionHelpers.getField(CG.getInstance(), "mediaPlayer");
        return shadowOf(player).getState();
    }

    private void tap(int id) {
        main.findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void theUpdateOverlayFollowsProgressAndSpeedUntilHundred() {
        // Type 2 polls GetProgress and GetSpeed: after 1000 ms the bar shows 42 and the texts show
        // 42%, 30MB and 512KB/s (1.2.0). A tap does nothing below 100. At 100, the next update
        // ends the video, removes the overlay and sends CG_ResetBGM to the game.
        play(2);
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        TextView up = main.findViewById(R.id.cg_textViewUp);
        TextView down = main.findViewById(R.id.cg_TextViewdown);
        assertEquals(View.VISIBLE, up.getVisibility());
        progress = 42;
        idle(1000);
        assertEquals(42, ((ProgressBar) main.findViewById(R.id.cg_progressBarLine)).getProgress());
        assertTrue(up.getText().toString().endsWith("42%"));
        assertTrue(down.getText().toString().contains("30MB") && down.getText().toString().contains("512KB/s (1.2.0)"));

        tap(R.id.cg_clickBTN);
        assertEquals(0, ends);
        progress = 100;
        idle(1000);
        assertEquals(1, ends);
        assertNull(CG.getInstance());
        assertNull(main.findViewById(R.id.cg_trueview));
        assertEquals("m_cg_messageobj.CG_ResetBGM()", Game.last());
    }

    @Test
    public void thePlainVideoShowsNoTextsAndATapClosesIt() {
        // Type 1 hides the texts and the bar. A second CG_Begain while one is running keeps the
        // same instance, and a tap ends it.
        play(1);
        CG cg = CG.getInstance();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cg_textViewUp).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cg_progressBarLine).getVisibility());
        CG.CG_Begain(game, "bgm", "1.2.0", "30MB", 2);
        assertSame(cg, CG.getInstance());
        tap(R.id.cg_clickBTN);
        assertEquals(1, ends);
        assertNull(CG.getInstance());
    }

    @Test
    public void theCloseButtonClosesTheUpdateOverlay() {
        play(2);
        MediaPlayer player = ReflectionHelpers.getField(CG.getInstance(), "mediaPlayer");
        // The close button ends the overlay and releases the player, which moves to END.
        tap(R.id.cg_close);
        assertEquals(1, ends);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void theVideosEndClosesIt() {
        play(1);
        // Within 3000 ms of fake time the video completes, and completion calls PlayEnd.
        idle(3000);
        assertEquals(1, ends);
    }

    @Test
    public void pauseAndResumePauseAndResumeTheUpdateVideo() {
        // Pausing an update video pauses the player and hides the texts; resuming brings both back
        // without ending it.
        play(2);
        CG cg = CG.getInstance();
        cg.onPause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.cg_textViewUp).getVisibility());
        cg.onResume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cg_textViewUp).getVisibility());
        assertEquals(0, ends);
    }

    @Test
    public void pauseClosesThePlainVideo() {
        // A plain video ends on pause instead of pausing.
        play(1);
        CG.getInstance().onPause();
        assertEquals(1, ends);
    }
}
