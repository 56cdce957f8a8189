package org.cydavio;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;

import org.cydavio.player.audio.AudioServiceInterface;
import org.cydavio.utils.Const;

public class SERIApplication extends Application {

    private static SERIApplication mInstance;
    private static AudioServiceInterface mServiceInterface;

    public static SERIApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // The service interface binds through this application, so a new one is made on first use.
        mServiceInterface = null;
    }

    /**
     * Created on first use, so the audio service is bound only once audio is played.
     */
    public static AudioServiceInterface getServiceInterface() {
        if (mServiceInterface == null) {
            mServiceInterface = new AudioServiceInterface(mInstance);
        }
        return mServiceInterface;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Tells the user on the given context when there is no connection.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isOnline = networkInfo != null && networkInfo.isConnected();
        if (!isOnline) {
            Toast.makeText(context, R.string.toast_network_offline, Toast.LENGTH_LONG).show();
        }
        return isOnline;
    }

    public String getUserAgent() {
        return Const.APP_NAME + "/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }
}
