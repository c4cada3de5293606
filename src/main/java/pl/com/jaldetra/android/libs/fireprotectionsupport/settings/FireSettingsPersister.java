/*
 * Keeps this package's settings and cached data in one private SharedPreferences file, through
 * static accessors that each open that file from the given Context. Plain values (credentials,
 * token, sync interval, last-fire fields, shortcut flag) each use one key and have a fixed default
 * when absent. Fire notifications and user positions are stored as Jackson JSON strings. Each
 * change to the fire list reads the stored list, builds a new filtered list and writes the whole
 * string back. Writes use apply(), so later reads in the same process see the new value at once
 * while the disk write finishes in the background.
 */
package pl.com.jaldetra.android.libs.fireprotectionsupport.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

import pl.com.jaldetra.android.libs.fireprotectionsupport.R;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireList;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinates;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.FireNotificationCoordinatesWithTime;
import pl.com.jaldetra.android.libs.fireprotectionsupport.models.UserListItem;

public class FireSettingsPersister {

    private static final String TAG = FireSettingsPersister.class.getSimpleName();

    /**
     * Name of the single preferences file that every method here reads and writes; changing it
     * leaves all values stored under the old name unreachable.
     */
    private static final String FIRE_SETTINGS_NAME = "fireProtectionSettings";

    private static final String LOGIN_KEY = "login";
    private static final String PASS_KEY = "pass";

    private static final String TOKEN_KEY = "token";

    private static final String SYNC_INTERVAL_KEY = "syncInterval";
    /**
     * Returned by getInterval when no interval has been stored.
     */
    private static final long DEFAULT_INTERVAL = 15000;


    private static final String LAST_FIRE_LATITUDE_KEY = "lastFireLatitude";
    private static final String LAST_FIRE_LONGITUDE_KEY = "lastFireLongitude";
    private static final String LAST_FIRE_TIME_KEY = "lastFireTime";
    private static final String LAST_FIRE_ADDRESS_KEY = "lastFireAddress";

    private static final String SERVER_ADDRESS_KEY = "serverAddress";

    private static final String SHORTCUT_KEY = "sendPositionKey";

    private static final String ALL_FIRES_OBJECT = "allFiresObject";

    /**
     * One hour in milliseconds, compared with System.currentTimeMillis() differences when pruning
     * the fire list; an entry exactly this old is still kept.
     */
    private static final Long ONE_HOUR = 3600000L;
    private static final String ALL_USERS_OBJECT = "allUsersObject";

