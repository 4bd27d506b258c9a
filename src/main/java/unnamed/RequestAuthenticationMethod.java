/*
 * Declares a binder interface for request-signing and authentication calls, laid out the same way
 * as the account authenticator interface. Stub.asInterface returns either the local object or a
 * Proxy. Each Proxy method writes its arguments under one of the codes 1 to 6, and Stub.onTransact
 * decodes them in the same order and dispatches to the implementation. Four calls return an
 * AuthenticationResult, which crosses the boundary as a presence int followed by the parcelled
 * object. The other two return a String. A Proxy whose code goes unhandled by the remote side
 * delegates to the shared static defaultImpl.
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

public interface RequestAuthenticationMethod extends IInterface
{
	AuthenticationResult signRequest(String mapKey1, String mapKey2, String x,
			Uri uri, String mapKey3, Map parameters,
			byte[] b) throws RemoteException;

	AuthenticationResult authenticateWithKey(String mapKey1, String mapKey2,
			String x, byte[] b) throws RemoteException;

	String computeSignature(String mapKey1, String mapKey2) throws RemoteException;

	AuthenticationResult authenticateRequest(String mapKey1, String mapKey2, Uri uri,
			String mapKey3, Map parameters, byte[] b) throws RemoteException;

	AuthenticationResult authenticateWithToken(String mapKey1, String mapKey2,
			byte[] b) throws RemoteException;

	String getSigningKey(String mapKey1) throws RemoteException;

	public abstract static class Stub extends Binder implements
			RequestAuthenticationMethod
	{
		/**
		 * Reads the static fallback from Proxy. It stays null until assigned, and Proxy methods
		 * use it only after an unhandled transact.
		 */
		public static RequestAuthenticationMethod getDefaultImpl()
		{
			return Stub.Proxy.defaultImpl;
		}

		/**
		 * Returns null for a null binder. Returns the object directly when it is local and
		 * implements this interface, so in-process calls carry no parcel cost. Otherwise it
		 * returns a new Proxy.
		 */
		public static RequestAuthenticationMethod asInterface(IBinder binder)
		{
			if (binder == null) return null;
			IInterface localInterface = binder.queryLocalInterface(
					"com.amazon.dcp.sso.IRequestAuthenticationMethod");
			if (localInterface != null
					&& localInterface instanceof RequestAuthenticationMethod)
			{
				return (RequestAuthenticationMethod) localInterface;
			}
			return new Proxy(binder);
		}

		/**
		 * The field order in each case is the wire format shared with the Proxy method of the same
		 * code. Changing one side without the other misreads every later field.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			switch (code)
			{
				// Replies to the descriptor query with this interface's descriptor string.
				case 1598968902:
					reply.writeString(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					return true;
				case 1:
					String mapKey0;
					String string1;
					AuthenticationResult result0;
					// Verifies that the leading interface token matches this descriptor before any
					// argument is read.
					data.enforceInterface(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					mapKey0 = data.readString();
					string1 = data.readString();
					String string2 = data.readString();
					// Presence flag for the Uri: a nonzero value means a parcelled Uri follows,
					// and 0 means null with nothing else to read.
					Uri uri = data.readInt() != 0
							? Uri.CREATOR.createFromParcel(data) : null;
					String string4 = data.readString();
					// Map values are unparceled with this class's loader, paired with the writeMap
					// call on the Proxy side.
					HashMap map0 = data.readHashMap(
							this.getClass().getClassLoader());
					byte[] array0 = data.createByteArray();
					result0 = this.signRequest(mapKey0, string1, string2,
							uri, string4, map0, array0);
					// The no-exception header is written first. The Proxy calls readException and
					// only then reads the result flag.
					reply.writeNoException();
					// A null result is encoded as a single 0, and a present one as 1 followed by
					// its fields. The Proxy reverses this with its readInt check.
					if (result0 != null)
					{
						reply.writeInt(1);
						result0.writeToParcel(reply, 1);
					}
					else reply.writeInt(0);
					return true;
				case 2:
					data.enforceInterface(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					mapKey0 = data.readString();
					string1 = data.readString();
					String string3 = data.readString();
					// The byte array is read inline as the last argument, which matches the Proxy
					// writing it after the three strings.
					result0 = this.authenticateWithKey(
							mapKey0, string1, string3,
							data.createByteArray());
					reply.writeNoException();
					if (result0 != null)
					{
						reply.writeInt(1);
						result0.writeToParcel(reply, 1);
					}
					else reply.writeInt(0);
					return true;
				case 3:
					data.enforceInterface(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					mapKey0 = data.readString();
					string1 = data.readString();
					// The first string variable is reused to carry the returned signature back
					// into the reply.
					mapKey0 = this.computeSignature(mapKey0, string1);
					reply.writeNoException();
					reply.writeString(mapKey0);
					return true;
				case 4:
					data.enforceInterface(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					mapKey0 = data.readString();
					string1 = data.readString();
					// Same layout as code 1 but without the third string: two strings, the Uri
					// flag and Uri, one string, the map, then the bytes.
					Uri uri1 = data.readInt()
							!= 0 ? Uri.CREATOR.createFromParcel(data) : null;
					String string0 = data.readString();
					HashMap map1 = data.readHashMap(
							this.getClass().getClassLoader());
					byte[] array1 = data.createByteArray();
					result0 = this.authenticateRequest(mapKey0, string1,
							uri1, string0, map1, array1);
					reply.writeNoException();
					if (result0 != null)
					{
						reply.writeInt(1);
						result0.writeToParcel(reply, 1);
					}
					else reply.writeInt(0);
					return true;
				case 5:
					data.enforceInterface(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					mapKey0 = data.readString();
					string1 = data.readString();
					// Reads two strings and then the bytes, matching what authenticateWithToken
					// writes.
					result0 = this.authenticateWithToken(mapKey0, string1,
							data.createByteArray());
					reply.writeNoException();
					if (result0 != null)
					{
						reply.writeInt(1);
						result0.writeToParcel(reply, 1);
					}
					else reply.writeInt(0);
					return true;
				case 6:
					data.enforceInterface(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					mapKey0 = data.readString();
					// Returns a single string after the exception header, read by the Proxy with
					// readString.
					mapKey0 = this.getSigningKey(mapKey0);
					reply.writeNoException();
					reply.writeString(mapKey0);
					return true;
			}
			return super.onTransact(code, data,
					reply, flags);
		}

		static final class Proxy implements RequestAuthenticationMethod
		{
			/**
			 * Process-wide fallback shared by every Proxy of this interface; it is consulted only
			 * when transact returns false.
			 */
			public static RequestAuthenticationMethod defaultImpl;
			private IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public final AuthenticationResult signRequest(String mapKey1,
					String mapKey2, String x, Uri uri, String mapKey3,
					Map parameters, byte[] b) throws RemoteException
			{
				// Pooled parcels are returned to the pool in finally, so an exception from
				// transact or readException does not leak them.
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					parcelData.writeString(mapKey1);
					parcelData.writeString(mapKey2);
					parcelData.writeString(x);
					// Writes 1 and then the Uri, or just 0 for null, matching the flag check in
					// onTransact code 1.
					if (uri != null)
					{
						parcelData.writeInt(1);
						uri.writeToParcel(parcelData, 0);
					}
					else parcelData.writeInt(0);
					parcelData.writeString(mapKey3);
					parcelData.writeMap(parameters);
					parcelData.writeByteArray(b);
					// An unhandled code, together with a set default, sends the call to the
					// fallback with the original arguments. Otherwise the reply is decoded here.
					if (!this.remote.transact(1,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().signRequest(mapKey1, mapKey2, x, uri,
								mapKey3, parameters, b);
					}
					// Surfaces any exception that the remote implementation recorded in the reply
					// header.
					parcelReturned.readException();

					// A flag of 0 gives null; a nonzero flag means an AuthenticationResult follows
					// and is rebuilt through its CREATOR.
					AuthenticationResult result =
							parcelReturned.readInt() != 0
									? AuthenticationResult.CREATOR.createFromParcel(
									parcelReturned) : null;

					return result;
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final AuthenticationResult authenticateWithKey(String mapKey1,
					String mapKey2, String x, byte[] b) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					parcelData.writeString(mapKey1);
					parcelData.writeString(mapKey2);
					parcelData.writeString(x);
					// The bytes go last, after the three strings, in the order onTransact code 2
					// reads them.
					parcelData.writeByteArray(b);
					if (!this.remote.transact(2,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().authenticateWithKey(mapKey1, mapKey2,
								x, b);
					}
					parcelReturned.readException();

					AuthenticationResult result =
							parcelReturned.readInt() != 0
									? AuthenticationResult.CREATOR.createFromParcel(
									parcelReturned)
									: null;

					return result;
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final String computeSignature(String mapKey1, String mapKey2)
					throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					parcelData.writeString(mapKey1);
					parcelData.writeString(mapKey2);
					if (!this.remote.transact(3,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().computeSignature(mapKey1, mapKey2);
					}
					// Only after the exception header has been consumed does the next readString
					// return the signature.
					parcelReturned.readException();
					return parcelReturned.readString();
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final AuthenticationResult authenticateRequest(String mapKey1,
					String mapKey2, Uri uri, String mapKey3, Map parameters,
					byte[] b) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					parcelData.writeString(mapKey1);
					parcelData.writeString(mapKey2);
					// The same Uri presence encoding as signRequest. Here it follows the two
					// leading strings directly, because this call has no third string.
					if (uri != null)
					{
						parcelData.writeInt(1);
						uri.writeToParcel(parcelData, 0);
					}
					else parcelData.writeInt(0);
					parcelData.writeString(mapKey3);
					parcelData.writeMap(parameters);
					parcelData.writeByteArray(b);
					if (!this.remote.transact(4, parcelData, parcelReturned,
							0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().authenticateRequest(mapKey1, mapKey2, uri,
								mapKey3, parameters, b);
					}
					parcelReturned.readException();

					AuthenticationResult result =
							parcelReturned.readInt() != 0
									? AuthenticationResult.CREATOR.createFromParcel(
									parcelReturned)
									: null;

					return result;
				}
				finally
				{
					parcelReturned.recycle();
					parcelData.recycle();
				}
			}

			@Override
			public final AuthenticationResult authenticateWithToken(String mapKey1,
					String mapKey2, byte[] b) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					parcelData.writeString(mapKey1);
					parcelData.writeString(mapKey2);
					parcelData.writeByteArray(b);

					// Keeping the transact result in a local allows the check for whether the
					// remote handled code 5, in which case it did not, so the call is retried on
					// the fallback implementation.
					boolean ret = this.remote.transact(5,
							parcelData, parcelReturned, 0);

					if(!ret &&Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().authenticateWithToken(mapKey1, mapKey2, b);
					}
					
					parcelReturned.readException();

					// Decodes the optional result the same way as the other result-returning
					// calls: presence int first, then the object.
					AuthenticationResult result =
							parcelReturned.readInt() != 0
									? AuthenticationResult.CREATOR.createFromParcel(
									parcelReturned)
									: null;

					return result;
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
				// Hands back the wrapped remote binder, so this proxy can be parcelled again as a
				// binder.
				return this.remote;
			}

			@Override
			public final String getSigningKey(String mapKey1) throws RemoteException
			{
				Parcel parcelData = Parcel.obtain();
				Parcel parcelReturned = Parcel.obtain();
				try
				{
					parcelData.writeInterfaceToken(
							"com.amazon.dcp.sso.IRequestAuthenticationMethod");
					parcelData.writeString(mapKey1);
					if (!this.remote.transact(6,
							parcelData, parcelReturned, 0) && Stub.getDefaultImpl() != null)
					{
						return Stub.getDefaultImpl().getSigningKey(mapKey1);
					}
					parcelReturned.readException();
					// The signing key string is read after the exception header, matching the
					// writes in onTransact code 6.
					return parcelReturned.readString();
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
