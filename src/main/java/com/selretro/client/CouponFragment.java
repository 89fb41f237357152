package com.selretro.client;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selretro.sdk.SelreTro;
import com.selretro.sdk.CouponHelper;
import com.selretro.sdk.model.Coupon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Set;

/**
 * Base class for a Coupon Fragment. Usable directly and as
 * a base class for other coupon fragments.
 */
public class CouponFragment extends Fragment {

    /** The bundle key for the GUID argument */
    protected static final String ARG_GUID = "guid";

    /** The bundle key for the tags argument */
    protected static final String ARG_TAGS = "tags";

    /** The coupon helper for this fragment */
    private CouponHelper helper;

    /** The menu item to show the distance to */
    private MenuItem locationMenuItem;

    /** The layout resource to use for this coupon */
    private int layoutResource;

    /** The webview resource to use for this coupon */
    private int webViewResource;

    /** The menu resource to use for this coupon. 0 for none */
    private int menuResource = 0;

    /** The distance label. 0 for none */
    private int locationResource = 0;

    /** The open the map command resource */
    private int showMapResource = 0;

    /** The resource of the share button shown, (0 for none) */
    private int shareResource = 0;

    /** The resource of the message to show for sharing */
    private int shareMessageResource = 0;

    /** Optional view shown in place of the webview until the first page has loaded */
    private View emptyView;

    /** Whether the activity should be finished when the coupon is removed */
    private boolean finishOnRemove;

    /** Passed on to the coupon helper to defer reloading */
    private boolean deferReload = false;

    /** Handles GUID and tag links opened from the coupon */
    private Opener opener;

    /** Close this activity when the coupon is removed */
    public void setFinishOnRemove(boolean b) {
        finishOnRemove = b;
    }

    /**
     * Updates the distance when the coupon is added or loaded
     */
    private final Runnable couponUpdated = new Runnable() {
        public void run() {
            updateLocation();
        }
    };

