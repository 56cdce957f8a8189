/*
 * Builds HTTP GET requests to the content server and parses its XML replies into PlayItem and
 * AudioItem objects. The requests fetch playback info, report learning progress (LMS), send
 * satisfaction ratings, register saved content and fetch audio lists. Each request method builds a
 * URL from the svr_host resource plus a path resource, percent-decodes it, and runs it on a new
 * NetworkAsyncTask whose callbacks go unchanged to the caller's listener. Parsing is a separate
 * step: callers pass the listener's result string to parsingContentInfo or parsingAudioInfo. The
 * stored Context is used only to read string resources.
 */
package org.cydavio.network;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.cydavio.R;
import org.cydavio.log.DebugLogger;
import org.cydavio.network.data.PlayItem;
import org.cydavio.player.audio.AudioItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContentInfo {
    private static final String TAG = ContentInfo.class.getSimpleName();
    private Context context;

    public ContentInfo(Context context) {
        this.context = context;
    }

    /**
     * Requests playback info for one content item. The user id and auth key travel as plain query
     * parameters, and lmsYN is always "Y".
     */
    public void loadContentInfo(String p_contseq, String p_menu, String p_seq, String p_userid, String p_authKey, String stringEncoding, NetworkAsyncTask.OnNetworkTaskListener networkTaskListener) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .authority(context.getString(R.string.svr_host))
                .appendPath(context.getString(R.string.contInfo_path))
                .appendQueryParameter("p_contseq", p_contseq)
                .appendQueryParameter("p_menu", p_menu)
                .appendQueryParameter("p_seq", p_seq)
                .appendQueryParameter("p_userid", p_userid)
                .appendQueryParameter("p_authkey", p_authKey)
                .appendQueryParameter("lmsYN", "Y");

        String requestURL = null;
        try {
            // Uri.Builder percent-encodes each value and decode reverses it, so the sent URL
            // carries raw values: a user id "a b" is built as "a%20b" and sent as "a b".
            requestURL = URLDecoder.decode(builder.toString(), stringEncoding);
            DebugLogger.e(TAG, "load content info url: "+requestURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On an unknown encoding name the listener gets onError and requestURL stays null, so
            // the block below sends nothing.
            networkTaskListener.onError(e);
        }
        DebugLogger.e("song","loadContent cookie: "+ CookieManager.getInstance().getCookie(requestURL));

        if (requestURL != null) {
            // A new task is made for every call, because an AsyncTask instance can be executed
            // only once.
            NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(requestURL);
            networkAsyncTask.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    networkTaskListener.onResult(result);
                }

                @Override
                public void onError(Exception e) {
                    networkTaskListener.onError(e);
                }
            });
            networkAsyncTask.execute();
        }
    }

    /**
     * Returns null for null or empty input or unparsable XML. Otherwise it returns a PlayItem with
     * whichever playItem attributes, videoPath and title were found; missing attributes stay null,
     * as getAttributeValue returns.
     */
    public PlayItem parsingContentInfo(String stringResult) {
        PlayItem playItem = null;
        if (stringResult != null && stringResult.length() > 0) {
            playItem = new PlayItem();
            XmlPullParserFactory parserFactory;
            try {
                parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(stringResult));

                int parserEvent = parser.getEventType();
                while (parserEvent != XmlPullParser.END_DOCUMENT) {
                    switch (parserEvent) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if ("playItem".equalsIgnoreCase(parser.getName())) {
                                // If several playItem elements appear, each overwrites these three
                                // fields, so the last one wins.
                                playItem.setMediaFile(parser.getAttributeValue(null, "mediaFile"));
                                playItem.setPlayTime(parser.getAttributeValue(null, "playtime"));
                                playItem.setLmsString(parser.getAttributeValue(null, "lmsString"));
                            } else if ("videoPath".equalsIgnoreCase(parser.getName())) {
                                // nextText consumes the element's text and leaves the parser on
                                // its END_TAG, which the next() call at the bottom of the loop
                                // steps past.
                                playItem.setVideoPath(parser.nextText());
                            } else if ("title".equalsIgnoreCase(parser.getName())) {
                                playItem.setTitle(parser.nextText());
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    parserEvent = parser.next();
                }

                return playItem;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * lms 처리 함수
     */
     public void sendLMSData(String p_menu, String p_regSeq, String p_userId, String p_authKey, String lmsString, int totalTime, int totalPlayTime, int contentTime, String stringEncoding, String audioYn, NetworkAsyncTask.OnNetworkTaskListener networkTaskListener) {
        // Reports viewing progress. totalTime and totalPlayTime are sent as plain decimals, and
        // watchRate as an integer percentage of contentTime.
        Uri.Builder builder = new Uri.Builder();

        builder.scheme("http")
                .authority(context.getString(R.string.svr_host))
                .appendPath(context.getString(R.string.lms_bridge))
                .appendQueryParameter("p_proc", "writeLMS")
                .appendQueryParameter("p_menu", p_menu)
                .appendQueryParameter("p_regseq", p_regSeq)
                .appendQueryParameter("p_userid", p_userId)
                .appendQueryParameter("p_authkey", p_authKey)
                .appendQueryParameter("p_lmsstring", lmsString)
                .appendQueryParameter("audioyn", audioYn)
                .appendQueryParameter("lmsYN", "Y")
                ;

        // A totalTime of 10,000,000 or more is sent as 0 in p_totaltime; watchRate below still
        // uses the unclamped totalTime.
        if(totalTime < 10000000){
            builder.appendQueryParameter("p_totaltime", Long.valueOf(totalTime).toString());
        }else{
            builder.appendQueryParameter("p_totaltime", Long.valueOf(0).toString());
        }

        builder.appendQueryParameter("p_playtime", Long.valueOf(totalPlayTime).toString());
        int tmpWtchRate = contentTime;
        // A zero contentTime would make the division below throw, so it is replaced by 10,000,000.
        // That drives watchRate to 0 for any totalTime under 100,000.
        if (contentTime == 0) {
            tmpWtchRate = 10000000;
        }
        // Multiplying by 100L widens to long first, so the product cannot overflow int. For
        // example, totalTime 300 and contentTime 600 give 300*100/600 = 50, and any remainder is
        // truncated.
        builder.appendQueryParameter("watchRate", Long.valueOf(totalTime*100L/tmpWtchRate).toString());

        String requestURL = null;
        try {
            requestURL = URLDecoder.decode(builder.toString(), stringEncoding);
            DebugLogger.e(TAG, "sendLMSData url: "+requestURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            networkTaskListener.onError(e);
        }

        DebugLogger.e("song","sendLMSData cookie: "+ CookieManager.getInstance().getCookie(requestURL));

        if (requestURL != null) {
            NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(requestURL);
            networkAsyncTask.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    networkTaskListener.onResult(result);
                }

                @Override
                public void onError(Exception e) {
                    networkTaskListener.onError(e);
                }
            });
            networkAsyncTask.execute();
        }
    }

    /**
     * 만족도 처리 함수
     *
     * @param p_menu 메뉴 코드값
     * @param p_seq 개체값
     * @param p_userid 사용자ID
     * @param p_authKey 인증키
     * @param p_grade 평가 점수
     * @param p_mode 모드
     * @param stringEncoding url 인코딩 값
     * @param networkTaskListener Listener
     */
    public void sendSati(String p_menu, String p_seq, String p_userid, String p_authKey, int p_grade, String p_mode, String stringEncoding, NetworkAsyncTask.OnNetworkTaskListener networkTaskListener) {
        // p_grade goes out as a decimal string; no range check is made here, so the server sees
        // whatever score the caller passed.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .authority(context.getString(R.string.svr_host))
                .appendPath(context.getString(R.string.sati_path))
                .appendQueryParameter("p_menu", p_menu)
                .appendQueryParameter("p_seq", p_seq)
                .appendQueryParameter("p_userid", p_userid)
                .appendQueryParameter("p_authkey", p_authKey)
                .appendQueryParameter("p_grade", Integer.valueOf(p_grade).toString())
                .appendQueryParameter("p_mode", p_mode)
        ;
        String requestURL = null;
        try {
            requestURL = URLDecoder.decode(builder.toString(), stringEncoding);
            DebugLogger.e(TAG, "sendSati info url: "+requestURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            networkTaskListener.onError(e);
        }

        DebugLogger.e("song","sendSati cookie: "+ CookieManager.getInstance().getCookie(requestURL));

        if (requestURL != null) {
            NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(requestURL);
            networkAsyncTask.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    networkTaskListener.onResult(result);
                }

                @Override
                public void onError(Exception e) {
                    networkTaskListener.onError(e);
                }
            });
            networkAsyncTask.execute();
        }
    }

    /**
     * Registers the item in the user's saved content; p_mode is always "I" in this request.
     */
    public void sendMyContent(String p_contseq, String p_menu, String p_seq, String p_userid, String p_authKey, String stringEncoding, NetworkAsyncTask.OnNetworkTaskListener networkTaskListener) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .authority(context.getString(R.string.svr_host))
                .appendPath(context.getString(R.string.mycontent_path))
                .appendQueryParameter("p_contseq", p_contseq)
                .appendQueryParameter("p_menu", p_menu)
                .appendQueryParameter("p_seq", p_seq)
                .appendQueryParameter("p_userid", p_userid)
                .appendQueryParameter("p_authkey", p_authKey)
                .appendQueryParameter("p_mode", "I")
        ;
        String requestURL = null;
        try {
            requestURL = URLDecoder.decode(builder.toString(), stringEncoding);
            DebugLogger.e(TAG, "sendMyContent info url: "+requestURL);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            networkTaskListener.onError(e);
        }

        DebugLogger.e("song","sendMyContent cookie: "+ CookieManager.getInstance().getCookie(requestURL));

        if (requestURL != null) {
            NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(requestURL);
            networkAsyncTask.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    networkTaskListener.onResult(result);
                }

                @Override
                public void onError(Exception e) {
                    networkTaskListener.onError(e);
                }
            });
            networkAsyncTask.execute();
        }
    }

    /**
     * openUrl 쿼리의 p_cseq 값들로 오디오 정보 요청 URL을 만들어 요청한다.
     * @param openUrl
     */
    public void loadAudioContent(String openUrl, String userId, String authKey, NetworkAsyncTask.OnNetworkTaskListener networkTaskListener) {
        // The open URL is decoded with the continfo_encoding resource, not a caller-supplied
        // encoding. If that decode fails, the method returns without calling the listener at all.
        String decodedOpenUrl = null;
        try {
            decodedOpenUrl = URLDecoder.decode(openUrl, context.getString(R.string.continfo_encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(decodedOpenUrl==null) return;

        // "?"가 없으면 전체 문자열을 쿼리로 본다
        String query = decodedOpenUrl.substring(decodedOpenUrl.indexOf("?")+1);

        // The base URL already carries p_userid and p_authkey, so every p_cseq value appended
        // below is prefixed with "&".
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("http")
                .authority(context.getString(R.string.svr_host))
                .appendPath(context.getString(R.string.audio_contInfo_path))
                .appendQueryParameter("p_userid", userId)
                .appendQueryParameter("p_authkey", authKey);

        StringBuilder requestBuilder = new StringBuilder(builder.toString());

        // Splitting on the parameter name leaves the values plus leftover "=", "[]" and "&", which
        // the loop strips. For example, "p_cseq[]=11&p_cseq[]=22" splits into "", "[]=11&" and
        // "[]=22"; the empty first piece is skipped and the result is "&p_cseq[]=11&p_cseq[]=22".
        String[] cseqs =query.split("p_cseq");
        for(int i=0; i<cseqs.length; i++) {
            if(cseqs[i]!=null && cseqs[i].length()>=1){
                cseqs[i] = cseqs[i].replace("=","");
                cseqs[i] = cseqs[i].replace("[]","");
                cseqs[i] = cseqs[i].replace("&","");
                requestBuilder.append("&");
                // The > 2 test counts the empty piece before the first "p_cseq". Two or more ids
                // therefore use the p_cseq[] array form, while a single "p_cseq=11" splits into
                // two pieces and is sent as "&p_cseq=11".
                if(cseqs.length > 2) {
                    requestBuilder.append("p_cseq[]=");
                    requestBuilder.append(cseqs[i]);
                }else {
                    requestBuilder.append("p_cseq=");
                    requestBuilder.append(cseqs[i]);
                }
            }
        }

        String requestAudioInfoUrl = requestBuilder.toString();
        try {
            // A second decode turns any percent escapes that Uri.Builder added to userId or
            // authKey back into raw text, matching the other request methods.
            requestAudioInfoUrl = URLDecoder.decode(requestAudioInfoUrl, context.getString(R.string.continfo_encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        DebugLogger.e("song","loadAudioContent url: "+requestAudioInfoUrl);
        if (requestAudioInfoUrl != null) {
            NetworkAsyncTask networkAsyncTask = new NetworkAsyncTask(requestAudioInfoUrl);
            networkAsyncTask.setOnNetworkTaskListener(new NetworkAsyncTask.OnNetworkTaskListener() {
                @Override
                public void onResult(String result) {
                    networkTaskListener.onResult(result);
                }

                @Override
                public void onError(Exception e) {
                    networkTaskListener.onError(e);
                }
            });
            networkAsyncTask.execute();
        }

    }

    /**
     * Returns a list of AudioItems, which is empty when the XML holds none. Returns null for null
     * or empty input or a parse error.
     */
    public ArrayList<AudioItem> parsingAudioInfo(String stringResult) {
        if (stringResult != null && stringResult.length() > 0) {
            XmlPullParserFactory parserFactory;
            try {
                parserFactory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = parserFactory.newPullParser();
                parser.setInput(new StringReader(stringResult));

                int eventType = parser.getEventType();

                ArrayList<AudioItem> retList = new ArrayList<>();
                AudioItem audioItem = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // For text and document events getName returns null; tag is compared only in
                    // the START_TAG and END_TAG branches.
                    String tag = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("audioItem".equalsIgnoreCase(tag)) {
                                // Each audioItem start creates a new object, so list entries are
                                // distinct. Child tags seen before the first audioItem start are
                                // skipped, because audioItem is still null.
                                audioItem = new AudioItem();
                            }
                            if ("menucode".equalsIgnoreCase(tag) && audioItem!=null) {
                                audioItem.setMenuCode(parser.nextText().trim());
                            }
                            if ("regseq".equalsIgnoreCase(tag) && audioItem!=null) {
                                audioItem.setRegseq(parser.nextText().trim());
                            }
                            if ("thumburl".equalsIgnoreCase(tag) && audioItem!=null) {
                                audioItem.setThumbUrl(parser.nextText().trim());
                            }
                            if ("audiourl".equalsIgnoreCase(tag) && audioItem!=null) {
                                audioItem.setAudioPlayUrl(parser.nextText().trim());
                            }
                            if ("title".equalsIgnoreCase(tag) && audioItem!=null) {
                                audioItem.setTitle(parser.nextText().trim());
                            }
                            if ("menuname".equalsIgnoreCase(tag) && audioItem!=null) {
                                audioItem.setMenuName(parser.nextText().trim());
                            }
                            if ("cseq".equalsIgnoreCase(tag) && audioItem!=null) {
                                audioItem.setCseq(parser.nextText().trim());
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_TAG:
                            if (tag.equals("audioItem")) {
                                // An item is added only when its closing tag arrives, after all of
                                // its child fields have been filled in.
                                retList.add(audioItem);
                            }
                            break;
                    }
                    eventType = parser.next();
                }

                return retList;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Expects the parser on the START_TAG named leadingTag and leaves it on the matching END_TAG;
     * an empty element yields "". A tag mismatch or I/O error is only printed, and "" is returned
     * with the parser wherever the failure left it.
     */
    public String readText(XmlPullParser parser, String leadingTag) {
        String text = "";

        try {
            parser.require(XmlPullParser.START_TAG, null, leadingTag);
            int type = parser.next();
            if (type == XmlPullParser.TEXT) {
                text = parser.getText();
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, leadingTag);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return text;
    }
}
