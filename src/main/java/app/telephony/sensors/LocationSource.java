package app.telephony.sensors;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class LocationSource
{
    protected final Set<LocationAware> listeners = new CopyOnWriteArraySet<>();

    public abstract DeviceLocation getLocation();

    public void addListener(LocationAware l) { listeners.add(l); }

    public void removeListener(LocationAware l) { listeners.remove(l); }

    protected void notifyListeners(DeviceLocation loc) {
        for (LocationAware l : listeners) l.onLocationChanged(loc);
    }
}
