/*
 * Declares a binder interface for starting, continuing and cancelling a sub-authentication. Each
 * call carries a SubAuthCallback binder, two or three strings, and in two calls a Bundle plus an
 * AmazonAccountAuthenticator binder. The Stub constructor attaches the interface to itself, so
 * asInterface hands local callers the object directly and wraps remote binders in a Proxy. Proxy
 * methods write arguments in the order that onTransact reads them under codes 1 to 3. When
 * transact reports a code as unhandled and a default is set, the call goes to the shared
 * defaultImpl.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SubAuthenticator extends IInterface
{
	void startSubAuth(SubAuthCallback callback, String appName, String accountId, String subAuth, Bundle extras, AmazonAccountAuthenticator amazonAccountAuthenticator) throws RemoteException;

	void cancelRequest(SubAuthCallback callback, String appName, String accountId) throws RemoteException;

	void continueSubAuth(SubAuthCallback callback, String appName, String accountId, String subAuth, Bundle settings, AmazonAccountAuthenticator amazonAccountAuthenticator) throws RemoteException;

	public abstract static class Stub extends Binder implements SubAuthenticator
	{
		/**
		 * attachInterface registers this object under the descriptor. A later queryLocalInterface
		 * on it then returns this object, letting asInterface skip the Proxy for in-process
		 * callers.
		 */
		public Stub()
		{
			this.attachInterface(this, "com.amazon.dcp.sso.ISubAuthenticator");
		}

		public static SubAuthenticator getDefaultImpl()
		{
			return Stub.Proxy.defaultImpl;
		}

		/**
		 * A null binder yields null. A local binder already implementing SubAuthenticator is cast
		 * and returned, and anything else gets a fresh Proxy.
		 */
		public static SubAuthenticator asInterface(IBinder binder)
		{
			if (binder == null)
			{
				return null;
			}

			IInterface localInterface = binder.queryLocalInterface("com.amazon.dcp.sso.ISubAuthenticator");
			if (localInterface != null && localInterface instanceof SubAuthenticator)
			{
				return (SubAuthenticator) localInterface;
			}

			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder()
		{
			// The Stub is itself the Binder, so it returns itself when written into a parcel.
			return this;
		}

		/**
		 * The callback binder is always read first, ahead of the strings, because every Proxy
		 * method writes it first.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			String accountId;
			SubAuthCallback tokenPrime;
			Bundle callback;

			switch (code)
			{
				// Replies to the descriptor query with this interface's descriptor string.
				case 1598968902:
					reply.writeString("com.amazon.dcp.sso.ISubAuthenticator");
					return true;
				case 1:
					data.enforceInterface("com.amazon.dcp.sso.ISubAuthenticator");
					tokenPrime = SubAuthCallback.Stub.asInterface(data.readStrongBinder());
					String appName = data.readString();
					accountId = data.readString();
					String tem2 = data.readString();
					// A Bundle follows only when the flag is nonzero. With a 0 flag the bundle is
					// null and the next field read is the authenticator binder.
					if (data.readInt() != 0)
					{
						callback = Bundle.CREATOR.createFromParcel(data);
					}
					else
					{
						callback = null;
					}

					// The authenticator binder is read inline as the last argument, after the
					// Bundle, and wrapped through AmazonAccountAuthenticator.Stub so a local or
					// proxied instance is passed on.
					this.startSubAuth(
							tokenPrime,
							appName,
							accountId,
							tem2,
							callback,
							AmazonAccountAuthenticator.Stub.asInterface(data.readStrongBinder())
					);
					reply.writeNoException();

					return true;
				case 2:
					data.enforceInterface("com.amazon.dcp.sso.ISubAuthenticator");
					tokenPrime = SubAuthCallback.Stub.asInterface(data.readStrongBinder());
					accountId = data.readString();
					String value = data.readString();
					// Reads two strings after the callback, matching the two strings cancelRequest
					// writes.
					this.cancelRequest(tokenPrime, accountId, value);
					reply.writeNoException();
					return true;
				case 3:
					data.enforceInterface("com.amazon.dcp.sso.ISubAuthenticator");
					tokenPrime = SubAuthCallback.Stub.asInterface(data.readStrongBinder());
					accountId = data.readString();
					String temp1 = data.readString();
					String temp2 = data.readString();
					// Uses the same Bundle presence flag as code 1, so start and continue share
					// one layout.
					if (data.readInt() != 0)
					{
						callback = Bundle.CREATOR.createFromParcel(data);
					}
					else
					{
						callback = null;
					}

					this.continueSubAuth(
							tokenPrime,
							accountId,
							temp1,
							temp2,
							callback,
							AmazonAccountAuthenticator.Stub.asInterface(data.readStrongBinder())
					);
					reply.writeNoException();
					return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

		static final class Proxy implements SubAuthenticator
		{
			/**
			 * Fallback shared by all proxies of this interface; it stays null unless assigned.
			 */
			public static SubAuthenticator defaultImpl;
			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public final void startSubAuth(SubAuthCallback callback, String appName,
			                         String accountId, String subAuth, Bundle extras,
			                         AmazonAccountAuthenticator amazonAccountAuthenticator)
					throws RemoteException
			{
				// Both parcels are returned to the pool in finally, including when readException
				// rethrows a remote exception.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try
				{
					data.writeInterfaceToken("com.amazon.dcp.sso.ISubAuthenticator");

					// A null callback is sent as a null binder, and the receiving side's
					// asInterface turns it back into null.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					data.writeString(appName);
					data.writeString(accountId);
					data.writeString(subAuth);

					// Writes 1 and then the bundle, or only 0, which is the flag that onTransact
					// checks before unparceling a Bundle.
					if (extras != null)
					{
						data.writeInt(1);
						extras.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}

					data.writeStrongBinder(
							amazonAccountAuthenticator != null ? amazonAccountAuthenticator.asBinder() : null
					);

					boolean settings = this.remote.transact(1, data, reply, 0);

					// A handled code, or the absence of any default, means the reply is read here.
					// The fallback is used only when the remote did not handle the code and a
					// default exists.
					if (settings || Stub.getDefaultImpl() == null)
					{
						reply.readException();
						return;
					}

					Stub.getDefaultImpl().startSubAuth(callback, appName, accountId, subAuth, extras, amazonAccountAuthenticator);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final IBinder asBinder()
			{
				return this.remote;
			}

			@Override
			public final void cancelRequest(SubAuthCallback callback, String appName, String accountId)
					throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try
				{
					data.writeInterfaceToken("com.amazon.dcp.sso.ISubAuthenticator");
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					data.writeString(appName);
					data.writeString(accountId);

					boolean settings = this.remote.transact(2, data, reply, 0);

					// Uses the same rule as startSubAuth: the reply is inspected unless the code
					// went unhandled and a fallback is available.
					if (settings || Stub.getDefaultImpl() == null)
					{
						reply.readException();
						return;
					}

					Stub.getDefaultImpl().cancelRequest(callback, appName, accountId);
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public final void continueSubAuth(SubAuthCallback callback, String appName,
			                            String accountId, String subAuth, Bundle settings,
			                            AmazonAccountAuthenticator amazonAccountAuthenticator)
					throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try
				{
					data.writeInterfaceToken("com.amazon.dcp.sso.ISubAuthenticator");
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					data.writeString(appName);
					data.writeString(accountId);
					data.writeString(subAuth);

					if (settings != null)
					{
						data.writeInt(1);
						settings.writeToParcel(data, 0);
					}
					else
					{
						data.writeInt(0);
					}

					data.writeStrongBinder(amazonAccountAuthenticator != null ? amazonAccountAuthenticator.asBinder() : null);

					boolean rev = this.remote.transact(3, data, reply, 0);

					// The condition is written inverted here, but it selects the same branches as
					// in the two methods above.
					if (!rev && Stub.getDefaultImpl() != null)
					{
						Stub.getDefaultImpl().continueSubAuth(callback, appName, accountId, subAuth, settings, amazonAccountAuthenticator);
					}
					else
					{
						reply.readException();
					}
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
