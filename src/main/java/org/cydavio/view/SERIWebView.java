/*
 * Configures a WebView with JavaScript and DOM storage, and reports progress, finished loads,
 * console errors, load errors and download permission errors to the listener. It also keeps a list
 * of each distinct URL a load has started for and a count of audio pages opened in a row, both
 * exposed through getters, the count also through a setter. Files the page offers are handed to
 * DownloadManager with the page's cookies and user agent.
 */
package org.cydavio.view;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import org.cydavio.log.DebugLogger;

/**
 * The web view of the learning site. The page's calls arrive through the JavaScript interface
 * "CydavioApp" and, like the page's events, go to one SERIWebViewCallBackListener on the UI
 * thread.
 */
public class SERIWebView extends WebView {

    private static final String TAG = SERIWebView.class.getSimpleName();

    public static final String JAVASCRIPT_INTERFACE_NAME = "CydavioApp";

    public interface SERIWebViewCallBackListener {
        void onProgressChanged(int progress);

        void onPageFinished();

        void playContent(String strMenu, String strSeq);

        void playAudio(String url, String audio_id, String title, String writer, String intro, String imgurl, int duration, String mo_url);

        void stopAudio();

        void onError(String message);

        void setCookie(String url);

        void sendFCM();
    }

    /**
     * Null until setSERIWebViewCallBack is called; the client callbacks check it, but the bridge
     * methods call it directly, so it must be set before the page can call in.
     */
    private SERIWebViewCallBackListener callBackListener;
    /**
     * Bound to the main looper so bridge calls, which arrive off the UI thread, can be posted
     * there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The getter hands out this same list, so callers see and can change what is recorded here.
     */
    private final ArrayList<String> webUrlHistory = new ArrayList<>();
    private int audioViewCount = 0;

    public SERIWebView(Context context) {
        super(context);

        WebSettings settings = getSettings();
        // The bridge added at the end is reachable only because JavaScript is on.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (callBackListener != null) {
                    callBackListener.onProgressChanged(newProgress);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // A script error such as a missing AndroidAudioContinue() lets the app act itself.
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && callBackListener != null) {
                    callBackListener.onError(consoleMessage.message());
                }
                // Returning the default result leaves the message to the normal console handling
                // as well.
                return super.onConsoleMessage(consoleMessage);
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each URL is stored once, in the order first loaded; a revisit neither moves nor
                // repeats it.
                if (!webUrlHistory.contains(url)) {
                    webUrlHistory.add(url);
                }
                // Counts the audio pages opened in a row, so that back can leave them at once.
                if (url.matches(".*mAudioV.html.*")) {
                    audioViewCount++;
                } else {
                    audioViewCount = 0;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (callBackListener != null) {
                    callBackListener.onPageFinished();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only the code and description are logged; the listener gets the fixed tag
                // "WEBVIEW_NETWORK_ERROR" in place of the details.
                DebugLogger.e(TAG, "onReceivedError: " + errorCode + " " + description);
                if (callBackListener != null) {
                    callBackListener.onError("WEBVIEW_NETWORK_ERROR");
                }
            }
        });

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without storage permission nothing is queued and the listener gets
                // "WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR".
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (callBackListener != null) {
                        callBackListener.onError("WEBVIEW_FILE_DOWNLOAD_PERMISSION_ERROR");
                    }
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                // Sending the WebView's cookies and user agent lets the download request the file
                // in the same session as the page.
                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                request.addRequestHeader("User-Agent", userAgent);
                // The system shows the download while it runs and a notification once it
                // completes.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The saved name is guessed from the URL, Content-Disposition and MIME type, and
                // the file goes into the public Downloads folder.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            }
        });

        // Registered under CydavioApp, so page scripts call window.CydavioApp.playAudio(...) and
        // the like.
        addJavascriptInterface(new JavascriptBridge(), JAVASCRIPT_INTERFACE_NAME);
    }

    public void setSERIWebViewCallBack(SERIWebViewCallBackListener listener) {
        callBackListener = listener;
    }

    public ArrayList<String> getWebUrlHistory() {
        return webUrlHistory;
    }

    public int getAudioViewCount() {
        return audioViewCount;
    }

    public void setAudioViewCount(int audioViewCount) {
        this.audioViewCount = audioViewCount;
    }

    /**
     * The page calls these on a background thread; each is handed to the UI thread.
     */
    public class JavascriptBridge {

        @JavascriptInterface
        public void playContent(final String strMenu, final String strSeq) {
            // Posting returns at once, so the page's call completes before the listener runs on
            // the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBackListener.playContent(strMenu, strSeq);
                }
            });
        }

        @JavascriptInterface
        public void playAudio(final String url, final String audio_id, final String title, final String writer, final String intro, final String imgurl, final int duration, final String mo_url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBackListener.playAudio(url, audio_id, title, writer, intro, imgurl, duration, mo_url);
                }
            });
        }

        @JavascriptInterface
        public void stopAudio() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBackListener.stopAudio();
                }
            });
        }

        @JavascriptInterface
        public void setCookie(final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBackListener.setCookie(url);
                }
            });
        }

        @JavascriptInterface
        public void sendFCM() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBackListener.sendFCM();
                }
            });
        }
    }
}
