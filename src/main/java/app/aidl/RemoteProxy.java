/*
 * Client side of a Binder interface. A subclass gets a request parcel already stamped with the
 * interface token, fills it, and sends it either as a two-way call or as a one-way call. A two-way
 * call rethrows any exception recorded in the reply. Both send paths recycle the request parcel,
 * so the caller must not use it after sending.
 */
package app.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Blocks until the remote side replies, and readException rethrows a remote failure here. The
     * finally block recycles both parcels even when transact or readException throws.
     */
    protected final void transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * The token is written first because the stub's enforceInterface checks it, so every request
     * must start from this parcel.
     */
    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** One-way call; always sent with transaction code 1. */
    protected final void transactOneway(int code, Parcel data) {
        // FLAG_ONEWAY with a null reply returns without waiting. A RemoteException is rethrown
        // unchecked, so callers need not declare it.
        try {
            try {
                binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                data.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T is unchecked, so the original exception propagates as it is.
        throw (T) thrown;
    }
}
