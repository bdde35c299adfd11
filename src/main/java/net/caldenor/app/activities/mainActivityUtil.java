/*
 * Declares operations an implementing activity exposes: preparing the VPN service from a Bundle,
 * switching forms by connection status, a first-start flag, info and auto-change dialogs,
 * auto-change timing, and service lists as raw LinkedHashMaps.
 */
package net.caldenor.app.activities;

import android.os.Bundle;

import java.util.LinkedHashMap;

import net.caldenor.app.core.ConnectionStatus;

public interface mainActivityUtil {
    void prepareVpnService(Bundle bundle);
    void setFragmentForm(ConnectionStatus connectStatus);
    boolean getFirstStart();
    void setFirstStart(boolean first_start);
    void view_auto_change_dialog();
    public LinkedHashMap getService_list();
    void view_info_dialog(long prev_config_updated_date, long config_updated_date, String service_type, String userid, String password, long time_remain);
    void auto_change_process(boolean auto_change_flag,int change_minute);

    LinkedHashMap getDynamic_list();

    LinkedHashMap getDynamic_tongsinsa_list();
}
