/*
 * Runs a loopback HTTP proxy and web server on one socket, with a daemon thread per connection,
 * sending each request by host and path to the imitated map services or to an in-memory share
 * server. HTTPS arrives through CONNECT, and its TLS is ended here with a key from a keystore
 * file.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the servers the app talks to, on 127.0.0.1 only: an HTTP proxy for the literal Google,
 * Foursquare and Overpass hosts (CONNECT + TLS for the https Places and venue calls) and the share server under /dw/,
 * answered in origin form. Data comes from stubs/data (system property standin.data).
 */
public class StandIn {
	static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));
	static SSLContext tls;
	// share server state: login -> {email, name, password, lat, lng, date}
	static final Map<String, String[]> users = new LinkedHashMap<>();
	static final Map<String, Set<String>> watches = new HashMap<>();
	static final Map<String, List<String[]>> inbox = new HashMap<>();

	/** Starts once per JVM (the port is kept in the system property standin.port), sets the proxy properties. */
	public static int start() {
		synchronized (System.class) {
			String started = System.getProperty("standin.port");
			if (started != null)
				return Integer.parseInt(started);
			try {
				ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				String port = Integer.toString(server.getLocalPort());
				for (String scheme : new String[] { "http", "https" }) {
					System.setProperty(scheme + ".proxyHost", "127.0.0.1");
					System.setProperty(scheme + ".proxyPort", port);
				}
				System.setProperty("standin.port", port);
				daemon(() -> {
					while (true) {
						try {
							Socket s = server.accept();
							daemon(() -> serve(s));
						} catch (IOException e) {
							return;
						}
					}
				});
				return server.getLocalPort();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static String shareUrl() {
		return "http://127.0.0.1:" + start() + "/dw/";
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "standin");
		t.setDaemon(true);
		t.start();
	}

	static void serve(Socket s) {
		try (Socket c = s) {
			InputStream in = c.getInputStream();
			String[] req = readLine(in).split(" ");
			Map<String, String> head = readHeaders(in);
			// The tunnel never reaches the named host: TLS is ended here whatever host the CONNECT
			// names, and only one request is read through it.
			if (req[0].equals("CONNECT")) {
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
				try (SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), true)) {
					ssl.setUseClientMode(false);
					InputStream sin = ssl.getInputStream();
					String[] req2 = readLine(sin).split(" ");
					answer(ssl, req2, readHeaders(sin), sin);
				}
			} else if (req.length == 3)
				answer(c, req, head, in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int ch; (ch = in.read()) >= 0 && ch != '\n';)
			if (ch != '\r')
				sb.append((char) ch);
		return sb.toString();
	}

	static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> head = new HashMap<>();
		for (String line; !(line = readLine(in)).isEmpty();) {
			int i = line.indexOf(':');
			if (i > 0)
				head.put(line.substring(0, i).trim().toLowerCase(), line.substring(i + 1).trim());
		}
		return head;
	}

	static Map<String, String> params(String query) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		return q;
	}

	/** Request target in absolute form (through the proxy) or origin form (share server, tunnelled https). */
	static void answer(Socket c, String[] req, Map<String, String> head, InputStream in) throws Exception {
		byte[] body = in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
		String target = req[1];
		String host = head.getOrDefault("host", "");
		if (target.startsWith("http")) {
			target = target.substring(target.indexOf("//") + 2);
			int i = target.indexOf('/');
			host = i < 0 ? target : target.substring(0, i);
			target = i < 0 ? "/" : target.substring(i);
		}
		host = host.replaceAll(":.*", "");
		int qi = target.indexOf('?');
		String path = (qi < 0 ? target : target.substring(0, qi)).replaceAll("/+", "/");
		Map<String, String> q = params(qi < 0 ? "" : target.substring(qi + 1));
		q.putAll(params(new String(body, UTF_8)));

		String type = "application/json; charset=UTF-8";
		Object reply = null;
		if (host.equals("api.foursquare.com") && path.startsWith("/v2/venues/"))
			reply = Maps.venue(path.substring(11));
		switch (host + path) {
		case "maps.google.com/maps/api/geocode/json":
			reply = Maps.geocode(q);
			break;
		case "maps.googleapis.com/maps/api/directions/xml":
			reply = Maps.directions(q);
			type = "text/xml; charset=UTF-8";
			break;
		case "maps.googleapis.com/maps/api/place/nearbysearch/json":
			reply = Maps.places(q);
			break;
		case "overpass-api.de/api/interpreter":
			reply = Maps.overpass(q.getOrDefault("data", ""));
			type = "text/xml; charset=UTF-8";
			break;
		// Requests for any other host get a 404 here instead of being passed on, as a real proxy
		// would do.
		default:
			if (!host.startsWith("maps.") && !host.equals("overpass-api.de") && path.startsWith("/dw/")) {
				String f = path.substring(4);
				type = "text/plain; charset=UTF-8";
				if (f.contains(".."))
					break;
				if (f.endsWith(".php"))
					reply = share(f.substring(0, f.length() - 4), q);
				else if (f.endsWith(".zip")) {
					reply = zip(new File(DATA, f.substring(0, f.length() - 4)));
					type = "application/zip";
				} else if (f.matches("[a-z]+/help/[\\w.-]+\\.html")) {
					File page = new File(DATA, "help/" + f.replace("/help/", "/"));
					if (!page.exists())
						page = new File(DATA, "help/en/" + page.getName());
					if (page.exists())
						reply = Files.readString(page.toPath());
					type = "text/html; charset=UTF-8";
				}
			}
		}
		byte[] out = reply instanceof String ? ((String) reply).getBytes(UTF_8) : (byte[]) reply;
		if (out == null)
			out = "Not found".getBytes(UTF_8);
		OutputStream os = c.getOutputStream();
		os.write(("HTTP/1.1 " + (reply != null ? "200 OK" : "404 Not Found") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		os.write(out);
		os.flush();
	}

	static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			char[] pass = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance(new File(System.getProperty("standin.keystore", "target/standin.jks")), pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		return tls;
	}

	/** A zip of the files of one route folder of stubs/data (rt/NAME or db/NAME), made in memory. */
	static byte[] zip(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File f : files) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String[] user(String login) {
		for (String[] u : users.values())
			if (u[0].equalsIgnoreCase(login) || u[1].equalsIgnoreCase(login))
				return u;
		return null;
	}

	static String result(String status, String rest) {
		return "<reply><result status=\"" + status + "\"/>" + rest + "</reply>";
	}

	/** The share server's .php endpoints; users, locations, watch requests and messages live in memory. */
	static synchronized String share(String name, Map<String, String> q) {
		if (name.equals("dir")) {
			String src = q.getOrDefault("src", "rt").equals("db") ? "db" : "rt";
			StringBuilder html = new StringBuilder("<html><body><h3>/" + src + "</h3>\n");
			String[] names = new File(DATA, src).list();
			Arrays.sort(names);
			for (String n : names)
				html.append("<a href=\"").append(src).append('/').append(n).append(".zip\">").append(n).append("</a><br>\n");
			return html.append("</body></html>\n").toString();
		}
		if (name.equals("register")) {
			String email = q.getOrDefault("email", ""), full = q.getOrDefault("name", "");
			if (email.isEmpty() || user(email) != null || user(full) != null)
				return "Registration failed: account exists or e-mail missing";
			users.put(email, new String[] { email, full, q.getOrDefault("pass", ""), "", "", "" });
			return "OK";
		}
		String[] me = user(q.getOrDefault("u", ""));
		if (me == null || !me[2].equals(q.get("p"))) {
			if (name.equals("accountcheck") || name.equals("requestforwatch"))
				return "Wrong name or password";
			return result("login failed", "");
		}
		Set<String> watched = watches.computeIfAbsent(me[0], k -> new LinkedHashSet<>());
		StringBuilder xml = new StringBuilder();
		switch (name) {
		case "accountcheck":
			return "OK";
		case "requestforwatch":
			String[] other = user(q.getOrDefault("c", ""));
			if (other == null)
				return "Unknown user " + q.get("c");
			watched.add(other[0]);
			return "You can now watch " + other[1];
		case "updateloc":
			String[] loc = q.getOrDefault("loc", "").split(",");
			if (loc.length == 2) {
				me[3] = loc[0];
				me[4] = loc[1];
				me[5] = q.getOrDefault("t", "");
			}
			// falls through: updateloc answers like inbox
		case "inbox":
			for (String[] m : inbox.getOrDefault(me[0], new ArrayList<>()))
				xml.append("<inbox message=\"").append(esc(m[0])).append("\" from=\"").append(esc(m[1]))
						.append("\" name=\"").append(esc(m[2])).append("\"/>");
			inbox.remove(me[0]);
			return result("updated", xml.toString());
		case "requestloc":
			for (String w : watched) {
				String[] p = users.get(w);
				xml.append("<Peer name=\"").append(esc(p[0])).append("\" date=\"").append(esc(p[5])).append("\" lat=\"").append(p[3])
						.append("\" lng=\"").append(p[4]).append("\" fullname=\"").append(esc(p[1])).append("\"/>");
			}
			return result("peer ok", xml.toString());
		case "contacts":
			for (String[] p : users.values())
				if (watched.contains(p[0]) || watches.getOrDefault(p[0], Set.of()).contains(me[0]))
					xml.append("<Peer address=\"").append(esc(p[0])).append("\" name=\"").append(esc(p[1])).append("\"/>");
			return result("peer ok", xml.toString());
		case "send_message_tracker":
			String[] to = user(q.getOrDefault("to", ""));
			if (to == null)
				return result("unknown recipient", "");
			inbox.computeIfAbsent(to[0], k -> new ArrayList<>()).add(new String[] { q.getOrDefault("mess", ""), me[0], me[1] });
			return result("posted", "");
		}
		return null;
	}
}
