/*
 * Accepts broadcast intents, but onReceive takes no action for any intent it gets.
 */
package org.cydavio.player.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
