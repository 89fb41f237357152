package com.selretro.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.selretro.sdk.communication.Communicator;
import com.selretro.sdk.location.LocationTracker;
import com.selretro.sdk.model.Category;
import com.selretro.sdk.model.Coupon;
import com.selretro.sdk.storage.CouponStorage;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Leitet die Kommunikation im Hintergrund weiter zum 
 * Speicher und zur Location implementation um Coupons herunterzuladen.
 */
public final class SelreTro {

	public static final int SDK_MAJOR = 1, SDK_MINOR = 1;
	
	public static final String COUPON_LIST_UPDATED = "com.selretro.api.notification.CouponListUpdated",
			                       COUPON_UPDATED = "com.selretro.api.notification.CouponUpdated",
			                       COMMUNICATION_STARTED = "com.selretro.api.notification.CommunicationStarted",
			                       COMMUNICATION_FINISHED = "com.selretro.api.notification.CommunicationFinished",
			                       CATEGORY_LIST_UPDATED = "com.selretro.api.notification.CategoryListUpdated",
			                       LOCATION_UPDATED = "com.selretro.api.notification.LocationUpdated",
			                       COMMUNICATION_NETWORK_ERROR = "com.selretro.api.notification.NetworkFailed",
			                       COMMUNICATION_AUTH_OK = "com.selretro.api.notification.AuthenticationOK",
			                       COMMUNICATION_AUTH_FAILED = "com.selretro.api.notification.AuthenticationFailed";
	public static final String COMMUNICATION_FINISHED_SUCCESSFUL_EXTRA = "success";
	/**
	 * Key of the extra on COUPON_UPDATED broadcasts that holds the GUID of the changed coupon;
	 * CouponHelper compares it case-insensitively.
	 */
	public static final String COUPON_UPDATED_GUID     = "guid";
	public static final String PROFILE_TAG             = "profile";
	public static final String FEATURED_TAG            = "featured";
	public static final int GOOGLE_PLAY_CONNECTION_FAILURE_RESOLUTION_REQUEST = 9921;
	
	/**
	 * Singleton.
	 */
	private static SelreTro instance = null;
	
	/**
	 * Indicates that we are in a started state.
	 */
	private boolean started = false;
	
	private final Handler handler;
	
	/**
	 * Indicates that communication for suspension has been queued.
	 */
	private boolean suspendScheduled = false;
	
	/**
	 * Indicates that communication has been suspended.
	 */
	private boolean suspended = false;
	
	/**
	 * Objects that currently expect to be notified with broadcasts.
	 */
	private final HashSet<Object> registeredUsers = new HashSet<Object>(3);
	
	private final CouponStorage storage;
	private final Communicator communication;
	private final LocationTracker location;
	private final LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by startReceiver and cleared by stopReceiver, so it is only updated while the SDK is
	 * started.
	 */
	private boolean loading;
	
