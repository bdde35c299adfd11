/*
 * Shows a centered status message passed through newInstance. It answers the host's
 * getFragmentInfo queries with the account stored in ConfigManager, not with anything typed on
 * screen.
 */
package net.caldenor.app.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldenor.app.core.ConfigManager;

/**
 * Shown while the VPN connects or disconnects.
 */
public class ConnectingFragment extends Fragment implements getFragmentInfo {
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_STATE = "state";

    public ConnectingFragment() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments Bundle rather than into fields, so the message survives
     * when the system recreates the fragment through the empty constructor. The state argument is
     * stored but not read here.
     */
    public static ConnectingFragment newInstance(String message, String state) {
        ConnectingFragment fragment = new ConnectingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_STATE, state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView message = new TextView(getActivity());
        message.setGravity(Gravity.CENTER);
        // getArguments() is null unless the fragment was made through newInstance.
        message.setText(getArguments().getString(ARG_MESSAGE));
        return message;
    }

    /**
     * The account being connected, as the service stored it.
     */
    @Override
    public String getUserid() {
        // The fragment must be attached, since getActivity() is null otherwise.
        return ConfigManager.getInstance(getActivity().getApplicationContext()).getUserid();
    }

    @Override
    public String getPassword() {
        return ConfigManager.getInstance(getActivity().getApplicationContext()).getPassword();
    }
}
