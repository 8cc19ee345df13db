/*
 * Base for location providers: subclasses supply getLocation and call notifyListeners with new
 * fixes. The copy-on-write set ignores duplicate listeners and lets a listener remove itself
 * during notification.
 */
package app.telephony.sensors;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class LocationSource
{
    protected final Set<LocationAware> listeners = new CopyOnWriteArraySet<>();

    public abstract DeviceLocation getLocation();

    public void addListener(LocationAware listener) { listeners.add(listener); }

    public void removeListener(LocationAware listener) { listeners.remove(listener); }

    protected void notifyListeners(DeviceLocation location) {
        for (LocationAware listener : listeners) listener.onLocationChanged(location);
    }
}
