/*
 * Service side of a Binder interface, registered under a descriptor; incoming app calls are
 * checked against that descriptor and then passed to onTransactInner, which subclasses override.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Helper handler for service calls.
 */
public class RemoteStub extends Binder implements IInterface {

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Codes above LAST_CALL_TRANSACTION are system calls handled by Binder. App codes first
		// have their interface token checked, which throws on a mismatch.
		boolean handled = code > LAST_CALL_TRANSACTION
				? super.onTransact(code, data, reply, flags)
				: false;
		if (code <= LAST_CALL_TRANSACTION) {
			data.enforceInterface(getInterfaceDescriptor());
		}
		return handled ? true : onTransactInner(code, data, reply, flags);
	}


    protected RemoteStub(String descriptor) {
		attachInterface(this, descriptor);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	protected boolean onTransactInner(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		return false;
	}
}
