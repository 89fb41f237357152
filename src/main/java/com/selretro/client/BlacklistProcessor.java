/*
 * Loads two things and hands them to a receiver: the display structure of blacklistable items and
 * the user's current blacklist from the SDK. downloadBlacklist runs both loads on separate threads
 * and blocks its caller until both finish. It then calls blacklistLoaded if both results are
 * non-null, or blacklistLoadFailed otherwise. The structure is a text file tried at
 * locale-specific URLs in order. It is parsed into top-level items, and indented lines become
 * children of the preceding top-level item.
 */
package com.selretro.client;

import android.util.Log;

import com.selretro.sdk.SelreTro;
import com.selretro.sdk.communication.ApiRequests;
import com.selretro.sdk.util.StreamArrayUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BlacklistProcessor
{
	private static final String TAG = "BlacklistProcessor";

	/**
	 * Milliseconds, so up to ten seconds to connect and ten per read, applied to each URL tried.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 10000;

	/**
	 * Serializable so item lists can be carried as intent extras and bundle arguments; children is
	 * null for a leaf and set for a parent.
	 */
	public static final class Item implements Serializable
	{
		public String name;
		public String tag;
		public ArrayList<Item> children;
		public boolean separator;

		@Override
		public String toString()
		{
		    // For example, a leaf with tag "ads" and name "Ads" prints as ads[Ads](null).
		    return tag + "[" + name + "](" + children + ")";
		}
	}
	
	public interface BlacklistReceiver
	{
		void blacklistLoaded(Set<String> actual, List<Item> items);
		void blacklistLoadFailed();
	}

	public static void downloadBlacklist(final BlacklistReceiver receiver)
	{
		// One-element arrays let the anonymous threads hand results back; done[0] and done[1] flag
		// the presentation and actual threads, and the array is also the lock and wait object.
		final List<Item>[] presentation = new List[] { null };
		final Set<String>[] actual = new Set[] { null };
		final boolean[] done = new boolean[] { false, false };

		// The lock is held while starting the threads, so neither can set its flag and notify
		// until this thread's wait() releases it; the loop rechecks both flags after every wakeup.
		synchronized (done)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "Started presentation thread");
					
					try
					{
						presentation[0] = BlacklistProcessor.downloadPresentation();
					}
					finally
					{
						synchronized (done)
						{
							done[0] = true;
							done.notifyAll();
							Log.d(TAG, "Presentation thread done");
						}
					}
				}
				
			}, "BL Presentation loader").start();

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d(TAG, "Started actual thread");
					
					try
					{
						List<String> list = SelreTro.getInstance(null).getBlacklist();
						
						// A null list leaves actual[0] null, which makes the whole load fail.
						if (list != null)
							actual[0] = new HashSet<String>(list);
					}
					finally
					{
						synchronized (done)
						{
							done[1] = true;
							done.notifyAll();
							Log.d(TAG, "Actual thread done");
						}
					}
				}
				
			}, "BL Actual loader").start();

			while (!done[0] || !done[1])
			{
				try
				{
					Log.d(TAG, "Waiting for threads");
					
					// An interrupt is swallowed and the loop simply waits again.
					done.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			
			Log.d(TAG, "Threads done");
		}
		
		// The receiver runs on the calling thread after the lock is released.
		if (presentation[0] != null && actual[0] != null)
			receiver.blacklistLoaded(actual[0], presentation[0]);
		else
			receiver.blacklistLoadFailed();
	}
	
	public static List<Item> downloadPresentation()
	{
		return downloadPresentation(ApiRequests.serverUrl("http://www.blacklist-host.example/clients/app/{lang}/blacklist-{country}.txt"), "en", "us");
	}
	
	public static List<Item> downloadPresentation(String urlTemplate, String fallBackLang, String fallBackCountry)
	{
		String lang = Locale.getDefault().getLanguage().toLowerCase();
		String country = SelreTro.getInstance(null).getCountryCode().toLowerCase();

		// Insertion order sets the try order, and duplicates collapse: lang "de" and country "at"
		// give de/at, en/at, de/us, en/us, while "en" and "us" give a single URL.
		LinkedHashSet<String> urls = new LinkedHashSet<String>(5);
		
		urls.add(processTemplate(urlTemplate, lang, country));
		urls.add(processTemplate(urlTemplate, fallBackLang, country));
		urls.add(processTemplate(urlTemplate, lang, fallBackCountry));
		urls.add(processTemplate(urlTemplate, fallBackLang, fallBackCountry));

		String data = fetchURLs(urls);
		
		List<Item> result = null;
		
		if (data == null)
		{
			Log.e(TAG, "Failed to download blacklist.");
		}
		else
		{
			result = new ArrayList<Item>();
			
			// A line reads "tag name": the text before the first space is the tag and the rest is
			// the name, so "  ads Advertising" gives a child with tag "ads" and name
			// "Advertising"; lines with no space are dropped.
			for (String rawLine : data.split("\n"))
			{
				// Indentation is checked before trimming, because trimming removes it.
				boolean isChild = rawLine.startsWith(" ") || rawLine.startsWith("\t");
				String line = rawLine.trim();
				
				boolean isSeparator = line.equals("-");
				int index = line.indexOf(' ');
				
				if (isSeparator || index >= 1)
				{
					// Separators are skipped
					if (!isSeparator)
					{
						Item item = new Item();
						
						item.separator = isSeparator;
						
						if (item.separator)
						{
							item.tag = "-";
							item.name = "-";
						}
						else
						{
							item.tag = line.substring(0, index);
							item.name = line.substring(index + 1);
						}
						
						if (isChild)
						{
							// A child attaches to the most recent top-level item.
							Item parent = result.get(result.size() - 1);
							
							if (parent.children == null)
								parent.children = new ArrayList<Item>();
							
							parent.children.add(item);
						}
						else
						{
							result.add(item);
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Tries each URL in order and returns the first body that answers HTTP 200 and is non-empty,
	 * decoded as UTF-8. Returns null if none does. Error codes, empty bodies and IOExceptions go
	 * on to the next URL, so the break is reached only after a success.
	 */
	private static String fetchURLs(Collection<String> urls)
	{
		String data = null;
		HttpURLConnection con = null;
		
		for (String url : urls)
		{
			try
			{
				Log.d(TAG, "Trying: " + url);
				
				// The previous URL's connection is done with.
				if (con != null)
					con.disconnect();
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(CONNECT_TIMEOUT);
				con.setReadTimeout(READ_TIMEOUT);
				con.connect();
				
				int code = con.getResponseCode();
				
				if (code != HttpURLConnection.HTTP_OK)
				{
					Log.d(TAG, "Got error response: " + code);
					continue;
				}
				
				// getContentLength returns -1 when the length is unknown; the value only sizes the
				// initial buffer, so 1024 bytes is used then.
				int capacity = con.getContentLength();
				if (capacity < 0)
					capacity = 1024;

				ByteArrayOutputStream bos = new ByteArrayOutputStream(capacity);
				InputStream in = con.getInputStream();
				
				StreamArrayUtil.copy(in, bos);

				try
				{
					in.close();
				}
				catch (Exception e)
				{
					// Ignore
				}
				
				// An empty body is treated like a failed request.
				if (bos.size() <= 0)
					continue;

				Log.d(TAG, "Downloaded " + bos.size() + " bytes");
				
				data = new String(bos.toByteArray(), "UTF-8");
			}
			catch (IOException e)
			{
				Log.d(TAG, "Got exception: " + e.getMessage());
				continue;
			}

			break;
		}
		
		// The loop disconnects only connections it replaces, so the last one is closed here.
		if (con != null)
			con.disconnect();
		
		return data;
	}

	private static String processTemplate(String template, String lang, String country)
	{
		// String.replace substitutes every occurrence of each placeholder.
		return template.replace("{lang}", lang).replace("{country}", country);
	}
}
