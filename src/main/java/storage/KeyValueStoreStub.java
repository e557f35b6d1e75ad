/*
 * Receives Binder calls for the shared key-value store service and maps each transaction code to a
 * get, put or validity check. Each case enforces the interface descriptor and consults
 * isCallerTrusted before touching stored data. Results are written back in a fixed layout: the
 * no-exception marker, then either a presence flag with a Value parcel or a single int. Every case
 * casts this to KeyValueStoreImpl to reach the service, so a subclass must be one.
 */
package storage;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreService;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreService.KeyValueStoreImpl;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

public abstract class KeyValueStoreStub extends Binder implements IInterface {

    public KeyValueStoreStub() {
        // Registering the descriptor lets queryLocalInterface return this object to callers in the
        // same process.
        attachInterface(this, "com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                // Answers with the descriptor so a client can confirm which interface it reached.
                reply.writeString("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                return true;
            }
            case TRANSACTION_Get: {
                data.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                String key = data.readString();
                KeyValueStoreImpl impl = (KeyValueStoreImpl) this;
                // Values are only returned to permitted callers
                Value result =
                        SharedKeyValueStoreService.isCallerTrusted(impl.service) ? impl.get(key) : null;
                reply.writeNoException();
                if ((result != null)) {
                    // The flag 1 tells the client a Value parcel follows; 0 means none.
                    reply.writeInt(1);
                    result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_Put: {
                data.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                String key = data.readString();
                Value value;
                // Mirrors the presence flag written by the client: nonzero means a Value parcel
                // follows, a Token parcel for the remember-me token.
                if ((0 != data.readInt())) {
                    value = "remember_me_token".equals(key) ? com.ralnevan.android.utils.apptoappsso.Token.CREATOR.createFromParcel(data)
                            : Value.CREATOR.createFromParcel(data);
                } else {
                    value = null;
                }
                KeyValueStoreImpl impl = (KeyValueStoreImpl) this;
                // Writes go through a new KeyValueStoreManager on the application context, so the
                // value reaches whichever stores handle the key.
                KeyValueStoreManager manager = new KeyValueStoreManager(impl.service.getApplicationContext());
                // Values are only stored for permitted callers
                if (SharedKeyValueStoreService.isCallerTrusted(impl.service)) {
                    manager.put(key, value);
                }
                // The reply carries no result, so a rejected put looks the same to the client as
                // an accepted one.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_IsValid: {
                data.enforceInterface("com.ralnevan.android.utils.sharedkeyvaluestore.ISharedKeyValueStoreService");
                String key = data.readString();
                KeyValueStoreImpl impl = (KeyValueStoreImpl) this;
                // get() is skipped entirely for callers that are not allowed; no value is not valid.
                Value value = SharedKeyValueStoreService.isCallerTrusted(impl.service) ? impl.get(key) : null;
                boolean result = value != null && value.isValid();
                reply.writeNoException();
                // The answer is one int: 1 for a present, valid value, otherwise 0.
                reply.writeInt((result ? 1 : 0));
                return true;
            }
        }
        // Unknown codes fall through to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
    }

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION, so the client proxy must number Get, Put and
     * IsValid the same way.
     */
    static final int TRANSACTION_Get = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_Put = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_IsValid = (IBinder.FIRST_CALL_TRANSACTION + 2);
}