    /**
     * Receives location updates
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLocation();
        }
    };

    /**
     * Omits a null GUID and an empty or null tag list from the arguments, so onCreate sees them as
     * absent. When both are given, the GUID wins and the tags are ignored.
     */
    public static CouponFragment newInstance(String guid, String... tags) {
        CouponFragment fragment = new CouponFragment();
        Bundle args = new Bundle();
        if (guid != null) {
            args.putString(ARG_GUID, guid);
        }
        if (tags != null && tags.length > 0) {
            args.putStringArray(ARG_TAGS, tags);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** Sets the resource for the options menu */
    protected void setMenuResource(int menu) {
        this.menuResource = menu;
    }

    /** Sets the resource for the distance-to-coupon menu item */
    protected void setLocationResource(int locationButton, int showMapButton) {
        this.locationResource = locationButton;
        this.showMapResource = showMapButton;
    }

    /** Sets the resources that enable the share button from the action bar */
    protected void setShare(int shareButton, int shareMessage) {
        shareResource = shareButton;
        shareMessageResource = shareMessage;
    }

    /** Sets the resources for this fragment */
    protected void setResources(int layout, int webView) {
        this.layoutResource = layout;
        this.webViewResource = webView;
    }

    /** Sets whether the coupon helper defers reloading */
    protected void setDeferReload(boolean b) {
        this.deferReload = b;
    }

    public interface Opener {
        boolean openTag(String tag);
        boolean openGUID(String guid);
    }

    protected void setOpener(Opener opener) {
        this.opener = opener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the helper stays null and creation fails below. A GUID takes
        // precedence over tags; tags are passed on as they are, even when null.
        if (getArguments() != null) {
            String guid = getArguments().getString(ARG_GUID);
            String[] tags = getArguments().getStringArray(ARG_TAGS);
            if (guid != null) {
                helper = CouponHelper.couponHelperWithGUID(getActivity(), guid);
            } else {
                helper = CouponHelper.couponHelperWithTags(getActivity(), tags);
            }
        }
        if (helper == null) {
            throw new RuntimeException("No GUID nog tags were specified in creating the fragment.");
        }
        // The setters of this class are read here and below, so subclasses must call them before
        // onCreate runs, e.g. in their constructor.
        helper.setDeferReload(deferReload);
        helper.setCouponAdded(couponUpdated);
        helper.setCouponLoaded(couponUpdated);
        // Finishes the host only when setFinishOnRemove(true) was called. The activity is null
        // once the fragment is detached, so nothing is finished then.
        helper.setCouponRemoved(new Runnable() {
            public void run() {
                if (finishOnRemove) {
                    Activity a = CouponFragment.this.getActivity();
                    if (a != null) {
                        a.finish();
                    }
                }
            }
        });

        // Each page load starts and stops progress with this fragment as the sender, so the
        // monitor counts it once however many pages load.
        helper.setPageNotifier(new CouponHelper.PageNotifier() {
            public void pageStarted(WebView webView, String s) {
                ProgressUpdater.startedLoading(getActivity(), CouponFragment.this);
            }

            public void pageFinished(WebView webView, String s) {
                ProgressUpdater.stoppedLoading(getActivity(), CouponFragment.this);

                // Swaps the empty view for the webview on the first finished page only; the
                // webview is hidden only when an empty view exists.
                if (emptyView != null) {
                    if (webView.getVisibility() == View.GONE) {
                        emptyView.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        helper.setActionHandler(new CouponHelper.ActionHandler() {
            public boolean showGUIDInternally(WebView webView, CouponHelper couponHelper, String guid) {
                // Returning true lets the helper show the GUID itself. That happens when there is
                // no opener or the opener declines it.
                return (opener == null) || !opener.openGUID(guid);
            }

            public boolean showTagInternally(WebView webView, CouponHelper couponHelper, String tag) {
                return (opener == null) || !opener.openTag(tag);
            }

            public void triggerError(WebView webView, CouponHelper couponHelper, Set<String> params, String url, String error) {
                triggerFailed(webView, couponHelper, params, url, error);
            }
        });

        // The options menu is requested only when a menu resource was set before onCreate.
        if (menuResource != 0) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Hook for subclasses to react to failed triggers; does nothing by default.
     */
    protected void triggerFailed(WebView webView, CouponHelper couponHelper, Set<String> params, String url, String error) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // layoutResource must be set through setResources, and webViewResource must name a WebView
        // inside that layout.
        View v = inflater.inflate(layoutResource, container, false);
        if (v != null) {
            WebView wv = (WebView)v.findViewById(webViewResource);
            helper.setWebView(wv);
            // A view with id android.R.id.empty is optional; when present it covers the load until
            // the first page finishes.
            emptyView = v.findViewById(android.R.id.empty);
            if (emptyView != null) {
                wv.setVisibility(View.GONE);
            }
        }
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Marks this fragment as loading from attach time, so progress shows before the first page
        // starts; the first pageFinished clears it.
        ProgressUpdater.startedLoading(getActivity(), this);
    }

    @Override
    public void onDestroyView() {
        // Detaches the webview from the helper before the view hierarchy goes away, so the helper
        // does not keep a view that is no longer shown.
        helper.setWebView(null);
        super.onDestroyView();
    }

    /**
     * Stops monitoring the location
     */
    @Override
    public void onPause() {
        // The receiver is registered only when a location item exists, so registering and
        // unregistering stay paired.
        if (locationResource != 0) {
            SelreTro.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        }

        SelreTro.getInstance(getActivity()).unregisterUser(this);
        super.onPause();
    }

    /**
     * Starts monitoring the location
     */
    @Override
    public void onResume() {
        if (locationResource != 0) {
            SelreTro.getInstance(getActivity()).registerReceiver(updateReceiver,
                SelreTro.LOCATION_UPDATED);
        }
        // The helper is started on every resume, not just the first.
        helper.start();

        SelreTro.getInstance(getActivity()).registerUser(this);
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menuResource != 0) {
            inflater.inflate(menuResource, menu);

            if (locationResource != 0) {
                // locationMenuItem exists only after the menu is inflated; updateLocation does
                // nothing until then.
                locationMenuItem = menu.findItem(locationResource);
                updateLocation();
            }
            if (shareResource != 0) {
                SelreTro selreTro = SelreTro.getInstance(getActivity());
                // A message supplied by SelreTro for this GUID is preferred. Otherwise
                // shareMessageResource is formatted with the coupon title and subtitle as its two
                // arguments.
                String shareMessage = selreTro.twitterMessageForGUID(helper.getGUID());
                if (shareMessage == null || shareMessage.isEmpty()) {
                    Coupon c = helper.getCoupon();

                    shareMessage = getString( shareMessageResource, c.title, c.subtitle);
                }
                MenuItem item = menu.findItem(shareResource);
                // The share item must have a ShareActionProvider as its action provider.
                ShareActionProvider actionProvider = (ShareActionProvider)MenuItemCompat.getActionProvider(item);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                sendIntent.setType("text/plain");
                actionProvider.setShareIntent(sendIntent);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void updateLocation() {
        if ((locationMenuItem != null) && (helper != null)) {
            SelreTro selreTro = SelreTro.getInstance(getActivity());
            Coupon c = helper.getCoupon();
            float dist = selreTro.distanceToCoupon(c);
            // An infinite or NaN distance means no usable distance, so the item is hidden.
            // Otherwise e.g. 12.36 becomes "12.4km", with the decimal mark of the default locale.
            if ((Float.isInfinite(dist)) || (Float.isNaN(dist))) {
                locationMenuItem.setVisible(false);
            } else {
                locationMenuItem.setVisible(true);
                locationMenuItem.setTitle(String.format("%.1fkm", dist));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == showMapResource) {
            SelreTro selreTro = SelreTro.getInstance(getActivity());
            Location l = selreTro.nearestLocationToCoupon(helper.getCoupon());
            // With no known location the click is still consumed, and no map is opened.
            if (l == null) {
                return true;
            }
            // "-" stays as the label if encoding fails.
            String name = "-";
            try {
                name = URLEncoder.encode(l.getExtras().getString("name"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // A null locale keeps '.' as the decimal mark, which geo URIs need. E.g. 1.5 and -2.25
            // give "geo:1.50000,-2.25000?q=1.50000,-2.25000(name)".
            String url = String.format((Locale) null, "geo:%.5f,%.5f?q=%.5f,%.5f(%s)",
                l.getLatitude(), l.getLongitude(),
                l.getLatitude(), l.getLongitude(), name);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
