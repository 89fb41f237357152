/*
 * Keeps local coupon storage in step with a server through a background thread. At most once a
 * minute, the thread asks the server for a last-modified number. When that number is newer than
 * the cached one, it posts the stored cache state, feeds the reply to ContentParser, then
 * downloads the image URL the parser stored and passes it to ImageParser. Flags and
 * lastAttemptTime are shared between caller threads and the runner, which waits and is woken on
 * lock. startCommunication must supply the salt and secret before any authenticated request,
 * because the credentials and User-Agent are built from them. Progress and failures are reported
 * as broadcasts through SelreTro.
 */
package com.selretro.sdk.communication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import com.selretro.sdk.SelreTro;
import com.selretro.sdk.communication.parser.ContentParser;
import com.selretro.sdk.communication.parser.ImageParser;
import com.selretro.sdk.storage.CouponStorage;
import com.selretro.sdk.util.StreamArrayUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Communicator {

	private final CouponStorage storage;
	private final SelreTro selreTro;
	private final SharedPreferences prefs;
	private final String username;
	private final String appVersion;
	private boolean sendCategories = false;
	private String countryCode = "NL";
	private final int couponViewWidth;
	private boolean running = false, threadRunning = false;
	private final Object lock = new Object();
	private long lastAttemptTime = 0;
	private String keySalt, keySecret;
	private boolean paused = false;
	private Long cachedLastModified;

	public Communicator(SelreTro selreTro, Context context, CouponStorage storage) {
		this.storage = storage;
		this.selreTro = selreTro;
		prefs = context.getSharedPreferences("SelreTroPrefs", Context.MODE_PRIVATE);
		// A random UUID is made on first use and persisted, so the same username is sent on every
		// later start.
		if (prefs.contains("username"))
			username = prefs.getString("username", null);
		else {
			username = UUID.randomUUID().toString();
			prefs.edit().putString("username", username).apply();
		}
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Communicator", "Couldn't find app version", e);
			version = "Unknown";
		}
		appVersion = version;
		// Without a stored country, the platform default is used and saved through setCountryCode,
		// with "NL" as the fallback.
		if (prefs.contains("country"))
			countryCode = prefs.getString("country", null);
		else
			setCountryCode(SelreTro.findDefaultCountry(context, countryCode));
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		int width = w.getDefaultDisplay().getWidth();
		couponViewWidth = width;
	}
	public String getUsername() {
		return username;
	}
	public void setSendCategories(boolean sendCategories) {
		this.sendCategories = sendCategories;
	}
	public String getCountryCode() {
		return countryCode;
	}
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
		// Dropping the cached timestamp and forcing an update makes the next round download
		// content for the new country even if the server's last-modified value has not changed.
		cachedLastModified = null;
		forceUpdate();
		Log.i("Communicator", "Set country code to: " + countryCode);
		prefs.edit().putString("country", countryCode).apply();
	}
	public void startCommunication(String key) {
		// The key must be exactly two space-separated parts, salt then secret.
		String[] keyParts = key.split(" ");
		if (keyParts.length != 2)
			throw new RuntimeException("Invalid key");
		keySalt = keyParts[0];
		keySecret = keyParts[1];
		paused = false;
		running = true;
		// If the runner thread is still alive, the call only refreshes the key and flags and
		// returns without resetting lastAttemptTime.
		synchronized (lock) {
			if (threadRunning)
				return;
			threadRunning = true;
		}
		lastAttemptTime = 0;

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mainLoop: while (true) {
						// Within 60 seconds of the last attempt the loop sleeps in 10-second
						// slices, checking running after each wake. forceUpdate zeroes
						// lastAttemptTime and notifies so the next pass fetches at once.
						if (System.currentTimeMillis() < lastAttemptTime + 60000) {
							synchronized (lock) {
								try {
									lock.wait(10000);
								} catch (InterruptedException e) {}
								if (!running)
									break mainLoop;
							}
							continue;
						}
						try {
							if (!paused) {
								// The timestamp is set before communicate, so a failed round also
								// waits a full minute before retrying.
								lastAttemptTime = System.currentTimeMillis();
								communicate();
							} else
								synchronized (lock) {
									lock.wait(1000);
									if (!running)
										break mainLoop;
								}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
						}
					}
				} finally {
					// Clearing threadRunning on exit lets a later startCommunication spawn a new
					// runner.
					synchronized (lock) {
						threadRunning = false;
					}
				}
			}
		}, "Communication runner").start();
	}
	public void stopCommunication() {
		synchronized (lock) {
			running = false;
			lock.notifyAll();
		}
	}
	public void pause() {
		paused = true;
	}
	public void resume() {
		paused = false;
	}
	public void forceUpdate() {
		synchronized (lock) {
			lastAttemptTime = 0;
			lock.notifyAll();
		}
	}

	private void notifyCommunicationStarted() {
		selreTro.getBroadcastManager().sendBroadcast(new Intent(SelreTro.COMMUNICATION_STARTED));
	}
	private void notifyCommunicationFinished(boolean success) {
		Intent i = new Intent(SelreTro.COMMUNICATION_FINISHED);
		i.putExtra(SelreTro.COMMUNICATION_FINISHED_SUCCESSFUL_EXTRA, success);
		selreTro.getBroadcastManager().sendBroadcast(i);
	}
	private void notifyAuthenticationOK() {
		selreTro.getBroadcastManager().sendBroadcast(new Intent(SelreTro.COMMUNICATION_AUTH_OK));
	}
	private void notifyAuthenticationFailed() {
		selreTro.getBroadcastManager().sendBroadcast(new Intent(SelreTro.COMMUNICATION_AUTH_FAILED));
	}
	private void notifyNetworkFailed() {
		selreTro.getBroadcastManager().sendBroadcast(new Intent(SelreTro.COMMUNICATION_NETWORK_ERROR));
	}
	private void communicate() throws IOException {
		boolean success = false;
		try {
			notifyCommunicationStarted();
			boolean langChange = false;
			// A locale change since the last round invalidates the cache and causes an empty cache
			// state to be sent, so the server returns everything rather than a diff.
			if (!prefs.getString("accept_lang", "invalid").equals(getAcceptLanguage())) {
				cachedLastModified = null;
				prefs.edit().putString("accept_lang", getAcceptLanguage()).apply();
				langChange = true;
			}
			Long lastModified = fetchLastModified();
			Log.d("Communicator", "Last modified: " + lastModified);
			// Null covers 401, non-200 replies, unreadable or over-long bodies and non-numeric
			// text. Every one of these is reported as a network failure.
			if (lastModified == null) {
				notifyNetworkFailed();
				return;
			}
			notifyAuthenticationOK();
			// Content is skipped only when the cached value is at least the server's. For example,
			// cached 1200 against server 1200 is a success with no download.
			if (cachedLastModified != null && cachedLastModified >= lastModified) {
				success = true;
				return;
			}
			Log.d("Communicator", "Download");
			storage.clearImageUrl();
			ByteArrayOutputStream cacheState = new ByteArrayOutputStream(16);
			if (langChange)
				ApiRequests.writeRecords(cacheState, new byte[0][], new long[0], new byte[0][]);
			else {
				storage.writeCacheState(cacheState);
			}
			// One-element arrays act as out-parameters for Content-Length. Starting at 0 means a
			// failed request, which returns a null stream, ends here as a network failure.
			int[] length = new int[] {0};
			ByteArrayInputStream cacheStateIn = new ByteArrayInputStream(cacheState.toByteArray());
			InputStream in = postStream(ApiRequests.getContentUrl(), true, cacheStateIn, length);
			if (length[0] <= 0) {
				Log.e("Communicator", "Empty result data");
				notifyNetworkFailed();
				return;
			}
			new ContentParser(storage).feed(in, length[0]);
			in.close();
			if (storage.getImageUrl() == null) {
				Log.e("Communicator", "No images received");
				notifyNetworkFailed();
				return;
			}
			length [0] = 0;
			InputStream images = requestStream(storage.getImageUrl(), false, length);
			if (length[0] == 0) {
				Log.e("Communicator", "Empty image result data");
				notifyNetworkFailed();
				return;
			}
			ImageParser.parse(images, storage, length[0]);
			images.close();
			// If forceUpdate zeroed lastAttemptTime during the download, the timestamp is not
			// cached, so the next round downloads again.
			if (lastAttemptTime > 0)
				cachedLastModified = lastModified;
			success = true;
		} finally {
			notifyCommunicationFinished(success);
		}
	}

	private Long fetchLastModified() {
		// A reply longer than 13 bytes is rejected instead of being parsed.
		byte[] b = new byte[15];
		InputStream in = requestStream(ApiRequests.getModifiedUrl(), true, null);
		if (in == null)
			return null;
		int length = StreamArrayUtil.readFullInputStream(in, b);
		if (length > 13)
			return null;
		Long l = null;
		try {
			l = Long.valueOf(new String(b, 0, length, "UTF-8").trim());
		} catch (NumberFormatException e) {
		} catch (UnsupportedEncodingException e) {
			Log.e("Communicator", "No UTF-8 support", e);
		}
		return l;
	}

	/**
	 * Returns the response body only on status 200, otherwise null. A 401 also broadcasts an
	 * authentication failure. When lengthOut is given it receives Content-Length, which
	 * HttpURLConnection reports as -1 if the server did not send it.
	 */
	public InputStream requestStream(String url, boolean withAuth, int[] lengthOut) {
		InputStream i = null;
		HttpURLConnection conn = openConnection(url, withAuth, null);
		try {
			if (conn != null) {
				int r = conn.getResponseCode();
				Log.e("Communicator", "Response code: " + r);
				if (r == 401) {
					notifyAuthenticationFailed();
					return null;
				}
				if (r == 200) {
					if (lengthOut != null)
						lengthOut[0] = conn.getContentLength();
					i = conn.getInputStream();
				}
			}
		} catch (IOException e) {}
		return i;
	}
	public InputStream postStream(String url, boolean withAuth, InputStream data, int[] lengthOut) {
		return postStreamWithType(url, withAuth, data, "application/octet-stream", lengthOut);
	}
	public InputStream postStreamWithType(String url, boolean withAuth, InputStream data, String mime, int[] lengthOut) {
		InputStream i = null;
		HttpURLConnection conn = openConnection(url, withAuth, mime);
		try {
			if (conn != null) {
				// The request body must be written before getResponseCode, which sends the
				// request.
				StreamArrayUtil.copy(data, conn.getOutputStream());
				int r = conn.getResponseCode();
				Log.d("Communicator", "Response code: " + r);
				if (r == 401) {
					notifyAuthenticationFailed();
					return null;
				}
				if (r == 200) {
					if (lengthOut != null)
						lengthOut[0] = conn.getContentLength();
					i = conn.getInputStream();
				}
			}
		} catch (IOException e) {}
		return i;
	}
	/**
	 * Returns one entry per line of the server's UTF-8 reply, or null on any failed request or
	 * read error.
	 */
	public List<String> fetchBlacklist() {
		InputStream in = requestStream(ApiRequests.getBlacklistUrl(), true, null);
		if (in == null)
			return null;
		ArrayList<String> r = new ArrayList<String>();
		try {
			BufferedReader b = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = b.readLine()) != null)
				r.add(line);
			b.close();
			return r;
		} catch (Exception e) {
			return null;
		}
	}
	public boolean sendBlacklist(List<String> entries) {
		// Entries are joined with newlines and no trailing newline. The call is true only when the
		// server answers 200.
		StringBuilder b = new StringBuilder(entries.size() * 15);
		boolean isFirst = true;
		for (String s : entries) {
			if (!isFirst)
				b.append('\n');
			else
				isFirst = false;
			b.append(s);
		}
		try {
			ByteArrayInputStream i = new ByteArrayInputStream(b.toString().getBytes("UTF-8"));
			return postStreamWithType(ApiRequests.getBlacklistUrl(), true, i, "text/plain;charset=UTF-8", null) != null;
		} catch (UnsupportedEncodingException e) {
			// impossible
		}
		return false;
	}
	public SelreTro.RedeemResult redeemCode(String code) {
		// The code is appended directly after the redeem URL's query parameter, and the request is
		// an unauthenticated GET.
		HttpURLConnection conn = openConnection(String.format(Locale.US, "%s%s", ApiRequests.getRedeemUrl(), code), false, null);
		if (conn == null)
			return SelreTro.RedeemResult.NETWORK_ERROR;
		String res;
		try {
			InputStream in = conn.getInputStream();
			if (in == null)
				return SelreTro.RedeemResult.NETWORK_ERROR;
			// Up to 256 bytes are read and trimmed, then matched exactly against the four known
			// replies. Anything else, including an empty reply or a read error, maps to
			// NETWORK_ERROR.
			byte[] b = new byte[256];
			int length = StreamArrayUtil.readFullInputStream(in, b);
			if (length < 1)
				return SelreTro.RedeemResult.NETWORK_ERROR;
			res = new String(b, 0, length, "UTF-8").trim();
			in.close();
		} catch (IOException e) {
			return SelreTro.RedeemResult.NETWORK_ERROR;
		}
		if ("success".equals(res))
			return SelreTro.RedeemResult.OK;
		else if ("usermax".equals(res))
			return SelreTro.RedeemResult.ALREADY_REDEEMED;
		else if ("campaignmax".equals(res))
			return SelreTro.RedeemResult.MAX_REDEMPTIONS;
		else if ("failed".equals(res))
			return SelreTro.RedeemResult.GENERIC_FAILURE;
		else
			return SelreTro.RedeemResult.NETWORK_ERROR;
	}
	/**
	 * For username "u" and nonce "n", this hashes the salt followed by "u-n" and returns "u-" plus
	 * that hex digest.
	 */
	public String buildUserKey(String nonce) {
		String hash = sha1Hex(String.format(Locale.US, "%s-%s", username, nonce));
		return String.format(Locale.US, "%s-%s", username, hash);
	}
	private String sha1Hex(String s) {
		MessageDigest dgst;
		try {
			// The salt from startCommunication is prepended before hashing, so hashes differ
			// between keys with different salts.
			s = String.format(Locale.US, "%s%s", keySalt, s);
			dgst = MessageDigest.getInstance("SHA-1");
			byte[] hash = dgst.digest(s.getBytes("UTF-8"));
			return StreamArrayUtil.arrayToHex(hash);
		} catch (UnsupportedEncodingException e) {
			Log.e("Communicator", "This android has no UTF-8", e);
			return null;
		} catch (NoSuchAlgorithmException e) {
			Log.e("Communicator", "This android has no SHA-1", e);
			return null;
		}
	}
	private String buildUserAgent() {
		// Identifies the library, application and android version to the server
		return String.format(Locale.US, "libSelreTro/%d.%d (%s/%s; Android %s)", SelreTro.SDK_MAJOR, SelreTro.SDK_MINOR, keySecret, appVersion, Build.VERSION.RELEASE);
	}
	private HttpURLConnection openConnection(String url, boolean withAuth, String contentType) {
		String method;
		// A content type doubles as the method switch: null means GET with no body, and any value
		// means POST with output enabled.
		if (contentType == null)
			method = "GET";
		else
			method = "POST";
		Log.d("Communicator", String.format(Locale.US, "Open %s (auth: %b) connection for: %s", method, withAuth, url));
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			Log.e("Communicator", "Malformed URL", e);
			return null;
		}
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) u.openConnection();
		} catch (IOException e) {
			Log.e("Communicator", "Error opening connection", e);
			return null;
		}
		try {
			conn.setRequestMethod(method);
		} catch (ProtocolException e) {
			Log.e("Communicator", "Error setting request method", e);
			return null;
		}
		if (withAuth) {
			// Basic credentials pair the username with the salted SHA-1 hex of the username
			// itself.
			String cred = String.format(Locale.US, "%s:%s", username, sha1Hex(username));
			String b64;
			try { // This should all succeed
				b64 = Base64.encodeToString(cred.getBytes("UTF-8"), Base64.NO_WRAP);
			} catch (UnsupportedEncodingException e) {
				Log.e("Communicator", "No UTF-8 support, something is seriously wrong", e);
				throw new RuntimeException("No UTF-8 support", e);
			}
			conn.setRequestProperty("Authorization", "Basic " + b64);
		}
		conn.setDoInput(true);
		conn.setDoOutput(contentType != null);
		if (contentType != null)
			conn.setRequestProperty("Content-Type", contentType);
		conn.setReadTimeout(60000);
		conn.setConnectTimeout(30000);
		// Every request carries the same identifying headers, built from the current categories
		// flag, stored width, country code and default locale at the moment of the call.
		conn.setRequestProperty("User-Agent", buildUserAgent());
		addHeader(conn, ApiRequests.getSendCategoriesHeader(sendCategories));
		addHeader(conn, ApiRequests.getCouponViewWidthHeader(couponViewWidth));
		addHeader(conn, ApiRequests.getCountryCodeHeader(countryCode));
		addHeader(conn, ApiRequests.getIconHeightHeader(84));
		addHeader(conn, ApiRequests.getAcceptLanguageHeader(getAcceptLanguage()));
		return conn;
	}
	private static void addHeader(HttpURLConnection conn, String[] hdr) {
		conn.setRequestProperty(hdr[0], hdr[1]);
	}
	/**
	 * The default locale's language is combined with its country when one is set, so Dutch in the
	 * Netherlands gives "nl-NL" and a locale with no country gives just "nl".
	 */
	private static String getAcceptLanguage() {
		String language = Locale.getDefault().getLanguage();
		String country = Locale.getDefault().getCountry();
		if (language == null)
			language = "en";
		if (country != null && country.length() > 0)
			language += "-" + country;
		return language;
	}
}
