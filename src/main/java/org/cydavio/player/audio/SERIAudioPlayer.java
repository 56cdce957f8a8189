/*
 * Drives an audio controller view placed in a host ViewGroup and passes user actions to a shared
 * audio service interface taken from the application. loadAudioItem fetches and parses a playlist
 * into audioList, and audioNum picks the item that init hands to the service to set up and
 * prepare. The service reports back through broadcasts handled in updateAudio: the prepared action
 * sets isPrepared, creates an LMSManager and starts playback. While the timer runs, checkPosition
 * advances the seek bar, the time text and the LMS marks. clear sends the learning data through
 * sendLMS, stops the timer and clears the service; it runs before each new item and on completion
 * or error, after which endPlay asks MainActivity for the next item or closes the player.
 */
package org.cydavio.player.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import org.cydavio.R;
import org.cydavio.SERIApplication;
import org.cydavio.activity.MainActivity;
import org.cydavio.log.DebugLogger;
import org.cydavio.network.ContentInfo;
import org.cydavio.network.NetworkAsyncTask;
import org.cydavio.player.LMSManager;
import org.cydavio.player.PlayTimer;

/**
 * Listens to its own buttons and seek bar, and as PlayTimer's position checker receives the
 * periodic checkPosition calls.
 */
public class SERIAudioPlayer implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PlayTimer.IVideoPositionChecker {

    private static final String TAG = SERIAudioPlayer.class.getSimpleName();

    /**
     * Replaced in init by audioList[audioNum], but init returns early while this is null, so
     * setAudioItem must be called before a loaded list can play.
     */
    private AudioItem audioItem;
    private Context context;

    /**
     * Index of the current item in audioList. It is -1 until the first list loads; move undoes any
     * step that would leave the range 0 to size-1.
     */
    private int audioNum = -1;

    private AudioServiceInterface audioPlayer;

    /**
     * Set only by the prepared broadcast and cleared by clear. start, seekToPosition and
     * checkPosition do nothing while it is false.
     */
    private boolean isPrepared = false;

    /**
     * True from touch start to touch stop on the seek bar, so checkPosition does not pull the
     * thumb away from the finger.
     */
    private boolean isSeekbarDrag = false;

    private PlayTimer playTimer;
    private LMSManager lmsManager;

    private ViewGroup parent;
    private View audioController;

    private RelativeLayout audio_control_view, audio_volume_view;
    private View audio_volume_view_line;
    private TextView audio_currenttime_txt, audio_title_txt, audio_totaltime_txt, audio_menuname_txt;
    private SeekBar audio_seekbar, audio_volume_bar;
    private ImageButton audio_previous_btn, audio_play_pause_btn, audio_stop_btn, audio_volume_left_btn, audio_volume_right_btn, audio_next_btn, audio_close_btn, audio_volume_btn, audio_list_btn;
    private StringBuilder timeStringBuilder;
    private Formatter timeFormatter;

    private AudioManager audioManager;

    /**
     * Maximum of STREAM_MUSIC, read in initView. It is the volume bar's max and the upper cap in
     * setAudioVolume.
     */
    private int maxVolume;

    private ArrayList<AudioItem> audioList;
    private String authKey, userId;
    /**
     * Lets sendLMS send once per prepared item. It is set before the request goes out and is reset
     * by a failed send or by the next prepared broadcast.
     */
    private boolean isSendEndLMS = false;
    private ContentInfo contentInfo;
    /**
     * Query fragment built from the list's cseq values plus an optional start index; tapping the
     * title passes it to loadAudioPage.
     */
    private String cseqStr = null;
    private int currentIndex = 0;

    /**
     * Inflates the controller into parent straight away, in place of the previous instance's
     * controller view.
     */
    public SERIAudioPlayer(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
        audioPlayer = SERIApplication.getServiceInterface();
        initView();
    }

    /**
     * userId and authKey are the credentials that sendLMS later sends with the learning data.
     */
    public void setAudioItem(AudioItem audioItem, String userId, String authKey) {
        this.audioItem = audioItem;
        this.userId = userId;
        this.authKey = authKey;
    }

