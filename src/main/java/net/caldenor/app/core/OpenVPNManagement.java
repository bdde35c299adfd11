/*
 * Contract for driving an OpenVPN connection: reconnect, pause for a pauseReason, resume, stop,
 * react to network changes, and ask a callback whether it should run.
 */
package net.caldenor.app.core;

public interface OpenVPNManagement {


    int mBytecountInterval = 2;

    void reconnect();


    enum pauseReason {
        noNetwork,
        userPause,
        screenOff
    }

    void pause(pauseReason reason);

    void resume();

    boolean stopVPN(boolean replaceConnection);

    interface PausedStateCallback {
        boolean shouldBeRunning();
    }

    void setPauseCallback(PausedStateCallback callback);

    void networkChange(boolean samenetwork);
}
