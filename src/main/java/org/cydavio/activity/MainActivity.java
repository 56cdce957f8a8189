/*
 * Hosts the app's web content in one custom web view and links it to native features. The web
 * view's callback listener sends page progress, errors, content and audio requests, and push-token
 * requests into this activity's methods. Login state comes from web-view cookies for the server
 * host, under the keys auth and ak, and it gates content playback, audio playback and push-token
 * registration. onCreate sets a static reference to the current instance, which the static
 * playback methods use for resources, dialogs and the audio container, so they need onCreate to
 * have run first. The audio player and its playing flag are static and are torn down by
 * clearAudioPlayer, which each new audio request, a close broadcast and onDestroy call.
 */
package org.cydavio.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.cydavio.R;
import org.cydavio.SERIApplication;
import org.cydavio.log.DebugLogger;
import org.cydavio.network.NetworkAsyncTask;
import org.cydavio.player.audio.AudioItem;
import org.cydavio.player.audio.SERIAudioPlayer;
import org.cydavio.utils.Const;
import org.cydavio.view.SERIWebView;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Set to the instance being created in onCreate and never cleared in this class, so the static
     * methods act on whichever instance was created last.
     */
    private static MainActivity mMainInstance;
    private SharedPreferences sharedPreferences;

    private SERIWebView seriWebView;

    private ProgressBar loadingView;

    private FrameLayout mainContainerLayout;

    /**
     * Static so that the static clearAudioPlayer and playAudio can hide the container or pass it
     * to a new player; initView assigns it.
     */
    private static ViewGroup mainAudioContainerLayout;

    /**
     * Shared by all static playback methods; null means no audio is loaded.
     */
    private static SERIAudioPlayer audioPlayer;
    /**
     * Becomes true only after a player has been built and given its item, and clearAudioPlayer
     * resets it when it releases a player.
     */
    private static boolean isAudioPlay = false;

    /**
     * Created lazily by registerBroadcast; its null check makes the calls from onCreate and
     * onResume register at most once per instance.
     */
    private BroadcastReceiver audioBroadcastReceiver = null;

    public static MainActivity getMainInstance() {
        return mMainInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DebugLogger.e("song", "-------------------1---------------");

        // Must come before initView and registerBroadcast, because callbacks reached from there
        // use getMainInstance for resources and dialogs.
        mMainInstance = MainActivity.this;

        sharedPreferences = getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);

        initView();
        checkFCMToken();

        // A push notification can start the activity with a target URL. That URL replaces the home
        // page initView began loading, but only if isAppServerUrl accepts its host.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            String pushUrl = extras.getString("FCM_NOTIFICATION_INTENT_URL");
            DebugLogger.e("song", "pushUrl: " + pushUrl);

            if(pushUrl != null && pushUrl.length() >= 1) {
                if(pushUrl != null && pushUrl.length() > 0 && isAppServerUrl(pushUrl)) {
                    if(seriWebView != null) {
                        seriWebView.loadUrl(pushUrl);
                    }
                }
            } else {
                // Extras without a usable push URL return before registerBroadcast, so in that
                // case onResume performs the first registration.
                return;
            }
        }


        DebugLogger.e("song", "onCreate register ??");
        registerBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Below API 21, cookies are persisted through the CookieSyncManager instance created in
        // initView. initView runs in onCreate before the first onResume, so that instance exists
        // here.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().startSync();
        }

        if (seriWebView != null) {
            // resumeTimers and pauseTimers act on every web view in the process, so JavaScript
            // timers stop while the activity is paused.
            seriWebView.resumeTimers();
        }

        DebugLogger.e("song", "onResume register ??");
        // Repeating this on each resume only re-registers if no receiver object exists yet.
        registerBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.getInstance().stopSync();
        }

        if (seriWebView != null) {
            seriWebView.pauseTimers();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLogger.e("song", "app close onDestroy");

        // Cookies are wiped only when the autologin cookie is N. The static player is then
        // released and its container hidden.
        clearAppCache();
        clearAudioPlayer();

        if (seriWebView != null) {
            seriWebView.pauseTimers();
        }

        // Exceptions from unregistering, such as a receiver that was never registered, are caught
        // and logged.
        unregisterBroadcast();
    }

    /**
     * Builds the web view in code instead of from the layout and wires its callbacks to this
     * activity. It sets the app-version cookie for the home URL before the first load, then adds
     * the view to the main container.
     */
    private void initView() {
        loadingView = findViewById(R.id.main_loading);

        seriWebView = new SERIWebView(this);
        seriWebView.setSERIWebViewCallBack(new SERIWebView.SERIWebViewCallBackListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Activity.setProgress uses a 0 to 10000 scale, so a web progress of 45 becomes
                // 4500. The loading indicator stays visible until progress reaches 100.
                setProgress(progress * 100);
                if (progress < 100) {
                    setShowLoadingView(true);
                } else {
                    setShowLoadingView(false);
                }
            }

            @Override
            public void onPageFinished() {
                setShowLoadingView(false);

                if (audioPlayer != null && isAudioPlay) {
                    seriWebView.getUrl().contains("mAudioV");
                }
            }

            @Override
            public void playContent(String strMenu, String strSeq) {
                MainActivity.playContent(strMenu, strSeq);
            }

            @Override
            public void playAudio(String url, String audio_id, String title, String writer, String intro, String imgurl, int duration, String mo_url) {
                // Packs the page-supplied fields into an AudioItem and passes it, with the request
                // URL, to the static playAudio.
                MainActivity.playAudio(url, new AudioItem(audio_id, title, writer, intro, imgurl, duration, mo_url));
            }

            @Override
            public void stopAudio() {
                MainActivity.stopAudio();
            }

            @Override
            public void onError(String message) {
                setShowLoadingView(false);
                onWebViewError(message);
            }

            @Override
            public void setCookie(String url) {
                MainActivity.this.setWebViewPushCookie(url);
            }

            @Override
            public void sendFCM() {
                // Re-creates the preferences if they are null; a missing or empty stored token
                // means nothing is sent.
                if (sharedPreferences == null) {
                    sharedPreferences = getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
                }
                String pushToken = sharedPreferences.getString(Const.PREFERENCE_KEY_FCM_TOKEN, null);

                if (pushToken == null || pushToken.length() < 1) {
                    return;
                }

                sendFCMTokenToServer(pushToken);
            }
        });
        // The appversion cookie is set before loadUrl, so the first home-page request already
        // carries the version name.
        String versionName = SERIApplication.getInstance().getVersionName();
        CookieManager.getInstance().setCookie(getString(R.string.home_url), "appversion=" + versionName);

        seriWebView.loadUrl(getString(R.string.home_url));

        mainContainerLayout = findViewById(R.id.main_framelayout);
        mainContainerLayout.addView(seriWebView);

        mainAudioContainerLayout = findViewById(R.id.main_audio_container);

        // Creates the CookieSyncManager singleton that onResume and onPause start and stop on API
        // levels below 21.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(this);
        }
    }

    /**
     * Accepts only http or https URLs whose host matches, ignoring case, either the host of
     * svr_host or the host of home_url. svr_host is parsed with an http prefix so that a bare host
     * name yields a host. URLs without a host are rejected, and so is a URL with a javascript
     * scheme, which fails the scheme check.
     */
    private boolean isAppServerUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        String serverHost = Uri.parse("http://" + getString(R.string.svr_host)).getHost();
        String homeHost = Uri.parse(getString(R.string.home_url)).getHost();
        return host.equalsIgnoreCase(serverHost) || host.equalsIgnoreCase(homeHost);
    }

    /**
     * Changes visibility only when it differs from the target and hides with GONE; before initView
     * has found the progress bar it does nothing.
     */
    public void setShowLoadingView(boolean isShowLoadingView) {
        if (loadingView != null) {
            if (isShowLoadingView) {
                if (loadingView.getVisibility() != View.VISIBLE) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            } else {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns the whole cookie header for the server host over http, or null from CookieManager
     * when no cookie is stored.
     */
    public String getMainCookie() {
        String strUrl = getMainInstance().getString(R.string.svr_host);
        String strUrlStr = "http://" + strUrl;
        String strCookie = CookieManager.getInstance().getCookie(strUrlStr);
        return strCookie;
    }

    /**
     * Opens the player activity for a menu and sequence only when the app is online and an auth
     * cookie exists; otherwise it shows a dialog. Running audio is cleared first, so it stops
     * before video starts. onActivityResult checks request code 100 to resume the page.
     */
    public static void playContent(String strMenu, String strSeq) {
        if (!SERIApplication.getInstance().isOnline(getMainInstance())) {
            return;
        }

        clearAudioPlayer();

        DebugLogger.e("song", "get cookie playContent");
        String strUrl = getMainInstance().getString(R.string.svr_host);
        String strUrlStr = "http://" + strUrl;
        String strUserId = getCookieValue(strUrlStr, "auth");
        String strAuthKey = getCookieValue(strUrlStr, "ak");

        // getCookieValue returns an empty string rather than null when a key is missing, so
        // calling length on the auth key does not throw.
        DebugLogger.e("song", "userid: " + strUserId + " / authKey: " + (strAuthKey.length() > 0 ? "****" : ""));
        // An empty auth cookie means no logged-in user, so the dialog is shown instead of the
        // player.
        if (strUserId == null || strUserId.length() < 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainInstance());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.dialog_play_content_fail);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // The OK button only dismisses; because the dialog cannot be cancelled, Back cannot
            // close it.
            builder.setCancelable(false);
            builder.create().show();

        } else {
            DebugLogger.e("song", "strMenu: " + strMenu + " / strSeq: " + strSeq);
            // Create intent i to run Player
            Intent i = new Intent(getMainInstance(), SERIPlayerActivity.class);
            // Pass parameters to start playing code
            i.putExtra("player_key_menu", strMenu);
            i.putExtra("player_key_seq", strSeq);
            i.putExtra("player_key_userid", strUserId);
            i.putExtra("player_key_authkey", strAuthKey);
            getMainInstance().startActivityForResult(i, 100);
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it releases the player and drops the static
     * reference, then hides the audio container through runOnUiThread so callers on any thread can
     * use it. It needs onCreate to have set the instance and the container.
     */
    public static void clearAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.clear();
            audioPlayer = null;

            getMainInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mainAudioContainerLayout.getVisibility() == View.VISIBLE) {
                        mainAudioContainerLayout.setVisibility(View.GONE);
                    }
                }
            });
            isAudioPlay = false;
        }
    }

    /**
     * While a player is loaded, a URL carrying p_proc=nextAudio or p_proc=beforeAudio only moves
     * within the current list, and p_proc=loadAudio changes nothing. Any other URL, or no player
     * at all, rebuilds the player. For example, a URL ending in ?p_proc=nextAudio&x=1 matches the
     * first pattern and calls move(true).
     */
    public static void playAudio(String url, AudioItem audioItem) {
        if (url != null && audioPlayer != null) {
            DebugLogger.e("song", "========== playAudio ============");
            if (url.matches(".*p_proc=nextAudio.*")) {
                // next audio
                audioPlayer.move(true);
                return;
            } else if (url.matches(".*p_proc=beforeAudio.*")) {
                // previous audio
                audioPlayer.move(false);
                return;
            } else if (url.matches(".*p_proc=loadAudio.*")) {
                return;
            }
        }

        // Every path that builds a new player passes through here, so the old player is released
        // before a replacement exists.
        clearAudioPlayer();

        DebugLogger.e("song", "PlayAuido");
        String strUrl = getMainInstance().getString(R.string.svr_host);
        String strUrlStr = "http://" + strUrl;
        String strUserId = getCookieValue(strUrlStr, "auth");
        String strAuthKey = getCookieValue(strUrlStr, "ak");

        DebugLogger.e("song", "userid: " + strUserId + " / authKey: " + (strAuthKey.length() > 0 ? "****" : ""));
        if (strUserId == null || strUserId.length() < 1) {
            // check login

            DebugLogger.e(TAG, "playaudio error");
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainInstance());
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.dialog_play_content_fail);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            builder.create().show();

        } else {
            // play audio
            DebugLogger.e(TAG, "playaudio success");
            // FOREGROUND_SERVICE exists from Android 9; earlier versions need no grant.
            int permissionCheck = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ? PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(getMainInstance(), Manifest.permission.FOREGROUND_SERVICE);

            DebugLogger.e("song", "permission1 ------------" + permissionCheck);
            // A denied permission shows a toast and requests the permission with request code 110;
            // playback is not started in this call.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                DebugLogger.e("song", "audio 권한 o");
                // The player gets the request URL and credentials through loadAudioItem, and then
                // the metadata through setAudioItem. The flag is set only after both calls return.
                audioPlayer = new SERIAudioPlayer(getMainInstance(), mainAudioContainerLayout);
                audioPlayer.loadAudioItem(url, strUserId, strAuthKey);
                audioPlayer.setAudioItem(audioItem, strUserId, strAuthKey);
                isAudioPlay = true;
            } else {
                DebugLogger.e("song", "audio 권한 x");
                Toast.makeText(getMainInstance(), getMainInstance().getString(R.string.toast_service_permission), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(getMainInstance(), new String[]{Manifest.permission.FOREGROUND_SERVICE}, 110);
            }
        }
    }
    
    /**
     * Does nothing when no player exists; otherwise it performs the same teardown as
     * clearAudioPlayer.
     */
    private static void stopAudio() {
        if (audioPlayer != null) {
            clearAudioPlayer();
        }
    }

    /**
     * Relies on the loaded page defining a showAudioList() function; the call is skipped before
     * the web view exists.
     */
    public void showAudioList() {
        if (seriWebView == null) {
            return;
        }
        DebugLogger.e("song", "showAudioList");

        seriWebView.loadUrl("javascript:showAudioList()");
    }

    public void playNextAudio() {
        if (seriWebView == null) {
            return;
        }

        // Exceptions from loadUrl are only logged, so a failing call does not propagate to the
        // caller.
        try {
             seriWebView.loadUrl("javascript:AndroidAudioContinue()");
        } catch (Exception e) {
            DebugLogger.e("song", "next ERROR: " + e.getMessage() + " / " + e.getCause());
        }
    }

    /**
     * Asks the page to run beforeAudio('A'); if that reports an error mentioning beforeAudio,
     * onWebViewError moves the player back natively.
     */
    public void playBeforeAudio() {
        if (seriWebView == null) {
            return;
        }
        seriWebView.loadUrl("javascript:beforeAudio('A')");
    }

    /**
     * Splits the cookie header on semicolons, then each pair at its first equals sign only, so
     * values containing = stay whole. Pairs without = are skipped, and the first name equal to the
     * key, case-sensitive, wins. Encoded %3D turns back into =. For example, "a=1; auth=ab%3D%3D"
     * with key auth gives ab==. The result is never null: it is empty when there are no cookies or
     * no match.
     */
    public static String getCookieValue(String urlstr, String key) {
        String strCookieValue = "";
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(urlstr);
        if (cookies == null) {
            return strCookieValue;
        }

        String[] temp = cookies.split(";");

        for (String ar1 : temp) {
            String[] temp1 = ar1.trim().split("=", 2);
            if (temp1.length > 1 && temp1[0].equals(key)) {
                if (temp1[1] != null) {
                    strCookieValue = temp1[1].replace("%3D", "=");
                    DebugLogger.e(TAG, "getCookieValue: " + key + " found");
                    break;
                }
            }
        }

        return strCookieValue;
    }


    /**
     * Acts on the message reported by the web view callback. A network error re-runs the
     * application's online check, and a download permission error shows a toast and requests
     * storage write permission with code 110. Any other message is checked for audio function
     * names.
     */
    private void onWebViewError(String message) {
        if (message == "WEBVIEW_NETWORK_ERROR") {
            SERIApplication.getInstance().isOnline(getMainInstance());

        } else if (message == "WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR") {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, getString(R.string.toast_download_permission), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        110);
            } else {
                Toast.makeText(this, getString(R.string.toast_download_permission), Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        110);
            }
        } else {
            // A message containing AndroidAudioContinue, the function playNextAudio invokes, moves
            // the player forward. One containing beforeAudio, used by playBeforeAudio, moves it
            // back. Without a player, nothing happens.
            if (audioPlayer != null) {
                if (message.contains("AndroidAudioContinue")) {
                    if (audioPlayer != null) {
                        audioPlayer.move(true);
                    } else {
                        clearAudioPlayer();
                    }
                } else if (message.contains("beforeAudio")) {
                    if (audioPlayer != null) {
                        audioPlayer.move(false);
                    } else {
                        clearAudioPlayer();
                    }
                }
            }
        }
    }

    /**
     * Chooses between leaving the activity, jumping out of the audio view, stepping back in the
     * web history and asking whether to close.
     */
    @Override
    public void onBackPressed() {
        if (seriWebView != null) {
            if (seriWebView.getUrl() == null) {
                super.onBackPressed();
                return;
            }
            String strUrl = seriWebView.getUrl();
            if (strUrl.matches(".*mAudioV.html.*")) {
                DebugLogger.e("song", "SERIWEBVIEW ???? 1");
                try {
                    DebugLogger.e("song", "SERIWEBVIEW ???? 2");
                    strUrl = strUrl.substring(strUrl.indexOf(getString(R.string.svr_host)) + 1, strUrl.length() - 1);
                    strUrl = URLEncoder.encode(strUrl, getString(R.string.continfo_encoding));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    DebugLogger.e("song", "SERIWEBVIEW ???? 2 error: " + e.getMessage());
                }
            }

            // On the home page in any of these forms, or at the bare server root, Back asks to
            // close instead of going back. matches treats the home_url text as a regular
            // expression, so its dots match any character.
            if (seriWebView.getUrl().matches(getString(R.string.home_url))
                    || seriWebView.getUrl().matches(getString(R.string.home_url) + "/")
                    || seriWebView.getUrl().contains(getString(R.string.home_url) + "?")
                    || seriWebView.getUrl().matches(".*http://" + getString(R.string.svr_host))) {
                showAppCloseDialog();
            } else {
                // From the audio view, one Back press skips every page counted by the web view's
                // audio counter and resets it; with a count of 3 it calls goBackOrForward(-3).
                // With a count of 0 nothing moves.
                if (strUrl.matches(".*mAudioV.html.*")) {
                    int webViewGoBackCount = seriWebView.getAudioViewCount();
                    DebugLogger.e("song", "back button click: " + webViewGoBackCount);
                    if (webViewGoBackCount > 0) {
                        seriWebView.setAudioViewCount(0);
                        seriWebView.goBackOrForward(-webViewGoBackCount);
                    }
                    return;
                }

                if (strUrl.matches(".*mUpdateApp.html.*")) {
                    showAppCloseDialog();
                } else {
                    // A tracked history of fewer than two URLs counts as the first page, so Back
                    // offers to close. Otherwise the current URL is removed from that list before
                    // goBack, so the list shrinks along with the web view's own history.
                    if (seriWebView.getWebUrlHistory() != null && seriWebView.getWebUrlHistory().size() < 2) {
                        showAppCloseDialog();
                    } else {
                        if (seriWebView.canGoBack()) {
                            seriWebView.getWebUrlHistory().remove(seriWebView.getUrl());
                            seriWebView.goBack();

                        } else {
                            showAppCloseDialog();
                        }
                    }
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Volume keys are consumed only while a player exists, and then change its volume; otherwise
     * they fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (audioPlayer != null) {
                    audioPlayer.setAudioVolume(true);
                    return true;
                }
                return super.onKeyDown(keyCode, event);

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (audioPlayer != null) {
                    audioPlayer.setAudioVolume(false);
                    return true;
                }
                return super.onKeyDown(keyCode, event);

            default:
                return super.onKeyDown(keyCode, event);

        }
    }

    /**
     * The receiver tears the player down on the close action. It forwards every other listed
     * action to the current player's updateAudio, and drops them when no player exists.
     */
    private void registerBroadcast() {
        if (audioBroadcastReceiver == null) {
            audioBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("CYDAVIO_BROADCAST_AUDIO_CLOSE".equals(intent.getAction())) {
                        clearAudioPlayer();
                    } else {
                        if (audioPlayer != null) {
                            audioPlayer.updateAudio(intent);
                        }
                    }
                }
            };
            IntentFilter intentActionFilter = new IntentFilter();
            intentActionFilter.addAction("CYDAVIO_BROADCAST_AUDIO_PREPARED");
            intentActionFilter.addAction("CYDAVIO_BROADCAST_AUDIO_PLAY_STATE_CHANGED");
            intentActionFilter.addAction("CYDAVIO_BROADCAST_AUDIO_COMPLETION");
            intentActionFilter.addAction("CYDAVIO_BROADCAST_AUDIO_ERROR");
            intentActionFilter.addAction("CYDAVIO_BROADCAST_AUDIO_PLAY");
            intentActionFilter.addAction("CYDAVIO_BROADCAST_AUDIO_PAUSE");
            intentActionFilter.addAction("CYDAVIO_BROADCAST_AUDIO_CLOSE");

            // A failed registration is only logged; the receiver object stays assigned.
            try {
                registerReceiver(audioBroadcastReceiver, intentActionFilter);
                DebugLogger.e("song", "registerBroadcast ????? 등록");
            } catch (Exception e) {
                DebugLogger.e("song", "registerBroadcast ????? 등록 오류 " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private void unregisterBroadcast() {
        if (audioBroadcastReceiver != null) {
            try {
                DebugLogger.e("song", "unregisterBroadcast");
                unregisterReceiver(audioBroadcastReceiver);
                DebugLogger.e("song", "unregisterBroadcast ????? 해제 O");
            } catch (Exception e) {
                DebugLogger.e("song", "unregisterBroadcast error: " + e.getMessage());
                DebugLogger.e("song", "unregisterBroadcast ????? 해제 error " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            DebugLogger.e("song", "unregisterBroadcast ????? 해제 null");
        }
    }

    public void loadAudioPage(String query) {
        if (seriWebView != null) {
            String strUrl = getMainInstance().getString(R.string.svr_host);
            String strUrlStr = "http://" + strUrl;
            String strUserId = getCookieValue(strUrlStr, "auth");
            String strAuthKey = getCookieValue(strUrlStr, "ak");

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("http")
                    .authority(getString(R.string.svr_host))
                    .appendPath("mAudioV.html")
                    .appendQueryParameter("p_userid", strUserId)
                    .appendQueryParameter("p_authkey", strAuthKey)
                    .appendQueryParameter("p_proc", "loadAudio");

            StringBuilder audioUrl = new StringBuilder(uriBuilder.toString());
            audioUrl.append(query);

            String url = audioUrl.toString();
            if (url != null) {
                seriWebView.loadUrl(url);
            }
        }
    }

    /**
     * OK finishes the activity, which leads to the cookie and player cleanup in onDestroy; Cancel
     * only dismisses the dialog.
     */
    private void showAppCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.dialog_finish);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Only logs; the token used elsewhere is read from shared preferences under
     * PREFERENCE_KEY_FCM_TOKEN.
     */
    private void checkFCMToken() {
        DebugLogger.e("song", "fcm token");
    }

    /**
     * Does nothing without an auth cookie. Otherwise it builds a push_bridge URL with the user id
     * as p_eu, the token as p_regid and fixed p_dvos, p_gbn and p_job values. It then stores the
     * token in a pushDvKey cookie and requests the URL on a NetworkAsyncTask.
     */
    public void sendFCMTokenToServer(String token) {
        DebugLogger.e("song", "get cookie sendFCMTokenToServer");

        String strUrl = getMainInstance().getString(R.string.svr_host);
        String strUrlStr = "http://" + strUrl;
        String strUserId = getCookieValue(strUrlStr, "auth");

        if (strUserId == null || strUserId.length() < 1) {
            DebugLogger.e("song", "no user info ");
        } else {
            Uri.Builder uriBuilder = new Uri.Builder();
            String strRegid = token;
            String strDvos = "A";
            String strGbn = "A";
            String strJob = "R";

            uriBuilder.scheme("http")
                    .authority(getString(R.string.svr_host))
                    .appendPath(getString(R.string.push_bridge))
                    .appendQueryParameter("p_eu", strUserId)
                    .appendQueryParameter("p_dvos", strDvos)
                    .appendQueryParameter("p_gbn", strGbn)
                    .appendQueryParameter("p_job", strJob)
                    .appendQueryParameter("p_regid", strRegid);
            String strTokenUrl = null;
            try {
                // Uri.Builder percent-encodes each query value, and decoding the finished URL
                // turns them back into plain characters, so the request carries the raw values.
                strTokenUrl = URLDecoder.decode(uriBuilder.toString(), getString(R.string.continfo_encoding));
                DebugLogger.e(TAG, "push token url ready");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                DebugLogger.e("song", "sendFCMTokenToServer error11 : " + e.getMessage());
                setShowLoadingView(false);
            }

            // 토큰 쿠키 저장
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(strUrlStr, "pushDvKey=" + strRegid);
            String pushCookie = cookieManager.getCookie(strTokenUrl);
            DebugLogger.e("song", "push token cookie: " + (pushCookie != null ? "present" : "none"));


            // If decoding failed, strTokenUrl is null and no request is made. Both the result and
            // error callbacks hide the loading indicator.
            if (strTokenUrl != null) {
                NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(strTokenUrl);
                networkAsyncTask.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                    @Override
                    public void onResult(String s) {
                        DebugLogger.e("song", "sendFCMTokenToServer result: " + s);
                        setShowLoadingView(false);
                    }

                    @Override
                    public void onError(Exception e) {
                        DebugLogger.e("song", "sendFCMTokenToServer error: " + e);
                        setShowLoadingView(false);
                    }
                });

                networkAsyncTask.execute();
            }
        }
    }

    /**
     * Performs the same registration as sendFCMTokenToServer, but reads the auth cookie for the
     * URL the page passed instead of the server host. A missing stored token is sent as an empty
     * p_regid.
     */
    private void setWebViewPushCookie(String url) {
        DebugLogger.e("song", "get cookie setWebViewPushCookie");
        CookieManager cookieManager = CookieManager.getInstance();

        String pushCookie = cookieManager.getCookie(url);
        DebugLogger.e("song", "cookie: " + (pushCookie != null ? "present" : "none"));

        String strUserId = getCookieValue(url, "auth");

        if (strUserId != null && strUserId.length() >= 1) {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE);
            }
            String strPushToken = sharedPreferences.getString(Const.PREFERENCE_KEY_FCM_TOKEN, "");
            Uri.Builder uriBuilder = new Uri.Builder();
            String strRegid = strPushToken;
            String strDvos = "A";
            String strGbn = "A";
            String strJob = "R";

            uriBuilder.scheme("http")
                    .authority(getString(R.string.svr_host))
                    .appendPath(getString(R.string.push_bridge))
                    .appendQueryParameter("p_eu", strUserId)
                    .appendQueryParameter("p_dvos", strDvos)
                    .appendQueryParameter("p_gbn", strGbn)
                    .appendQueryParameter("p_job", strJob)
                    .appendQueryParameter("p_regid", strRegid);
            String strTokenUrl = null;
            try {
                strTokenUrl = URLDecoder.decode(uriBuilder.toString(), getString(R.string.continfo_encoding));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The request is made whenever url is non-null; the outcome is only logged, and the
            // loading indicator is left as it is.
            if (url != null) {
                NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(strTokenUrl);
                networkAsyncTask.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                    @Override
                    public void onResult(String s) {
                        DebugLogger.e("song", "setWebViewPushCookie result: " + s);
                    }

                    @Override
                    public void onError(Exception e) {
                        DebugLogger.e("song", "setWebViewPushCookie result: " + e.toString());
                    }
                });

                networkAsyncTask.execute();
            }
        }
    }

    /**
     * Wipes every cookie only when the autologin cookie is exactly N, ignoring case, then writes
     * agreeCheck and autologin back so both choices survive. Any other autologin value, or none,
     * keeps all cookies.
     */
    public void clearAppCache() {
        DebugLogger.e("song", "get cookie clearAppCache");

        String strUrl = getMainInstance().getString(R.string.svr_host);
        String strUrlStr = "http://" + strUrl;

        String strAutoLogin = getCookieValue(strUrlStr, "autologin");
        String strAgreeCheck = getCookieValue(strUrlStr, "agreeCheck");
        getCookieValue(strUrlStr, "appversion");

        if (strAutoLogin != null && strAutoLogin.length() > 0 && strAutoLogin.equalsIgnoreCase("N")) {
            CookieManager cookieManager = CookieManager.getInstance();
            // From API 21, removeAllCookies runs asynchronously with no callback. Older levels
            // remove cookies inside a CookieSyncManager start and stop, then force a sync.
            if (Build.VERSION.SDK_INT >= 21) {
                cookieManager.removeAllCookies(null);
            } else {
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getMainInstance());
                cookieSyncManager.startSync();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncManager.stopSync();
                cookieSyncManager.sync();
            }
            // An absent agreeCheck is written back as an empty value, agreeCheck= with nothing
            // after it.
            cookieManager.setCookie(strUrlStr, "agreeCheck=" + strAgreeCheck);
            cookieManager.setCookie(strUrlStr, "autologin=" + strAutoLogin);
        }
    }

    /**
     * Only a RESULT_OK return from the player activity started by playContent with code 100
     * resumes the page; other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        DebugLogger.e("song", "-------------requestCode: " + requestCode+ "/ resultCode: " + resultCode);

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 100) {
            continueVideoPage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 저장시 자동 비워주기.
        DebugLogger.e("song", "app close onSaveInstanceState");
        // Cookies are cleared at save time only when autologin is N and no auth cookie exists;
        // clearAppCache then checks autologin again itself.
        String strUrl = getMainInstance().getString(R.string.svr_host);
        String strUrlStr = "http://" + strUrl;
        String strUserId = getCookieValue(strUrlStr, "auth");
        String strAutoLogin = getCookieValue(strUrlStr, "autologin");

        if (strAutoLogin != null && strAutoLogin.length() > 0 && strAutoLogin.equalsIgnoreCase("N")
                && (strUserId == null || strUserId.length() < 1)) {
            clearAppCache();
        }

    }

    /**
     * Called from onActivityResult after the player returns; it asks the page to run its
     * AndroidVideoContinue() function and is skipped without a web view.
     */
    @JavascriptInterface
    public void continueVideoPage() {
        if (seriWebView != null) {
            seriWebView.loadUrl("javascript:AndroidVideoContinue()");
        }
    }
}
