/*
 * Lets the user choose which tags are blacklisted. The activity copies the item tree and the
 * current blacklist from its intent into a list fragment's arguments. The fragment keeps an
 * editable copy of the blacklist and toggles tags as rows or child-dialog choices are clicked. On
 * Back or Up, if the copy differs from the original, the user is asked whether to save. Saving
 * uploads the copy on a background task, then forces a reload and finishes, or shows an error
 * dialog and stays open. While resumed, the activity also shows the action-bar spinner whenever
 * any loader is active.
 */
package com.selretro.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.client.BlacklistProcessor.Item;
import com.selretro.sdk.SelreTro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements ProgressMonitor, so loaders reported through startedLoading and stoppedLoading drive
 * the indeterminate spinner while the activity is registered with ProgressUpdater.
 */
public class BlacklistActivity extends ActionBarActivity implements ProgressMonitor
{
	/**
	 * Used as intent extra keys and as the fragment's argument keys; EXTRA_BLACKLIST also keys the
	 * edited set in the fragment's saved state.
	 */
	public static final String EXTRA_ITEMS = "items";
	public static final String EXTRA_BLACKLIST = "blacklist";
	
	private PlaceholderFragment fragment;
	/**
	 * Senders that called startedLoading without a matching stoppedLoading; the spinner is visible
	 * exactly while this set is non-empty, and a sender that starts twice is cleared by one stop.
	 */
	private final HashSet<Object> loaders = new HashSet<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The framework accepts window feature requests only before content is set, and this
        // feature enables the spinner toggled by the loader callbacks.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_blacklist);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // A fragment is built only on first creation; copying the extras into its arguments lets
        // the framework restore them with the fragment after recreation.
        if (savedInstanceState == null)
        {
            fragment = new PlaceholderFragment();
            
            Bundle extras = new Bundle();
            
            extras.putSerializable(EXTRA_ITEMS, getIntent().getSerializableExtra(EXTRA_ITEMS));
            extras.putSerializable(EXTRA_BLACKLIST, getIntent().getSerializableExtra(EXTRA_BLACKLIST));
            
            fragment.setArguments(extras);
            
            getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment)
                .commit();
        }
        else
        {
            // The fragment is restored by the framework after recreation
            fragment = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        
        // Up is routed through onBackPressed so unsaved edits get the same save prompt as Back.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        else
            handled = super.onOptionsItemSelected(item);
        
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        // Toggling a tag twice gives back an equal set, so the user leaves without a prompt.
        if (!fragment.changed())
        {
            super.onBackPressed();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            builder.setTitle(R.string.blacklist_download_title);
            builder.setMessage(R.string.blacklist_save);
            // Dismissing the dialog keeps the activity open with the edits intact.
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Discards the edits by closing without uploading.
                    finish();
                }
            });
            
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The activity closes only if the upload succeeds; on failure showSaveFailed
                    // keeps it open.
                    saveBlacklist();
                }
            });
            
            builder.show();
        }
    }

    /**
     * The OK button only dismisses; the activity stays open, so the user keeps the edits and can
     * try saving again.
     */
    private void showSaveFailed()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.blacklist_download_title);
        builder.setMessage(R.string.blacklist_save_error);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        
        builder.show();
    }

    private void saveBlacklist()
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            ProgressDialog pd;
            
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // The set is copied into a list on the worker thread; its order follows the
                // HashSet's iteration and is unspecified.
                List<String> list = new ArrayList<String>(fragment.newBlacklist);
                
                return SelreTro.getInstance(BlacklistActivity.this).putBlacklist(list);
            }

            @Override
            protected void onPreExecute()
            {
                // An indeterminate, non-cancelable dialog blocks further input until onPostExecute
                // dismisses it.
                pd = ProgressDialog.show(BlacklistActivity.this, getString(R.string.blacklist_download_title), getString(R.string.blacklist_saving), true, false);
            }
            
            @Override
            protected void onPostExecute(Boolean result)
            {
                pd.dismiss();
                
                if (!result)
                {
                    showSaveFailed();
                }
                else
                {
                    // Triggers a reload through the SDK before closing, after a successful upload.
                    SelreTro.getInstance(BlacklistActivity.this).forceLoad();
                    
                    finish();
                }
            }
        }.execute();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Each registration is undone in onPause, so these callbacks arrive only while the
        // activity is in the foreground.
        PushSingleton.getInstance().registerUser(this);
        ProgressUpdater.registerCommunicationMonitor(this);
        AlrezaSingleton.getInstance().registerUser(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        PushSingleton.getInstance().unregisterUser(this);
        ProgressUpdater.unregisterCommunicationMonitor(this);
        AlrezaSingleton.getInstance().unregisterUser(this);
    }

    @Override
    public void startedLoading(Object sender)
    {
        // The spinner is switched on only when the set goes from empty to non-empty, so
        // overlapping loaders leave it on.
        synchronized (loaders)
        {
            if (loaders.isEmpty())
                setSupportProgressBarIndeterminateVisibility(true);
            
            loaders.add(sender);
        }
    }

    @Override
    public void stoppedLoading(Object sender)
    {
        synchronized (loaders)
        {
            // Removing an unknown sender changes nothing, but if the set is empty afterwards the
            // spinner is still hidden.
            loaders.remove(sender);
            
            if (loaders.isEmpty())
                setSupportProgressBarIndeterminateVisibility(false);         
        }
    }
    
    /**
     * Holds the items to show, the blacklist as passed in, and newBlacklist, the working copy that
     * clicks change and saveBlacklist uploads. A row is checked when its tag is not in the working
     * copy.
     */
    public static class PlaceholderFragment extends ListFragment
    {
        private List<BlacklistProcessor.Item> items;
        private Set<String> originalBlacklist;
        private HashSet<String> newBlacklist = new HashSet<String>();
        
        public boolean changed()
        {
            // Set equality ignores order, so only differences in which tags are present count as a
            // change.
            return !originalBlacklist.equals(newBlacklist);
        }
        
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if (getArguments() != null)
            {
                // Arguments also come back on recreation, so items and the original set are
                // reloaded from them each time.
                items = (List<Item>) getArguments().getSerializable(EXTRA_ITEMS);
                originalBlacklist = (Set<String>) getArguments().getSerializable(EXTRA_BLACKLIST);
                
                newBlacklist.clear();
                // The working copy starts equal to the original, so changed() is false until the
                // first click.
                newBlacklist.addAll(originalBlacklist);
            }
            // After a recreation, as on a rotation, the edits saved below come back.
            if (savedInstanceState != null)
            {
                // Only the working copy is replaced; the original from the arguments stays the
                // comparison base for changed().
                newBlacklist = (HashSet<String>) savedInstanceState.getSerializable(EXTRA_BLACKLIST);
            }
            
            setListAdapter(new ArrayAdapter<BlacklistProcessor.Item>(getActivity(), R.layout.blacklistrow, items)
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View rowView = convertView;
                    // Recycled rows are reused, and only new rows are inflated.
                    if (rowView == null)
                        rowView = LayoutInflater.from(getActivity()).inflate(R.layout.blacklistrow, parent, false);
                    
                    if (rowView == null)
                        throw new RuntimeException("View is null");
                    
                    Item item = getItem(position);
                    
                    // For example, a tag present in newBlacklist shows an unchecked box.
                    boolean enabled = !newBlacklist.contains(item.tag);
                    String title = item.name;
                    boolean hasChildren = item.children != null;
                    
                    CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
                    TextView textView = (TextView) rowView.findViewById(android.R.id.title);
                    
                    // The box only displays state; being neither clickable nor focusable, it lets
                    // the click reach the row so onListItemClick does the toggling.
                    checkBox.setClickable(false);
                    checkBox.setFocusable(false);
                    
                    checkBox.setChecked(enabled);
                    // Parent rows hide their box because their children are edited in a dialog;
                    // INVISIBLE keeps the space, so titles stay aligned.
                    checkBox.setVisibility(hasChildren ? View.INVISIBLE : View.VISIBLE);
                    textView.setText(title);
                    
                    return rowView;
                }
            });
        }
        
        @Override
        public void onListItemClick(ListView l, View v, int position, long id)
        {
            // items is the same list the adapter was built from, so the position indexes it
            // directly.
            Item item = items.get(position);
            
            if (item.children != null)
            {
                showChildPopup(item, position);
            }
            else
            {
                // A leaf click adds the tag if it is absent and removes it if present;
                // notifyDataSetChanged then redraws the checkboxes.
                if (newBlacklist.contains(item.tag))
                    newBlacklist.remove(item.tag);
                else
                    newBlacklist.add(item.tag);
                
                ((ArrayAdapter<Item>) getListAdapter()).notifyDataSetChanged();
            }
        }

        private void showChildPopup(final Item item, int position)
        {
            // Child edits go to a copy, so Cancel leaves newBlacklist untouched.
            final HashSet<String> blacklist = new HashSet<String>(newBlacklist);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            builder.setTitle(item.name);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // OK swaps in the copy; it started as the whole working set, so tags outside
                    // this parent are kept.
                    newBlacklist = blacklist;
                }
            });
            
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            
            String[] children = new String[item.children.size()];
            boolean[] selected = new boolean[children.length];
            
            for (int i = 0; i < children.length; i++)
            {
                Item child = item.children.get(i);
                
                children[i] = child.name;
                // Initial checks follow the same rule as the rows: checked means the child's tag
                // is absent from the blacklist.
                selected[i] = !blacklist.contains(child.tag);
            }
            
            builder.setMultiChoiceItems(children, selected, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                {
                    // which indexes the dialog entries, built in the same order as item.children.
                    Item i = item.children.get(which);
                    
                    // Checking a child removes its tag from the copy; unchecking adds it.
                    if (isChecked)
                        blacklist.remove(i.tag);
                    else
                        blacklist.add(i.tag);
                }
            });
            
            builder.show();
        }
        
        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);
            // Only the working copy is saved; items and the original set come back from the
            // arguments.
            outState.putSerializable(EXTRA_BLACKLIST, newBlacklist);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.fragment_blacklist, container, false);
        }
        
        @Override
        public void onResume()
        {
            // Registers before super.onResume and unregisters in onPause before super.onPause, so
            // the SDK holds this fragment only while it is resumed.
            SelreTro.getInstance(getActivity()).registerUser(this);
            
            super.onResume();
        }

        @Override
        public void onPause()
        {
            SelreTro.getInstance(getActivity()).unregisterUser(this);
            
            super.onPause();
        }
    }
}
