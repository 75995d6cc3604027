/*
 * An immutable record of one presenter in a room; every field is final and is set once by the
 * constructor, never changed afterwards.
 */
package si.ralvelix.hhone.utils;

/**
 * A presenter in the connected room, as the hub publishes it.
 */
public class PresenterInfo {

    public final String id;
    public final String name;
    public final int position;
    public final boolean paused;
    public final boolean streamAvailable;
    public final boolean audioStreamAvailable;

    public PresenterInfo(String id, String name, int position, boolean paused, boolean streamAvailable, boolean audioStreamAvailable) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.paused = paused;
        this.streamAvailable = streamAvailable;
        this.audioStreamAvailable = audioStreamAvailable;
    }
}
