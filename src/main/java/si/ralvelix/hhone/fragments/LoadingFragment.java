/*
 * Inflates the loading layout and hides its progress indicator once setAlreadyLoaded has been
 * called.
 */
package si.ralvelix.hhone.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import si.ralvelix.hhone.R;

/**
 * The page shown while the app starts, discovers or leaves a room. Its progress display is shown
 * until the room list has been shown once.
 */
public class LoadingFragment extends Fragment {

    private boolean alreadyLoaded;

    /**
     * Takes effect only at the next onCreateView, because the flag is read once, when the view is
     * inflated; a view that already exists keeps its indicator.
     */
    public void setAlreadyLoaded() {
        alreadyLoaded = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        view.findViewById(R.id.loadingProgress).setVisibility(alreadyLoaded ? View.GONE : View.VISIBLE);
        return view;
    }
}
