package de.telnono.android.nav;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's GPS status for an app that targets SDK 30: Robolectric at SDK 35 refuses the
 * GpsStatus calls that a device still serves such an app. Satellite counts come from the host.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
	static final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
	static int satellites;

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) throws Exception {
		GnssStatus.Builder b = new GnssStatus.Builder();
		for (int i = 1; i <= satellites; i++)
			b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30, 45, 90, true, true, true, false, 0, false, 0);
		Method create = GpsStatus.class.getDeclaredMethod("create", GnssStatus.class, int.class);
		create.setAccessible(true);
		return (GpsStatus) create.invoke(null, b.build(), 0);
	}

	public static void satellites(int count) {
		satellites = count;
		for (GpsStatus.Listener l : new ArrayList<GpsStatus.Listener>(listeners))
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
