/*
 * Wraps android.util.Log so every message is gated by one debug flag and prefixed with the calling
 * file and method names.
 */
package org.cydavio.log;

import android.util.Log;

public class DebugLogger {
        /**
         * The flag is private and never assigned in this class, so as shown every e/w/i/d/v call
         * is a no-op and getLogStr never runs.
         */
        private static boolean DEBUG = false;

    public static boolean getDebugMode() {
        return DEBUG;
    }

    public final static void e(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, getLogStr(msg));
        }
    }

    public final static void w(String tag, String msg) {
        if (DEBUG) {
            Log.w(tag, getLogStr(msg));
        }
    }

    public final static void i(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, getLogStr(msg));
        }
    }

    public final static void d(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, getLogStr(msg));
        }
    }

    public final static void v(String tag, String msg) {
        if (DEBUG) {
            Log.v(tag, getLogStr(msg));
        }
    }

    /**
     * 로그 메시지 앞에 호출한 파일명과 메소드명을 붙인다.
     */
    private static String getLogStr(String msg) {
        // Frame 4 skips the frames of the stack-trace call itself, getLogStr and the level method,
        // and lands on whoever called e, w, i, d or v. Adding another wrapper layer would shift
        // this to the wrong frame. Output looks like "[ContentInfo.java::loadContentInfo] msg".
        final int index = 4;

        StackTraceElement traceElement = (Thread.currentThread().getStackTrace())[index];
        StringBuffer logBuff = new StringBuffer();
        logBuff.append("[")
                .append(traceElement.getFileName())
                .append("::")
                .append(traceElement.getMethodName())
                .append("] ")
                .append(msg);
        return logBuff.toString();
    }
}
