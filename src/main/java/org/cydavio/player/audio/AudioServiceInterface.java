/*
 * Gives callers access to SERIAudioService through a local binding. The constructor starts the
 * bind, and onServiceConnected stores the service reference later. Every method forwards to the
 * service once it is bound. Until then, and again after a disconnect, calls do nothing or return
 * null, false or 0. Because the bind is asynchronous, a call made right after construction is
 * dropped.
 */
package org.cydavio.player.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.cydavio.log.DebugLogger;

public class AudioServiceInterface {

    private SERIAudioService mService;
    
    public AudioServiceInterface(Context context) {
        DebugLogger.e("song", "audioPlayer: AudioServiceInterface bindService");
        // setPackage limits the intent to this app's package, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        context.bindService(new Intent(context, SERIAudioService.class)
                .setPackage(context.getPackageName()), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setAudioItem(AudioItem audioItem) {
    	if (mService != null) {
            mService.setAudioItem(audioItem);
        }
    }

    public AudioItem getAudioItem() {
        if (mService != null) {
            return mService.getAudioItem();
        }

        return null;
    }
    
    public void play() {
    	if (mService != null) {
            mService.play();
        }
    }

    /**
     * Reads the current state through isPlaying, so an unbound service gives a no-op and not a
     * play.
     */
    public void togglePlay() {
        if (mService == null) {
            return;
        }
        if (isPlaying()) {
            mService.pause();
        } else {
            mService.play();
        }
    }

    public boolean isPlaying() {
        if (mService != null) {
        	return mService.isPlaying();
        }

        return false;
    }

    public void pause() {
        if (mService != null) {
            mService.pause();
        }
    }
    
    public void seekTo(int seekTimeMillis) {
        if (mService != null) {
            mService.seekToPosition(seekTimeMillis);
        }
    }
    
    /**
     * Returns 0 while unbound, just like an empty track.
     */
    public int getDuration() {
    	if (mService != null) {
            return mService.getDuration();
        }

        return 0;
    }
    
    public int getCurrentPosition() {
    	if (mService != null) {
            return mService.getCurrentPosition();
        }

        return 0;
    }
    
    public void prepare() {
    	if (mService != null) {
            mService.prepare();
        }
    }
    
    public void clear() {
    	if (mService != null) {
            mService.clear();
        }
    }
    
    public void init() {
    	if (mService != null) {
            mService.init();
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because the service returns its own AudioServiceBinder from the same
            // process.
            mService = ((SERIAudioService.AudioServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceConnection = null;
            // Clearing the reference makes every later call fall back to its unbound default.
            mService = null;
        }
    };
}
