/*
 * Holds app-wide static state and plays two looping tones, an alert tone and a disconnect tone,
 * through MediaPlayer on the music stream. Each play method turns a stored preference index into a
 * tone name from alertToneNames or disToneNames. It maps that name to a URI through toneUris, or
 * to a bundled raw sound for one special name, then raises the music volume and starts playback.
 * The matching stop method restores the volume captured at play time and releases the player. The
 * name lists and toneUris must be filled before a play call, and the two tones are kept from
 * playing at the same time.
 */
package com.sydadex.elepho.ble;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertPlayer {
    /**
     * At most one player of each kind exists; stop methods release and null them, and play methods
     * replace them.
     */
    private static MediaPlayer alertPlayer, disconnectPlayer;
    private static AudioManager audioManager;
    /**
     * One value shared by both tones: the music volume read by the most recent play call, which
     * either stop method writes back.
     */
    private static int savedVolume;
    public static String imageDirectory;
    public static int batteryAlertState;
    public static boolean debugLogs, lowVolume, disconnectEnabled,
            showRssiToast, alertRunning, vibrateOnly;
    public static int tempDelayLevel, timeDelayLevel;

    public static int rssiThreshold = -90, lastTempAlert;

    /**
     * One-shot flag: the next play call uses volume 12 and schedules its own stop, then clears the
     * flag.
     */
    public static boolean timedPlayback;
    /**
     * Must map each selectable tone name to a URI string before a play call; loadToneMap returns a
     * new map and does not set this field.
     */
    public static HashMap<String, String> toneUris;
    public static boolean looping, alertPlaying , disAlertPlaying, muted,
            silenced;

    public static ArrayList<String> disToneNames = new ArrayList<String>();
    public static ArrayList<String> alertToneNames = new ArrayList<String>();

    public static int reconnectLimit = 10;
    public static int maxRetries = 12;

    public static boolean scanning;
    public static boolean connected;
    public static boolean reconnecting;
    public static boolean notificationShown;

    public static long shortTimeoutMs = 30000;
    public static long longTimeoutMs = 120000;

    public static boolean autoStart = true;
    public static boolean timeRunnableRunning, tempRunnableRunning, timeDelayLockExists,
            tempDelayLockExists, delayRunning, delayStarted, alertQueued, alertHandled,
            intervalChanged, intervalApplied, durationChanged, durationTimerStarted;
    /**
     * Read once, when the class loads; the play methods check it for null before use.
     */
    public static SharedPreferences prefs = AppController.getPreferences();

    /**
     * Stops a playing tone and restores the volume saved by the last play call, then releases the
     * player.
     */
    public static synchronized void stopAlert() {
        if (alertPlayer != null) {
            if (alertPlayer.isPlaying()) {
                alertPlayer.stop();
                alertPlaying = false;
                if (audioManager != null)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            savedVolume, 0);
            }
            alertPlayer.release();
            alertPlayer = null;
        }
    }


    /**
     * The chosen tone loops until stopAlert runs, unless timedPlayback was set.
     */
    public static synchronized void playAlert(Context context) {
        Log.e("Config" , "--------- playRingtone ");
        if (context == null)
            return;
        // The alert tone would not start while the disconnect tone is playing (see below), so
        // neither the volume nor the flag is touched then.
        if (disconnectPlayer != null && disconnectPlayer.isPlaying())
            return;
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // A tone still playing is stopped first, so the volume captured is the user's again.
        stopAlert();
        savedVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("Config" , "--------- currentVolume " + savedVolume);
        int maxMusic = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("Config" , "--------- maxMusic " + maxMusic);
        String toneName = "";
        alertPlaying = true;
        // The stored index is a string parsed to an int. A non-number throws
        // NumberFormatException, and an index past the end of the list throws
        // IndexOutOfBoundsException. Without the key, the first name in the list is used.
        if(prefs !=null && prefs.contains(PrefKeys.ALERT_TONE_INDEX)) {
            Log.d("Config" , "------- sharedPref.getString =  " + prefs.getString(PrefKeys.ALERT_TONE_INDEX, "0"));
            int currentToneIndex =
                    Integer.parseInt(prefs.getString(PrefKeys.ALERT_TONE_INDEX, "0"));
            toneName = alertToneNames.get(currentToneIndex);
            Log.e("Config" , " ------------- toneName = " + toneName);
            Log.e("Config" , " ------------- arrList.get(pathName) = " + toneUris.get(toneName));
            // This one name plays the bundled raw sound instead of a URI looked up in toneUris.
            if("Custom Voice Msg".equals(toneName)) {
                alertPlayer = MediaPlayer.create(context ,
                        R.raw.sydadex_connection_alert);
            } else {
                alertPlayer = MediaPlayer.create(context,
                        Uri.parse(toneUris.get(toneName)));
            }
        } else {
            toneName = alertToneNames.get(0);
            String pathName = toneUris.get(toneName);

            if("Custom Voice Msg".equals(toneName)) {
                alertPlayer = MediaPlayer.create(context ,
                        R.raw.sydadex_connection_alert);
            } else {
                alertPlayer = MediaPlayer.create(context,
                        Uri.parse(pathName));
            }
        }
        // Read only to serve as the delay for a timed stop.
        int duration = alertPlayer.getDuration();
        alertPlayer.setLooping(true);
        // Precedence is lowVolume first (step 6), then a timed alert (step 12), then the stream
        // maximum. These are raw stream steps, so on a stream whose maximum is 15, step 6 means 6
        // of 15.
        if (AlertPlayer.lowVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        } else if (timedPlayback) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic,
                    0);
        }
        if (timedPlayback) {
            // A timed alert plays once for its own length, then stops.
            timedPlayback = false;
            // new Handler() binds to the calling thread's Looper, so the delayed stop runs on that
            // thread, and the caller must have one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopAlert();
                }
            }, duration);
        }
        // Starts only when the disconnect tone is not playing.
        if (disconnectPlayer == null || disconnectPlayer.isPlaying() == false) {
            alertPlayer.start();
        } else if (disconnectPlayer != null) {
            return;
        }
    }

    /**
     * Mirrors stopAlert for the disconnect tone and restores the same shared savedVolume.
     */
    public static synchronized void stopDisAlert() {
        if (disconnectPlayer != null) {
            if (disconnectPlayer.isPlaying()) {
                disconnectPlayer.stop();
                disAlertPlaying = false;
                if (audioManager != null)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            savedVolume, 0);
            }
            disconnectPlayer.release();
            disconnectPlayer = null;
        }
    }

    /**
     * Unlike playAlert, this always takes over: a playing alert tone is stopped first.
     */
    public static synchronized void playDisAlert(Context context) {
        Log.e("Config" , "--------- playRingtoneDis ");
        if (context == null)
            return;
        audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Stopping both tones first lets the check below start the disconnect tone, and puts the
        // user's volume back before it is captured.
        stopDisAlert();
        stopAlert();
        savedVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d("Config" , "--------- currentVolume " + savedVolume);
        int maxMusic = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.d("Config" , "--------- maxMusic " + maxMusic);
        String toneName = "";
        disAlertPlaying = true;
        if(prefs!=null && prefs.contains(PrefKeys.DISCONNECT_TONE_INDEX)) {
            int currentToneIndex =
                    Integer.parseInt(prefs.getString(PrefKeys.DISCONNECT_TONE_INDEX, "0"));
            toneName = disToneNames.get(currentToneIndex);
            Log.e("Config" , " ------------- toneName = " + toneName);
            Log.e("Config" , " ------------- arrList.get(pathName) = " + toneUris.get(toneName));
            // The bundled raw sound is used for this name; any other name is looked up in
            // toneUris.
            if("Remember your baby".equals(toneName)) {
                disconnectPlayer = MediaPlayer.create(context ,
                        R.raw.sydadex_connection_alert);
            } else {
                disconnectPlayer = MediaPlayer.create(context,
                        Uri.parse(toneUris.get(toneName)));
            }
        } else {
            toneName = disToneNames.get(0);
            String pathName = toneUris.get(toneName);

            if("Remember your baby".equals(toneName)) {
                disconnectPlayer = MediaPlayer.create(context ,
                        R.raw.sydadex_connection_alert);
            } else {
                disconnectPlayer = MediaPlayer.create(context,
                        Uri.parse(pathName));
            }
        }
        disconnectPlayer.setLooping(true);
        int duration = disconnectPlayer.getDuration();
        if (AlertPlayer.lowVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        } else if (timedPlayback) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic,
                    0);
        }
        if (timedPlayback) {
            // A timed alert plays once for its own length, then stops.
            timedPlayback = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopDisAlert();
                }
            }, duration);
        }
        // stopAlert earlier in this call left alertPlayer null, and every method that sets it
        // holds the same class lock, so this branch starts the tone.
        if (alertPlayer == null || alertPlayer.isPlaying() == false) {
            disconnectPlayer.start();
        } else if (alertPlayer != null) {
            return;
        }
    }

    // Maps each system ringtone title to its content URI.
    public static synchronized HashMap<String, String> loadToneMap(Context context) {
        // This local map shadows the static toneUris field, which stays unchanged.
        HashMap<String, String> toneUris = new HashMap<String, String>();
        RingtoneManager ringtoneManager = new RingtoneManager(context);
        // Only ringtones are listed, not alarm or notification sounds.
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor alarmsCursor = ringtoneManager.getCursor();
        while (alarmsCursor.moveToNext()) {
            String title = alarmsCursor
                    .getString(RingtoneManager.TITLE_COLUMN_INDEX);
            // The item URI is the collection URI, a slash and the row id, so row id 42 gives the
            // collection URI followed by /42.
            String notificationUri = alarmsCursor
                    .getString(RingtoneManager.URI_COLUMN_INDEX)
                    + "/"
                    + alarmsCursor.getInt(RingtoneManager.ID_COLUMN_INDEX);
            Log.v("Config",
                    "              TITLE_COLUMN_INDEX        "
                            + alarmsCursor
                            .getString(RingtoneManager.TITLE_COLUMN_INDEX));
            Log.v("Config",
                    "              URI_COLUMN_INDEX          "
                            + alarmsCursor
                            .getString(RingtoneManager.URI_COLUMN_INDEX));
            // If a title appears twice, the URI from its last row is kept.
            toneUris.put(title, notificationUri);
        }
        return toneUris;
    }
}
