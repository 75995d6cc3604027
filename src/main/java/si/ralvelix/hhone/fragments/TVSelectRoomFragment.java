/*
 * Lists the rooms that NetworkCommunication currently shows and sets the search message from
 * Status. Starred hub ids live in status.starredRooms, seeded at onCreate from the STARRED_ROOMS
 * string set in the default shared preferences; a long press toggles an id there. A tap clears the
 * pass code, marks a first connection attempt and asks NetworkCommunication to connect by hub uid,
 * which may lead to the pass-code page.
 */
package si.ralvelix.hhone.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;
import si.ralvelix.hhone.utils.RoomInfo;
import si.ralvelix.hhone.utils.Settings;
import si.ralvelix.hhone.utils.Utils;

/**
 * The room list: the rooms to be shown, starred ones first and marked, under the top bar with the
 * search and settings buttons. Choosing a room joins it; a long press stars or unstars it.
 */
public class TVSelectRoomFragment extends Fragment {

    /** The query of the last search; the search dialog opens with it. */
    public String filterQuery = "";

    private final Status status = Status.getInstance();
    private final List<RoomInfo> rooms = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addAll only adds, so ids that are already starred stay; the preference set is only read
        // here.
        status.starredRooms.addAll(PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getStringSet(Utils.STARRED_ROOMS, Collections.<String>emptySet()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_room, container, false);
        // The adapter holds display strings whose positions match the rooms list, which both click
        // handlers index by position.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        ListView list = view.findViewById(R.id.roomList);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> {
            status.isFirstConnectionAttempt = true;
            status.passCode = "";
            // Only the hub uid is passed, so clientConnectClick looks the room up again among the
            // discovered rooms.
            NetworkCommunication.getInstance().clientConnectClick(rooms.get(position).hubUid);
        });
        list.setOnItemLongClickListener((parent, item, position, id) -> {
            String hubUid = rooms.get(position).hubUid;
            // remove returns false when the id was not starred, so one call toggles: an unstarred
            // id is added and a starred one is removed.
            if (!status.starredRooms.remove(hubUid)) status.starredRooms.add(hubUid);
            updateFragmentUI();
            return true;
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateFragmentUI();
    }

    /** Shows the rooms to be shown and the search message; does nothing before the view exists. */
    public void updateFragmentUI() {
        View view = getView();
        if (view == null) return;
        NetworkCommunication networkCommunication = NetworkCommunication.getInstance();
        // The discovery thread writes this map under the same lock, so it is copied into rooms
        // here and the lock is released before the views are filled.
        networkCommunication.currentToBeShownRoomsMutex.lock();
        try {
            rooms.clear();
            rooms.addAll(networkCommunication.currentToBeShownRooms.values());
        } finally {
            networkCommunication.currentToBeShownRoomsMutex.unlock();
        }
        // The sort is stable, so the rooms keep their order within the starred and the others.
        Collections.sort(rooms, (a, b) -> Boolean.compare(!status.starredRooms.contains(a.hubUid), !status.starredRooms.contains(b.hubUid)));
        adapter.clear();
        for (RoomInfo room : rooms) {
            // E.g. rooms A (unstarred) and B (starred), in map order, are shown as '★ B' and then
            // 'A'.
            adapter.add(status.starredRooms.contains(room.hubUid) ? "★ " + room.roomName : room.roomName);
        }
        TextView message = view.findViewById(R.id.searchMessage);
        // Searching wins over an error, and an error wins over the empty-list message;
        // roomSearchError is a string resource id, with 0 meaning no error.
        if (status.discoverByIPPhase == Settings.DiscoverByIPPhase.SEARCHING) {
            message.setText(R.string.MOBILE_TEXT_SEARCHING);
        } else if (status.roomSearchError != 0) {
            message.setText(status.roomSearchError);
        } else if (rooms.isEmpty()) {
            message.setText(R.string.MOBILE_TEXT_NOROOMS);
        } else {
            message.setText("");
        }
    }
}
