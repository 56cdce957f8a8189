/*
 * Robolectric tests of the video lesson flow: a page call in MainActivity opens SERIPlayerActivity
 * for a result, the player plays a fake 32-second video from the test server, and on finish or
 * close the screen reports to lmsBridge. Before each test the media info is registered and the
 * created SERIPlayer captured, so tests can read its state directly; openLesson must run before
 * any test touches player or playerController.
 */
package org.cydavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import java.time.Duration;

import org.cydavio.activity.SERIPlayerActivity;
import org.cydavio.player.SERIPlayer;
import org.cydavio.view.VerticalSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoLessonTest extends AppTestBase {

    /**
     * Set by the create listener in addVideo when the activity builds its player.
     */
    private SERIPlayer player;
    private ActivityController<SERIPlayerActivity> playerController;

    @Before
    public void addVideo() {
        // 32000 ms long with no preparation delay, so the video is ready as soon as it is
        // prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + "/media/charts.mp4"), new ShadowMediaPlayer.MediaInfo(32000, 0));
        // Keeps the most recently created media player, cast to SERIPlayer, for later assertions.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = (SERIPlayer) mediaPlayer);
    }

    /** The page asks for lesson M01/101; MainActivity opens the player screen for it. */
    private ShadowActivity.IntentForResult openLesson() {
        startMain(true);
        page().playContent("M01", "101");
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The player screen is built from the exact intent MainActivity started, so its extras are
        // the ones under test.
        playerController = Robolectric.buildActivity(SERIPlayerActivity.class, started.intent).setup();
        idle();
        return started;
    }

    private void click(int id) {
        playerController.get().findViewById(id).performClick();
        idle();
    }

    @Test
    public void lessonPlaysMarksWatchedPartsReportsAndReturnsToThePage() {
        ShadowActivity.IntentForResult started = openLesson();
        // MainActivity asks for the player with request code 100.
        assertEquals(100, started.requestCode);
        Intent intent = started.intent;
        assertEquals(SERIPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("M01 101 user1 key1", intent.getStringExtra("player_key_menu") + " " + intent.getStringExtra("player_key_seq")
                + " " + intent.getStringExtra("player_key_userid") + " " + intent.getStringExtra("player_key_authkey"));
        assertTrue(player.isPlaying());

        // 32500 ms runs past the 32000 ms end, so completion fires and the screen closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32500));
        SERIPlayerActivity activity = playerController.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String lms = record("lmsBridge");
        // After a full run the lms string reported is all f's, with audioyn=N.
        assertTrue(lms, lms.contains("p_menu=M01") && lms.contains("p_regseq=101") && lms.contains("audioyn=N")
                && lms.contains("p_lmsstring=ffffffffffffffffffffffffffffffff"));

        // Returning RESULT_OK to MainActivity makes it call AndroidVideoContinue() on the page.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals("javascript:AndroidVideoContinue()", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void closingTheScreenReportsOnce() {
        openLesson();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        playerController.get().finish();
        // Both finish() and the full lifecycle teardown run, yet exactly one record is expected,
        // so closing must report only once; after 4 s the string differs from the full-run one.
        playerController.pause().stop().destroy();
        idle();
        assertEquals(1, server.records.size());
        assertTrue(record("lmsBridge").contains("p_lmsstring=ffff0000000000000000000000000000"));
    }

    @Test
    public void controllerPlayPauseStopAndSeek() {
        openLesson();
        click(R.id.player_play_btn);
        assertFalse(player.isPlaying());
        click(R.id.player_play_btn);
        assertTrue(player.isPlaying());

        SeekBar seekBar = playerController.get().findViewById(R.id.player_seekbar);
        // The seek bar's max is the video's duration in milliseconds.
        assertEquals(32000, seekBar.getMax());
        // fromUser is true, so the change is taken as a user seek; 20000 lands the player at 20000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        idle();
        assertEquals(20000, player.getCurrentPosition());

        // Stop pauses, rewinds the player to 0 and resets the seek bar to 0.
        click(R.id.player_stop_btn);
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void volumePopupDragSetsThePlayerVolume() {
        openLesson();
        click(R.id.player_volume_btn);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        VerticalSeekBar volumeBar = popup.getContentView().findViewById(R.id.volume_bar);
        // A 40×152 layout gives the touch real coordinates to map.
        volumeBar.layout(0, 0, 40, 152);
        long now = SystemClock.uptimeMillis();
        // Touching at y=76, half of 152, gives progress 19, and the player's left volume is
        // expected at 19/38, that is 0.5.
        volumeBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 76, 0));
        assertEquals(19, volumeBar.getProgress());
        assertEquals(19f / 38, shadowOf(player).getLeftVolume(), 0.001);
    }
}
