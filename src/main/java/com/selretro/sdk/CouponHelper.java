package com.selretro.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.util.WeakBroadcastReceiver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Coupon helper supports the following functionality:
 * <ol>
 *   <li>Loading coupons into a WebView
 *   <li>Showing coupons matching certain tags
 *   <li>Reacting to events like coupons being added/loaded
 * </ol>
 * Currently only one WebView is supported per coupon helper!
 */
public class CouponHelper {
	/** Tags to search for; guid is the coupon to load, or coupon currently loaded */
	private String[] tags;
	/**
	 * guid is the coupon being shown. matchedTag is the tag that supplied it, and it is kept after
	 * later searches that find nothing.
	 */
	private String guid, matchedTag;
	/**
	 * couponJustLoaded is set when content appears and is consumed by the next onPageFinished, so
	 * couponLoaded runs once per appearance.
	 */
	private boolean hasContent, couponJustLoaded, started;
	private final SelreTro selreTro;
	
	/**
	 * reloadPending is true only while a reload is held back by deferReload; the
	 * communication-finished broadcast runs it later.
	 */
	private boolean reloadPending, deferReload, websiteLoading, randomGUID;
	
	// Other stuff
	private WeakReference<WebView> webView;
	private final Handler handler;
	/**
	 * A URL starting with any of these prefixes loads inside the WebView. Callers edit the set
	 * itself through getInternalPrefixes.
	 */
	private HashSet<String> internalPrefixes = new HashSet<String>();
	private URLClickHandler urlClickHandler;
	private ActionHandler actionHandler;
	private PageNotifier pageNotifier;

	// Runnables for various details
	private Runnable couponAdded, couponRemoved, couponLoaded, websiteLoaded, websiteLoadFailed;

	
	/**
	 * Web view client fires websiteLoaded.
	 */
	private final WebViewClient webViewClient = new WebViewClient() {
	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("CouponHelper", "Page started: " + url);
			if (url == null) {
				return;
			}
			String lowerUrl = url.toLowerCase(Locale.US);
			// Only http and https pages, in any case, count as external websites for websiteLoaded
			// and websiteLoadFailed. Any other scheme clears the flag, and a null URL leaves it
			// unchanged.
			websiteLoading = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");

			if (pageNotifier != null) {
				pageNotifier.pageStarted(view, url);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("CouponHelper", "Should load url: " + url);
			// The 7-character "action:" prefix is stripped. Action links are handled in the app
			// and never loaded.
			if (url.startsWith("action:")) {
				handleAction(view, url.substring(7));
				return true;
			}
			boolean allowLoading = false;
			for (String prefix : internalPrefixes) {
				if (url.startsWith(prefix)) {
					allowLoading = true;
					break;
				}
			}
			if (!allowLoading) {
				if (urlClickHandler != null) {
					// A handler result of true cancels the load. A result of false lets the
					// WebView load the URL.
					if (urlClickHandler.handleURL(view, CouponHelper.this, url) != true) {
						allowLoading = true;
					}
				} else {
					// Load via intent
					Context context = view.getContext();
					if (context != null) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}
			}
			// Returning true tells the WebView not to load the URL itself.
			return !allowLoading;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// The order is fixed: couponLoaded runs before pageNotifier, and websiteLoaded runs
			// last.
			if (couponJustLoaded) {
				couponJustLoaded = false;
				if (couponLoaded != null) {
					couponLoaded.run();
				}
			}
			if (pageNotifier != null) {
				pageNotifier.pageFinished(view, url);
			}
			if (websiteLoading && websiteLoaded != null) {
				websiteLoaded.run();
			}
			websiteLoading = false;
			super.onPageFinished(view, url);
		};
		
		@Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (websiteLoading && websiteLoadFailed != null) {
				websiteLoadFailed.run();
			}
			// The flag is cleared so that a later onPageFinished for the same load does not also
			// run websiteLoaded.
			websiteLoading = false;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	};
		
	
	// COUPON RECEIVERS START
	
