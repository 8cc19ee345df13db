/*
 * Stores the collection state and collection id in the collector preferences behind one shared
 * instance. Every read goes to the preferences, so the values are not cached in this object.
 */
package sdk.collector.core.measurement.state;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

import app.telephony.util.PrefsProvider;

/**
 * Data-collection state: -1 disabled, 0 stopped, 1-4 active; kept in the collector preferences.
 */
public class CollectionState {
    private static final CollectionState INSTANCE = new CollectionState();

    public static CollectionState getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return PrefsProvider.instance.getPreferences();
    }

    public int getState() {
        return prefs().getInt("collection_state", 0);
    }

    public synchronized void setState(int state) {
        SharedPreferences.Editor editor = prefs().edit().putInt("collection_state", state);
        // getState still returns the stored old value here, because the editor has not been
        // applied. So a new id is made only on a move from 0 or below into 1-4: going from 0 to 2
        // creates an id, and going from 2 to 3 keeps the old one.
        if (getState() <= 0 && state >= 1 && state <= 4) {
            editor.putString("collection_id", System.currentTimeMillis() + "-" + UUID.randomUUID());
        }
        editor.apply();
    }

    public String getId() {
        return prefs().getString("collection_id", "");
    }

    public boolean isPackageInstalled(String pkg, PackageManager pm) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isEnabled() {
        int state = getState();
        // Only 1 to 4 count as enabled; 0, negatives and values above 4 do not.
        return state >= 1 && state <= 4;
    }
}
