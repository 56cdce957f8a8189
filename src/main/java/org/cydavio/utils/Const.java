package org.cydavio.utils;

/**
 * App-wide names: the preference file and keys, and the notification channels.
 */
public class Const {

    public static final String APP_NAME = "Cydavio";

    public static final String PREFERENCE_NAME = "cydavio_preference";
    public static final String PREFERENCE_KEY_FCM_TOKEN = "fcm_token";

    public static final String FCM_NOTIFICATION_CHANNEL_ID = "cydavio_fcm_channel";
    public static final String AUDIO_NOTIFICATION_CHANNEL_ID = "cydavio_audio_channel";
}
