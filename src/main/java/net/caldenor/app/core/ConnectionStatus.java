package net.caldenor.app.core;

/**
 * Levels of the VPN connection that the screens and the notification follow. VpnStatus derives
 * the level from each state name.
 */
public enum ConnectionStatus {
    /**
     * Renaming a constant changes name() and valueOf(), and any code comparing level names breaks
     * with it.
     */
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_START,
    LEVEL_AUTH_FAILED,
    LEVEL_WAITING_FOR_USER_INPUT,
    LEVEL_DISCONNECTING,
    LEVEL_GETIPLIST_COMPLETED,
    LEVEL_IP_APPLY_SUCCESS,
    UNKNOWN_LEVEL
}
