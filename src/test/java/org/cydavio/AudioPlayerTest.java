/*
 * Drives the audio bar of MainActivity end to end: the page's bridge calls start lists, the
 * service plays them through ShadowMediaPlayer, and the tests check the bar's texts and buttons,
 * the LMS requests the server records, the notification, and the login and permission checks. Each
 * test binds a SERIAudioService built by Robolectric and registers two 32-second media files under
 * the server's /media path. Time is moved by idling the main looper for set spans, which also
 * carries the media playback forward.
 */
package org.cydavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.cydavio.activity.MainActivity;
import org.cydavio.player.audio.SERIAudioService;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class AudioPlayerTest extends AppTestBase {

    private Application app;
    private SERIAudioService service;

    @Before
    public void bindService() {
        app = RuntimeEnvironment.getApplication();
        // FOREGROUND_SERVICE is granted for each test; playAudioNeedsLoginAndPermission denies it
        // to see the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        service = Robolectric.setupService(SERIAudioService.class);
        // Binding the app to SERIAudioService then hands back this service's binder, so the
        // activity and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SERIAudioService.class), service.onBind(null));
        for (String file : new String[]{"morning.mp3", "market.mp3"}) {
            // MediaInfo(32000, 0) gives each file a 32000 ms duration and no preparation delay,
            // which is where the 00:32 total time below comes from.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + "/media/" + file), new ShadowMediaPlayer.MediaInfo(32000, 0));
        }
    }

    /** The page plays the list of the first two audio items. */
    private void playList() {
        startMain(true);
        // The URL lists items 201 and 202; 201 comes first, matching the audio id and title passed
        // here.
        page().playAudio(host + "/mAudioV.html?p_cseq[]=201&p_cseq[]=202", "201", "Morning talk", "", "", "morning.png", 0, "");
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    private int barVisibility() {
        return main.findViewById(R.id.main_audio_container).getVisibility();
    }

    @Test
    public void playAudioShowsTheBarAndPlaysTheList() {
        playList();
        assertEquals(View.VISIBLE, barVisibility());
        assertEquals("Morning talk", text(R.id.audio_title_txt));
        // The bar shows the menu name in brackets, while the notification test below reads it
        // plain.
        assertEquals("[Audio lessons]", text(R.id.audio_menuname_txt));
        assertEquals("00:32", text(R.id.audio_totaltime_txt));
        assertTrue(service.isPlaying());

        // 2200 ms is past two whole seconds but short of three, so the current time reads 00:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals("00:02", text(R.id.audio_currenttime_txt));
    }

    @Test
    public void barPlayPauseAndStop() {
        playList();
        click(R.id.audio_play_pause_btn);
        assertFalse(service.isPlaying());
        // A paused bar shows the platform play icon on the same button.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(main.findViewById(R.id.audio_play_pause_btn).getBackground()).getCreatedFromResId());
        click(R.id.audio_play_pause_btn);
        assertTrue(service.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        click(R.id.audio_stop_btn);
        assertFalse(service.isPlaying());
        // Stop returns both the position and the seek bar to 0, beyond pausing.
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, ((SeekBar) main.findViewById(R.id.audio_seekbar)).getProgress());
    }

    @Test
    public void finishedItemsReportLmsThenTheNextPlaysAndTheLastClosesTheBar() {
        playList();
        // 32500 ms passes the 32000 ms end of the first item, so its completion sends writeLMS for
        // 201 with audioyn=Y and an all-f string for having heard all of it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32500));
        String lms = record("lmsBridge");
        assertTrue(lms, lms.contains("p_proc=writeLMS") && lms.contains("p_regseq=201") && lms.contains("audioyn=Y")
                && lms.contains("p_lmsstring=ffffffffffffffffffffffffffffffff"));
        // After the report the app calls the page's AndroidAudioContinue(); the test then plays
        // the page's part by asking for nextAudio.
        assertEquals("javascript:AndroidAudioContinue()", shadowOf(webView()).getLastLoadedUrl());

        page().playAudio(host + "/mAudioV.html?p_proc=nextAudio", "", "", "", "", "", 0, "");
        idle();
        assertEquals("Market notes", text(R.id.audio_title_txt));
        assertTrue(service.isPlaying());

        // The second item is heard only in part: its first two seconds, then a D-pad seek to 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        SeekBar seekBar = main.findViewById(R.id.audio_seekbar);
        // A single key step of 28000 ms moves from about 2200 ms to about 30200 ms.
        seekBar.setKeyProgressIncrement(28000);
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // 2500 ms more runs past the 32000 ms end, so the second item completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        lms = record("lmsBridge p_proc=writeLMS&p_menu=A01&p_regseq=202");
        // The heard start and end show as set characters at both ends and the skipped middle as
        // zeros; with no item after 202 the bar closes.
        assertTrue(lms, lms.contains("p_lmsstring=fff000000000000000000000000000ff"));
        assertEquals(View.GONE, barVisibility());
    }

    @Test
    public void pageErrorsMoveThePlayerAndMovesPastEitherEndShowADialog() {
        playList();
        // At the first item there is no previous one, so a dialog opens and the player stays.
        click(R.id.audio_previous_btn);
        assertEquals(main.getString(R.string.dialog_audio_no_prev), latestDialogMessage());
        dismissDialog();

        // A console error saying the page lacks AndroidAudioContinue makes the app move to the
        // next item itself.
        shadowOf(webView()).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "Uncaught ReferenceError: AndroidAudioContinue is not defined", host, 1, ConsoleMessage.MessageLevel.ERROR));
        idle();
        assertEquals("Market notes", text(R.id.audio_title_txt));

        // Now at the last item, a next request gets the no-next dialog and the title stays on
        // Market notes.
        page().playAudio(host + "/mAudioV.html?p_proc=nextAudio", "", "", "", "", "", 0, "");
        idle();
        assertEquals(main.getString(R.string.dialog_audio_no_next), latestDialogMessage());
        assertEquals("Market notes", text(R.id.audio_title_txt));
    }

    @Test
    public void listTitleAndCloseButtons() {
        playList();
        click(R.id.audio_list_btn);
        // The list button only asks the page to show its list.
        assertEquals("javascript:showAudioList()", shadowOf(webView()).getLastLoadedUrl());
        click(R.id.audio_title_txt);
        // The title reloads the audio page with the user id and auth key from the cookies and
        // every p_cseq of the list; at the first item no p_startidx is added.
        assertEquals(host + "/mAudioV.html?p_userid=user1&p_authkey=key1&p_proc=loadAudio&p_cseq=201&p_cseq=202",
                shadowOf(webView()).getLastLoadedUrl());
        // The page opens at the item playing, however often the player has moved.
        for (String proc : new String[]{"nextAudio", "beforeAudio", "nextAudio"}) {
            // Next, back and next again leave the player on the second item, so p_startidx=1
            // appears below.
            page().playAudio(host + "/mAudioV.html?p_proc=" + proc, "", "", "", "", "", 0, "");
            idle();
        }
        click(R.id.audio_title_txt);
        assertEquals(host + "/mAudioV.html?p_userid=user1&p_authkey=key1&p_proc=loadAudio&p_cseq=201&p_cseq=202&p_startidx=1",
                shadowOf(webView()).getLastLoadedUrl());

        click(R.id.audio_close_btn);
        // Close asks for confirmation first; only the positive button hides the bar and stops
        // playback.
        assertEquals(main.getString(R.string.dialog_audio_close), latestDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.GONE, barVisibility());
        assertFalse(service.isPlaying());
    }

    @Test
    public void volumeKeysAndButtonsStepTheVolumeBar() {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 7 so there is room to step both down and up.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        playList();
        SeekBar volume = main.findViewById(R.id.audio_volume_bar);
        int before = volume.getProgress();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The key moves both the bar and the system stream volume by one step.
        assertEquals(before - 1, volume.getProgress());
        assertEquals(before - 1, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before, volume.getProgress());
        click(R.id.audio_volume_left_btn);
        assertEquals(before - 1, volume.getProgress());
        click(R.id.audio_volume_right_btn);
        assertEquals(before, volume.getProgress());

        // Without a player the keys are the system's.
        page().stopAudio();
        idle();
        // Once stopAudio has removed the player, onKeyDown returns false and leaves the key to the
        // system.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void notificationShowsTheItemAndItsButtonsToggleAndClose() {
        playList();
        // Playing puts the service in the foreground with this notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        View content = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Morning talk", ((TextView) content.findViewById(R.id.audio_noti_textview_title)).getText().toString());
        assertEquals("Audio lessons", ((TextView) content.findViewById(R.id.audio_noti_textview_menuname)).getText().toString());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // The buttons' intents name only the action; the manifest routes them to the service.
        Intent toggle = new Intent("CYDAVIO_AUDIO_TOGGLE_PLAY");
        assertEquals(SERIAudioService.class.getName(), app.getPackageManager().resolveService(toggle, 0).serviceInfo.name);
        // The test delivers the intents to onStartCommand directly, after checking where the
        // package manager resolves them.
        service.onStartCommand(toggle, 0, 1);
        idle();
        assertFalse(service.isPlaying());

        Intent close = new Intent("CYDAVIO_AUDIO_CLOSE");
        assertEquals(SERIAudioService.class.getName(), app.getPackageManager().resolveService(close, 0).serviceInfo.name);
        service.onStartCommand(close, 0, 2);
        idle();
        assertEquals(View.GONE, barVisibility());
        // Close ends the foreground state as well as hiding the bar.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pageStopAudioClosesTheBarAndTheNextPlayerTakesItsPlace() {
        playList();
        page().stopAudio();
        idle();
        assertEquals(View.GONE, barVisibility());

        page().playAudio(host + "/mAudioV.html?p_cseq=202", "202", "Market notes", "", "", "market.png", 0, "");
        idle();
        ViewGroup bar = main.findViewById(R.id.main_audio_container);
        // The new player takes the removed one's place, so the container holds one child, not two.
        assertEquals(1, bar.getChildCount());
        assertEquals("Market notes", text(R.id.audio_title_txt));
    }

    @Test
    public void anEmptyOrUnloadedListPlaysNothingAndNextShowsADialog() {
        startMain(true);
        idle();
        page().playAudio(host + "/mAudioV.html?p_cseq=999", "999", "", "", "", "", 0, "");
        // The bar is shown; the list is still on its way.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Next with no list loaded shows the no-next dialog and starts nothing.
        click(R.id.audio_next_btn);
        assertEquals(main.getString(R.string.dialog_audio_no_next), latestDialogMessage());
        assertFalse(service.isPlaying());
    }

    @Test
    public void playAudioNeedsLoginAndPermission() {
        startMain(false);
        // Without the auth cookie the request is refused with the play-content-fail dialog.
        page().playAudio(host + "/mAudioV.html?p_cseq=201", "201", "", "", "", "", 0, "");
        idle();
        assertEquals(main.getString(R.string.dialog_play_content_fail), latestDialogMessage());
        dismissDialog();

        CookieManager.getInstance().setCookie(host, "auth=user1");
        // With the cookie set but the permission denied, the app shows a toast and asks for
        // FOREGROUND_SERVICE, and the bar stays hidden.
        shadowOf(app).denyPermissions(Manifest.permission.FOREGROUND_SERVICE);
        page().playAudio(host + "/mAudioV.html?p_cseq=201", "201", "", "", "", "", 0, "");
        idle();
        assertEquals(main.getString(R.string.toast_service_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.FOREGROUND_SERVICE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, barVisibility());

        // Before Android 9 the permission does not exist, and needs no grant.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is put back in finally, even if playAudio throws, so later tests run at the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            page().playAudio(host + "/mAudioV.html?p_cseq=201", "201", "", "", "", "", 0, "");
            idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(View.VISIBLE, barVisibility());
        assertTrue(service.isPlaying());
    }
}
