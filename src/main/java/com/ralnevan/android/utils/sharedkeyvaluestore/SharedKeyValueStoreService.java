/*
 * Bound service that exposes a key-value store to other apps over Binder. Each get creates a
 * KeyValueStoreManager on the application context and reads from it, but only when the calling
 * app's signature matches this app's. Other callers get a plain Value instead.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import storage.KeyValueStoreManager;
import storage.KeyValueStoreStub;

public class SharedKeyValueStoreService extends Service {
    public final KeyValueStoreStub binder = new KeyValueStoreImpl() {
        @Override
        public Value get(String key) {
            KeyValueStoreManager manager = new KeyValueStoreManager(SharedKeyValueStoreService.this.getApplicationContext());
            if (SharedKeyValueStoreService.isCallerTrusted(SharedKeyValueStoreService.this)) {
                return manager.get(key);
            }
            // A rejected caller receives a default Value with key "value" whose isValid returns
            // false, rather than an exception.
            return new Value();
        }
    };

    public abstract class KeyValueStoreImpl extends KeyValueStoreStub {
        public final SharedKeyValueStoreService service = SharedKeyValueStoreService.this;

        public abstract Value get(String key);
    }

    public static boolean isCallerTrusted(SharedKeyValueStoreService service) {

        // Outside a Binder transaction this returns this process's own uid, and then both uids are
        // the same.
        final int callerUid = Binder.getCallingUid();
        final int serviceUid = android.os.Process.myUid();

        return service.getApplicationContext().getPackageManager().checkSignatures(callerUid, serviceUid)
                == PackageManager.SIGNATURE_MATCH;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

}
