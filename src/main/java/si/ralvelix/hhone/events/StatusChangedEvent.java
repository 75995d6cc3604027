package si.ralvelix.hhone.events;

/**
 * Posted whenever the connection state or the presenters change.
 */
public class StatusChangedEvent {
}
