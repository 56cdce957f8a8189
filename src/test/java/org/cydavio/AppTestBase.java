/*
 * Base for Robolectric tests of MainActivity against an AppServer started once per test process at
 * the svr_host address. Each test begins with AsyncTasks run inline and the server's records
 * cleared; a test calls startMain, drives the page through page() and idle(), and checks dialogs
 * and server records with the helpers. closeMain tears the activity down after every test that
 * started one.
 */
package org.cydavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.cydavio.activity.MainActivity;
import org.cydavio.network.NetworkAsyncTask;
import org.cydavio.view.SERIWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.AppServer;

/** Starts the stand-in server at svr_host once, and MainActivity as the app does, logged in or not. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so one server serves all tests in the process; nothing here stops it.
     */
    protected static AppServer server;
    protected String host;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    /** The answers that reached {@link #listener}, in order. */
    protected final List<Object> answers = new ArrayList<>();
    protected final NetworkAsyncTask.OnNetworkTaskListener listener = new NetworkAsyncTask.OnNetworkTaskListener() {
        @Override
        public void onResult(String s) {
            answers.add(s);
        }

        @Override
        public void onError(Exception e) {
            answers.add(e);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Network tasks run at once; their answers arrive as the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = "http://" + RuntimeEnvironment.getApplication().getString(R.string.svr_host);
        if (server == null) {
            // A host without an explicit port gives -1 from Uri, so the server then listens on 80.
            int port = Uri.parse(host).getPort();
            server = new AppServer(Paths.get("stubs/catalogue.tsv"), Paths.get("target"), port < 0 ? 80 : port);
            server.start();
        }
        // Records are cleared for each test, so record() sees only this test's requests.
        server.records.clear();
    }

    @After
    public void closeMain() {
        if (controller != null) {
            // The lifecycle is run down to destroy, and idling then runs any tasks those steps
            // posted before the next test.
            controller.pause().stop().destroy();
            controller = null;
            idle();
        }
    }

    protected MainActivity startMain(boolean loggedIn) {
        if (loggedIn) {
            // Cookies are set before the activity is built, so they are present from its start.
            CookieManager.getInstance().setCookie(host, "auth=user1");
            CookieManager.getInstance().setCookie(host, "ak=key1");
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    protected SERIWebView webView() {
        // Relies on the web view being the first child of main_framelayout.
        return (SERIWebView) ((ViewGroup) main.findViewById(R.id.main_framelayout)).getChildAt(0);
    }

    /** The page's view of the app: the web view's JavaScript interface. */
    protected SERIWebView.JavascriptBridge page() {
        // Returns the bridge object the page would call, so tests call its methods as page scripts
        // would; what they post runs only when idle() is called.
        return (SERIWebView.JavascriptBridge) shadowOf(webView()).getJavascriptInterface("CydavioApp");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed counts as none, so the result is null after dismissDialog.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * Returns the first record with the prefix in the list's order, or null; a longer prefix picks
     * out a later record.
     */
    protected static String record(String startsWith) {
        for (String record : server.records) {
            if (record.startsWith(startsWith)) {
                return record;
            }
        }
        return null;
    }
}
