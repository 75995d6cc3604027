/*
 * Carries a user action, either opening the presenters menu or disconnecting, as an Otto event
 * whose type is fixed when it is built.
 */
package si.ralvelix.hhone.events;

public class UserInteractionEvent {

    public enum UserInteractionEventType {
        SHOW_PRESENTERS_MENU,
        DISCONNECT
    }

    public final UserInteractionEventType userInteractionEventType;

    public UserInteractionEvent(UserInteractionEventType userInteractionEventType) {
        this.userInteractionEventType = userInteractionEventType;
    }
}
