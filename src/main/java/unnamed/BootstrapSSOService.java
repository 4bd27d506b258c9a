/*
 * Binder IPC contract with a single call, exchange, which sends an optional Bundle and returns an
 * optional Bundle. The nested stub is the receiving side: it decodes each incoming parcel, runs
 * the implementer's exchange, and writes the result back in the same layout of a presence flag
 * followed by the bundle.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.Nullable;

public interface BootstrapSSOService extends IInterface {

    @Nullable
    Bundle exchange(@Nullable Bundle input) throws RemoteException;

    abstract class BootstrapSSOStub extends Binder implements BootstrapSSOService {

        public BootstrapSSOStub() {
            // Registering the descriptor lets queryLocalInterface hand this object straight to
            // in-process callers, so they skip parcels.
            this.attachInterface(this, "com.amazon.identity.auth.device.bootstrapSSO.IBootstrapSSOService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // Throws if the parcel was written for a different interface descriptor.
                    data.enforceInterface("com.amazon.identity.auth.device.bootstrapSSO.IBootstrapSSOService");
                    // An int of 0 means the caller sent null; any other value means a Bundle
                    // follows.
                    final Bundle input = 0 != data.readInt() ?
                            android.os.Bundle.CREATOR.createFromParcel(data) : null;
                    final Bundle result = this.exchange(input);
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the bundle as a
                        // return value.
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                }
                // INTERFACE_TRANSACTION
                case 1598968902:
                    reply.writeString("com.amazon.identity.auth.device.bootstrapSSO.IBootstrapSSOService");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
