/*
 * Shows the room name and the presenter whose session id is in status.receivingPresenterSessionId.
 * The fragment refreshes on LOAD_SESSION_PLAYER_PAGE and is registered on the bus only between
 * onResume and onPause. A SHOW_PRESENTERS_MENU event opens a dialog of the other presenters.
 * Picking one stores its id in Status. A new thread then stops the video and audio pipelines,
 * posts a StatusChangedEvent through the main thread and gives back its GStreamerManagement
 * reference.
 */
package si.ralvelix.hhone.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.StatusChangedEvent;
import si.ralvelix.hhone.events.UserInteractionEvent;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.singleton.GStreamerManagement;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.PresenterInfo;

/**
 * The player page: the room and the presenter shown, or that it waits for one. D-pad centre opens
 * the presenters menu; choosing a presenter stops the running pipelines so that TvActivity starts
 * the chosen one.
 */
public class SessionPlayerFragment extends Fragment {

    private final Status status = Status.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session_player, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        updateFragmentUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    public void updateFragmentUI() {
        View view = getView();
        if (view == null) return;
        ((TextView) view.findViewById(R.id.playerRoomName)).setText(status.roomName);
        // An id that is not in the map, such as the empty one set when the client closes, gives
        // null, and the waiting text is shown.
        PresenterInfo shown = status.presenters.get(status.receivingPresenterSessionId);
        ((TextView) view.findViewById(R.id.playerPresenter)).setText(shown != null
                ? getString(R.string.PLAYER_SHOWING, shown.name) : getString(R.string.PLAYER_WAITING));
    }

    @Subscribe
    public void onUserInterfaceEvent(UserInterfaceEvent uiEvt) {
        if (uiEvt.userInterfaceEventType == UserInterfaceEvent.UserInterfaceEventType.LOAD_SESSION_PLAYER_PAGE) updateFragmentUI();
    }

    @Subscribe
    public void onUserInteractionEvent(UserInteractionEvent uiEvt) {
        if (uiEvt.userInteractionEventType == UserInteractionEvent.UserInteractionEventType.SHOW_PRESENTERS_MENU) showPresentersMenu();
    }

    private void showPresentersMenu() {
        final List<PresenterInfo> presenters = new ArrayList<>();
        for (PresenterInfo p : status.presenters.values()) {
            // Presenters for which status.isMe is true are left out; if none remain, no dialog
            // opens.
            if (!status.isMe(p.id)) presenters.add(p);
        }
        if (presenters.isEmpty()) return;
        String[] names = new String[presenters.size()];
        // names and presenters share their indexes, so the dialog's which picks the matching
        // presenter.
        for (int i = 0; i < names.length; i++) names[i] = presenters.get(i).name;
        new AlertDialog.Builder(requireContext()).setTitle(R.string.PLAYER_PRESENTERS).setItems(names, (dialog, which) -> {
            status.receivingPresenterSessionId = presenters.get(which).id;
            // getInstance adds a reference, and the thread gives it back with unrefInstance after
            // both stops, so the native side is not finalized while the thread still uses it.
            final GStreamerManagement gStreamerManagement = GStreamerManagement.getInstance(requireContext());
            // The stops run on their own thread, so the dialog callback on the main thread does
            // not wait for the native calls.
            new Thread(() -> {
                gStreamerManagement.showPresenterMirror_Stop();
                gStreamerManagement.listenPresenterMirror_Stop();
                BusProvider.postOnMainThread(new StatusChangedEvent());
                GStreamerManagement.unrefInstance(gStreamerManagement);
            }).start();
        }).show();
    }
}
