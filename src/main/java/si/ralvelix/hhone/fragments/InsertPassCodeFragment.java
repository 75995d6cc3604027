/*
 * Edits the pass code held in the shared Status from on-screen key presses, shows it, and listens
 * on the bus for a rejected code. Each key press updates status.passCode and redraws the text.
 * When status.getPassCodeAtFullLength() is non-null, the key press asks NetworkCommunication to
 * connect to the hub in status.selectedHubUid. The fragment is registered on the bus only between
 * onResume and onPause, so a WRONG_PASSCODE posted while it is paused is not seen.
 */
package si.ralvelix.hhone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;

import si.ralvelix.hhone.R;
import si.ralvelix.hhone.events.BusProvider;
import si.ralvelix.hhone.events.UserInterfaceEvent;
import si.ralvelix.hhone.singleton.NetworkCommunication;
import si.ralvelix.hhone.singleton.Status;

/**
 * The pass-code page: the code entered so far over an on-screen keyboard, whose keys call
 * TvActivity.virtualKeyboardClick. A code of full length joins the room that was chosen; after a
 * wrong one the page stays, with the code cleared.
 */
public class InsertPassCodeFragment extends Fragment {

    private final Status status = Status.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_insert_pass_code, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        showPassCode();
        requireView().findViewById(R.id.key1).requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Delete on an empty code leaves it empty, and other keys append their label only while the
     * code is shorter than PASS_CODE_LENGTH; e.g. '12' plus key 3 gives '123', and delete then
     * gives '12' again.
     */
    public void virtualKeyboardClick(View v) {
        String code = status.passCode;
        if (v.getId() == R.id.keyDelete) {
            if (!code.isEmpty()) code = code.substring(0, code.length() - 1);
        } else if (code.length() < Status.PASS_CODE_LENGTH) {
            code += ((Button) v).getText();
        }
        status.passCode = code;
        showPassCode();
        if (status.getPassCodeAtFullLength() != null) {
            NetworkCommunication.getInstance().clientConnectClick(status.selectedHubUid);
        }
    }

    @Subscribe
    public void onUserInterfaceEvent(UserInterfaceEvent uiEvt) {
        // Only WRONG_PASSCODE is handled; clearing the code lets the user type it again on the
        // same page.
        if (uiEvt.userInterfaceEventType == UserInterfaceEvent.UserInterfaceEventType.WRONG_PASSCODE) {
            status.passCode = "";
            showPassCode();
        }
    }

    private void showPassCode() {
        View view = getView();
        // getView is null before onCreateView and after the view is destroyed, and the redraw is
        // skipped then.
        if (view != null) ((TextView) view.findViewById(R.id.passCodeText)).setText(status.passCode);
    }
}
