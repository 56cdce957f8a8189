/*
 * Runs one HTTP request off the main thread through RequestHttpURLConnection. It reports the
 * response text as a Handler message, to an OnNetworkTaskListener, or to both. The URL comes from
 * the constructor or from execute's first argument, and setRequestType must be called before
 * execute to choose POST. A null response is turned into an IOException so the error path has a
 * cause to report.
 */
package org.cydavio.network;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.net.URL;

import org.cydavio.log.DebugLogger;

public class NetworkAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = NetworkAsyncTask.class.getSimpleName();

    private static final String RETURN_CODE_SUCCESS = "SUCCESS";

    public static final int NETWORK_HANDLER_RESULT = 100;
    public static final int NETWORK_HANDLER_ERROR = 200;

    public static final int NETWORKTASK_REQUEST_POST =1;
    public static final int NETWORKTASK_REQUEST_GET =2;

    /**
     * Any value other than NETWORKTASK_REQUEST_POST falls through to GET in doInBackground.
     */
    private int requestType = NETWORKTASK_REQUEST_GET;
    private String encoding = "";
    private Handler handler;
    private String url;
    private URL requestUrl;
    private Exception exception;
    private OnNetworkTaskListener onNetworkTaskListener;

    public NetworkAsyncTask(String url) {
        this.url = url;
    }

    public NetworkAsyncTask(URL requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * This constructor stores no URL, so execute must be given the URL as its first argument.
     */
    public NetworkAsyncTask(Handler handler) {
        this.handler = handler;
    }

    public NetworkAsyncTask(String url, Handler handler) {
        this.url = url;
        this.handler = handler;
    }

    public void setOnNetworkTaskListener(OnNetworkTaskListener onNetworkTaskListener) {
        this.onNetworkTaskListener = onNetworkTaskListener;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    protected String doInBackground(String... params) {
        String strUrl = url;
        if (strUrl == null) {
            // The URL is taken in this order: the string URL, then the URL object, then params[0].
            // Calling execute() with no arguments after the Handler-only constructor throws
            // ArrayIndexOutOfBoundsException here.
            strUrl = requestUrl != null ? requestUrl.toString() : params[0];
        }

        DebugLogger.d(TAG, "url: " + strUrl);

        RequestHttpURLConnection requestHttpURLConnection = new RequestHttpURLConnection();
        String resultStr;
        if (requestType == NETWORKTASK_REQUEST_POST) {
            resultStr = requestHttpURLConnection.requestPost(strUrl);
        } else {
            resultStr = requestHttpURLConnection.requestGet(strUrl);
        }
        DebugLogger.e("song", "result: "+ resultStr);
        if (resultStr == null) {
            // The exception is stored because onPostExecute receives only the string and needs a
            // cause to pass to the error callbacks.
            exception = new IOException("The request got no answer");
        }
        return resultStr;
    }

    @Override
    protected void onPostExecute(String returnStr) {
        super.onPostExecute(returnStr);

        // Runs on the main thread. A non-null result goes to the handler (what = 100, obj = the
        // text) and to the listener, whichever are set.
        if (returnStr != null) {
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = NETWORK_HANDLER_RESULT;
                message.obj = returnStr;
                handler.sendMessage(message);
            }
            if (onNetworkTaskListener != null) {
                onNetworkTaskListener.onResult(returnStr);
            }
        } else {
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.what = NETWORK_HANDLER_ERROR;
                if (exception != null) {
                    message.obj = exception;
                }
                handler.sendMessage(message);
            }
            if (onNetworkTaskListener != null) {
                // A null result here always comes with the exception set in doInBackground, so the
                // listener's onError is reached whenever a listener is set.
                if (exception != null) {
                    onNetworkTaskListener.onError(exception);
                }
            }
        }

    }

    /**
     * Both callbacks are invoked from onPostExecute, so they arrive on the main thread;
     * ContentInfo relays them to its own caller unchanged.
     */
    public interface OnNetworkTaskListener {
        void onResult(String s);
        void onError(Exception e);
    }
}
