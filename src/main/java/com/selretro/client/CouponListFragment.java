package com.selretro.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.sdk.SelreTro;
import com.selretro.sdk.model.Coupon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** Shows the list of coupons */
public class CouponListFragment extends ListFragment {
    /** Argument for the tag for this list */
    public static final String ARG_TAG = "tag";

    /** The layout for the list view */
    private int listViewLayout;

    /** The layout for rows */
    private int rowLayout;

    /** The view for the title text */
    private int titleView;

    /** The view for the subtitle text */
    private int subtitleView;

    /** The view for the distance */
    private int distanceView;

    /** The view for the icon */
    private int iconView;

    /** The tag for this list */
    private String tag;

    /** The adapter */
    private CouponAdapter adapter;

    /** Information about a Coupon */
    protected class CouponInfo {
        public String title;
        public String subtitle;
        public String id;
        public float distance;
        public Bitmap icon;
        public long modified;

        @Override
        public String toString() {
            return title;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof CouponInfo) && (this.hashCode() == o.hashCode());
        }
    }

    /** Possible sort orders for this list */
    public enum SortOrder {DISTANCE, TITLE, DATE};

    /** The current sort order */
    private SortOrder sortOrder = SortOrder.DATE;

    /** Sets the sort order for the list */
    public void setSortOrder(SortOrder sortOrder) {
        // The list is rebuilt at once, so call this only after onCreate has created the adapter.
        this.sortOrder = sortOrder;
        updateData();
    }

    /** Sorter to sort by modification date, newest first */
    private static final Comparator<CouponInfo> DATE_SORTER = new Comparator<CouponInfo>() {
        public int compare(CouponInfo lhs, CouponInfo rhs) {
            // Newest first: a larger modified value sorts earlier. E.g. lhs 100, rhs 200 gives
            // 1, so lhs goes after rhs.
            return rhs.modified > lhs.modified ? 1 : rhs.modified < lhs.modified ? -1 : 0;
        }
    };

    /** Sorter to sort by title */
    private static final Comparator<CouponInfo> TITLE_SORTER = new Comparator<CouponInfo>() {
        public int compare(CouponInfo lhs, CouponInfo rhs) {
            // Case-sensitive ordering; titles must not be null.
            return lhs.title.compareTo(rhs.title);
        }
    };

    /** Sorter to sort by distance */
    private static final Comparator<CouponInfo> DISTANCE_SORTER = new Comparator<CouponInfo>() {
        public int compare(CouponInfo lhs, CouponInfo rhs) {
            // Nearest first. Equal distances compare as 0, so the sort keeps their previous order.
            return (lhs.distance < rhs.distance) ? -1 : ((rhs.distance < lhs.distance) ? 1 : 0);
        }
    };

    /** The adapter used to display the data */
    private class CouponAdapter extends ArrayAdapter<CouponInfo> {
        public CouponAdapter() {
            // Resource 0 is passed because getView is overridden and builds rows through
            // getRowView.
            super(getActivity(), 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CouponInfo i = getItem(position);
            return getRowView(position, convertView, parent, i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // tag stays null without arguments and is passed to guidsForTag as it is.
            tag = getArguments().getString(ARG_TAG);
        }
        adapter = new CouponAdapter();
        setListAdapter(adapter);
    }

    private void updateData() {
        SelreTro selreTro = SelreTro.getInstance(getActivity());

        ArrayList<CouponInfo> items = new ArrayList<CouponInfo>();
        for (String guid : selreTro.guidsForTag(tag)) {
            Coupon c = selreTro.couponForGUID(guid);
            // GUIDs without a loaded coupon are left out of the list.
            if (c != null) {
                CouponInfo i = new CouponInfo();
                i.title = c.title;
                i.subtitle = c.subtitle;
                i.id = guid;
                i.distance = selreTro.distanceToCoupon(c);
                i.icon = selreTro.couponIconForGUID(guid);
                i.modified = c.modified;
                items.add(i);
            }
        }

        Comparator<CouponInfo> sorter;
        switch (sortOrder) {
            case DATE:
                sorter = DATE_SORTER;
                break;
            case DISTANCE:
                sorter = DISTANCE_SORTER;
                break;
            case TITLE:
                sorter = TITLE_SORTER;
                break;
            // Unreachable with the current enum; falls back to title order.
            default:
                sorter = TITLE_SORTER;
        }
        Collections.sort(items, sorter);

        // The same adapter instance is refilled, so the list keeps its adapter.
        adapter.clear();
        for (CouponInfo i : items) {
            adapter.add(i);
        }
        adapter.notifyDataSetChanged();
    }

    /** Sets the layout for the list */
    protected void setListView(int listViewLayout) {
        this.listViewLayout = listViewLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The list layout must be set through setListView before the view is created.
        if (listViewLayout == 0) {
            throw new RuntimeException("No listViewLayout, invoke setListView() in your constructor or override onCreateView");
        }
        return inflater.inflate(listViewLayout, container, false);
    }

    @Override
    public void onResume() {
        // Both coupon list changes and location changes rebuild the list, since distances and
        // membership can both change.
        SelreTro.getInstance(getActivity()).registerReceiver(updateReceiver,
            SelreTro.COUPON_LIST_UPDATED);
        SelreTro.getInstance(getActivity()).registerReceiver(updateReceiver,
            SelreTro.LOCATION_UPDATED);
        SelreTro.getInstance(getActivity()).registerUser(this);
        // Rebuilds on resume because updates sent while paused were not received.
        updateData();
        super.onResume();
    }

    @Override
    public void onPause() {
        SelreTro.getInstance(getActivity()).unregisterUser(this);
        SelreTro.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    /**
     * Receives coupon list and location updates
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

    /** Called when a coupon is to be opened. MUST be overriden. */
    protected void openCoupon(String guid) {
        // Subclasses must override this; clicking a row otherwise throws.
        throw new RuntimeException("openCoupon not overridden");
    }

    /**
     * Sets the resources for defining the list row layout.
     * Any of the view ids can be 0 to ignore it.
     * The row layout is mandatory unless getRowView is overridden.
     */
    protected void setLayoutResources(int rowLayout, int titleView, int subtitleView,
        int distanceView, int iconView) {
        this.rowLayout = rowLayout;
        this.titleView =  titleView;
        this.subtitleView =  subtitleView;
        this.distanceView =  distanceView;
        this.iconView =  iconView;
    }

    /** Creates a view for a row */
    protected View getRowView(int position, View convertView, ViewGroup parent, CouponInfo info) {
        View v;
        // A recycled row is reused as it is; rowLayout is needed only when inflating a new one.
        if (convertView == null) {
            if (rowLayout == 0) {
                throw new RuntimeException("No rowLayout defined. Call either " +
                    "setLayoutResources or overwrite getRowView.");
            }
            LayoutInflater vi = LayoutInflater.from(getActivity());
            v = vi.inflate(rowLayout, parent, false);
        } else {
            v = convertView;
        }
        if (v == null) {
            throw new RuntimeException("No view with id: " + rowLayout);
        }

        // A view id of 0 skips that field. A nonzero id must exist in the row layout, or setting
        // its content fails.
        if (titleView != 0) {
            TextView title = (TextView)v.findViewById(titleView);
            title.setText(info.title);
        }
        if (subtitleView != 0) {
            TextView subtitle = (TextView)v.findViewById(subtitleView);
            subtitle.setText(info.subtitle);
        }
        if (distanceView != 0) {
            TextView distance = (TextView)v.findViewById(distanceView);
            // Unknown distances show as blank instead of "Infinitykm" or "NaNkm".
            if ((Float.isInfinite(info.distance)) || (Float.isNaN(info.distance))) {
                distance.setText("");
            } else {
                distance.setText(String.format("%.1fkm", info.distance));
            }
        }
        if (iconView != 0) {
            ImageView icon = (ImageView)v.findViewById(iconView);
            icon.setImageBitmap(info.icon);
        }
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The clicked position indexes the adapter, which holds the sorted items.
        CouponInfo i = adapter.getItem(position);
        openCoupon(i.id);
    }
}
