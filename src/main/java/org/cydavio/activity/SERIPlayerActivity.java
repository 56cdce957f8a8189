/*
 * Loads a lesson's content info over the network, builds a SERIPlayer on the surface once it
 * arrives, and wires it to a SERIPlayerController and a PlayTimer. While the video plays,
 * PlayTimer ticks call checkPosition, which moves the seek bar and feeds each position into
 * LMSManager. The collected LMS data is sent through ContentInfo from finish. The player exists
 * only after the content info has loaded, so the paths not driven by the player itself check it
 * for null first.
 */
package org.cydavio.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import org.cydavio.R;
import org.cydavio.log.DebugLogger;
import org.cydavio.network.ContentInfo;
import org.cydavio.network.NetworkAsyncTask;
import org.cydavio.network.data.PlayItem;
import org.cydavio.player.LMSManager;
import org.cydavio.player.PlayTimer;
import org.cydavio.player.SERIPlayer;
import org.cydavio.player.SERIPlayerController;

/**
 * Plays one video lesson (extras player_key_menu, player_key_seq, player_key_userid,
 * player_key_authkey), marks the watched parts and reports them once, when the video ends or the
 * screen closes. It always returns RESULT_OK, so MainActivity lets the page go on.
 */
public class SERIPlayerActivity extends AppCompatActivity implements SERIPlayer.SERIPlayerListener,
        SERIPlayerController.ControllerListener, PlayTimer.IVideoPositionChecker {

    private static final String TAG = SERIPlayerActivity.class.getSimpleName();

    private String strMenu, strSeq, strUserId, strAuthKey;

    private ContentInfo contentInfo;
    private SERIPlayer player;
    private SERIPlayerController controller;
    private PlayTimer playTimer;
    private LMSManager lmsManager = new LMSManager();
    /**
     * Set once the report has gone out, so a second finish (the video's end followed by a back
     * press, say) sends nothing more.
     */
    private boolean isSendLMS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        strMenu = getIntent().getStringExtra("player_key_menu");
        strSeq = getIntent().getStringExtra("player_key_seq");
        strUserId = getIntent().getStringExtra("player_key_userid");
        strAuthKey = getIntent().getStringExtra("player_key_authkey");

        controller = new SERIPlayerController(this);
        controller.setControllerListener(this);
        ((ViewGroup) findViewById(R.id.player_controller)).addView(controller.getView());
        // The controller's own view anchors the volume popup.
        ((ViewGroup) findViewById(R.id.player_root)).addView(controller, 0, 0);

        playTimer = new PlayTimer(this);

        contentInfo = new ContentInfo(this);
        // The first argument is passed empty; the other values come from the intent extras read
        // above, plus the encoding from resources.
        contentInfo.loadContentInfo("", strMenu, strSeq, strUserId, strAuthKey, getString(R.string.continfo_encoding), new NetworkAsyncTask.OnNetworkTaskListener() {
            @Override
            public void onResult(String result) {
                PlayItem playItem = contentInfo.parsingContentInfo(result);
                // A screen already closing, an unparsable answer or an item without a video path
                // leaves player null, so nothing plays and sendLMS later skips the report.
                if (isFinishing() || playItem == null || playItem.getVideoPath() == null) {
                    return;
                }
                setTitle(playItem.getTitle());
                player = new SERIPlayer(SERIPlayerActivity.this, findViewById(R.id.player_surface), playItem);
                player.setSERIPlayerListener(SERIPlayerActivity.this);
                controller.setPlayer(player);
                // Preparation starts last; onVideoPrepared follows once the player is ready and
                // sets up LMS and the seek bar.
                player.prepareVideo(playItem.getVideoPath());
            }

            @Override
            public void onError(Exception e) {
                DebugLogger.e(TAG, "load content info error: " + e.getMessage());
            }
        });
    }

    @Override
    public void finish() {
        // The report goes out before the result is set and the activity closes, while this screen
        // still holds the LMSManager data.
        sendLMS();
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer keeps further ticks from running against the destroyed screen.
        playTimer.stop();
        controller.clearPlayController();
        if (player != null) {
            player.clear();
            player.release();
            player = null;
        }
    }

    private void sendLMS() {
        // Nothing is sent when no video was ever loaded, or when a report has already gone.
        if (player == null || isSendLMS) {
            return;
        }
        isSendLMS = true;
        // The report carries the LMS string, learning time, last position and duration kept by
        // lmsManager, and the fixed flag "N" as is.
        contentInfo.sendLMSData(strMenu, strSeq, strUserId, strAuthKey, lmsManager.getLmsData(), lmsManager.getLearningTime(),
                lmsManager.getCurrentPosition(), lmsManager.getVideoDuration(), getString(R.string.continfo_encoding), "N",
                new NetworkAsyncTask.OnNetworkTaskListener() {
                    @Override
                    public void onResult(String result) {
                        DebugLogger.e(TAG, "sendLMS result: " + result);
                    }

                    @Override
                    public void onError(Exception e) {
                        DebugLogger.e(TAG, "sendLMS error: " + e.getMessage());
                    }
                });
    }

    @Override
    public void checkPosition() {
        // Only positions seen while the player is playing count, so time spent paused adds nothing
        // to the LMS data.
        if (player != null && player.isPlaying()) {
            int position = player.getCurrentPosition();
            controller.updateSeekBar(position);
            lmsManager.updateLMSData(position);
        }
    }

    @Override
    public void setControllerVisibility(boolean visible) {
        // The controls stay on screen, so there is nothing to keep visible.
    }

    @Override
    public void onVideoPrepared() {
        // The LMS record is reset first and then given the duration; the seek bar starts at the
        // player's current position.
        lmsManager.initLMS();
        lmsManager.setLMSValue(player.getDuration());
        controller.initSeekBar(player.getDuration(), player.getCurrentPosition());
    }

    @Override
    public void onVideoStarted() {
        playTimer.start();
        controller.showPlayButton(false);
    }

    @Override
    public void onVideoPaused() {
        playTimer.stop();
        controller.showPlayButton(true);
    }

    @Override
    public void onVideoStopped() {
        playTimer.stop();
        controller.showPlayButton(true);
    }

    @Override
    public void onVideoFinished() {
        playTimer.stop();
        // Reaching the end closes the screen, and finish sends the report.
        finish();
    }

    @Override
    public void onVolumeChanged(int volume) {
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // The buffered percentage becomes a position: a 60000 ms video buffered to 25 percent
        // marks 60000 * 25 / 100 = 15000 ms.
        controller.setSecondaryProgress(player.getDuration() * percent / 100);
    }

    @Override
    public void onError(int what) {
        DebugLogger.e(TAG, "player error: " + what);
    }
}
