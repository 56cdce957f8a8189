/*
 * Robolectric tests that drive MainActivity the way the launcher does, through SplashActivity,
 * then check what its WebView loads, its cookies, its back-key rules, its page bridge, its error
 * toast and its download permission request. startFromSplash and the inherited startMain leave the
 * running activity in the shared main and controller fields, which webView(), page(), closeMain()
 * and the dialog helpers then act on. Calls that post work are followed by idle() before their
 * effects are asserted.
 */
package org.cydavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.cydavio.activity.MainActivity;
import org.cydavio.activity.SplashActivity;
import org.cydavio.utils.Const;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Checks that the splash finishes itself and forwards to MainActivity, then builds
     * MainActivity from that forwarded intent, so any extras the splash passes on reach it.
     */
    private MainActivity startFromSplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        return main = controller.get();
    }

    @Test
    public void startLoadsHomeWithVersionCookieAndShowsProgress() {
        startFromSplash(new Intent());
        String home = main.getString(R.string.home_url);
        assertEquals(home, shadowOf(webView()).getLastLoadedUrl());
        // Equality, not contains, so appversion must be the only cookie set for the home URL at
        // this point.
        assertEquals("appversion=1.0", CookieManager.getInstance().getCookie(home));

        View loading = main.findViewById(R.id.main_loading);
        // The progress bar stays visible part-way (40) and is hidden only once progress reaches
        // 100.
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 40);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 100);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void pushedLinkLoadsOnlyOnTheAppServer() {
        startFromSplash(new Intent().putExtra("FCM_NOTIFICATION_INTENT_URL", host + "/notice.html"));
        assertEquals(host + "/notice.html", shadowOf(webView()).getLastLoadedUrl());
        // Closes the first activity so the second start builds a fresh MainActivity from a new
        // splash.
        closeMain();

        // A pushed link on another host is ignored and the home URL loads instead.
        startFromSplash(new Intent().putExtra("FCM_NOTIFICATION_INTENT_URL", "http://example.com/notice.html"));
        assertEquals(main.getString(R.string.home_url), shadowOf(webView()).getLastLoadedUrl());
    }

    /**
     * Adds the URL to the shadow history and then fires onPageStarted, so MainActivity sees the
     * same order of events as a real navigation.
     */
    private void visit(String url) {
        shadowOf(webView()).pushEntryToHistory(url);
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), url, null);
    }

    @Test
    public void backKeyAsksToCloseAtHomeAndOnShortHistoryElseGoesBack() {
        startMain(false);
        String dialogFinish = main.getString(R.string.dialog_finish);
        visit(main.getString(R.string.home_url));
        // At the home URL, back shows the close dialog instead of navigating.
        main.onBackPressed();
        assertEquals(dialogFinish, latestDialogMessage());
        dismissDialog();

        visit(host + "/lesson.html");
        // With the home page before it in history, back returns to home, drops the lesson entry
        // and shows no dialog.
        main.onBackPressed();
        assertEquals(main.getString(R.string.home_url), webView().getUrl());
        assertFalse(webView().getWebUrlHistory().contains(host + "/lesson.html"));
        assertNull(latestDialogMessage());

        // With history emptied, a lone non-home page has nothing to go back to, so back asks to
        // close as well.
        webView().getWebUrlHistory().clear();
        visit(host + "/notice.html");
        main.onBackPressed();
        assertEquals(dialogFinish, latestDialogMessage());
    }

    @Test
    public void backFromAudioPagesLeavesThemAtOnce() {
        startMain(false);
        visit(host + "/lesson.html");
        visit(host + "/mAudioV.html?p_cseq=201");
        visit(host + "/mAudioV.html?p_cseq[]=201&p_cseq[]=202");
        // Only the two audio pages are counted; the lesson page before them is not.
        assertEquals(2, webView().getAudioViewCount());
        // A single back passes both audio pages at once, landing on the lesson page with the count
        // back to zero.
        main.onBackPressed();
        assertEquals(host + "/lesson.html", webView().getUrl());
        assertEquals(0, webView().getAudioViewCount());
    }

    @Test
    public void autologinNClearsCookiesButAgreeCheckAndAutologin() {
        startMain(true);
        CookieManager.getInstance().setCookie(host, "autologin=N");
        CookieManager.getInstance().setCookie(host, "agreeCheck=Y");
        // Closing MainActivity is the step expected to prune cookies: agreeCheck and autologin
        // survive, any auth cookie does not.
        closeMain();
        String cookies = CookieManager.getInstance().getCookie(host);
        assertTrue(cookies.contains("agreeCheck=Y"));
        assertTrue(cookies.contains("autologin=N"));
        assertFalse(cookies.contains("auth="));
    }

    @Test
    public void pageCallsReachTheApp() {
        startMain(false);
        page().playContent("M01", "101");
        idle();
        // On this start (startMain(false)) the lesson request ends in the play-failed dialog
        // instead of opening the player.
        assertEquals(main.getString(R.string.dialog_play_content_fail), latestDialogMessage());
        dismissDialog();

        CookieManager.getInstance().setCookie(host, "auth=user1");
        // commit() writes synchronously, so the token is stored before the page call reads it.
        main.getSharedPreferences(Const.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(Const.PREFERENCE_KEY_FCM_TOKEN, "token1").commit();
        page().setCookie(host);
        idle();
        String record = record("pushBridge");
        // The record must carry both the auth cookie's user and the stored token.
        assertTrue(record, record.contains("p_eu=user1") && record.contains("p_regid=token1"));
    }

    @Test
    public void failedLoadOfflineTellsTheUser() {
        startMain(false);
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the load error count as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "offline", host);
        assertEquals(main.getString(R.string.toast_network_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutStoragePermissionAsksForIt() {
        startMain(false);
        shadowOf(webView()).getDownloadListener().onDownloadStart(host + "/media/notes.pdf", "agent", "", "application/pdf", 10);
        assertEquals(main.getString(R.string.toast_download_permission), ShadowToast.getTextOfLatestToast());
        // Storage permission is not granted here, so the download first shows a toast and asks for
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