	private final BroadcastReceiver couponUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates are ignored when no coupon is chosen or when the GUID differs, compared
			// without case.
			if (guid != null) {
				// Check if GUID was loaded
				final String updatedGUID = intent.getStringExtra(SelreTro.COUPON_UPDATED_GUID);
				if (updatedGUID == null || !updatedGUID.equalsIgnoreCase(guid)) {
					return;
				}
				// All right, everything match, reload our coupon
				reload();
			}
		}
	};
	
	private final BroadcastReceiver couponListUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A higher-priority tag may have gained coupons. The current coupon is kept only if it
			// is not stale and still has content.
			clearStaleGUID();
			if (guid != null && selreTro.contentForGUID(guid) != null) {		
				return;
			}
			reload();
		}
	};
	
	private final BroadcastReceiver communicationFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs a reload that was deferred while the SDK was loading.
			reloadIfPending();
		}
	};
	   	
	// COUPON RECEIVERS DONE
			
	
	private CouponHelper(SelreTro selreTro, String guid, String ... tags) {
		// Varargs gives an empty array, not null, when no tags are passed. The GUID-only helper
		// therefore never searches tags and never drops its GUID for lack of content.
		this.tags = tags;
		this.guid = guid;
		this.selreTro = selreTro;
		handler = new Handler();
		this.hasContent = false;
		this.couponJustLoaded = false;
	}
	
	/**
	 * Tries to find coupons with the given list of tags; the first tag in the list gets priority.
	 * @param activity Activity to use
	 * @param tags List of tags to search for
	 * @return A new coupon helper
	 */
	public static CouponHelper couponHelperWithTags(Context activity, String ... tags) {
		return new CouponHelper(SelreTro.getInstance(activity), null, tags);
	}
	
	/**
	 * Simply loads a coupon with a given GUID.
	 * @param activity Activity being used
	 * @param couponGUID GUID of coupon to load
	 * @return A new coupon helper
	 */
	public static CouponHelper couponHelperWithGUID(Context activity, String couponGUID) {
		return new CouponHelper(SelreTro.getInstance(activity), couponGUID);
	}
	
	
	/**
	 * Starts monitoring coupons.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		LocalBroadcastManager broadcastManager = selreTro.getBroadcastManager();
		// The receivers are passed to the broadcast manager through WeakBroadcastReceiver rather
		// than registered directly.
		selreTro.registerReceiver(new WeakBroadcastReceiver(couponListUpdatedReceiver, broadcastManager), SelreTro.COUPON_LIST_UPDATED);
		selreTro.registerReceiver(new WeakBroadcastReceiver(couponUpdatedReceiver, broadcastManager), SelreTro.COUPON_UPDATED);
		selreTro.registerReceiver(new WeakBroadcastReceiver(communicationFinishedReceiver, broadcastManager), SelreTro.COMMUNICATION_FINISHED);
		started = true;
		// The first load ignores deferReload, so content shows even while the SDK is loading.
		reloadContent(true);
	}
	
	
	/**
	 * Sets the callback for when a coupon is found to show initially.
	 * You can call start after setting this.
	 * @param couponAdded New callback, or null to remove
	 */
	public void setCouponAdded(Runnable couponAdded) {
		this.couponAdded = couponAdded;
	}
	
	/**
	 * Sets the callback for when a coupon that was active is no longer available.
	 * @param couponRemoved Callback, or null to remove
	 */
	public void setCouponRemoved(Runnable couponRemoved) {
		this.couponRemoved = couponRemoved;
	}
	
	/**
	 * Sets the callback for when a coupon has loaded. This is done with
	 * onPageFinished on the web view client.
	 * @param couponLoaded New callback, or null to remove
	 */
	public void setCouponLoaded(Runnable couponLoaded) {
		this.couponLoaded = couponLoaded;
	}
	
	/**
	 * Sets the callback for when an external website load succeeds.
	 * This is done with onPageFinished on the web view client.
	 * @param runnable Callback to set, or null to remove
	 */
	public void setWebsiteLoaded(Runnable runnable) {
		websiteLoaded = runnable;
	}
	
	/**
	 * Sets the callback for when an external website load fails.
	 * This is done with WebViewClient onReceivedError.
	 * @param runnable Callback to set, or null to remove
	 */
	public void setWebsiteLoadFailed(Runnable runnable) {
		websiteLoadFailed = runnable;
	}
	
	/**
	 * Sets the URL click handler.
	 * If this is not set, clicked URLs that match no internal prefix are opened via an intent.
	 * @param urlClickHandler URL click handler to set, or null to remove
	 */
	public void setUrlClickHandler(URLClickHandler urlClickHandler) {
		this.urlClickHandler = urlClickHandler;
	}
	
	/**
	 * Sets the action handler for this coupon helper.
	 * @param actionHandler Action handler to set, or null
	 */
	public void setActionHandler(ActionHandler actionHandler) {
		this.actionHandler = actionHandler;
	}
	
	public void setPageNotifier(PageNotifier pageNotifier) {
		this.pageNotifier = pageNotifier;
	}
	
	/**
	 * Sets whether to load a random GUID in case the caller starts without
	 * specifying a GUID.
	 * This is false by default, which means the last GUID found for a tag is used.
	 * @param randomGUID True if a random GUID is to be loaded
	 */
	public void setRandomGUID(boolean randomGUID) {
		this.randomGUID = randomGUID;
	}
	
	/**
	 * Sets whether content updates should be deferred until the
	 * SelreTro SDK has no longer a loading status.
	 * @param deferReload True if updates should be deferred; false otherwise.
	 */
	public void setDeferReload(boolean deferReload) {
		this.deferReload = deferReload;
	}
	
	/**
	 * @return Returns the prefixes of all URLs to load internally. Change this collection to make a change.
	 */
	public Set<String> getInternalPrefixes() {
		// This is the live set, so changes apply to the next clicked URL.
		return internalPrefixes;
	}
	
	
	/**
	 * @return Returns the GUID of the coupon that has been chosen
	 */
	public String getGUID() {
		return guid;
	}
	
	/**
	 * @return Returns the currently used coupon, or null if none has been found.
	 */
	public synchronized Coupon getCoupon() {
		return guid == null ? null : selreTro.couponForGUID(guid);
	}
	
	
	/**
	 * Loads the coupon with the given GUID.
	 * @param guid Coupon GUID to use
	 */
	public void loadGUID(String guid) {
		// When tags are also set, the GUID can be replaced by clearStaleGUID as soon as a tag
		// ahead of matchedTag has coupons.
		this.guid = guid;
		reload();
	}
	
        private synchronized void reload() {
            reloadContent(false);
        }
        
	/**
	 * Reloads the content for this coupon helper.
	 */
	private synchronized void reloadContent(boolean ignoreLoadingState) {
            Log.d("CouponHelper", "Reload");
            clearStaleGUID();
            if (guid == null) {
                guid = findGUIDForTags();
            }

            // If the current coupon has no content, a tag search is tried. The new GUID is adopted
            // only if it actually has content.
            String html = selreTro.contentForGUID(guid);
            if (html == null) {
                // Very bad case: our coupon has been deleted... find something else
                String nextGUID = findGUIDForTags();
                if (nextGUID != null) {
                    html = selreTro.contentForGUID(nextGUID);
                }
                if (html != null) {
                    guid = nextGUID;
                }
            }

            boolean oldHasContent = hasContent;
            hasContent = (html != null);

            if (html == null && tags != null && tags.length > 0) {
                // If tags have been specified, forget the GUID so the tags are searched again
                guid = null;
            }
            // couponAdded runs only when content goes from absent to present, not on every reload.
            if (html != null && !oldHasContent) {
                couponJustLoaded = true;
                if (couponAdded != null) {
                    couponAdded.run();
                }
            }
            if (html == null && oldHasContent) {
                if (couponRemoved != null) {
                    couponRemoved.run();
                }
                // When content disappears, an empty page replaces the old coupon in the view.
                html = "<!doctype html><htmtl><head><title>No coupon</title></head><body></body></html>";
            }
            reloadPending = true;
            // The load is held back only when deferReload is set, the SDK is loading, and
            // ignoreLoadingState is false.
            if (ignoreLoadingState || !deferReload || !selreTro.isLoading()) {
                reloadPending = false;
                // Load into webview
                if (html == null) {
                    // With no content before and none now, nothing is loaded, and the view keeps
                    // what it shows.
                    return;
                }

                Log.d("CouponHelper", "Loading");
                WebView webView = this.webView == null ? null : this.webView.get();
                if (webView != null) {
                    // The base URL from storage lets relative resources in the coupon HTML resolve
                    // against that coupon's location.
                    webView.loadDataWithBaseURL(selreTro.baseURLForGUID(guid), html, "text/html", "utf-8", null);
                }
            }
        }

        private void reloadIfPending() {
            if (reloadPending) {
                reload();
            }
        }

        /**
         * We might have another coupon by tag now; check.
         */
        private void clearStaleGUID() {
            // With no tags, or with a single tag that has already matched, no other tag can take
            // priority.
            if (tags == null || (matchedTag != null && tags.length < 2)) {
                return;
            }
            // Tags are checked in priority order up to matchedTag. For example, with tags
            // {"a","b"} and matchedTag "b", coupons appearing under "a" clear the GUID so the next
            // search picks from "a".
            for (String tag : tags) {
                if (matchedTag != null && matchedTag.equals(tag)) {
                    // Our tag supersedes all the following ones, so nothing is relevant.
                    break;
                }
                if (selreTro.guidsForTag(tag).size() > 0) {
                    guid = null;
                    break;
                }
            }
        }
        
        /**
         * Gets the first GUID we can find for any tag on the list.
         * This function will set matchedTag.
         * @return GUID that was found, or null if none
         */
        private String findGUIDForTags() {
            if (tags == null || tags.length < 1) {
                return null;
            }
            for (String tag : tags) {
                Collection<String> validCouponGUIDs = selreTro.guidsForTag(tag);
                if (validCouponGUIDs == null || validCouponGUIDs.isEmpty()) {
                    continue;
                }
                ArrayList<String> asArray = new ArrayList<String>(validCouponGUIDs);
                // By default the last GUID in the collection's iteration order is used. With
                // randomGUID, any GUID is picked with equal chance.
                int index = asArray.size() - 1;
                if (validCouponGUIDs.size() > 1 && randomGUID) {
                    Random random = new Random();
                    index = random.nextInt(validCouponGUIDs.size());
                }
                // matchedTag changes only when a GUID is found.
                matchedTag = tag;
                return asArray.get(index);
            }
            return null;
        }

        /**
         * Sets the web view to use.
         * This will also set the web view client and enable JavaScript.
         * @param webView Web view to use
         */
        public void setWebView(WebView webView) {
            if (webView == null) {
                this.webView = null;
                return;
            }
            // Only a weak reference is kept, so this helper does not keep the WebView alive.
            this.webView = new WeakReference<WebView>(webView);
            webView.setWebViewClient(webViewClient);
            webView.getSettings().setJavaScriptEnabled(true);
            // The reload is posted 200 ms later on the handler's thread, not run inside this call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            }, 200);
        }
	
	private void handleAction(final WebView view, String action) {
		if (action.startsWith("loadtag/")) {
			// The 8-character "loadtag/" prefix is stripped. Without an ActionHandler, the tag
			// loads by default.
			final String tag = action.substring(8);
			boolean load = true;
			if (actionHandler != null) {
				load  = actionHandler.showTagInternally(view, this, tag);
			}
			Log.d("CouponHelper", "Loading internally tag '" + tag + "': " + load);
			if (load) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						guid = null;
						// The tag list is replaced by this single tag, and the cleared GUID forces
						// a fresh search.
						tags = new String[] { tag };
						reload();
					}
				}, 50);
			}
		}
		else if (action.startsWith("loadguid/")) {
			// The 9-character "loadguid/" prefix is stripped.
			final String guid = action.substring(9);
			boolean load = true;
			if (actionHandler != null) {
				load = actionHandler.showGUIDInternally(view, this, guid);
			}
			Log.d("CouponHelper", "Loading internally GUID '" + guid + "': " + load);
			if (load) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						CouponHelper.this.guid = guid;
						// Dropping the tags stops clearStaleGUID and the tag fallback from
						// replacing this GUID.
						tags = null;
						reload();
					}
				}, 50);
			}
		}
		else if (action.startsWith("trigger")) {
			Log.d("CouponHelper", "Processing trigger: " + action);
			int delim = action.indexOf(',');
			if (delim < 0) {
				return;
			}
			// Everything before the first comma is split on ';' into URL-decoded trigger names,
			// and the rest is the URL-decoded request URL. For example, "trigger;pop;netfail,..."
			// gives {"trigger", "pop", "netfail"}.
			String triggerNames[] = action.substring(0, delim).split(";");
			final HashSet<String> triggers = new HashSet<String>(triggerNames.length);
			final String url;
			try {
				url = URLDecoder.decode(action.substring(delim + 1), "UTF-8");
				for (String trigger : triggerNames) {
					triggers.add(URLDecoder.decode(trigger, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this exception is not expected.
				throw new RuntimeException("UTF-8 not supported", e);
			}
			final boolean popUp = triggers.contains("pop"),
				         netFail = triggers.contains("netfail"),
				         reloadAfter = triggers.contains("reload");
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					HttpURLConnection urlc;
					try {
						urlc = (HttpURLConnection)new URL(url).openConnection();
						urlc.setInstanceFollowRedirects(true);
						int code = urlc.getResponseCode();
						urlc.disconnect();
						// Only a final 2xx status after following redirects counts as success. A
						// malformed URL or an I/O error gives false.
						return code >= 200 && code < 300;
					}
					catch (MalformedURLException e) {
						return false;
					}
					catch (IOException e) {
						return false;
					}
				}
				@Override
				protected void onPreExecute() {
					if (pageNotifier != null) {
						pageNotifier.pageStarted(view, url);
					}
				}
				@Override
				protected void onPostExecute(Boolean result) {
					if (pageNotifier != null) {
						pageNotifier.pageFinished(view, url);
					}
					// On failure, netfail reports the error and skips reload and pop. Without
					// netfail, a failure is handled like a success.
					if (!result && netFail) {
						if (actionHandler != null) {
							actionHandler.triggerError(view, CouponHelper.this, triggers, url, result.toString());
						}
						return;
					}
					if (reloadAfter) {
						selreTro.forceLoad();
					}
					if (popUp) {
						Context context = view.getContext();
						if (context instanceof Activity) {
							Activity activity = (Activity)context;
							// The task's root activity is never finished, so a pop cannot close
							// the last screen of the task.
							if (!activity.isTaskRoot()) {
								activity.finish();
							}
						}
					}
				}
			}.execute();
		}
	}
	
	
	/**
	 * Consulted only for URLs that match no internal prefix and are not action links.
	 */
	public interface URLClickHandler {
		/**
		 * User has clicked a URL in the WebView.
		 * @return True to cancel loading; false to continue loading
		 */
		boolean handleURL(WebView view, CouponHelper couponHelper, String url);
	}
	
	/**
	 * When no ActionHandler is set, loadtag and loadguid links load by default and trigger errors
	 * are not reported.
	 */
	public interface ActionHandler {
		/**
		 * User clicked a loadtag action link. If this returns
		 * true, the tag will be loaded automatically.
		 * @return Should the tag be loaded?
		 */
		boolean showTagInternally(WebView view, CouponHelper couponHelper, String tag);
		
		/**
		 * User clicked a loadguid action link. If this returns
		 * true, the GUID will be loaded automatically.
		 * @return Should the GUID be loaded?
		 */
		boolean showGUIDInternally(WebView view, CouponHelper couponHelper, String guid);
		
		/**
		 * Networking error occured in a trigger. This will only be called
		 * if the netfail trigger is passed.
		 * @param view WebView that the trigger occured in
		 * @param triggers Trigger flags including "netfail"
		 * @param url URL that was trying to be loaded
		 * @param error String form of the request result
		 */
		void triggerError(WebView view, CouponHelper couponHelper, Set<String> triggers, String url, String error);
	}
	
	
	/**
	 * Also notified around trigger requests, which are not WebView page loads.
	 */
	public interface PageNotifier {
		
		/**
		 * Page loading has begun.
		 */
		void pageStarted(WebView webView, String url);
		
		/**
		 * Page loading has finished.
		 */
		void pageFinished(WebView webView, String url);
	}
}
