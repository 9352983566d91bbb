package com.jalveria.mop;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Contains several utility methods etc..
 */
class AppHelper {

    /**
     * Returns 0 when the packed server version lies within the stored common API range, 302 when
     * it is below the minimum and 301 when it is above the maximum. The string must hold a dot
     * with a number on each side, or substring or parseInt throws.
     */
    public static int checkCommonVersionRange(String versionString, Application application) {
        MopPreferences preferences = new MopPreferences(application);
        int minimumVersion = preferences.getMinimumCommonApiVersion();
        int maxVersion = preferences.getCommonApiVersion();


        // "major.minor" is packed as (major << 16) | minor and compared against the allowed range
        int indexOfDot = versionString.indexOf(".");
        int serverMajor = Integer.parseInt(versionString.substring(0, indexOfDot));
        serverMajor = serverMajor << 16;
        int serverMinor = Integer.parseInt((versionString.substring(indexOfDot+1, versionString.length())));
        // Example: "2.5" packs to (2 << 16) | 5 = 131077. The minor part must stay below 65536,
        // otherwise it spills into the major bits.
        int serverVersion = serverMajor | serverMinor;
        if (serverVersion < minimumVersion) {
            return 302;
        } else if (serverVersion > maxVersion) {
            return 301;
        } else {
            // all good
            return 0;
        }

    }

    /**
     * Same check as checkCommonVersionRange, but against the stored MOP API range instead of the common
     * API range.
     */
    public static int checkMopVersionRange(String versionString, Application application) {
        MopPreferences preferences = new MopPreferences(application);
        int minimumVersion = preferences.getMinimumMopApiVersion();
        int maxVersion = preferences.getMopApiVersion();


        // "major.minor" is packed as (major << 16) | minor and compared against the allowed range
        int indexOfDot = versionString.indexOf(".");
        int serverMajor = Integer.parseInt(versionString.substring(0, indexOfDot));
        serverMajor = serverMajor << 16;
        int serverMinor = Integer.parseInt((versionString.substring(indexOfDot+1, versionString.length())));
        int serverVersion = serverMajor | serverMinor;
        if (serverVersion < minimumVersion) {
            return 302;
        } else if (serverVersion > maxVersion) {
            return 301;
        } else {
            // all good
            return 0;
        }

    }

    public static Typeface loadInfoTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "KONE_Information_v12.otf");
    }

    public static void playNotificationSound(int resourceId, Context context) {
        MopPreferences preferences = new MopPreferences(MOPApplication.getInstance());

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // only play sound if the ringer is in normal mode, the app is in the foreground
        // and sounds are enabled in the preferences
        if( (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) && (MOPApplication.isInForeground()) && (preferences.isUseSounds())) {
            MediaPlayer player = MediaPlayer.create(context, resourceId);
            // Each call creates its own player, and this listener releases it when playback ends
            // so its native resources are not held.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                    mp.release();
                }
            });
            player.start();
        }
    }

    /**
     * Returns 40 lowercase hex characters, or an empty string if SHA-1 is not available. A null or
     * empty salt gives the plain hash of data; otherwise salt is hashed after data.
     */
    public static String sha1Hex(String data, String salt) {
        byte[] raw = new byte[0];
        try {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
            sha1.update(data.getBytes());
            if (salt != null && salt.length() > 0) {
                sha1.update(salt.getBytes());
            }
            raw = sha1.digest();
        } catch (final NoSuchAlgorithmException e) {
            // do nothing
        }
        if (raw.length > 0) {
            // %02x prints a byte as its unsigned value, so -1 becomes "ff". Exactly 20 bytes are
            // read, the length of a SHA-1 digest.
            return String.format(
                    "%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", //$NON-NLS-1$
                    raw[0], raw[1], raw[2], raw[3], raw[4], raw[5], raw[6], raw[7], raw[8], raw[9],
                    raw[10], raw[11], raw[12], raw[13], raw[14], raw[15], raw[16], raw[17], raw[18],
                    raw[19]);
        } else {
            // didn't work, return blank
            return "";
        }
    }
}
