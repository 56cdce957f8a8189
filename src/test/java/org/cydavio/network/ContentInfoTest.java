/*
 * Tests ContentInfo's XML parsing and its rating and my-content requests against the test server.
 * The two requests are issued back to back and run on one idle(), and the records, answers
 * asserted by index, show they arrive in call order.
 */
package org.cydavio.network;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.cydavio.AppTestBase;
import org.cydavio.network.data.PlayItem;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContentInfoTest extends AppTestBase {

    private final ContentInfo contentInfo = new ContentInfo(RuntimeEnvironment.getApplication());

    @Test
    public void parsesThePlayItemWhereverTheTitleStands() {
        // The same fields with title before or after videoPath show the parser does not depend on
        // element order.
        for (String xml : new String[]{
                "<playItem mediaFile=\"a.mp4\" playtime=\"120\" lmsString=\"f0\"><title>Charts</title><videoPath>http://v/a.mp4</videoPath></playItem>",
                "<playItem mediaFile=\"a.mp4\" playtime=\"120\" lmsString=\"f0\"><videoPath>http://v/a.mp4</videoPath><title>Charts</title></playItem>"}) {
            PlayItem item = contentInfo.parsingContentInfo(xml);
            assertEquals("http://v/a.mp4 Charts a.mp4 120 f0", item.getVideoPath() + " " + item.getTitle() + " "
                    + item.getMediaFile() + " " + item.getPlayTime() + " " + item.getLmsString());
        }
    }

    @Test
    public void ratingAndMyContentReachTheServerAndAnswerTheListener() {
        contentInfo.sendSati("M01", "101", "user1", "key1", 5, "U", "UTF-8", listener);
        contentInfo.sendMyContent("7", "M01", "101", "user1", "key1", "UTF-8", listener);
        idle();
        assertEquals("sendSati p_menu=M01&p_seq=101&p_userid=user1&p_authkey=key1&p_grade=5&p_mode=U", server.records.get(0));
        // sendMyContent always sends p_mode=I, whatever the caller passes.
        assertEquals("sendMyContent p_contseq=7&p_menu=M01&p_seq=101&p_userid=user1&p_authkey=key1&p_mode=I", server.records.get(1));
        // Each answer comes back with its trailing newline kept.
        assertEquals(List.of("<result>SUCCESS</result>\n", "<result>SUCCESS</result>\n"), answers);
    }
}
