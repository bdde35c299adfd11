/*
 * Defines a Binder callback with seven notifications and the machinery to deliver them within or
 * across processes. Stub.asInterface hands a caller either the receiving object itself, when it
 * lives in the same process, or a Proxy. The Proxy packs the interface token and each argument
 * into a Parcel and sends it under a fixed transaction code. On the receiving side Stub.onTransact
 * checks the token, reads the arguments back in the same order and calls the matching abstract
 * method on the concrete subclass. Default supplies do-nothing implementations.
 */
package net.caldenor.app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Each method pairs with one code in Stub, so adding a method needs a new code, a Proxy writer and
 * an onTransact case that reads its arguments in the same order.
 */
public interface IOpenVPNServiceInternalCallback extends IInterface {
    /**
     * Every Proxy call writes this string as the interface token, and onTransact enforces it on
     * receipt. The constructor also registers the Stub under it for queryLocalInterface, so both
     * sides must use the identical string or calls are rejected.
     */
    String DESCRIPTOR = "net.caldenor.app.core.IOpenVPNServiceInternalCallback";

    void another_use(String thisIP, String computer) throws RemoteException;

    void ip_disable(String thisIP, String computer) throws RemoteException;

    void ip_enable(String thisIP) throws RemoteException;

    void manageClosed() throws RemoteException;

    /**
     * Across processes the receiver gets an ArrayList rebuilt from the parcel, so elements must be
     * types Parcel.writeList can write. In the same process the caller's own list is passed
     * straight through.
     */
    void setIPList(List ipList) throws RemoteException;

    void use_ip_success(String thisIP, long last_use_time) throws RemoteException;

    void view_message(String message) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternalCallback {
        /**
         * Codes start at 1, which equals FIRST_CALL_TRANSACTION, so 1 through 7 all fall in the
         * range whose token onTransact enforces. The Proxy and onTransact must agree on every
         * value.
         */
        static final int TRANSACTION_another_use = 5;
        static final int TRANSACTION_ip_disable = 6;
        static final int TRANSACTION_ip_enable = 7;
        static final int TRANSACTION_manageClosed = 2;
        static final int TRANSACTION_setIPList = 1;
        static final int TRANSACTION_use_ip_success = 3;
        static final int TRANSACTION_view_message = 4;

        public Stub() {
            // Registering here is what lets queryLocalInterface on this binder return the object
            // itself, so in-process callers skip parcels entirely.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a binder whose local interface is of this type, it
         * returns that object so calls run as direct method calls. Otherwise it wraps the binder
         * in a new Proxy.
         */
        public static IOpenVPNServiceInternalCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof IOpenVPNServiceInternalCallback)) ? new Proxy(iBinder) : (IOpenVPNServiceInternalCallback) localInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // Stub is itself the Binder, so it returns itself rather than a wrapped object.
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transactions must carry the interface token; system codes such as the
            // interface query below arrive without one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // The interface query asks for the descriptor and is answered before the switch,
            // since it carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Each case reads arguments in exactly the order the matching Proxy method wrote them.
            // Nothing is written to reply, since every Proxy call is one-way.
            switch (code) {
                case TRANSACTION_setIPList:
                    // getClass() yields the concrete subclass, so its class loader is used to
                    // resolve any element types inside the list.
                    setIPList(data.readArrayList(getClass().getClassLoader()));
                    return true;
                case TRANSACTION_manageClosed:
                    manageClosed();
                    return true;
                case TRANSACTION_use_ip_success:
                    // The string comes first and the long second, matching the write order in
                    // Proxy.use_ip_success.
                    use_ip_success(data.readString(), data.readLong());
                    return true;
                case TRANSACTION_view_message:
                    view_message(data.readString());
                    return true;
                case TRANSACTION_another_use:
                    another_use(data.readString(), data.readString());
                    return true;
                case TRANSACTION_ip_disable:
                    ip_disable(data.readString(), data.readString());
                    return true;
                case TRANSACTION_ip_enable:
                    ip_enable(data.readString());
                    return true;
                default:
                    // Any code not listed falls back to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IOpenVPNServiceInternalCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not part of the interface; it reports the same token each call writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
            public void setIPList(List list) throws RemoteException {
                // Parcels come from a shared pool, so the finally block returns this one even when
                // transact throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeList(list);
                    // A one-way call returns at once without waiting for the receiver, no reply
                    // parcel is passed, and exceptions thrown by the receiver never reach this
                    // caller. Every method here is sent this way.
                    this.mRemote.transact(Stub.TRANSACTION_setIPList, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
            public void manageClosed() throws RemoteException {
                // Carries only the interface token, because the call has no arguments.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_manageClosed, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
            public void use_ip_success(String thisIP, long last_use_time) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here fixes the read order in onTransact: the string, then
                    // the long.
                    data.writeString(thisIP);
                    data.writeLong(last_use_time);
                    this.mRemote.transact(Stub.TRANSACTION_use_ip_success, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
            public void view_message(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    this.mRemote.transact(Stub.TRANSACTION_view_message, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
            public void another_use(String thisIP, String computer) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // another_use and ip_disable write the same two-string layout, so the receiver
                    // tells them apart by transaction code alone.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(thisIP);
                    data.writeString(computer);
                    this.mRemote.transact(Stub.TRANSACTION_another_use, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
            public void ip_disable(String thisIP, String computer) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(thisIP);
                    data.writeString(computer);
                    this.mRemote.transact(Stub.TRANSACTION_ip_disable, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
            public void ip_enable(String thisIP) throws RemoteException {
                // A single string follows the token, read back by one readString in onTransact.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(thisIP);
                    this.mRemote.transact(Stub.TRANSACTION_ip_enable, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }

    /**
     * Every method returns without effect and asBinder gives null, so this object has no Binder of
     * its own and receives no transactions.
     */
    class Default implements IOpenVPNServiceInternalCallback {
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }

        @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
        public void another_use(String thisIP, String computer) throws RemoteException {
        }

        @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
        public void ip_disable(String thisIP, String computer) throws RemoteException {
        }

        @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
        public void ip_enable(String thisIP) throws RemoteException {
        }

        @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
        public void manageClosed() throws RemoteException {
        }

        @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
        public void setIPList(List ipList) throws RemoteException {
        }

        @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
        public void use_ip_success(String thisIP, long last_use_time) throws RemoteException {
        }

        @Override // net.caldenor.app.core.IOpenVPNServiceInternalCallback
        public void view_message(String message) throws RemoteException {
        }
    }
}
