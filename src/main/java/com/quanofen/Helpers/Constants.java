/*
 * Shared constants collected in an interface, so implementing classes can use them unqualified. It
 * holds enums for player, app and voice-dialog states, shared-preference and intent keys, and
 * request codes. It also holds location thresholds, service keys and IoT connection settings.
 */
package com.quanofen.Helpers;

import java.util.Calendar;

/**
 * @apiNote inrerface for saving constants
 */

public interface Constants {

    String GOOGLE_APPLICATION_CREDENTIALS = "";

    /**
     * Reasons given to the player for what plays next. BMHelper.parseSongToList passes NEXT after
     * a bad song entry.
     */
    enum NEXT {
        SONG_FINISH, SONG_ERROR, NEXT, PREVIOUS, MESSAGE_READ, NO_CHANGE,TTS_FINISH,NEXT_NEWS,NEWS_FINISH
    }

    /**
     * States of the voice-interaction flow. Names such as WATS_UP and OTPIONS are referenced
     * exactly as spelled, so renaming one means updating every use.
     */
    enum BLE_MODE {
        ACCEPT_MESSAGE, PLAYER,NEWS,SCROLL_LIST,LIST_SWIPED,CALL,WAITING,RECOGNIZE_VOICE_ADDRESS,
        RECOGNIZE_VOICE_CALL,RECOGNIZE_VOICE_MESSAGE,WAITING_FOR_ANSWER,WAITING_FOR_ADDRESS_ANSWER,
        WATS_UP_MESSAGE_SEND,EMAIL_UP_MESSAGE_SEND, SMS_MESSAGE_SEND,NEW_MESSAGE_QUESTION,NEW_MESSAGE_SMS,
        NEW_MESSAGE_WATS_UP,NEW_MESSAGE_WATS_UP_AUDIO,VALIDATE_FOR_WATS_UP_INCOMING,VALIDATE_FOR_WATS_UP_OUTGOING,
        VALIDATE_FOR_SMS_INCOMING,VALIDATE_FOR_SMS_OUTGOING,VALIDATE_QUESTION_FOR_DIAL,VALIDATE_QUESTION_FOR_DIAL_MORE_OTPIONS,
        VALIDATE_MESSAGE_NUMBER,VALIDATE_MESSAGE_NUMBER_MORE_OPTIONS,QUESTION_FOR_DIAL,QUESTION_FOR_NAVIGATION,
        QUESTION_FOR_DIAL_OR_NAVIGATION,
        ADDRESS,

        SPEEDING, INCOMINGMESSAGE,RECORD_FAV_CONTACT,DIDNT_GET_IT,RECORD_FAV_CONTACT_VALIDATION


    }

    enum PLAYER_MODE {
        MUSIC, NEWS, NOTIFICATION
    }

    enum APP_MODE {
        DRIVE, STOP
    }
    enum PLAYER_STATUS {
        PLAYING, PAUSE
    }

    String INTENT_LOGIN = "INTENT_LOGIN";
    String INTENT_PROFILES = "INTENT_PROFILES";
    String INTENT_LOG = "INTENT_LOG";
    String INTENT_IOT = "INTENT_IOT";


    int SPOTIFY = 2;
    int YOUTUBE = 1;
    String TWITTER_KEY = "YOUR_TWITTER_KEY";
    String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    /**
     * These values are used as preference keys, so changing one would stop previously saved data
     * from being found.
     */
    String SP_WELCOME = "getWelcomeSwitch";
    String SP_TYPE_WELCOME = "getWelcomeType";
    String SP_MESSAGE_TYPE = "getMessageType";
    String SP_ADDRESS_VALIDATION = "getADDress";
    String SP_EMAIL_GET = "getEmail";
    String SP_IS_TUTORIAL = "sp-tutorial";
    String SP_IS_TUTORIAL_SKIP = "sp-tutorial-skip";
    String SP_KEY = "sp-key";
    String SP_PROVIDER = "sp-provider";
    String SP_STATION = "sp-station";
    String SP_COUNTRY = "sp-country";
    String SP_BLACKLIST = "blackList";
    String SP_RADIOSTATIOS = "radioStation";
    String SP_CHILD_ALERT = "childAlertStatus";
    String SP_LAST_PLAYER_CHOISE = "sp-player_choise";
    String SP_LAST_PLAYER_CHOISE_RESULT = "sp-player_choise_result";
    String SP_MULTISUPPORT = "spMultiSupport";
    String SP_SAVED_CONTACTS = "contactModelList";
    String SP_TRANSLATIONS_CONTACTS = "translationModelList";
    String SP_SONGS = "songsList";

    /**
     * Interface fields are static and set once when the interface is initialized. YEAR is
     * therefore the year at first use and does not change while the process runs.
     */
    int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    // permissions Constant
    int REQUEST_CODE_NOTIFICATIONS = 2;
    int REQUEST_CODE_ACCESSIBILITY = 3;


    //gps
    int LOCATION_MIN_TIME = 1000 * 10;             // milliseconds
    float LOCATION_MIN_DISTANCE = 5;               //meters

    String ALERT_EVENT = "alert";
    String UNREAD_EVENT = "unread";
    String ACCEL_EVENT = "accel";
    String TOUCH_EVENT = "touchmove";
    String TEXT_EVENT = "text";
    /**
     * APP_ID is a compile-time constant, so this forward reference still gets its full value. For
     * example, an APP_ID of "x" gives "x.CONNECTIVITY_MESSAGE_RECEIVED".
     */
    String ACTION_INTENT_CONNECTIVITY_MESSAGE_RECEIVED = Constants.APP_ID + ".CONNECTIVITY_MESSAGE_RECEIVED";
    String CONNECTIVITY_MESSAGE = "connectivityMessage";

    String WEATHER_API_OPENWEATHER = "YOUR_OPENWEATHER_API_KEY";
    String LIGHT_EVENT = "light";
    String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    String COLOR_EVENT = "color";
    String DEVICE_TYPE = "Quanofen_Wheel";
    String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    String STATUS_EVENT = "status";
    /**
     * A single Calendar created when the interface initializes and shared by every reader. It does
     * not advance on its own.
     */
    Calendar dateNow = Calendar.getInstance();
    String IOT_Authentication_Token = "YOUR_IOT_AUTHENTICATION_TOKEN";
    String APP_ID = "YOUR_IOT_APP_ID";
     String IOT_API_KEY = "YOUR_IOT_API_KEY";
    String AUTH_TOKEN = "YOUR_AUTH_TOKEN";
    String ORGANIZATION = "YOUR_IOT_ORGANIZATION";

    String INTENT_DATA_PUBLISHED = "publish";
    String INTENT_DATA_RECEIVED = "receive";

    String QUICKSTART = "quickstart";
    String M2M = "m2m";
    enum ActionStateStatus {
        CONNECTING,
        DISCONNECTING,
        SUBSCRIBE,
        PUBLISH
    }
    int ERROR_BROKER_UNAVAILABLE = 3;
    enum ConnectionType {
        M2M, QUICKSTART, IOTF
    }
    int LOCAL = 3;
    String INTENT_DATA = "data";
    String INTENT_DATA_MESSAGE = "message";
    String INTENT_DATA_CONNECT = "connect";
    String INTENT_DATA_DISCONNECT = "disconnect";

}