    /**
     * The loading view is hidden in both callbacks. A null result only hides it and leaves the
     * list unchanged; a list with nothing to play plays nothing.
     */
    public void loadAudioItem(String openUrl, String userId, String authKey) {
        if(contentInfo == null)
            contentInfo = new ContentInfo(context);
        if(MainActivity.getMainInstance() != null)
            MainActivity.getMainInstance().setShowLoadingView(true);

        contentInfo.loadAudioContent(openUrl, userId, authKey, new NetworkAsyncTask.OnNetworkTaskListener() {
            @Override
            public void onResult(String result) {
                if (MainActivity.getMainInstance() != null)
                    MainActivity.getMainInstance().setShowLoadingView(false);
                if (result != null) {
                    audioList = contentInfo.parsingAudioInfo(result);
                    if (audioList == null || audioList.isEmpty()) {
                        return;
                    }
                    DebugLogger.e("song", "audioList: " + audioList.size());
                    // audioNum starts at -1, and this sets it to 0 on the first load. A later
                    // reload keeps the current index while it is within the new list.
                    if (audioNum < 0 || audioNum >= audioList.size()) {
                        audioNum = 0;
                    }
                    // Each non-empty cseq adds one parameter. Three items a, b, c give
                    // "&p_cseq[]=a&p_cseq[]=b&p_cseq[]=c", and two items give
                    // "&p_cseq=a&p_cseq=b". A null or empty cseq is skipped.
                    StringBuilder cseq = new StringBuilder();
                    for (int i = 0; i < audioList.size(); i++) {
                        String str = audioList.get(i).getCseq();
                        if (str != null && str.length() >= 1) {
                            cseq.append("&");
                            if (audioList.size() > 2) {
                                cseq.append("p_cseq[]=");
                                cseq.append(str);
                            } else {
                                cseq.append("p_cseq=");
                                cseq.append(str);
                            }
                        }
                    }
                    cseqStr = cseq.toString();
                    // The labels are set from the selected item before init clears the previous
                    // item and prepares this one.
                    initAudioInfo();
                    init();
                }
            }

            @Override
            public void onError(Exception error) {
                if(MainActivity.getMainInstance() != null)
                    MainActivity.getMainInstance().setShowLoadingView(false);
                DebugLogger.e("song", "----------- error:  " + error.getMessage());
            }
        });
    }

    public void initView() {
        DebugLogger.e("song", "audio init view");
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the parent is not used for the root's layout params. It
        // replaces the previous player's controller below.
        audioController = layoutInflater.inflate(R.layout.audio_controller, null);
        // The host holds nothing but this controller.
        parent.removeAllViews();
        parent.addView(audioController);
        if (parent.getVisibility() != View.VISIBLE) {
            parent.setVisibility(View.VISIBLE);
        }

        audio_volume_view = audioController.findViewById(R.id.audio_volume_view);
        audio_currenttime_txt = audioController.findViewById(R.id.audio_currenttime_txt);
        audio_totaltime_txt = audioController.findViewById(R.id.audio_totaltime_txt);
        audio_title_txt = audioController.findViewById(R.id.audio_title_txt);
        audio_title_txt.setOnClickListener(this);
        audio_menuname_txt = audioController.findViewById(R.id.audio_menuname_txt);
        audio_menuname_txt.setOnClickListener(this);
        audio_seekbar = audioController.findViewById(R.id.audio_seekbar);
        audio_seekbar.setOnSeekBarChangeListener(this);
        audio_volume_bar = audioController.findViewById(R.id.audio_volume_bar);

        audio_control_view = audioController.findViewById(R.id.audio_control_view);
        audio_volume_view = audioController.findViewById(R.id.audio_volume_view);
        audio_volume_view_line = audioController.findViewById(R.id.audio_volume_view_line);

        audio_volume_btn = audioController.findViewById(R.id.audio_volume_btn);
        audio_volume_btn.setOnClickListener(this);

        audio_list_btn = audioController.findViewById(R.id.audio_list_btn);
        audio_list_btn.setOnClickListener(this);

        audio_play_pause_btn = audioController.findViewById(R.id.audio_play_pause_btn);
        audio_play_pause_btn.setOnClickListener(this);

        audio_stop_btn = audioController.findViewById(R.id.audio_stop_btn);
        audio_stop_btn.setOnClickListener(this);

        audio_volume_left_btn = audioController.findViewById(R.id.audio_volume_left_btn);
        audio_volume_left_btn.setOnClickListener(this);
        audio_volume_right_btn = audioController.findViewById(R.id.audio_volume_right_btn);
        audio_volume_right_btn.setOnClickListener(this);

        audio_previous_btn = audioController.findViewById(R.id.audio_previous_btn);
        audio_previous_btn.setOnClickListener(this);
        audio_next_btn = audioController.findViewById(R.id.audio_next_btn);
        audio_next_btn.setOnClickListener(this);
        audio_close_btn = audioController.findViewById(R.id.audio_close_btn);
        audio_close_btn.setOnClickListener(this);

        timeStringBuilder = new StringBuilder();
        // The formatter writes into timeStringBuilder, which timeToString reuses for every call.
        timeFormatter = new Formatter(timeStringBuilder, Locale.getDefault());

        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume bar starts at the stream's current volume, so it matches the system level.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        audio_volume_bar.setMax(maxVolume);
        audio_volume_bar.setProgress(currentVolume);
        // Runs on every progress change, including setProgress from setAudioVolume, because
        // fromUser is not checked. The stream is set to the bar's value with no flags, so no
        // system UI appears.
        audio_volume_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // clear drops audioManager, so it is fetched again here before use.
                if(audioManager == null) {
                    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                }
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        DebugLogger.e("song", "audio audio view: " + audio_volume_view.getVisibility());
    }

