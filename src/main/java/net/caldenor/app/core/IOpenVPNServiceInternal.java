package net.caldenor.app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The VPN service's interface for the screens of this app. The service runs in the app's own
 * process, so a bound client gets the service's Stub itself and calls it directly.
 */
public interface IOpenVPNServiceInternal extends IInterface {
    /**
     * attachInterface and queryLocalInterface must use the same string; renaming it here changes
     * both.
     */
    String DESCRIPTOR = "net.caldenor.app.core.IOpenVPNServiceInternal";

    boolean protect(int fd) throws RemoteException;

    void userPause(boolean b) throws RemoteException;

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    void registerCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException;

    void unregisterCallback(IOpenVPNServiceInternalCallback callback) throws RemoteException;

    void manage_requestUseIP(long ip) throws RemoteException;

    boolean isVPNConnected() throws RemoteException;

    void setCheckedIPList(List checked_ip_list) throws RemoteException;

    List getCheckedIPList() throws RemoteException;

    void setClearUseHistory() throws RemoteException;

    void requestSetIPList() throws RemoteException;

    String getParent_id() throws RemoteException;

    String getMyipid() throws RemoteException;

    String getPassword() throws RemoteException;

    String getServiceType() throws RemoteException;

    String getDynamicProductName() throws RemoteException;

    String getDynamicProduct() throws RemoteException;

    String getServer() throws RemoteException;

    String getTunnelIP() throws RemoteException;

    String getCurrentUseIP() throws RemoteException;

    void request_random_SetIPList() throws RemoteException;

    void checked_ip_change_request() throws RemoteException;

    long getVpnStartTime() throws RemoteException;

    long getVpnElapseTime() throws RemoteException;

    long getVpnDynamicExpireTime() throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {

        public Stub() {
            // Attaching makes queryLocalInterface with DESCRIPTOR return this very object.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the in-process object behind the binder, or null for a null binder or a binder
         * of another interface.
         */
        public static IOpenVPNServiceInternal asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Only an in-process binder returns a local interface. There is no proxy here, so a
            // binder from another process gives null.
            return (localInterface instanceof IOpenVPNServiceInternal) ? (IOpenVPNServiceInternal) localInterface : null;
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder handed to bound clients.
            return this;
        }
    }
}
