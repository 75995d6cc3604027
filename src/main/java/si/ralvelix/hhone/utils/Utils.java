/*
 * Holds a helper that saves the starred room ids from Status to the shared preferences.
 */
package si.ralvelix.hhone.utils;

import android.preference.PreferenceManager;

import java.util.HashSet;

import si.ralvelix.hhone.singleton.Status;

public class Utils {

    public static final String STARRED_ROOMS = "STARREDROOMS";

    /**
     * Writes the hub uids of the starred rooms to the default shared preferences, where the room
     * list reads them back.
     */
    public static void SaveStarredRoomsList() {
        Status status = Status.getInstance();
        // The set is copied first so the stored value is a snapshot; apply() writes in the
        // background and returns at once.
        PreferenceManager.getDefaultSharedPreferences(status.currentContext).edit()
                .putStringSet(STARRED_ROOMS, new HashSet<>(status.starredRooms)).apply();
    }
}
