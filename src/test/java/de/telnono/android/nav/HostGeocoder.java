package de.telnono.android.nav;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's geocoder (a device asks its location provider's server): answers
 * android.location.Geocoder from the geocoding stand-in on loopback (through the JVM proxy that
 * standin.StandIn sets). Registered for all tests in robolectric.properties.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
		return ask("latlng=" + lat + "," + lng, max);
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) throws IOException {
		// The name is URL-encoded; the coordinates in getFromLocation are plain numbers and go in
		// unencoded.
		return ask("address=" + URLEncoder.encode(name, "UTF-8"), max);
	}

	private static List<Address> ask(String query, int max) throws IOException {
		List<Address> out = new ArrayList<>();
		try (InputStream in = new URL("http://maps.google.com/maps/api/geocode/json?" + query + "&sensor=true").openStream()) {
			JSONArray results = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("results");
			// Stops at max addresses even if the reply holds more; a reply with no results gives
			// an empty list.
			for (int i = 0; i < results.length() && out.size() < max; i++) {
				JSONObject r = results.getJSONObject(i), loc = r.getJSONObject("geometry").getJSONObject("location");
				Address a = new Address(Locale.ENGLISH);
				a.setAddressLine(0, r.getString("formatted_address"));
				a.setLatitude(loc.getDouble("lat"));
				a.setLongitude(loc.getDouble("lng"));
				out.add(a);
			}
		} catch (org.json.JSONException e) {
			// Malformed JSON is rethrown as IOException, the one checked exception Geocoder's
			// lookups declare.
			throw new IOException(e);
		}
		return out;
	}
}
