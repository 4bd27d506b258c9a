/*
 * Keeps the application context and, on construction, creates a data store from the factory
 * registered as the system service named dcp_data_storage_factory.
 */
package unnamed;

import android.content.Context;

public class DataStorage {
    private static final String TAG = "uv";
    final Context appContext;
    private final DataStore storage;

    public DataStorage(Context c) {
        this.appContext = AppContext.from(c.getApplicationContext());
        this.storage = ((DataStorageFactory) this.appContext.getSystemService("dcp_data_storage_factory")).create();
    }
}
