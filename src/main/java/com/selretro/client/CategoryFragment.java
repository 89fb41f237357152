/*
 * Lists the categories whose tag has a non-empty guid collection in the SDK, each with its icon
 * and count, and opens a coupon list screen for a tapped category. The list is rebuilt in onResume
 * and whenever a category-list or coupon-list update broadcast arrives while the fragment is
 * resumed.
 */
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

import com.selretro.app.SelreTroCouponListFragmentActivity;
import com.selretro.sdk.SelreTro;
import com.selretro.sdk.model.Category;

public class CategoryFragment extends ListFragment
{
    private CategoryAdapter adapter;

    public static CategoryFragment newInstance()
    {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CategoryFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
        }

        adapter = new CategoryAdapter();

        setListAdapter(adapter);
    }

    /**
     * Rebuilds from scratch: it clears the adapter, then adds only categories whose guid
     * collection is non-empty, so empty categories are hidden.
     */
    private void updateData()
    {
        adapter.clear();

        SelreTro selreTro = SelreTro.getInstance(getActivity());
        
        for (Category c : selreTro.categories())
        {
            if (!selreTro.guidsForTag(c.tag).isEmpty())
                adapter.add(c);
        }
        
        adapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends ArrayAdapter<Category>
    {
        public CategoryAdapter()
        {
            // getView is overridden and sets the title itself; the layout and text view id here
            // only satisfy ArrayAdapter's constructor.
            super(getActivity(), R.layout.categoryrow, R.id.titleView);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            if (view == null)
                view = LayoutInflater.from(getActivity()).inflate(R.layout.categoryrow, parent, false);

            TextView titleView = (TextView) view.findViewById(R.id.titleView);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
            TextView amountView = (TextView) view.findViewById(R.id.categoryCount);
            
            SelreTro selreTro = SelreTro.getInstance(getActivity());
            Category c = getItem(position);

            titleView.setText(c.name);
            // The count is looked up again on every bind; concatenating with "" passes a String,
            // because setText(int) would treat the number as a resource id.
            amountView.setText(selreTro.guidsForTag(c.tag).size() + "");

            // A missing icon clears the image, so a recycled row does not keep the previous
            // category's icon.
            Bitmap bitmap = selreTro.iconForCategory(c);
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageDrawable(null);

            return view;
        }
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            updateData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.categorylist, container, false);
    }

    @Override
    public void onResume()
    {
        // Registering before the immediate updateData means any update broadcast arriving while
        // the fragment is resumed triggers a rebuild.
        SelreTro.getInstance(getActivity()).registerReceiver(updateReceiver, SelreTro.CATEGORY_LIST_UPDATED);
        SelreTro.getInstance(getActivity()).registerReceiver(updateReceiver, SelreTro.COUPON_LIST_UPDATED);
        SelreTro.getInstance(getActivity()).registerUser(this);

        updateData();

        super.onResume();
    }

    @Override
    public void onPause()
    {
        SelreTro.getInstance(getActivity()).unregisterUser(this);
        SelreTro.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        SelreTro.getInstance(getActivity()).unregisterReceiver(updateReceiver);

        super.onPause();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // The adapter holds only the filtered categories, so the position indexes what is
        // displayed.
        Category c = adapter.getItem(position);

        Intent i = new Intent(getActivity(), SelreTroCouponListFragmentActivity.class);
        i.putExtra(CouponListFragmentActivity.EXTRA_TAG, c.tag);
        i.putExtra(CouponListFragmentActivity.EXTRA_TITLE, c.name);

        startActivity(i);
    }
}
