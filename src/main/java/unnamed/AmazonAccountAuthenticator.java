/*
 * Declares a binder interface for account authentication and session calls, with a Stub that
 * unpacks incoming transactions and a Proxy that packs outgoing ones. A caller turns an IBinder
 * into this interface with Stub.asInterface. In the same process it gets the local object;
 * otherwise it gets a Proxy that writes each call into a Parcel under a fixed transaction code.
 * The Stub's onTransact reads the arguments back in the same order and calls the concrete
 * implementation. When the remote side does not handle a code, a Proxy falls back to the static
 * defaultImpl if one has been set.
 */
package unnamed;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface AmazonAccountAuthenticator extends IInterface
{
	void startAuthentication(Uri uri, String mapKey, Map parameters, byte[] b,
			IWebserviceCallback callback) throws RemoteException;

	void storeAccountData(String mapKey, String value) throws RemoteException;

	String getAuthToken(String mapKey) throws RemoteException;

	void removeAccount(String mapKey) throws RemoteException;

	void clearSession(String mapKey) throws RemoteException;

	public abstract static class Stub extends Binder implements
			AmazonAccountAuthenticator
	{
		/**
		 * Returns whatever has been assigned to Proxy.defaultImpl, which is null until some code
		 * sets it; each Proxy method consults it only when transact reports the code as unhandled.
		 */
		public static AmazonAccountAuthenticator getDefaultImpl()
		{
			return Stub.Proxy.defaultImpl;
		}

		/**
		 * Null in gives null out. If the binder lives in this process and has this descriptor
		 * attached, queryLocalInterface returns the object itself, so calls skip parceling. Any
		 * other binder is wrapped in a new Proxy.
		 */
		public static AmazonAccountAuthenticator asInterface(IBinder binder)
		{
			if (binder == null) return null;
			IInterface localInterface = binder.queryLocalInterface(
					"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
			if (localInterface != null
					&& localInterface instanceof AmazonAccountAuthenticator)
			{
				return (AmazonAccountAuthenticator) localInterface;
			}
			return new Proxy(binder);
		}

		/**
		 * Each numbered case must read fields in exactly the order the matching Proxy method
		 * writes them, since a Parcel is a plain sequential stream. Codes not listed fall through
		 * to Binder's default handling.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			switch (code)
			{
				// Answers the descriptor query by writing the descriptor string, so a peer can
				// check which interface this binder serves.
				case 1598968902:
					reply.writeString(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					return true;
				case 1:
					String mapKey0;
					// Checks the interface token that the Proxy wrote first, rejecting a parcel
					// that was packed for a different interface.
					data.enforceInterface(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					// A leading int flags whether a Uri follows. For example, a Proxy given a null
					// uri writes 0, so this reads 0, yields null and consumes no Uri bytes, which
					// keeps the later reads aligned.
					Uri uri = data.readInt() != 0
							? Uri.CREATOR.createFromParcel(data) : null;
					String accountId = data.readString();
					// The map's values are unparceled with this class's class loader, so any
					// custom value types must be loadable from it.
					HashMap map0 = data.readHashMap(
							this.getClass().getClassLoader());
					byte[] array0 = data.createByteArray();
					// The callback arrives as a raw binder and is wrapped again, either as a local
					// object or as a proxy to the caller's process.
					IWebserviceCallback callback = IWebserviceCallback.Stub
							.asInterface(data.readStrongBinder());
					this.startAuthentication(uri, accountId, map0, array0,
							callback);
					// The no-exception header goes ahead of any result, because the Proxy reads it
					// with readException before reading a return value.
					reply.writeNoException();
					return true;
				case 2:
					data.enforceInterface(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					mapKey0 = data.readString();
					String string0 = data.readString();
					this.storeAccountData(mapKey0, string0);
					reply.writeNoException();
					return true;
				case 3:
					data.enforceInterface(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					mapKey0 = data.readString();
					// The variable is reused to hold the returned token, which is then written
					// after the exception header.
					mapKey0 = this.getAuthToken(mapKey0);
					reply.writeNoException();
					reply.writeString(mapKey0);
					return true;
				case 4:
					data.enforceInterface(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					mapKey0 = data.readString();
					this.removeAccount(mapKey0);
					reply.writeNoException();
					return true;
				case 5:
					data.enforceInterface(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					mapKey0 = data.readString();
					this.clearSession(mapKey0);
					reply.writeNoException();
					return true;
			}
			return super.onTransact(code, data,
					reply, flags);
		}

		static final class Proxy implements AmazonAccountAuthenticator
		{
			/**
			 * Process-wide fallback shared by every Proxy instance; it is used only when transact
			 * returns false.
			 */
			public static AmazonAccountAuthenticator defaultImpl;
			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public final void startAuthentication(Uri uri, String mapKey,
					Map parameters, byte[] b,
					IWebserviceCallback callback) throws RemoteException
			{
				// Both parcels come from the platform pool and are handed back in the finally
				// block, even when transact or readException throws.
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					// The 1/0 presence flag mirrors the read in onTransact; dropping it would
					// shift every following field.
					if (uri != null)
					{
						parcelData.writeInt(1);
						uri.writeToParcel(parcelData, 0);
					}
					else parcelData.writeInt(0);
					parcelData.writeString(mapKey);
					parcelData.writeMap(parameters);
					parcelData.writeByteArray(b);
					parcelData.writeStrongBinder(
							callback != null ? callback.asBinder() : null);
					// A false return means the remote did not handle this code. The call is then
					// sent to defaultImpl when one exists; otherwise the reply is checked as
					// usual.
					if (!this.remote.transact(1,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						Stub.getDefaultImpl().startAuthentication(uri, mapKey, parameters, b, callback);
						return;
					}
					// Rethrows on this side any exception that the remote implementation reported
					// through the reply header.
					parcelReturned.readException();
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final void storeAccountData(String mapKey, String value) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					parcelData.writeString(mapKey);
					parcelData.writeString(value);
					if (!this.remote.transact(2,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						Stub.getDefaultImpl().storeAccountData(mapKey, value);
						return;
					}
					parcelReturned.readException();
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final IBinder asBinder()
			{
				return this.remote;
			}

			@Override
			public final String getAuthToken(String mapKey) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					parcelData.writeString(mapKey);
					if (!this.remote.transact(3,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().getAuthToken(mapKey);
					}
					parcelReturned.readException();
					// The token is read only after readException has consumed the header. For
					// example, a reply holding header 0 and then the token string yields that
					// string.
					return parcelReturned.readString();
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final void removeAccount(String mapKey) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					parcelData.writeString(mapKey);
					if (!this.remote.transact(4,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						Stub.getDefaultImpl().removeAccount(mapKey);
						return;
					}
					parcelReturned.readException();
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final void clearSession(String mapKey) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IAmazonAccountAuthenticator");
					parcelData.writeString(mapKey);
					if (!this.remote.transact(5,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						Stub.getDefaultImpl().clearSession(mapKey);
						return;
					}
					parcelReturned.readException();
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}
		}
	}
}
