/*
 * Answers imitations of the Google Geocoding, Directions (XML) and Places Nearby Search services,
 * Foursquare venue details and the Overpass interpreter from CSV tables and an OSM file, working
 * out distances, bearings and routes itself.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Google geocoding, Directions XML and Places stand-ins, worked out from stubs/data/addresses.csv
 * and places.csv, the Foursquare venue-details stand-in from venues.csv, and the Overpass stand-in, cutting stubs/data/town.osm to the bbox-query.
 */
class Maps {
	static final List<String[]> ADDRESSES = csv("addresses.csv"); // address, lat, lng
	static final List<String[]> PLACES = csv("places.csv"); // name, types, vicinity, lat, lng
	static final List<String[]> VENUES = csv("venues.csv"); // id, name, address, rating, tips
	/**
	 * Places results come in pages of 10 here, while Google's Nearby Search gives up to 20 per
	 * page.
	 */
	static final int PAGE = 10;

	static List<String[]> csv(String name) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File(StandIn.DATA, name).toPath()))
				if (!line.isBlank() && !line.startsWith("#"))
					rows.add(line.split(";"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}

	static double[] at(String[] row, int i) {
		return new double[] { Double.parseDouble(row[i]), Double.parseDouble(row[i + 1]) };
	}

	static double[] coords(String s) {
		String[] p = s.split(",");
		return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
	}

	/** Haversine distance in metres. */
	static double dist(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	static double bearing(double[] a, double[] b) {
		double y = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0]));
		return (Math.toDegrees(Math.atan2(y, b[0] - a[0])) + 360) % 360;
	}

	static String[] nearest(List<String[]> rows, double[] p, int i) {
		return rows.stream().min(Comparator.comparingDouble(r -> dist(p, at(r, i)))).get();
	}

	static String street(String address) {
		return address.split(",")[0].replaceAll(" \\d+$", "");
	}

	/** Entries whose address contains the text, or whose street and number the text contains. */
	static List<String[]> lookup(String text) {
		String t = text.toLowerCase().trim();
		List<String[]> hits = new ArrayList<>();
		for (String[] a : ADDRESSES)
			if (!t.isEmpty() && (a[0].toLowerCase().contains(t) || t.contains(a[0].toLowerCase().split(",")[0])))
				hits.add(a);
		hits.sort(Comparator.comparingInt(a -> a[0].toLowerCase().contains(t) ? -t.length() : -a[0].split(",")[0].length()));
		return hits;
	}

	static String geocode(Map<String, String> q) {
		List<String[]> hits = q.containsKey("latlng") ? List.<String[]>of(nearest(ADDRESSES, coords(q.get("latlng")), 1)) : lookup(q.getOrDefault("address", ""));
		StringBuilder json = new StringBuilder("{\"results\":[");
		// Every hit is reported with location_type ROOFTOP and type street_address, whereas Google
		// also gives other location types and result types for less exact matches.
		for (String[] a : hits)
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"formatted_address\":\"").append(a[0])
					.append("\",\"geometry\":{\"location\":{\"lat\":").append(a[1]).append(",\"lng\":").append(a[2])
					.append("},\"location_type\":\"ROOFTOP\"},\"types\":[\"street_address\"]}");
		return json.append("],\"status\":\"").append(hits.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
	}

	/** "lat,lng" (named by the nearest address) or an address of the table: {address, lat, lng}. */
	static String[] place(String s) {
		if (s == null)
			return null;
		if (s.matches(" *-?[\\d.]+ *, *-?[\\d.]+ *")) {
			double[] p = coords(s);
			return new String[] { nearest(ADDRESSES, p, 1)[0], Double.toString(p[0]), Double.toString(p[1]) };
		}
		List<String[]> hits = lookup(s);
		return hits.isEmpty() ? null : hits.get(0);
	}

	static String loc(String tag, double[] p) {
		return String.format(Locale.US, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>", tag, p[0], p[1], tag);
	}

	static String duration(long secs) {
		long min = Math.max(1, Math.round(secs / 60.0));
		return (min >= 60 ? min / 60 + (min >= 120 ? " hours " : " hour ") : "") + (min % 60 == 1 ? "1 min" : min % 60 + " mins");
	}

	static String distance(double m) {
		return m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000);
	}

	/** One step as XMLRouteParser reads it: start_location before html_instructions, duration and distance before transit_details. */
	static long step(StringBuilder x, String mode, double[] a, double[] b, double speed, String instructions, String transit) {
		double d = dist(a, b);
		long secs = Math.round(d / speed);
		x.append("<step><travel_mode>").append(mode).append("</travel_mode>").append(loc("start_location", a)).append(loc("end_location", b))
				.append("<duration><value>").append(secs).append("</value><text>").append(duration(secs)).append("</text></duration>")
				.append("<html_instructions>").append(StandIn.esc(instructions)).append("</html_instructions>")
				.append("<distance><value>").append(Math.round(d)).append("</value><text>").append(distance(d)).append("</text></distance>")
				.append(transit).append("</step>\n");
		return secs;
	}

	/** Walks (rides, drives) through the table addresses lying between the two ends, or round one corner. */
	static long legs(StringBuilder x, String mode, double speed, String[] from, String[] to, double prevBearing) {
		double[] a = at(from, 1), b = at(to, 1);
		List<String[]> via = new ArrayList<>();
		via.add(from);
		ADDRESSES.stream().filter(e -> along(a, b, at(e, 1))[0] > 0 && along(a, b, at(e, 1))[0] < 1 && along(a, b, at(e, 1))[1] < 0.2)
				.sorted(Comparator.comparingDouble(e -> along(a, b, at(e, 1))[0])).limit(3).forEach(via::add);
		if (via.size() == 1 && Math.abs(a[0] - b[0]) > 0.001 && Math.abs(a[1] - b[1]) > 0.001) {
			double[] corner = { b[0], a[1] };
			via.add(new String[] { nearest(ADDRESSES, corner, 1)[0], Double.toString(corner[0]), Double.toString(corner[1]) });
		}
		via.add(to);
		long secs = 0;
		for (int i = 1; i < via.size(); i++) {
			double[] p = at(via.get(i - 1), 1), n = at(via.get(i), 1);
			if (dist(p, n) < 5)
				continue;
			double bear = bearing(p, n), turn = (bear - prevBearing + 540) % 360 - 180;
			String onto = "<b>" + street(via.get(i)[0]) + "</b>";
			String text = prevBearing < 0 ? "Head <b>" + new String[] { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" }[(int) Math.round(bear / 45) % 8] + "</b> toward " + onto
					: Math.abs(turn) < 30 ? "Continue onto " + onto : "Turn <b>" + (turn > 0 ? "right" : "left") + "</b> onto " + onto;
			secs += step(x, mode, p, n, speed, text, "");
			prevBearing = bear;
		}
		return secs;
	}

	/** {progress from a to b, distance off the line a-b as a share of its length} of p. */
	static double[] along(double[] a, double[] b, double[] p) {
		double c = Math.cos(Math.toRadians(a[0])), dx = (b[1] - a[1]) * c, dy = b[0] - a[0], px = (p[1] - a[1]) * c, py = p[0] - a[0];
		double len2 = dx * dx + dy * dy;
		return len2 == 0 ? new double[] { -1, 1 } : new double[] { (px * dx + py * dy) / len2, Math.abs(px * dy - py * dx) / len2 };
	}

	/**
	 * Only origin, destination, mode and departure_time are read, so parameters such as waypoints,
	 * avoid or alternatives have no effect, and exactly one route with one leg comes back.
	 */
	static String directions(Map<String, String> q) {
		String[] from = place(q.get("origin")), to = place(q.get("destination"));
		if (from == null || to == null)
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>NOT_FOUND</status></DirectionsResponse>\n";
		String mode = q.getOrDefault("mode", "driving");
		StringBuilder x = new StringBuilder();
		long secs;
		List<String[]> stops = PLACES.stream().filter(p -> p[1].contains("transit_station")).toList();
		String[] in = nearest(stops, at(from, 1), 3), out = nearest(stops, at(to, 1), 3);
		// A transit trip here always rides one bus on one fixed line between the stops nearest
		// each end, after a fixed two-minute wait, while Google plans over real timetables.
		if (mode.equals("transit") && in != out) {
			long start = Long.parseLong(q.getOrDefault("departure_time", Long.toString(System.currentTimeMillis() / 1000)));
			String[] stopIn = { in[0], in[3], in[4] }, stopOut = { out[0], out[3], out[4] };
			secs = legs(x, "WALKING", 1.4, from, stopIn, -1);
			long ride = Math.round(dist(at(in, 3), at(out, 3)) / 5.6), dep = start + secs + 120;
			SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
			String details = "<transit_details><departure_stop><name>" + in[0] + "</name>" + loc("location", at(in, 3)) + "</departure_stop>"
					+ "<arrival_stop><name>" + out[0] + "</name>" + loc("location", at(out, 3)) + "</arrival_stop>"
					+ "<departure_time><value>" + dep + "</value><text>" + hm.format(new Date(dep * 1000)) + "</text></departure_time>"
					+ "<arrival_time><value>" + (dep + ride) + "</value><text>" + hm.format(new Date((dep + ride) * 1000)) + "</text></arrival_time>"
					+ "<headsign>" + out[0] + "</headsign><num_stops>" + Math.max(1, Math.round(dist(at(in, 3), at(out, 3)) / 400)) + "</num_stops>"
					+ "<line><short_name>7</short_name><name>Brookfield town line</name><vehicle><name>Bus</name><type>BUS</type></vehicle></line></transit_details>";
			secs += 120 + step(x, "TRANSIT", at(in, 3), at(out, 3), 5.6, "Bus towards " + out[0], details);
			secs += legs(x, "WALKING", 1.4, stopOut, to, -1);
		} else {
			double speed = mode.equals("walking") || mode.equals("transit") ? 1.4 : mode.equals("bicycling") ? 4.2 : 11.1;
			secs = legs(x, mode.equals("transit") ? "WALKING" : mode.toUpperCase(), speed, from, to, -1);
		}
		double d = 0;
		for (Matcher m = Pattern.compile("<distance><value>(\\d+)").matcher(x); m.find();)
			d += Double.parseDouble(m.group(1));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status>\n<route><summary>" + street(to[0]) + "</summary><leg>\n" + x
				+ "<duration><value>" + secs + "</value><text>" + duration(secs) + "</text></duration>"
				+ "<distance><value>" + Math.round(d) + "</value><text>" + distance(d) + "</text></distance>"
				+ loc("start_location", at(from, 1)) + loc("end_location", at(to, 1))
				+ "<start_address>" + from[0] + "</start_address><end_address>" + to[0] + "</end_address></leg>\n"
				+ "<copyrights>Stand-in data</copyrights></route>\n</DirectionsResponse>\n";
	}

	/**
	 * Only location, types, keyword and pagetoken are read: radius is ignored, so every matching
	 * place is returned, nearest first.
	 */
	static String places(Map<String, String> q) {
		double[] here = coords(q.get("location"));
		String types = q.getOrDefault("types", ""), key = q.getOrDefault("keyword", "").toLowerCase();
		List<String[]> hits = new ArrayList<>();
		for (String[] p : PLACES) {
			boolean typed = types.isEmpty();
			for (String t : types.split("\\|"))
				typed |= ("|" + p[1] + "|").contains("|" + t + "|");
			if (typed && (p[0] + " " + p[1] + " " + p[2]).toLowerCase().contains(key))
				hits.add(p);
		}
		hits.sort(Comparator.comparingDouble(p -> dist(here, at(p, 3))));
		// The page token is just PAGE followed by the index of the first result and works at once,
		// unlike Google's opaque tokens, which only become valid after a short delay.
		int first = Integer.parseInt(q.getOrDefault("pagetoken", "PAGE0").replaceAll("\\D", "")), last = Math.min(hits.size(), first + PAGE);
		StringBuilder json = new StringBuilder("{\"html_attributions\":[],");
		if (last < hits.size())
			json.append("\"next_page_token\":\"PAGE").append(last).append("\",");
		json.append("\"results\":[");
		for (int i = first; i < last; i++) {
			String[] p = hits.get(i);
			json.append(i > first ? "," : "").append("{\"geometry\":{\"location\":{\"lat\":").append(p[3]).append(",\"lng\":").append(p[4])
					.append("}},\"name\":\"").append(p[0]).append("\",\"types\":[\"").append(p[1].replace("|", "\",\""))
					.append("\"],\"vicinity\":\"").append(p[2]).append("\"}");
		}
		return json.append("],\"status\":\"").append(hits.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
	}

	/** The venue of that id with its tips in one group, or null (not found). */
	static String venue(String id) {
		for (String[] v : VENUES)
			if (v[0].equals(id)) {
				String[] tips = v[4].split("\\|");
				StringBuilder items = new StringBuilder();
				for (String tip : tips)
					items.append(items.length() == 0 ? "" : ",").append("{\"text\":\"").append(tip).append("\"}");
				return "{\"meta\":{\"code\":200},\"response\":{\"venue\":{\"id\":\"" + v[0] + "\",\"name\":\"" + v[1] + "\",\"location\":{\"address\":\""
						+ v[2] + "\"},\"rating\":" + v[3] + ",\"tips\":{\"count\":" + tips.length + ",\"groups\":[{\"type\":\"others\",\"items\":[" + items + "]}]}}}}";
			}
		return null;
	}

	/** Nodes in the box, ways with a node in the box, and all nodes those ways reference (nodes first). */
	static String overpass(String script) throws Exception {
		Map<String, Double> box = new LinkedHashMap<>();
		for (Matcher m = Pattern.compile("\\b([swne])=\"(-?[\\d.]+)\"").matcher(script); m.find();)
			box.put(m.group(1), Double.parseDouble(m.group(2)));
		DocumentBuilder db = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
		Document osm = db.parse(new File(StandIn.DATA, "town.osm"));
		NodeList nodes = osm.getElementsByTagName("node"), ways = osm.getElementsByTagName("way");
		Set<String> keep = new LinkedHashSet<>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element n = (Element) nodes.item(i);
			double lat = Double.parseDouble(n.getAttribute("lat")), lon = Double.parseDouble(n.getAttribute("lon"));
			if (box.size() == 4 && lat >= box.get("s") && lat <= box.get("n") && lon >= box.get("w") && lon <= box.get("e"))
				keep.add(n.getAttribute("id"));
		}
		Document out = db.newDocument();
		Element root = out.createElement("osm");
		root.setAttribute("version", "0.6");
		root.setAttribute("generator", "standin");
		out.appendChild(root);
		List<Element> keptWays = new ArrayList<>();
		for (int i = 0; i < ways.getLength(); i++) {
			Element w = (Element) ways.item(i);
			NodeList nd = w.getElementsByTagName("nd");
			List<String> refs = new ArrayList<>();
			for (int j = 0; j < nd.getLength(); j++)
				refs.add(((Element) nd.item(j)).getAttribute("ref"));
			if (refs.stream().anyMatch(keep::contains))
				keptWays.add(w);
		}
		for (Element w : keptWays) {
			NodeList nd = w.getElementsByTagName("nd");
			for (int j = 0; j < nd.getLength(); j++)
				keep.add(((Element) nd.item(j)).getAttribute("ref"));
		}
		for (int i = 0; i < nodes.getLength(); i++)
			if (keep.contains(((Element) nodes.item(i)).getAttribute("id")))
				root.appendChild(out.importNode(nodes.item(i), true));
		for (Element w : keptWays)
			root.appendChild(out.importNode(w, true));
		StringWriter xml = new StringWriter();
		TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(out), new StreamResult(xml));
		return xml.toString();
	}
}
