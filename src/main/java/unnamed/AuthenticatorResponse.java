/*
 * Receives the result of an account-authenticator request over Binder. A remote caller sends
 * transaction codes, and the stub unpacks each parcel and passes it to onResult or onError, which
 * a subclass implements. The stub registers itself under the
 * android.accounts.IAccountAuthenticatorResponse descriptor. Every callback code first checks that
 * the incoming parcel carries that same descriptor.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthenticatorResponse extends IInterface {
    void onError(int i, String str) throws RemoteException;

    void onResult(Bundle bundle) throws RemoteException;

    public static abstract class AuthenticatorResponseStub extends Binder implements AuthenticatorResponse {
        public AuthenticatorResponseStub() {
            attachInterface(this, "android.accounts.IAccountAuthenticatorResponse");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("android.accounts.IAccountAuthenticatorResponse");
                    Bundle bundle;
                    // A leading int flags whether a Bundle follows. Zero means the sender wrote
                    // null, so no Bundle is read and onResult receives null.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }
                    onResult(bundle);
                    return true;
                }
                // Code 2 is acknowledged after the descriptor check without calling either
                // callback.
                case 2: {
                    data.enforceInterface("android.accounts.IAccountAuthenticatorResponse");
                    return true;
                }
                case 3: {
                    data.enforceInterface("android.accounts.IAccountAuthenticatorResponse");
                    onError(data.readInt(), data.readString());
                    return true;
                }
                // Answers a descriptor query by writing the descriptor string into the reply.
                case 1598968902: {
                    reply.writeString("android.accounts.IAccountAuthenticatorResponse");
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
