/*
 * Client side of a Binder interface: holds the remote IBinder and its descriptor, builds request
 * parcels that start with that descriptor, and sends them to get the reply.
 */
package binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Helper handler for service calls.
 */
public class RemoteProxy implements IInterface {
	private final IBinder remote;
	private final String descriptor;

	protected RemoteProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	protected Parcel obtainRequestParcel() {
		Parcel data = Parcel.obtain();
		// The token lets the receiving stub check which interface the call is meant for.
		data.writeInterfaceToken(descriptor);
		return data;
	}

	/**
	 * Always recycles the data parcel. On success the caller owns the returned reply and must
	 * recycle it; on failure the reply is recycled here before the exception is rethrown.
	 */
	protected Parcel transactAndRead(int code, Parcel data) throws RemoteException {
		Parcel result = Parcel.obtain();
		try {
			remote.transact(code, data, result, 0);
			result.readException();
		} catch (RuntimeException | RemoteException e) {
			result.recycle();
			throw e;
		} finally {
			data.recycle();
		}
		return result;
	}
}