	private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loading = true;
			}
		},
			
		stopReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loading = false;
			}
		};
	
	/**
	 * The constructor is only reached through getInstance, so there is a single instance per
	 * process. It builds the storage first because the Communicator is handed that storage.
	 */
	private SelreTro(Context context) {
		// A Handler created with no arguments binds to the Looper of the calling thread, so the
		// first getInstance call has to come from a thread that has one. The delayed suspend task
		// runs on that thread.
		handler = new Handler();
		broadcastManager = LocalBroadcastManager.getInstance(context);
		storage = new CouponStorage(context.getApplicationContext(), this);
		communication = new Communicator(this, context, storage);
		location = new LocationTracker(context, this);
	}
	
	public static synchronized SelreTro getInstance(Context context) {
		if (instance == null) {
			// The application context is stored rather than the caller's, so an Activity passed in
			// here is not kept alive by the singleton.
			instance = new SelreTro(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Startet den Coupon-finder mit dem gegebenen API Key. 
	 * @param apiKey API-Key der für den App-Endpunkt gültig ist
	 */
	public synchronized void startWithKey(String apiKey) {
		// Repeated calls are ignored, and the key given by the first call stays in use until
		// stop().
		if (started) {
			return;
		}
		
		started = true;
		
		// The receivers are registered before communication starts, so a started broadcast sent by
		// the start itself is not missed.
		registerReceiver(startReceiver, COMMUNICATION_STARTED);
		registerReceiver(stopReceiver, COMMUNICATION_FINISHED);
		
		communication.startCommunication(apiKey);
	}
	
	/**
	 * Starts location updates.
	 * @param activity Activity passed on to the location tracker
	 */
	public void startLocationUpdates(FragmentActivity activity) {
		location.start(activity);
	}
	
	/**
	 * Beendet den Coupon-finder.
	 */
	public synchronized void stop() {
		if (!started) {
			return;
		}
		// No finished broadcast can arrive once these receivers are removed, so loading is reset
		// by hand below.
		unregisterReceiver(startReceiver);
		unregisterReceiver(stopReceiver);
		communication.stopCommunication();
		location.stop();
		loading = false;
		started = false;
	}
	
	/**
	 * Indicates that communication should be suspended.
	 */
	private synchronized void suspend() {
                // Runs from the delayed task. If resume() cleared suspendScheduled in the
                // meantime, nothing happens. If communication is already suspended, it is not
                // paused twice.
                if (suspendScheduled && ! suspended) {
                    suspended = true;
                    communication.pause();
                    location.pause();
                }
	}
	
	
	/**
	 * Indicates that a user expects to be notified with broadcasts.
	 * @param user User Object to register.
	 */
	public synchronized void registerUser(Object user) {
            // A HashSet ignores duplicates, but resume() still runs on every call. It always
            // cancels a pending suspend.
            registeredUsers.add(user);
            resume();
	}
	
	/**
	 * Indicates that a user will no longer need notifications.
	 * @param user User Object that was registered before.
	 */
	public synchronized void unregisterUser(Object user) {
            registeredUsers.remove(user);
            
            // Unregistering an unknown object while the set is empty also schedules a suspend.
            if (registeredUsers.isEmpty()) {
                scheduleSuspend();
            }
	}
	
	/**
	 * Schedules a suspension of communication. This can be cancelled by a
	 * resumption of communication.
	 */
	private synchronized void scheduleSuspend() {
            // Only one delayed suspend is posted while one is already pending.
            if (suspendScheduled) {
                return;
            }
            
            suspendScheduled = true;
            // The suspension takes effect about one second after the last user leaves, so a user
            // that registers again right away does not cause a pause and resume.
            handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        suspend();
                    }
            }, 1000);
	}
	
	/**
	 * Resumes communication.
	 */
	private synchronized void resume() {
            // Clearing the flag is what cancels a pending suspend. The paused parts are restarted
            // only if the suspension actually happened.
            suspendScheduled = false;
            if (suspended) {
                suspended = false;
                communication.resume();
                location.resume();
            }
	}
	
	/**
	 * Sets whether categories should be fetched.
	 * @param fetch True if categories should be fetched.
	 */
	public void setFetchCategories(boolean fetch) {
            communication.setSendCategories(fetch);
	}
	
	/**
	 * Sets the country code for this application.
	 * @param countryCode Two-character ISO 3166 country code for the
	 *   country this app should probably load data for, or null if undecided
	 * @see Locale#getCountry() 
	 */
	public void setCountryCode(String countryCode) {
            communication.setCountryCode(countryCode);
	}
	
	/**
	 * Retrieves a country code to use for a user, given the following sources:
	 * <ol>
	 *   <li>The ISO 3166 code of the SIM card, only when available.
	 *   <li>The ISO 3166 code of the network, only when available.
	 *   <li>The default locale's country code.
	 *   <li>The fallback passed in.
	 * </ol>
	 * @param appContext Context / application context to use This method can
	 *   also take activities.
	 * @param fallbackCountry Code to fall back to
	 * @return The country code to use, or null if none could be found; will
	 *   always be uppercase.
	 */
	public static String findDefaultCountry(Context appContext, String fallbackCountry) {
		String country;
		TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM and network codes are used only if they have exactly two characters, so an empty
		// string falls through to the next source.
		country = tm == null ? null : tm.getSimCountryIso();
		if (tm != null && (country == null || country.length() != 2)) {
			country = tm.getNetworkCountryIso();
		}
		if (country == null || country.length() != 2) {
			// Locale.getDefault().getCountry() returns an empty string when the locale has no
			// country, which also fails the length check.
			country = Locale.getDefault().getCountry();
		}
		if (country == null || country.length() != 2) {
			// The fallback is not length-checked, so whatever the caller passes is returned,
			// uppercased.
			country = fallbackCountry;
		}
		// Uppercasing uses Locale.US so the default locale's case rules cannot change the letters;
		// for example, "de" becomes "DE". The result is null only when the fallback is null.
		return country == null ? country : country.toUpperCase(Locale.US);
	}
	
	
	/**
	 * @return Returns the currently used country code, or null if this
	 *   information was not provided yet.
	 * @see #setCountryCode(java.lang.String) 
	 */
	public String getCountryCode() {
		return communication.getCountryCode();
	}
	
	/**
	 * Sendet Loading request.
	 */
	public void forceLoad() {
		communication.forceUpdate();
	}
	
	/**
	 * Registers a receiver for a local broadcast intent.
	 * @param receiver Broadcast receiver that implements callback
	 * @param action Local broadcast action to subscribe to
	 */
	public void registerReceiver(BroadcastReceiver receiver, String action) {
            broadcastManager.registerReceiver(receiver, new IntentFilter(action));
	}
	
	/**
	 * Unregisters a receiver. The receiver will no longer receive notifications.
	 * @param receiver Receiver to unregister
	 */
	public void unregisterReceiver(BroadcastReceiver receiver) {
            broadcastManager.unregisterReceiver(receiver);
	}
	
	/**
	 * @return Returns the broadcast manager used for proxied broadcasts.
	 */
	public LocalBroadcastManager getBroadcastManager() {
            return broadcastManager;
	}
	
	/**
	 * @return True between a communication-started and a communication-finished broadcast.
	 */
	public boolean isLoading() {
		return loading;
	}
	
	
	/**
	 * Liefert die URI, mit der Ressourcen aus einer Coupon geladen werden sollten.
	 * @param couponGUID GUID der Coupon, deren base URI abgefragt werden soll.
	 * @return URI, von der aus Ressourcen geladen werden müssen.
	 */
	public String baseURLForGUID(String couponGUID) {
		return storage.getCacheDirUri(couponGUID);
	}

	/**
	 * Liefert die Liste der Kategorien.
	 * @return Liste aller bekannten Kategorien.
	 */
	public List<Category> categories() {
		return storage.getCategories();
	}


	/**
	 * Liefert das Kategorie-Logobild für das Objekt.
	 * @param category Bezugsobjekt
	 * @return Bild als Bitmap oder null falls das Bild nicht geladen werden konnte
	 */
	public Bitmap iconForCategory(Category category) {
            return storage.loadCategoryIcon(category);
	}
	
	/**
	 * Liefert Coupon-Objekt für eine bestimmte GUID.
	 * @param couponGUID GUID der Coupon, die abgefragt werden soll.
	 * @return Coupon oder null falls nicht gefunden
	 */
	public Coupon couponForGUID(String couponGUID) {
		return storage.getCoupon(couponGUID);
	}
	
	/**
	 * Liefert das Logobild für die Coupon.
	 * @param couponGUID GUID der Coupon, deren Icon abgefragt werden soll.
	 * @return Coupon-Icon als Bitmap
	 */
	public Bitmap couponIconForGUID(String couponGUID) {
		return storage.loadCouponIcon(couponGUID);
	}

	/**
	 * Returns the nearest location of a coupon.
	 * @param coupon Coupon to find the nearest location for
	 * @return Location of the nearest distribution spot, if locations are available and current location is available; otherwise returns null
	 */
	public Location nearestLocationToCoupon(Coupon coupon) {
		final Location curLocation = location.getLastLocation();
		// The coupon's longitude and name arrays are read with the same index as
		// locationLatitudes, so they must be at least as long.
		if (curLocation == null || coupon == null || coupon.locationLatitudes == null || coupon.locationLatitudes.length < 1) {
			return null;
		}
		//Get Coupon-Location entries and calculate offsets
		double lat0 = curLocation.getLatitude();
		double lng0 = curLocation.getLongitude();
		// Starting at Float.MAX_VALUE means the first finite distance always wins. On a tie, the
		// earlier entry is kept.
		float shortestDistance = Float.MAX_VALUE;
		float closestLat = 0;
		float closestLng = 0;
		String nearestName = null;
		// A single buffer is reused. distanceBetween writes the distance in metres to index 0.
		float[] results = new float[1];
		for (int i = 0; i < coupon.locationLatitudes.length; i++) {
			float couponLat = coupon.locationLatitudes[i];
			float couponLng = coupon.locationLongitudes[i];
			//calculate distance from current location to lat/lng
			Location.distanceBetween(lat0, lng0, couponLat, couponLng, results);
			if (results[0] < shortestDistance) {
				shortestDistance = results[0];
				closestLat = couponLat;
				closestLng = couponLng;
				nearestName = coupon.locationNames[i];
			}
		}
		Bundle info = new Bundle(1);
		info.putString("name", nearestName);
		// The copy keeps the provider, time and other fields of the current fix. Only the
		// coordinates and the extras are replaced; the extras carry the nearest location's name
		// under "name".
		Location result = new Location(curLocation);
		result.setLatitude(closestLat);
		result.setLongitude(closestLng);
		result.setExtras(info);
		return result;
	}
	
	/**
	 * Finds the shortest distance from the current location to any location associated with a coupon.
	 * @param coupon Coupon to get the shortest distance for
	 * @return Shortest distance to any of the coupon's locations, or Float.NaN if current location is not known, or Float.POSITIVE_INFINITY if no locations are associated with the coupon
	 */
	public float distanceToCoupon(Coupon coupon) {
		Location curLocation = location.getLastLocation();
		if (curLocation == null) {
			return Float.NaN;
		}
		// A null coupon, or a coupon without locations, gives null here and so gives infinity.
		Location locCoupon = nearestLocationToCoupon (coupon);
		if (locCoupon == null) {
			return Float.POSITIVE_INFINITY;
		}
		// distanceTo returns metres, so the result is in kilometres; for example, 2500 m gives
		// 2.5.
		return locCoupon.distanceTo(curLocation) / 1000f;
	}

	/**
	 * Liefert ein mögliches Twitter-Post für diese Coupon.
	 * @param couponGUID GUID der Coupon, deren Twitter-Post abgefragt werden soll.
	 * @return Post-Text oder null
	 */
	public String twitterMessageForGUID(String couponGUID) {
		final Coupon coupon = couponForGUID(couponGUID);
		if (coupon == null) {
			return null;
		}
		// Values are paired by index with parameterNames. The first parameter named 'w' wins.
		for (int i = 0; i < coupon.parameterNames.length; i++) {
			if ('w' == coupon.parameterNames[i]) {
				return coupon.parameterValues[i];
			}
		}
		return null;
	}

	/**
	 * Liefert den HTML-Inhalt, mit dem der Coupon angezeigt wird.
	 * @param couponGUID GUID der Coupon, deren HTML abgefragt werden soll.
	 * @return HTML-Inhalt oder null
	 */
	public String contentForGUID(String couponGUID) {
		return storage.getCouponContent(couponGUID);
	}

	/**
	 * Bestimmt alle Coupons, die einem Tag entsprechen.
	 * @param tag Tag-Text.
	 * @return GUIDs der Coupons, die auf diesen Tag zutreffen.
	 */
        public Collection<String> guidsForTag(String tag) {
            return storage.findGuidsByTag(tag);
        }

	/**
	 * @return True if coupons are currently available
	 */
	public boolean hasCoupons() {
		return storage.hasCoupons();
	}

	/**
	 * Lädt den Barcode für eine Coupon mit der GUID "couponGUID".
	 * @param couponGUID GUID die Coupon deren Barcode benötigt wird.
	 * @param pxHeight Höhe des benötigten Bildes in Pixeln.
	 * @param pxWidth Breite des benötigten Bildes in Pixeln.
	 * @return Barcode als bitmap
	 */
	 public Bitmap barcodeForGUID(String couponGUID, int pxWidth, int pxHeight)  {
                byte[] barcodeBytes = storage.loadBarcodeBytes(couponGUID);
                if (barcodeBytes == null) {
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length);
                if (bitmap == null) {
                    return null;
                }
                int origWidth = bitmap.getWidth(), origHeight = bitmap.getHeight();
                // A decoded image at least as large as requested in both directions is returned
                // unscaled, even if it is larger than asked.
                if (origWidth >= pxWidth && origHeight >= pxHeight) {
                    return bitmap;
                }
                
                int finalWidth = pxWidth, finalHeight = pxHeight;
                if (origHeight != 1) { // one-pixel-high barcodes are stretched to the requested size
                    double factor;
                    factor = Math.min((double)finalWidth / (double)origWidth, (double)finalHeight / (double)origHeight);
                    finalWidth = (int)(origWidth * factor);
                    finalHeight = (int)(origHeight * factor);
                }
                // Integer multiples only; for example, a 100x1 image requested at 250x40 gives
                // factorX 2 and factorY 40.
                int factorX = finalWidth / origWidth, factorY = finalHeight / origHeight;
                if (factorX > 1 || factorY > 1) {
                    // Scaling first by whole multiples without filtering keeps bar edges sharp.
                    // For the example above, this produces 200x40.
                    bitmap = Bitmap.createScaledBitmap(bitmap, origWidth * factorX, origHeight * factorY, false);
                }
                // The final filtered scale reaches the exact target size, for example 200x40 to
                // 250x40.
                bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
                return bitmap;
        }
         
        /**
         * Sets the foreground and background color for barcodes.
         * @param foreground Foreground color in ARGB; value from 0x00000000 to 0xffffffff
         * @param background Background color in ARGB
         */
        public void setBarcodeColors(int foreground, int background) {
            storage.setBarcodeColors(foreground, background);
        }
        
	/**
	 * Returns the current client ID for the app.
	 * @return Current client ID
	 */
	public String getClientID() {
		return communication.getUsername();
	}

	/**
	 * Signs the given data.
	 * @param comment Data to sign. This information should be
	 *   normalized by trimming and setting things to upper or lowercase where 
	 *   appropriate.
	 * @return The signature of the data.
	 */
	public String signData(String comment) {
		return communication.buildUserKey(comment);
	}

	/**
	 * Requests a user blacklist from the server.
	 * @return A list of hash values for users, or null if none.
	 */
	public List<String> getBlacklist() {
		return communication.fetchBlacklist();
	}

	/**
	 * Sends a blacklist of hash values to the server.
	 * @param blacklist List of user identifiers, as previously generated
	 * with signData.
	 * @return True on success; false otherwise.
	 */
	public boolean putBlacklist(List<String> blacklist) {
		return communication.sendBlacklist(blacklist);
	}

	/** Result of a coupon redemption. */
	public enum RedeemResult {
		OK,
		ALREADY_REDEEMED,
		MAX_REDEMPTIONS,
		NETWORK_ERROR,
		GENERIC_FAILURE
	};
    
	/**
	 * Attempts to redeem a coupon.
	 * @param couponGUID Coupon GUID of the coupon to redeem
	 * @return Result code
	 */
	public RedeemResult redeemCoupon(String couponGUID)
	{
		// coupon code is in the "k" parameter
		final Coupon coupon = storage.getCoupon(couponGUID);
		if (coupon == null) {
			return RedeemResult.GENERIC_FAILURE;
		}
		String code = null;
		// The code comes from the first parameter named 'k'.
		for (int i = 0; i < coupon.parameterNames.length; i++) {
			if ('k' == coupon.parameterNames[i]) {
				code = coupon.parameterValues[i];
				break;
			}
		}
		// An unknown GUID or a coupon without a 'k' parameter fails without any network request.
		if (code == null) {
			return RedeemResult.GENERIC_FAILURE;
		}
		return communication.redeemCode(code);
	}

	/**
	 * Returns the last location that was made available to the SDK.
	 * @return Last location
	 */
	public Location getLastLocation() {
		return location.getLastLocation();
	}
}
