/*
 * Builds a list screen of settings and information rows. Each row is an entry in two parallel
 * lists: a title and an action, where a null action marks a header row that cannot be clicked.
 * onCreate assembles the rows according to two string resources that act as switches, then binds
 * an adapter that picks a header or plain layout for each row from whether its action is null. A
 * click runs the action at the same position. That action opens a web page, shows a country
 * chooser that writes the choice back to the SDK and refreshes the country row, or downloads a
 * blacklist in the background before starting another activity.
 */
package com.selretro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.R;
import com.selretro.client.BlacklistActivity;
import com.selretro.client.BlacklistProcessor;
import com.selretro.sdk.SelreTro;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InfoFragment extends ListFragment {

    /**
     * titles and runners must stay the same length and index-aligned. Every insert into one has a
     * matching insert into the other, because getItemViewType and onListItemClick read runners by
     * a title's position.
     */
    private ArrayList<String> titles;
    private ArrayList<Runnable> runners;
    /**
     * Position of the row that shows the current country, or -1 when the country option is off;
     * updateTitle does nothing while it is negative.
     */
    private int titleIndex = -1;

    public static InfoFragment newInstance() {
        InfoFragment f = new InfoFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titles = new ArrayList<>();
        runners = new ArrayList<>();
        // The switch is a string resource compared by case-sensitive equals, so only the exact
        // text "true" enables the option.
        if(getString(R.string.select_blacklist).equals("true")) {
            titles.add(getString(R.string.select_blacklist_option));
            runners.add(new Runnable() {
                @Override
                public void run() {
                    showBlacklist();
                }
            });
        }
        if(getString(R.string.select_country).equals("true")) {
            // The index is taken before the add so it points at the placeholder entry.
            // updateTitle(false) replaces that entry at once with the formatted country text,
            // without notifying because no adapter exists yet.
            titleIndex = titles.size();
            titles.add("fill");
            updateTitle(false);
            runners.add(new Runnable() {
                @Override
                public void run() {
                    showCountries();
                }
            });
        }
        // Inserting the settings header at position 0 shifts every row down by one, so titleIndex
        // is incremented to follow it. For example, with both options on, the country row moves
        // from 1 to 2. The information header appended next also gets a null action.
        if(runners.size() > 0) {
            titles.add(0, getString(R.string.settings_header));
            runners.add(0, null);
            titleIndex++;
            titles.add(getString(R.string.information_header));
            runners.add(null);
        }
        titles.add(getString(R.string.advertise));
        runners.add(urlOpener(getString(R.string.advertise_url)));
        titles.add(getString(R.string.privacy));
        runners.add(urlOpener(getString(R.string.privacy_url)));
        titles.add(getString(R.string.eula));
        runners.add(urlOpener(getString(R.string.eula_url)));
        // getView is overridden, so the layout id 0 passed to the superclass plays no part in
        // building rows.
        setListAdapter(new ArrayAdapter<String>(getActivity(),0,titles) {
            // Index 0 is the header layout and 1 the plain row; getItemViewType returns these
            // indexes, so this order must match it.
            final int[] resources = new int[] { R.layout.headerrow,
                    android.R.layout.simple_list_item_1 };

            @Override
            public int getViewTypeCount() {
                return resources.length;
            }

            @Override
            public int getItemViewType(int position) {
                return runners.get(position)==null ? 0 : 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ListView only hands back a recycled view of the same view type, so a reused view
                // already has the right layout; both layouts must contain a TextView with id
                // text1.
                if(convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(resources[getItemViewType(position)], parent, false);
                }
                TextView text = (TextView)convertView.findViewById(android.R.id.text1);
                text.setText(getItem(position));
                return convertView;
            }
        });
    }

    /**
     * Pass reload as true only once the adapter exists, since the cast expects the ArrayAdapter
     * set in onCreate.
     */
    private void updateTitle(boolean reload) {
        if(titleIndex >= 0) {
            titles.set(titleIndex, getString(R.string.selected_country, SelreTro.getInstance(getActivity()).getCountryCode()));
            if(reload) {
                ((ArrayAdapter<String>) getListAdapter()).notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.couponlist, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Header rows hold null and ignore clicks.
        Runnable runner = runners.get(position);
        if(runner != null) runner.run();
    }

    private Runnable urlOpener(final String url) {
        return new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        };
    }

    private void showBlacklist() {
        // A fresh task is made for each click because an AsyncTask instance can execute only once.
        new BlacklistFetcher().execute();
    }

    private void showCountries() {
        final SelreTro selreTro = SelreTro.getInstance(getActivity());
        final String current = selreTro.getCountryCode();
        final String[] countryCodes;
        final String[] countryNames;
        // If no code matches the current one, the first country in the sorted list stays
        // preselected.
        int selectedCountry = 0;
        {
            String[][] codesAndNames = getCountryCodesAndNames();
            countryCodes = codesAndNames[0];
            countryNames = codesAndNames[1];
            for (int i = 0; i < countryCodes.length; i++) {
                if (countryCodes[i].equalsIgnoreCase(current)) {
                    selectedCountry = i;
                    break;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.selected_country, current))
                .setSingleChoiceItems(countryNames, selectedCountry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes countryCodes directly because both arrays come
                                // back in the same sorted order. The choice applies at once and
                                // the country row is redrawn.
                                selreTro.setCountryCode(countryCodes[which]);
                                updateTitle(true);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void onResume() {

        // Register ourselves as a user of the SDK.
        SelreTro.getInstance(getActivity()).registerUser(this);

        super.onResume();
    }

    @Override
    public void onPause() {

        // Unregister ourselves as a user of the SDK.
        SelreTro.getInstance(getActivity()).unregisterUser(this);

        super.onPause();
    }

    // Returns list of ISO country codes and display names, sorted by display name.
    private String[][] getCountryCodesAndNames() {
        String[] allCountries = Locale.getISOCountries();
        String[][] names = new String[allCountries.length][];
        int actualNames = 0;
        // Countries with an empty English display name are skipped, and the kept entries are
        // packed into the front slots counted by actualNames.
        for (int i = 0; i < allCountries.length; i++) {
            Locale l = new Locale("en", allCountries[i]);
            String country = l.getDisplayCountry();
            if(country != null && !country.isEmpty()) {
                names[actualNames] = new String[]{allCountries[i], country};
                ++actualNames;
            }
        }
        // Trims the unused trailing slots so the sort never meets a null entry; for example, 250
        // codes with 3 empty names leave 247 entries.
        if(actualNames < names.length) {
            String[][]t = new String[actualNames][];
            System.arraycopy(names, 0, t, 0, actualNames);
            names = t;
        }
        // Sorts the pairs by name ignoring case, then splits them so index i in both result arrays
        // refers to the same country.
        Arrays.sort(names, new Comparator<String[]>() {
            @Override
            public int compare(String[] lhs, String[] rhs) {
                return lhs[1].compareToIgnoreCase(rhs[1]);
            }
        });
        String[] sortedCodes = new String[actualNames];
        String[] sortedNames = new String[actualNames];
        for(int i = 0; i < actualNames; ++i) {
            sortedCodes[i] = names[i][0];
            sortedNames[i] = names[i][1];
        }
        return new String[][] {sortedCodes,sortedNames};
    }

    /**
     * onPreExecute shows a modal progress dialog on the UI thread, then doInBackground runs the
     * download. doInBackground always returns null, so onPostExecute reads the field instead of
     * its parameter. That field is set only if the receiver's success callback ran before
     * doInBackground returned.
     */
    private class BlacklistFetcher extends AsyncTask<Void,Void,Intent> {
        /**
         * Assigned in onPreExecute, before doInBackground runs, so the success callback can take
         * its context.
         */
        ProgressDialog pd;
        Intent blacklistActivityIntent;

        @Override
        protected Intent doInBackground(Void... params) {
            BlacklistProcessor.downloadBlacklist(new BlacklistProcessor.BlacklistReceiver() {
                @Override
                public void blacklistLoaded(final Set<String> blacklisted, final List<BlacklistProcessor.Item> presentation) {
                    // The dialog's context stays set when the fragment leaves its activity.
                    Intent i = new Intent(pd.getContext(), BlacklistActivity.class);
                    i.putExtra(BlacklistActivity.EXTRA_BLACKLIST, (Serializable) blacklisted);
                    i.putExtra(BlacklistActivity.EXTRA_ITEMS, (Serializable)presentation);
                    blacklistActivityIntent = i;
                }

                @Override
                public void blacklistLoadFailed() {
                    // Fall through; blacklistActivityIntent will be null.
                }
            });
            return null;
        }

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(InfoFragment.this.getActivity(),
                    getString(R.string.blacklist_download_title),
                    getString(R.string.blacklist_download_message), true);
        }

        @Override
        protected void onPostExecute(Intent intent) {
            // A fragment that has left its activity meanwhile, as on a rotation, shows nothing.
            if (!isAdded()) {
                return;
            }
            // After dismissing the progress dialog, starts the blacklist activity, or shows an
            // error dialog when no intent was built.
            pd.dismiss();
            if(blacklistActivityIntent != null) {
                InfoFragment.this.startActivity(blacklistActivityIntent);
            } else {
                AlertDialog.Builder b = new AlertDialog.Builder(InfoFragment.this.getActivity());
                b.setTitle(R.string.blacklist_download_title);
                b.setMessage(R.string.blacklist_download_error);
                b.setPositiveButton(android.R.string.ok, null);
                b.show();
            }

        }
    }
}