    public static void setLogin(Context context, String login) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString(LOGIN_KEY, login);
        // apply() updates the in-memory values at once and writes the file asynchronously, without
        // reporting failure; every setter here does the same.
        editor.apply();

    }

    public static String getLogin(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no login has been saved; getPass and getToken
        // behave the same way.
        return settings.getString(LOGIN_KEY, "");
    }

    public static void setPass(Context context, String pass) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString(PASS_KEY, pass);
        editor.apply();

    }

    public static String getPass(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(PASS_KEY, "");
    }

    public static void setToken(Context context, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString(TOKEN_KEY, token);
        editor.apply();

    }

    public static String getToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(TOKEN_KEY, "");
    }

    /**
     * There is no range check: any long, including zero or a negative value, is stored as given.
     */
    public static void setInterval(Context context, long interval) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putLong(SYNC_INTERVAL_KEY, interval);
        editor.apply();

    }

    public static long getInterval(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getLong(SYNC_INTERVAL_KEY, DEFAULT_INTERVAL);
    }

    public static void setLastFireLongitude(Context context, float longitude) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putFloat(LAST_FIRE_LONGITUDE_KEY, longitude);
        editor.apply();
    }

    public static float getLastFireLongitude(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        // The long literal 0L widens to 0.0f, so an unset longitude reads as 0.
        return settings.getFloat(LAST_FIRE_LONGITUDE_KEY, 0L);
    }

    public static void setLastFireLatitude(Context context, float latitude) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putFloat(LAST_FIRE_LATITUDE_KEY, latitude);
        editor.apply();
    }

    public static float getLastFireLatitude(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getFloat(LAST_FIRE_LATITUDE_KEY, 0L);
    }

    public static void setLastFireTime(Context context, long time) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putLong(LAST_FIRE_TIME_KEY, time);
        editor.apply();
    }

    public static long getLastFireTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        // The default of 1 matches what clearLastFire writes, so a cleared last fire reads back
        // the same as one that was never set.
        return settings.getLong(LAST_FIRE_TIME_KEY, 1L);
    }

    public static void setLastFireAddress(Context context, String address) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString(LAST_FIRE_ADDRESS_KEY, address);
        editor.apply();
    }

    public static String getLastFireAddress(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(LAST_FIRE_ADDRESS_KEY, "");
    }

    public static void setServerAddress(Context context, String address) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putString(SERVER_ADDRESS_KEY, address);
        editor.apply();
    }

    public static String getServerAddress(Context context) {
        // The address is read from resources; the stored value is not used here.
        return context.getString(R.string.fire_sync_base_url);
    }

    /**
     * Resets the four last-fire keys to the getters' defaults (0, 0, empty address, time 1) rather
     * than removing them, using four separate apply() calls.
     */
    public static void clearLastFire(Context context) {
        setLastFireLatitude(context, 0);
        setLastFireLongitude(context, 0);
        setLastFireAddress(context, "");
        setLastFireTime(context, 1);
    }

    public static void setFireShortcut(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(SHORTCUT_KEY, enabled);
        editor.apply();
    }

    public static boolean isFireShortcutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(SHORTCUT_KEY, false);
    }

    /**
     * Stamps the incoming fire with the current time, keeps only stored fires at most ONE_HOUR
     * old, appends the new fire and rewrites the whole list. Example: at time 10000000 an entry
     * stamped 6400000 is kept (difference 3600000), while one stamped 6399999 is dropped. If
     * nothing readable is stored, getFires returns null and the list starts with just this fire.
     */
    public static void setNewFire(Context context, FireNotificationCoordinates fire) {
        FireNotificationCoordinatesWithTime fireToSave = new FireNotificationCoordinatesWithTime();
        fireToSave.setAddress(fire.getAddress());
        fireToSave.setLatitude(fire.getLatitude());
        fireToSave.setLongitude(fire.getLongitude());
        fireToSave.setTime(System.currentTimeMillis());
        FireList savedFires = new FireList();
        savedFires.setList(new ArrayList<>());
        FireList oldSavedFires = getFires(context);
        if (oldSavedFires != null) {
            for (FireNotificationCoordinatesWithTime fireNotification : oldSavedFires.getList()) {
                if (System.currentTimeMillis() - fireNotification.getTime() <= ONE_HOUR) {
                    savedFires.getList().add(fireNotification);
                }
            }
        }
        // The new fire is appended after the filter, so it is never pruned, and older entries keep
        // their stored order ahead of it.
        savedFires.getList().add(fireToSave);

        ObjectMapper objectMapper = new ObjectMapper();
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(ALL_FIRES_OBJECT, objectMapper.writeValueAsString(savedFires));
            editor.apply();
        } catch (JsonProcessingException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    private static String getFiresString(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(ALL_FIRES_OBJECT, "");
    }

    /**
     * Parses the stored JSON into a FireList. It returns null instead of throwing when nothing is
     * stored (the empty default is not valid JSON) or when the text cannot be mapped, so callers
     * must check for null.
     */
    public static FireList getFires(Context context) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(getFiresString(context), FireList.class);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    /**
     * Applies the same one-hour filter as setNewFire without adding anything. The result is
     * written even when it is empty, so an unreadable stored value is replaced by an empty list.
     */
    public static void clearOldFires(Context context) {
        FireList savedFires = new FireList();
        savedFires.setList(new ArrayList<>());
        FireList oldSavedFires = getFires(context);
        if (oldSavedFires != null) {
            for (FireNotificationCoordinatesWithTime fireNotification : oldSavedFires.getList()) {
                if (System.currentTimeMillis() - fireNotification.getTime() <= ONE_HOUR) {
                    savedFires.getList().add(fireNotification);
                }
            }
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(ALL_FIRES_OBJECT, objectMapper.writeValueAsString(savedFires));
            editor.apply();
        } catch (JsonProcessingException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public static void clearAllFires(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        // Passing null to putString removes the key, so getFires then reads the empty default and
        // returns null.
        editor.putString(ALL_FIRES_OBJECT, null);
        editor.apply();
    }

    /**
     * Drops every stored fire whose latitude and longitude both equal those of fireToClear,
     * whatever its time or address, so all duplicates at that spot are removed. Entries that
     * differ in either coordinate are kept. As in clearOldFires, an unreadable stored list is
     * rewritten as empty.
     */
    public static void clearSingleFire(Context context, FireNotificationCoordinatesWithTime fireToClear) {
        FireList savedFires = new FireList();
        savedFires.setList(new ArrayList<>());
        FireList oldSavedFires = getFires(context);
        if (oldSavedFires != null) {
            for (FireNotificationCoordinatesWithTime fireNotification : oldSavedFires.getList()) {
                if (fireToClear.getLatitude() != fireNotification.getLatitude()
                        || fireToClear.getLongitude() != fireNotification.getLongitude()) {
                    savedFires.getList().add(fireNotification);
                }
            }
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(ALL_FIRES_OBJECT, objectMapper.writeValueAsString(savedFires));
            editor.apply();
        } catch (JsonProcessingException ex) {
            Log.e(TAG, ex.getMessage());
        }

    }

    /**
     * Stores the whole array as one JSON array string, replacing any earlier positions rather than
     * merging with them.
     */
    public static void saveUsersPositions(Context context, UserListItem[] positions) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(ALL_USERS_OBJECT, objectMapper.writeValueAsString(positions));
            editor.apply();
        } catch (JsonProcessingException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Returns null and logs the error when the stored text is empty (before any save or after
     * clearUsersPositions) or cannot be parsed.
     */
    public static UserListItem[] getSavedUsersPositions(Context context) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(getUsersString(context), UserListItem[].class);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    private static String getUsersString(Context context) {
        SharedPreferences settings = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE);
        return settings.getString(ALL_USERS_OBJECT, "");
    }

    public static void clearUsersPositions(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FIRE_SETTINGS_NAME, Context.MODE_PRIVATE)
                .edit();
        // Stores an empty string rather than removing the key; either way, getSavedUsersPositions
        // then reads "" and returns null.
        editor.putString(ALL_USERS_OBJECT, "");
        editor.apply();
    }


}
