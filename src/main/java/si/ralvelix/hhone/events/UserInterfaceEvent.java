/*
 * Carries a page change, a toast or a wrong-pass-code notice as an Otto event, with a type and an
 * optional text.
 */
package si.ralvelix.hhone.events;

public class UserInterfaceEvent {

    public enum UserInterfaceEventType {
        LOAD_START_PAGE,
        LOAD_PASSCODE_PAGE,
        LOAD_SESSION_PLAYER_PAGE,
        SHOW_TOAST_MESSAGE,
        WRONG_PASSCODE
    }

    public final UserInterfaceEventType userInterfaceEventType;
    /** The text of a SHOW_TOAST_MESSAGE. */
    public final String message;

    /**
     * Events built this way have a null message.
     */
    public UserInterfaceEvent(UserInterfaceEventType userInterfaceEventType) {
        this(userInterfaceEventType, null);
    }

    public UserInterfaceEvent(UserInterfaceEventType userInterfaceEventType, String message) {
        this.userInterfaceEventType = userInterfaceEventType;
        this.message = message;
    }
}
