/*
 * Tracks two flags, no network and user pause, and keeps the OpenVPN management side paused while
 * either flag is set, resuming only when both are clear. Network changes arrive as connectivity
 * broadcasts and go through networkStateChange. That method also remembers the last network, so a
 * switch from one network to another is reported through networkChange. The management object
 * reads shouldBeRunning through the pause callback registered in the constructor.
 */
package net.caldenor.app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.caldenor.app.R;

/**
 * Pauses the VPN while the device has no network or the user paused it, and tells OpenVPN when the
 * device moved to another network.
 */
public class DeviceStateReceiver extends BroadcastReceiver implements VpnStatus.ByteCountListener, OpenVPNManagement.PausedStateCallback {
    private final OpenVPNManagement mManagement;
    private boolean mUserPaused = false;
    private boolean mNoNetwork = false;
    /**
     * Type and extra info of the last connected network, or null before the first connected check.
     */
    private String mLastNetwork = null;

    public DeviceStateReceiver(OpenVPNManagement management) {
        mManagement = management;
        mManagement.setPauseCallback(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            networkStateChange(context);
    }

    public void networkStateChange(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            // Only the first check without a network acts, so repeated broadcasts do not pause or
            // update the state again.
            if (!mNoNetwork) {
                mNoNetwork = true;
                VpnStatus.updateStateString("NONETWORK", "", R.string.state_nonetwork, ConnectionStatus.LEVEL_NONETWORK);
                mManagement.pause(OpenVPNManagement.pauseReason.noNetwork);
            }
            return;
        }

        // Network type number and extra info are joined with a colon, so a change in either part
        // counts as a different network.
        String network = networkInfo.getType() + ":" + networkInfo.getExtraInfo();
        boolean sameNetwork = network.equals(mLastNetwork);
        // Coming back from no network resumes, unless the user paused, instead of reporting a
        // network change. mLastNetwork is still updated, so the next check compares against this
        // network.
        if (mNoNetwork) {
            mNoNetwork = false;
            if (!mUserPaused)
                mManagement.resume();
        } else if (mLastNetwork != null && !sameNetwork) {
            mManagement.networkChange(false);
        }
        mLastNetwork = network;
    }

    public void userPause(boolean pause) {
        mUserPaused = pause;
        // Unpausing resumes only while a network is present; otherwise the next connected
        // broadcast resumes.
        if (pause)
            mManagement.pause(OpenVPNManagement.pauseReason.userPause);
        else if (!mNoNetwork)
            mManagement.resume();
    }

    @Override
    public boolean shouldBeRunning() {
        return !mUserPaused && !mNoNetwork;
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Traffic plays no part in pausing: only the network and the user pause the VPN.
    }
}
