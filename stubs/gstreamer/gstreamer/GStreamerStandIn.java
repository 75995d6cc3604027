/*
 * Keeps started pipelines and watchdog timeouts in static maps shared by every caller and test, so
 * a test can read back what was started; running returns a copy.
 */
package gstreamer;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for GStreamer, the native media library with the app's JNI side, which is a renderer
 * and can't run here. It reads each pipeline description (elements joined by "!", each a name with
 * key=value properties), refuses one it can't read, keeps the pipelines that run and their
 * watchdog timeouts, and renders nothing.
 */
public final class GStreamerStandIn {

    private static final String ELEMENT = "[a-z0-9_-]+( [a-z0-9_-]+=\\S+)*";
    private static final Map<Integer, String> running = new TreeMap<>();
    private static final Map<Integer, Integer> watchdogTimeouts = new TreeMap<>();

    private GStreamerStandIn() {
    }

    /** Starts the pipeline under its number; false when the description can't be read. */
    public static synchronized boolean start(int pipeline, String description) {
        for (String element : description.split("!", -1)) {
            if (!element.trim().matches(ELEMENT)) return false;
        }
        running.put(pipeline, description);
        return true;
    }

    public static synchronized void stop(int pipeline) {
        running.remove(pipeline);
    }

    public static synchronized void setWatchdogTimeout(int pipeline, int seconds) {
        watchdogTimeouts.put(pipeline, seconds);
    }

    public static synchronized Integer getWatchdogTimeout(int pipeline) {
        return watchdogTimeouts.get(pipeline);
    }

    /** The running pipelines' descriptions by number. */
    public static synchronized Map<Integer, String> running() {
        return new TreeMap<>(running);
    }

    /** Ends every pipeline, as the native side's finalize does. */
    public static synchronized void nativeFinalize() {
        running.clear();
        watchdogTimeouts.clear();
    }
}
