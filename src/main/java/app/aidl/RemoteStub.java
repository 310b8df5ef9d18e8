/*
 * Server side of a Binder interface. Transactions in the user call range have their interface
 * token checked and then go to the subclass's dispatchTransaction, while codes above that range
 * are offered to Binder's own handling first.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) return true;
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        // A system code that Binder does not handle also reaches dispatchTransaction, without a
        // token check.
        return dispatchTransaction(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }
}
