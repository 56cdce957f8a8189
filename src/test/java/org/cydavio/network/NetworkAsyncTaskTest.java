/*
 * Tests NetworkAsyncTask: it requests a URL by GET or POST, passes the answer or an Exception to
 * its listener, and, when given a Handler, also sends it a result or error message. The handler
 * here lives on the main looper and records each message's what code, so idle() after execute()
 * has to run before either callback can be checked.
 */
package org.cydavio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cydavio.AppTestBase;
import org.junit.Test;

public class NetworkAsyncTaskTest extends AppTestBase {

    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(message.what));

    /**
     * Builds, configures and runs one task, then idles so both callbacks are delivered before
     * returning.
     */
    private void request(String url, int requestType) {
        NetworkAsyncTask task = new NetworkAsyncTask(url, handler);
        task.setRequestType(requestType);
        task.setOnNetworkTaskListener(listener);
        task.execute();
        idle();
    }

    @Test
    public void getAndPostAnswerTheListenerAndTheHandler() {
        request(host + "/contInfo?p_menu=M01&p_seq=101", NetworkAsyncTask.NETWORKTASK_REQUEST_GET);
        request(host + "/lmsBridge?p_proc=writeLMS", NetworkAsyncTask.NETWORKTASK_REQUEST_POST);
        assertTrue(((String) answers.get(0)).contains("<videoPath>" + host + "/media/charts.mp4</videoPath>"));
        assertEquals("<result>SUCCESS</result>", answers.get(1));
        // One RESULT message per request, in request order.
        assertEquals(List.of(NetworkAsyncTask.NETWORK_HANDLER_RESULT, NetworkAsyncTask.NETWORK_HANDLER_RESULT), messages);
    }

    @Test
    public void aTaskMadeWithAUrlRequestsIt() throws Exception {
        // Made from a URL, the task still defaults to a request the server answers with the
        // content XML.
        NetworkAsyncTask task = new NetworkAsyncTask(new URL(host + "/contInfo?p_menu=M01&p_seq=101"));
        task.setOnNetworkTaskListener(listener);
        task.execute();
        idle();
        assertTrue(((String) answers.get(0)).contains("<title>Reading charts</title>"));
    }

    @Test
    public void anAnswerOtherThan200IsAnError() {
        request(host + "/missing", NetworkAsyncTask.NETWORKTASK_REQUEST_GET);
        // A non-200 answer gives exactly one callback, and that callback carries an Exception
        // instead of text.
        assertEquals(1, answers.size());
        assertTrue(answers.get(0) instanceof Exception);
        assertEquals(List.of(NetworkAsyncTask.NETWORK_HANDLER_ERROR), messages);
    }
}
