/*
 * Stand-in for the servers the app talks to, which can't be had here: the content service
 * (/api4/modified, /api4/content, /api4/blacklist, /api4/redeem, and /images, the image URL
 * that the content names), the trigger service (/link/alreza/<value>/<signature>) and the
 * blacklist presentation host (/clients/app/<lang>/blacklist-<country>.txt). It serves the
 * sample data in stubs/server/data (sample.properties) in the wire formats that CouponParser,
 * ImageParser and Communicator read, and starts the Pusher stand-in one port above its own;
 * POST /push/<channel>/<event> sends that event to the channel's subscribers.
 * The app is pointed at it with -Dselretro.server=http://127.0.0.1:<port>.
 */
package com.selretro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
	private final File dataDir;
	private final HttpServer http;
	private final PusherStub pusher;
	/** Each user's blacklisted tags, by client ID. */
	private final Map<String, Set<String>> blacklists = new ConcurrentHashMap<>();
	/** When each user's blacklist last changed, in seconds. */
	private final Map<String, Long> blacklistChanged = new ConcurrentHashMap<>();
	private final Set<String> redeemed = new HashSet<>();
	private final Map<String, Integer> campaignCounts = new HashMap<>();
	/** Values accepted by the trigger service, in order. */
	public final List<String> triggers = new ArrayList<>();
	/** The X-CountryCode of the last content request. */
	public volatile String country;
	/** Requests seen, as "METHOD path", in order. */
	public final List<String> requests = new ArrayList<>();

	public StubServer(File dataDir, int port) throws IOException {
		this.dataDir = dataDir;
		// Port 0 takes a free port whose next port, the Pusher stand-in's, is free too.
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		while (port == 0 && !free(h.getAddress().getPort() + 1)) {
			h.stop(0);
			h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		}
		http = h;
		http.createContext("/", this::handle);
		pusher = new PusherStub(new InetSocketAddress("127.0.0.1", http.getAddress().getPort() + 1));
	}

	/** Returns once both servers take connections. */
	public void start() throws InterruptedException {
		http.start();
		pusher.start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", pusher.getPort())) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(50);
			}
		}
	}

	public void stop() throws Exception {
		http.stop(0);
		pusher.stop();
	}

	private static boolean free(int port) {
		try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			return true;
		} catch (IOException taken) {
			return false;
		}
	}

	/** The base URL for -Dselretro.server. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public PusherStub pusher() {
		return pusher;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		synchronized (requests) {
			requests.add(ex.getRequestMethod() + " " + path);
		}
		try {
			Properties data = load();
			if (path.startsWith("/api4/redeem")) {
				String q = ex.getRequestURI().getRawQuery();
				send(ex, 200, redeem(data, q != null && q.startsWith("b=") ? q.substring(2) : ""));
			} else if (path.startsWith("/api4/")) {
				String user = user(ex, data);
				if (user == null) {
					send(ex, 401, "");
				} else if (path.equals("/api4/modified")) {
					send(ex, 200, Long.toString(modified(user)));
				} else if (path.equals("/api4/content")) {
					country = ex.getRequestHeaders().getFirst("X-CountryCode");
					send(ex, 200, content(ex, data, user));
				} else if (path.equals("/api4/blacklist") && ex.getRequestMethod().equals("POST")) {
					Set<String> tags = new HashSet<>();
					for (String line : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
						if (!line.trim().isEmpty()) {
							tags.add(line.trim());
						}
					}
					blacklists.put(user, tags);
					blacklistChanged.put(user, Math.max(System.currentTimeMillis() / 1000, modified(user) + 1));
					send(ex, 200, "");
				} else if (path.equals("/api4/blacklist")) {
					send(ex, 200, String.join("\n", blacklists.getOrDefault(user, new HashSet<>())));
				} else {
					send(ex, 404, "");
				}
			} else if (path.equals("/images")) {
				send(ex, 200, images(data));
			} else if (path.startsWith("/link/alreza/")) {
				String[] parts = path.split("/");
				boolean ok = parts.length == 5 && signatureChecks(data, parts[3], parts[4]);
				if (ok) {
					synchronized (triggers) {
						triggers.add(parts[3]);
					}
				}
				send(ex, ok ? 200 : 403, "");
			} else if (path.startsWith("/trigger/")) {
				// Targets of the coupons' action:trigger links.
				synchronized (triggers) {
					triggers.add(path.substring(9));
				}
				send(ex, 200, "");
			} else if (path.startsWith("/clients/app/")) {
				// /clients/app/<lang>/blacklist-<country>.txt
				String[] parts = path.split("/");
				File f = parts.length == 5 && parts[4].startsWith("blacklist-")
						? new File(dataDir, "presentation-" + parts[3] + "-" + parts[4].substring(10)) : null;
				if (f != null && f.isFile()) {
					send(ex, 200, Files.readAllBytes(f.toPath()));
				} else {
					send(ex, 404, "");
				}
			} else if (path.startsWith("/push/") && ex.getRequestMethod().equals("POST")) {
				String[] parts = path.split("/");
				pusher.send(parts[2], parts[3], "{}");
				send(ex, 200, "");
			} else {
				send(ex, 404, "");
			}
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			send(ex, 500, "");
		}
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	private Properties load() throws IOException {
		Properties p = new Properties();
		try (InputStreamReader r = new InputStreamReader(new FileInputStream(new File(dataDir, "sample.properties")),
				StandardCharsets.UTF_8)) {
			p.load(r);
		}
		return p;
	}

	/** When the data or the user's blacklist last changed, in seconds. */
	private long modified(String user) {
		long m = blacklistChanged.getOrDefault(user, 0L) * 1000;
		for (File f : dataDir.listFiles()) {
			m = Math.max(m, f.lastModified());
		}
		return m / 1000;
	}

	/** The client ID of a request whose Basic credentials are "id:sha1hex(salt + id)", or null. */
	private static String user(HttpExchange ex, Properties data) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Basic ")) {
			return null;
		}
		String cred = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
		int colon = cred.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = cred.substring(0, colon);
		return sha1Hex(data.getProperty("salt") + user).equals(cred.substring(colon + 1)) ? user : null;
	}

	/** A signature is "<client ID>-<sha1hex(salt + client ID + '-' + value)>". */
	private static boolean signatureChecks(Properties data, String value, String signature) {
		int dash = signature.lastIndexOf('-');
		if (dash < 0) {
			return false;
		}
		String user = signature.substring(0, dash);
		return sha1Hex(data.getProperty("salt") + user + "-" + value).equals(signature.substring(dash + 1));
	}

	private synchronized String redeem(Properties data, String code) {
		for (int i = 1; i <= count(data, "coupon"); i++) {
			if (code.equals(params(data, i).get('k'))) {
				String campaign = data.getProperty("coupon." + i + ".campaign", "coupon." + i);
				int limit = Integer.parseInt(data.getProperty("campaign." + campaign + ".limit", "1000000"));
				if (redeemed.contains(code)) {
					return "usermax";
				}
				if (campaignCounts.getOrDefault(campaign, 0) >= limit) {
					return "campaignmax";
				}
				redeemed.add(code);
				campaignCounts.merge(campaign, 1, Integer::sum);
				return "success";
			}
		}
		return "failed";
	}

	/**
	 * The content response: header, coupon infos, image ids, image URL, categories, then each
	 * coupon the client lacks in full (one it holds at the same modified time gets size 0).
	 */
	private byte[] content(HttpExchange ex, Properties data, String user) throws IOException {
		Map<String, Long> held = cacheState(ex.getRequestBody());
		Set<String> blacklist = blacklists.getOrDefault(user, new HashSet<>());
		long modified = modified(user);
		List<Integer> coupons = new ArrayList<>();
		for (int i = 1; i <= count(data, "coupon"); i++) {
			if (Collections.disjoint(tags(data, i), blacklist)) {
				coupons.add(i);
			}
		}
		Out o = new Out();
		boolean sendCategories = "1".equals(ex.getRequestHeaders().getFirst("X-Send-Categories"));
		Out cats = new Out();
		int categoryCount = sendCategories ? count(data, "category") : 0;
		for (int i = 1; i <= categoryCount; i++) {
			cats.string8(data.getProperty("category." + i + ".name"));
			cats.string8(data.getProperty("category." + i + ".tag"));
			cats.u32(Long.parseLong(data.getProperty("category." + i + ".radius", "0")));
			cats.u32(micro(data.getProperty("category." + i + ".lat", "0")));
			cats.u32(micro(data.getProperty("category." + i + ".lng", "0")));
		}
		o.u8(categoryCount);
		o.u24(cats.size());
		o.u16(coupons.size());
		List<byte[]> bodies = new ArrayList<>();
		Map<String, byte[]> images = new LinkedHashMap<>();
		for (int i : coupons) {
			String guid = data.getProperty("coupon." + i + ".guid");
			long couponModified = Long.parseLong(data.getProperty("coupon." + i + ".modified", Long.toString(modified)));
			String html = htmlImages(data, i, images);
			byte[] body = Long.valueOf(couponModified).equals(held.get(guid)) ? new byte[0] : coupon(data, i, couponModified, html);
			bodies.add(body);
			o.write(guid(guid));
			o.u16(1);
			o.u32(body.length);
		}
		o.u16(images.size());
		for (String hash : images.keySet()) {
			o.write(hex(hash));
		}
		o.string24("http://" + ex.getRequestHeaders().getFirst("Host") + "/images");
		o.write(cats.toByteArray());
		for (byte[] body : bodies) {
			o.write(body);
		}
		return o.toByteArray();
	}

	private byte[] coupon(Properties data, int i, long modified, String content) {
		String p = "coupon." + i + ".";
		Out o = new Out();
		o.u32(modified);
		Map<Character, String> params = params(data, i);
		o.u8(params.size());
		for (Map.Entry<Character, String> e : params.entrySet()) {
			o.u8(e.getKey());
			byte[] v = e.getValue().getBytes(StandardCharsets.UTF_8);
			o.u16(v.length);
			o.write(v);
		}
		o.u32(Long.parseLong(data.getProperty(p + "start", "0")));
		o.u32(Long.parseLong(data.getProperty(p + "end", "0")));
		o.string8(data.getProperty(p + "title"));
		o.string8(data.getProperty(p + "subtitle"));
		byte[] barcode = hex(data.getProperty(p + "barcode"));
		o.u8(barcode.length);
		o.u8(Integer.parseInt(data.getProperty(p + "barcodeWidth")));
		o.write(barcode);
		String[] hotspots = data.getProperty(p + "hotspots", "").isEmpty() ? new String[0] : data.getProperty(p + "hotspots").split(";");
		o.u16(hotspots.length);
		for (String h : hotspots) {
			// name@lat,lng
			String[] at = h.split("@");
			String[] ll = at[1].split(",");
			o.u32(micro(ll[0]));
			o.u32(micro(ll[1]));
			o.string8(at[0]);
		}
		List<String> tags = tags(data, i);
		o.u8(tags.size());
		for (String t : tags) {
			o.string8(t);
		}
		byte[] html = content.getBytes(StandardCharsets.UTF_8);
		o.u32(html.length);
		o.write(html);
		return o.toByteArray();
	}

	/**
	 * The coupon's HTML with each {img:file} replaced by the image's id, which is also noted, and
	 * {server} by this server's URL.
	 */
	private String htmlImages(Properties data, int i, Map<String, byte[]> images) throws IOException {
		String html = new String(Files.readAllBytes(new File(dataDir, data.getProperty("coupon." + i + ".html")).toPath()),
				StandardCharsets.UTF_8);
		StringBuilder b = new StringBuilder();
		int at = 0, start;
		while ((start = html.indexOf("{img:", at)) >= 0) {
			int end = html.indexOf('}', start);
			byte[] image = Files.readAllBytes(new File(dataDir, html.substring(start + 5, end)).toPath());
			String id = hexOf(md5(image));
			images.put(id, image);
			b.append(html, at, start).append(id);
			at = end + 1;
		}
		return b.append(html.substring(at)).toString().replace("{server}", url());
	}

	/** The image response: every coupon icon, category icon and coupon image of the data. */
	private byte[] images(Properties data) throws IOException {
		Out meta = new Out();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int coupons = count(data, "coupon"), categories = count(data, "category");
		Map<String, byte[]> images = new LinkedHashMap<>();
		Map<String, List<String>> imageCoupons = new HashMap<>();
		for (int i = 1; i <= coupons; i++) {
			Map<String, byte[]> own = new LinkedHashMap<>();
			htmlImages(data, i, own);
			images.putAll(own);
			for (String id : own.keySet()) {
				imageCoupons.computeIfAbsent(id, k -> new ArrayList<>()).add(data.getProperty("coupon." + i + ".guid"));
			}
		}
		meta.u16(coupons);
		meta.u16(categories);
		meta.u16(images.size());
		for (int i = 1; i <= coupons; i++) {
			byte[] icon = Files.readAllBytes(new File(dataDir, data.getProperty("coupon." + i + ".icon")).toPath());
			meta.u32(icon.length);
			meta.u32(icon.length);
			meta.u16(1);
			meta.write(guid(data.getProperty("coupon." + i + ".guid")));
			bytes.write(icon);
		}
		for (int i = 1; i <= categories; i++) {
			byte[] icon = Files.readAllBytes(new File(dataDir, data.getProperty("category." + i + ".icon")).toPath());
			meta.u32(icon.length);
			meta.u32(icon.length);
			meta.string8(data.getProperty("category." + i + ".tag"));
			bytes.write(icon);
		}
		for (Map.Entry<String, byte[]> e : images.entrySet()) {
			meta.u32(e.getValue().length);
			meta.u32(e.getValue().length);
			meta.write(hex(e.getKey()));
			List<String> guids = imageCoupons.get(e.getKey());
			meta.u16(guids.size());
			for (String g : guids) {
				meta.write(guid(g));
			}
			bytes.write(e.getValue());
		}
		meta.write(bytes.toByteArray());
		return meta.toByteArray();
	}

	/** The client's records: GUID and modified time of each coupon it holds. */
	private static Map<String, Long> cacheState(InputStream in) throws IOException {
		byte[] b = in.readAllBytes();
		Map<String, Long> held = new HashMap<>();
		if (b.length < 8) {
			return held;
		}
		int keys = (int) le(b, 0), at = 8;
		for (int k = 0; k < keys && at + 20 <= b.length; k++, at += 20) {
			held.put(guidString(Arrays.copyOfRange(b, at, at + 16)), le(b, at + 16));
		}
		return held;
	}

	private static long le(byte[] b, int at) {
		return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
	}

	private static int count(Properties data, String kind) {
		return Integer.parseInt(data.getProperty(kind + ".count", "0"));
	}

	private static List<String> tags(Properties data, int i) {
		return Arrays.asList(data.getProperty("coupon." + i + ".tags", "").split(","));
	}

	/** "k:CODE;w:text" as name to value. */
	private static Map<Character, String> params(Properties data, int i) {
		Map<Character, String> m = new LinkedHashMap<>();
		for (String kv : data.getProperty("coupon." + i + ".params", "").split(";")) {
			if (kv.length() > 2) {
				m.put(kv.charAt(0), kv.substring(2));
			}
		}
		return m;
	}

	private static long micro(String degrees) {
		return Math.round(Double.parseDouble(degrees) * 1000000) & 0xFFFFFFFFL;
	}

	private static byte[] guid(String guid) {
		return hex(guid.replace("-", ""));
	}

	private static String guidString(byte[] g) {
		String h = hexOf(g);
		return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20);
	}

	private static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	private static String hexOf(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static String sha1Hex(String s) {
		try {
			return hexOf(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Little-endian writer of the wire format. */
	private static final class Out extends ByteArrayOutputStream {
		void u8(int v) {
			write(v & 0xFF);
		}

		void u16(int v) {
			u8(v);
			u8(v >> 8);
		}

		void u24(int v) {
			u16(v);
			u8(v >> 16);
		}

		void u32(long v) {
			u16((int) v);
			u16((int) (v >> 16));
		}

		void string8(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			u8(b.length);
			write(b, 0, b.length);
		}

		void string24(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			u24(b.length);
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b) {
			write(b, 0, b.length);
		}
	}
}
