/*
 * Holds a constant string and the enum that tracks the phase of a search by IP address.
 */
package si.ralvelix.hhone.utils;

public class Settings {

    public static final String VersionString = "1.0.0";

    /** Where a search by IP address stands: not started, waiting for answers, answered. */
    public enum DiscoverByIPPhase {
        IDLE,
        SEARCHING,
        POST_SEARCH
    }
}
