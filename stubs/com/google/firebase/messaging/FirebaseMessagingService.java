// Stand-in for Firebase Cloud Messaging's service (push delivery is Google's server and is not
// had here): the app overrides onMessageReceived and onNewToken; a test or a person delivers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