    /**
     * Needs a non-empty audioList and an audioNum inside it. A menu name of "News" is shown as
     * "[News]".
     */
    private void initAudioInfo() {
        audio_title_txt.setText(audioList.get(audioNum).getTitle());
        audio_menuname_txt.setText("[" + audioList.get(audioNum).getMenuName() + "]");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_volume_btn :
                // The volume panel and its divider line are shown and hidden together.
                if(audio_volume_view.getVisibility() == View.VISIBLE) {
                    audio_volume_view.setVisibility(View.GONE);
                    audio_volume_view_line.setVisibility(View.GONE);
                } else {
                    audio_volume_view.setVisibility(View.VISIBLE);
                    audio_volume_view_line.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.audio_play_pause_btn :
                if(audioPlayer != null) {
                    // The icon shows the action available next: while playing it becomes the play
                    // icon and playback pauses. The PLAY and PAUSE broadcasts in updateAudio set
                    // the same icons.
                    if(audioPlayer.isPlaying()) {
                        audio_play_pause_btn.setBackgroundResource(android.R.drawable.ic_media_play);
                        pause();
                    } else {
                        audio_play_pause_btn.setBackgroundResource(android.R.drawable.ic_media_pause);
                        start();
                    }
                }
                break;
            case R.id.audio_stop_btn :
                if(audioPlayer != null) {
                    stop();
                    // stop pauses and rewinds to 0, so the button goes back to the play icon.
                    audio_play_pause_btn.setBackgroundResource(android.R.drawable.ic_media_play);
                }
                break;
            case R.id.audio_volume_left_btn :
                setAudioVolume(false);
                break;
            case R.id.audio_volume_right_btn :
                setAudioVolume(true);
                break;
            case R.id.audio_list_btn :
                if(MainActivity.getMainInstance() != null) {
                    MainActivity.getMainInstance().showAudioList();
                }
                break;
            case R.id.audio_title_txt :
            case R.id.audio_menuname_txt :
                if (MainActivity.getMainInstance() != null) {
                    MainActivity.getMainInstance().loadAudioPage(cseqStr);
                }
                break;
            case R.id.audio_next_btn :
                // On the last item, or with no list, only a dialog appears; otherwise MainActivity
                // performs the move. With 3 items and audioNum 2, nextNum is 3, which is not below
                // 3, so the dialog shows.
                int nextNum = audioNum + 1;
                if(audioList == null || nextNum >= audioList.size()) {
                    showMoveDialog(true);
                } else {
                    MainActivity.getMainInstance().playNextAudio();
                }
                break;
            case R.id.audio_previous_btn :
                int prevNum = audioNum - 1;
                // At index 0, or at -1 before any list has loaded, the previous button only shows
                // a dialog.
                if(prevNum < 0) {
                    showMoveDialog(false);
                } else {
                    MainActivity.getMainInstance().playBeforeAudio();
                }
                break;
            case R.id.audio_close_btn :
                if (MainActivity.getMainInstance() != null) {
                    // Closing asks for confirmation first; only OK calls clearAudioPlayer.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainInstance());
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.dialog_audio_close);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (MainActivity.getMainInstance() != null) {
                                MainActivity.getMainInstance().clearAudioPlayer();
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tells the user there is no next or previous item; OK only dismisses it.
     */
    private void showMoveDialog(boolean isNext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getMainInstance());
        builder.setTitle(R.string.app_name);
        if (isNext) {
            builder.setMessage(R.string.dialog_audio_no_next);
        } else {
            builder.setMessage(R.string.dialog_audio_no_prev);
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With fewer than two items it shows the dialog and leaves audioNum alone. Otherwise it steps
     * and undoes any step that goes out of range: with 3 items and audioNum 2, next gives 3, goes
     * back to 2, and shows the no-next dialog. A valid step relabels and reinitialises.
     */
    public void move(boolean isNext) {
        if(!(audioList == null || audioList.size() < 2)) {
            if(isNext) {
                audioNum +=1;
            } else {
                audioNum -=1;
            }
            DebugLogger.e("song", "audioNum: " + audioNum);

            if(audioNum >= audioList.size()) {
                audioNum -=1;
                showMoveDialog(true);
            } else if(audioNum < 0) {
                audioNum +=1;
                showMoveDialog(false);
            } else {
                initAudioInfo();
                init();
            }
        } else {
            showMoveDialog(isNext);
        }
    }

    /**
     * Duration is in milliseconds, so the seek bar's progress, seekTo and getCurrentPosition all
     * use the same unit.
     */
    private void setAudioView() {
        audio_totaltime_txt.setText(timeToString(audioPlayer.getDuration()));
        audio_seekbar.setMax(audioPlayer.getDuration());
    }

    /**
     * Milliseconds are cut down to whole seconds, and minutes do not wrap at 60. 125,900 ms gives
     * 125 s and "02:05"; 3,725,000 ms gives 62 min 5 s and "62:05".
     */
    private String timeToString(int time) {
        int totalSeconds = time / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60);

        // The formatter appends to the shared builder, so without this reset earlier times would
        // stay in front of the new one.
        timeStringBuilder.setLength(0);
        return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * clear runs first so the previous item's learning data is sent and the service is cleared
     * before anything else. When audioItem is null it stops right after that.
     */
    public void init() {
        clear();

        if (audioItem == null) {
            return;
        }

        if(audioPlayer == null) {
            DebugLogger.e("song", "audio player null");
            audioPlayer = SERIApplication.getServiceInterface();
        }

        // clear has just dropped any timer, so each item gets a new one.
        if (playTimer == null) {
            playTimer = new PlayTimer(this);
        }

        // The service is given the item, initialised and prepared; playback begins when the
        // prepared broadcast reaches updateAudio.
        if(!(audioList == null || audioList.size() <= 0)) {
            audioItem = audioList.get(audioNum);
            audioPlayer.setAudioItem(audioItem);
            audioPlayer.init();
            audioPlayer.prepare();
            if (MainActivity.getMainInstance() != null)
                MainActivity.getMainInstance().setShowLoadingView(false);

            // Tells the audio page which item to open at, in place of the previous item's;
            // audioNum 2 adds "&p_startidx=2". Index 0 adds nothing.
            cseqStr = cseqStr.replaceAll("&p_startidx=\\d+", "");
            if (audioNum > 0) {
                cseqStr += "&p_startidx=" + audioNum;
            }
        }
    }

    /**
     * The learning data is sent before the timer is dropped. lmsManager is kept, and the
     * isSendEndLMS flag stops a second send for the same item.
     */
    public void clear() {
        DebugLogger.e("song", "clear");

        sendLMS();

        if(playTimer != null) {
            playTimer.stop();
            playTimer = null;
        }

        if(isPrepared)
            isPrepared = false;

        if(audioManager != null)
            audioManager = null;

        if (audio_volume_bar.getVisibility() == View.VISIBLE) {
            audio_volume_view.setVisibility(View.GONE);
            audio_volume_view_line.setVisibility(View.GONE);
        }
        // Asks the service to clear its current item.
        if(audioPlayer != null)
            audioPlayer.clear();
    }

    /**
     * Besides clearing, it hides the host view that initView made visible.
     */
    public void reset() {
        clear();
        if (parent.getVisibility() == View.VISIBLE) {
            parent.setVisibility(View.GONE);
        }
    }

    /**
     * The timer starts before play so that position polling runs throughout. It does nothing until
     * the prepared broadcast has arrived.
     */
    public void start() {
        if(audioPlayer == null) {
            DebugLogger.e("song", "audio start audio null ");
            return;
        }

        if(!isPrepared) {
            DebugLogger.e("song", "audio start audio not prepared ");
            return;
        }

        if (playTimer != null)
            playTimer.start();

        audioPlayer.play();
    }

    /**
     * Stopping the timer also pauses the LMS position updates.
     */
    public void pause() {
        if(audioPlayer == null)
            return;

        if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }

        if (playTimer != null){
            playTimer.stop();
        }
    }

    /**
     * Pauses, then rewinds to 0 (only when prepared), and sets the bar and text to 0 and "00:00".
     */
    public void stop() {
        if(audioPlayer == null)
            return;

        audioPlayer.pause();
        seekToPosition(0);
        if (audio_seekbar != null)
            audio_seekbar.setProgress(0);
        if (audio_currenttime_txt != null)
            audio_currenttime_txt.setText(timeToString(0));

        if (playTimer != null)
            playTimer.stop();
    }

    /**
     * position is in milliseconds, the same unit as the seek bar.
     */
    public void seekToPosition(int position) {
        if (audioPlayer != null) {
            if(isPrepared)
                audioPlayer.seekTo(position);
        }
    }

    /**
     * adjustStreamVolume changes the system volume by one step and shows the system volume UI. The
     * bar then moves one step within 0 to maxVolume, and its listener sets the stream to that
     * value. With a max of 15: 7 up gives 8, 15 up stays 15, and 0 down stays 0.
     */
    public void setAudioVolume(boolean isUp) {
        if(audio_volume_bar != null) {
            if(audioManager == null) {
                audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            }
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, isUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            int numStep = 1;
            int currentVolume = audio_volume_bar.getProgress();
            int finalVolume = 0;
            if (isUp) {
                finalVolume = maxVolume;
                if (currentVolume < maxVolume) {
                    finalVolume = currentVolume + numStep;
                }
            } else {
                if (currentVolume > 0) {
                    finalVolume = currentVolume - numStep;
                } else {
                    finalVolume = 0;
                }
            }
            audio_volume_bar.setProgress(finalVolume);
        }
    }

    /**
     * Works only after a prepared broadcast has created lmsManager; before that it only logs. It
     * sends the learning time, current position and duration for audioItem with the user's
     * credentials.
     */
    private void sendLMS() {
        if(contentInfo == null)
            contentInfo = new ContentInfo(context);

        if(lmsManager != null) {
            String lmsStr = lmsManager.getLmsData();

            int playTime = lmsManager.getLearningTime();
            int unit = lmsManager.getCurrentPosition();
            int totalTime = lmsManager.getVideoDuration();

            if (contentInfo != null && !isSendEndLMS) {
                // The flag is set before the asynchronous request, so calls made while it is in
                // flight send nothing. A failure clears the flag so a later clear can try again.
                isSendEndLMS = true;
                DebugLogger.e("song", "-----sendLMS");
                DebugLogger.e("song", "send lms lmsString: " + audioItem.getTitle());
                DebugLogger.e("song", "send lms playTime: " + unit);
                DebugLogger.e("song", "send lms lmsString: " + lmsStr);
                contentInfo.sendLMSData(audioItem.getMenuCode(), audioItem.getRegseq(), userId, authKey, lmsStr, playTime, unit, totalTime, context.getString(R.string.continfo_encoding), "Y", new NetworkAsyncTask.OnNetworkTaskListener() {
                    @Override
                    public void onResult(String result) {
                        DebugLogger.e("song", "----sendLms result : " + result);
                        isSendEndLMS = true;
                    }

                    @Override
                    public void onError(Exception error) {
                        DebugLogger.e("song", "----sendLms err : " + error.toString());
                        DebugLogger.e("song", "-----senclms false change");
                        isSendEndLMS = false;
                    }
                });
            }
        } else {
            DebugLogger.e("song", "lmsmanager null");
        }
    }

    /**
     * Only user drags seek. The setProgress calls from checkPosition and stop pass fromUser false,
     * so they do not trigger a seek.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser && audioPlayer != null) {
            seekToPosition(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isSeekbarDrag = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isSeekbarDrag = false;
    }

    /**
     * Called by PlayTimer while it runs. position is in milliseconds and feeds the bar, the time
     * text and the LMS marks.
     */
    @Override
    public void checkPosition() {
        if(audioPlayer != null && isPrepared) {
            int position = audioPlayer.getCurrentPosition();

            // A drag of the seek bar is left alone.
            if(audio_seekbar != null && !isSeekbarDrag)
                audio_seekbar.setProgress(position);

            if (audio_currenttime_txt != null)
                audio_currenttime_txt.setText(timeToString(position));

            if(lmsManager != null)
                lmsManager.updateLMSData(position);

            audioPlayer.getDuration();
        }
    }

    /**
     * With no list or one item, or when on the last index, the player closes; otherwise the next
     * item plays. With 3 items, audioNum 2 closes and audioNum 0 plays the next item.
     */
    private void endPlay() {
        if(audioList == null || audioList.size() <= 1) {
            // finish
            if (MainActivity.getMainInstance() != null)
                MainActivity.getMainInstance().clearAudioPlayer();
        } else {
            if(audioNum == (audioList.size() -1)) {
                // finish
                if (MainActivity.getMainInstance() != null)
                    MainActivity.getMainInstance().clearAudioPlayer();
            } else {
                DebugLogger.e("song", "========== endPlay ============");
                if (MainActivity.getMainInstance() != null)
                    MainActivity.getMainInstance().playNextAudio();
            }
        }
    }

    /**
     * The action must be non-null, because a switch on a null String throws NullPointerException.
     */
    public void updateAudio(Intent intent) {
        DebugLogger.e("song", "updateAudio: " + intent.getAction());
        switch (intent.getAction()) {
            case "CYDAVIO_BROADCAST_AUDIO_PREPARED" :
                isPrepared = true;
                DebugLogger.e("song", "-----senclms false change2");
                // Clearing the flag lets this new item's learning data be sent once.
                isSendEndLMS = false;
                DebugLogger.e(TAG, "Audio Player onPrepared");
                // Made afresh for every prepared item, so each item reports only its own marks
                // and duration.
                lmsManager = new LMSManager();
                lmsManager.initLMS();
                lmsManager.setLMSValue(audioPlayer.getDuration());

                setAudioView();
                start();
                break;
            case "CYDAVIO_BROADCAST_AUDIO_COMPLETION" :
                DebugLogger.e(TAG, "Audio Player onCompletion");
                // This sends the data and sets the flag, so the sendLMS call inside clear finds
                // the flag set and sends nothing.
                sendLMS();
                clear();
                endPlay();
                break;
            case "CYDAVIO_BROADCAST_AUDIO_ERROR" :
                DebugLogger.e(TAG, "Audio Player onError: " + intent.getStringExtra("what"));
                DebugLogger.e(TAG, "Audio Player onError extra: " + intent.getStringExtra("extra"));
                // Without an explicit send, clear still sends any data not yet sent, and endPlay
                // then moves on or closes.
                clear();
                endPlay();
                break;
            case "CYDAVIO_BROADCAST_AUDIO_PLAY" :
                // Keeps the icon in step with the service's state, whatever started or paused it.
                audio_play_pause_btn.setBackgroundResource(android.R.drawable.ic_media_pause);
                break;
            case "CYDAVIO_BROADCAST_AUDIO_PAUSE" :
                audio_play_pause_btn.setBackgroundResource(android.R.drawable.ic_media_play);
                break;
            default:
                break;
        }
    }
}
