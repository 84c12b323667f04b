/*
 * Lists the entries for one day as a pager page. The day and the filter flags travel in the
 * arguments, a repository opened in onCreate supplies the rows, and onDestroy closes it.
 * onCreateView builds the list, and a tap opens an edit screen chosen by entry type. A swipe
 * refresh or an outside call to reload queries again and redraws. When the page becomes visible,
 * or a reload asks for it, the rows go to the hosting MainActivity together with the day's height,
 * weight and temperature.
 */
package com.obnefen.milktime.k;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnefen.milktime.EditBreastFeedingActivity;
import com.obnefen.milktime.EditMemoActivity;
import com.obnefen.milktime.EditMilkActivity;
import com.obnefen.milktime.EditPooPeeActivity;
import com.obnefen.milktime.EditPumpActivity;
import com.obnefen.milktime.EditSleepActivity;
import com.obnefen.milktime.EntityListAdapter;
import com.obnefen.milktime.MainActivity;
import com.obnefen.milktime.R;
import com.obnefen.milktime.activity.EditVariousMemoActivity;
import com.obnefen.milktime.manager.EntityRepository;
import com.obnefen.milktime.model.Entity;
import com.obnefen.milktime.module.PreferenceStore;

import io.realm.OrderedRealmCollection;

import java.util.List;

import org.joda.time.LocalDateTime;

public class EntryListFragment extends Fragment {

    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds the rows for sectionDate under filterFlags. It stays null until onCreateView, which
     * setUserVisibleHint checks before pushing it.
     */
    private OrderedRealmCollection<Entity> entries;
    /**
     * Holds the result of findLatestPerType, which is handed to the adapter next to the main rows
     * and fetched again on each reload.
     */
    private List<Entity> extraEntries;
    private PreferenceStore displayOptions;
    private EntityListAdapter adapter;
    /**
     * Created in onCreate and closed in onDestroy. onCreateView queries it, so onCreate must run
     * first or it is null there.
     */
    private EntityRepository entryManager;
    private LocalDateTime sectionDate;
    private boolean[] filterFlags;

    //blocks further item clicks until the fragment resumes
    private boolean itemClickBlocked;

    /**
     * d must not be null. The date is kept as epoch milliseconds and rebuilt in onCreateView, and
     * the flag array goes in unchanged.
     */
    public static EntryListFragment newInstance(LocalDateTime d, boolean[] filterChecked) {

        EntryListFragment f = new EntryListFragment();

        Bundle args = new Bundle();

        // toDate and the LocalDateTime(long) constructor both use the default time zone, so the
        // local time survives as long as that zone stays the same.
        args.putLong("section_date", d.toDate().getTime());

        args.putBooleanArray("filter_chk", filterChecked);

        f.setArguments(args);

        return f;
    }

    /**
     * getActivity() must be a MainActivity or null, since the cast throws otherwise. The repository lookups
     * run even when the activity is null.
     */
    private void pushEntriesToActivity(List<Entity> entries) {
        MainActivity activity = (MainActivity) getActivity();
        // All three lookups are for sectionDate. They go with the list to the activity's summary.
        Entity height = entryManager.findHeightOnDate(sectionDate);
        Entity weight = entryManager.findWeightOnDate(sectionDate);
        float temperature = entryManager.getTemperatureOnDate(sectionDate);
        if (activity != null) {
            //update activity
            activity.updateSummary(entries, height, weight, temperature);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View rootView = inflater.inflate(R.layout.list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);

        sectionDate = new LocalDateTime(getArguments().getLong("section_date"));

        // Reading the day of month serves as the validity check for the restored value.
        try {
            sectionDate.dayOfMonth().get();
        } catch (Exception e) {
            //fall back to now if the stored date is invalid
            sectionDate = LocalDateTime.now();
        }

        filterFlags = getArguments().getBooleanArray("filter_chk");

        // This needs entryManager from onCreate, and the flags reach the query unchanged.
        entries = entryManager.queryEntities(sectionDate, filterFlags);
        setEntries(entries);
        extraEntries = entryManager.findLatestPerType();

        displayOptions = new PreferenceStore(getContext());

        //make adapter and fill in details for each list row
        adapter = new EntityListAdapter(entries, getActivity().getApplicationContext(), displayOptions.getMilkTimerPref());
        adapter.setEntities(extraEntries);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent,
                                    final View view, int position, long id) {

                // Set before an edit screen starts and cleared only in onResume, so rapid repeated taps
                // open a single screen.
                if (itemClickBlocked) {
                    return;
                }

                itemClickBlocked = true;

                //find position
                Entity entity = (Entity) parent.getItemAtPosition(position);

                // The type picks the edit screen: 0 breast feeding, 1 and 2 milk, 3 sleep, 4
                // poo/pee, 5 pump, 6 and 14 memo, and any other type the various-memo screen. Each
                // screen gets the entity id under "id" and the same request code 2000.
                int type = entity.getType();

                switch (type) {

                    case 1:
                    case 2:
                        Intent eMilk = new Intent(getActivity().getApplicationContext(), EditMilkActivity.class);
                        eMilk.putExtra("id", entity.realmGet$id());
                        startActivityForResult(eMilk, 2000);
                        break;
                    case 0:
                        Intent eBreast = new Intent(getActivity().getApplicationContext(), EditBreastFeedingActivity.class);
                        eBreast.putExtra("id", entity.realmGet$id());
                        startActivityForResult(eBreast, 2000);
                        break;
                    case 4:
                        Intent d = new Intent(getActivity().getApplicationContext(), EditPooPeeActivity.class);
                        d.putExtra("id", entity.realmGet$id());
                        startActivityForResult(d, 2000);
                        break;
                    case 3:
                        Intent sl = new Intent(getActivity().getApplicationContext(), EditSleepActivity.class);
                        sl.putExtra("id", entity.realmGet$id());
                        startActivityForResult(sl, 2000);
                        break;
                    case 5:
                        Intent pump = new Intent(getActivity().getApplicationContext(), EditPumpActivity.class);
                        pump.putExtra("id", entity.realmGet$id());
                        startActivityForResult(pump, 2000);
                        break;
                    case 6:
                    case 14:
                        Intent memo = new Intent(getActivity().getApplicationContext(), EditMemoActivity.class);
                        memo.putExtra("id", entity.realmGet$id());
                        // Types 6 and 14 share one screen, so the type rides along under EXTRA_UID
                        // to tell them apart. The default branch does the same.
                        memo.putExtra(Intent.EXTRA_UID, entity.getType());
                        startActivityForResult(memo, 2000);
                        break;
                    default:
                        Intent v = new Intent(getActivity().getApplicationContext(), EditVariousMemoActivity.class);
                        v.putExtra("id", entity.realmGet$id());
                        v.putExtra(Intent.EXTRA_UID, entity.getType());
                        startActivityForResult(v, 2000);
                        break;
                }
            }
        });

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (entryManager != null) {
            entryManager.close();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // A pager can call this before the view exists, so entries and adapter are checked
        // separately. Once they are set, becoming visible refreshes the activity summary and
        // redraws the rows.
        super.setUserVisibleHint(isVisibleToUser);
        // Make sure that we are currently visible
        if (isVisibleToUser) {
            if (entries != null) {
                pushEntriesToActivity(entries);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so it exists before the first query in onCreateView, and it lives until
        // onDestroy.
        entryManager = new EntityRepository(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets taps through again once the fragment is back in front, for example after an edit
        // screen returns.
        itemClickBlocked = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.refresh);
        // Reloads with the current day and flags and asks for the summary push. reload queries on
        // this thread, so the spinner is stopped right after it returns.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload(sectionDate, filterFlags, true);
                refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * The date and flags are stored first, even when entryManager is null, so a later swipe
     * refresh uses them. When a repository is present, adapter and displayOptions must also exist,
     * so onCreateView must have run before this call. update decides whether the new rows also go
     * to the activity summary.
     */
    public void reload(LocalDateTime t, boolean[] flags, boolean update) {

        sectionDate = t;
        filterFlags = flags;

        if (entryManager != null) {

            adapter.setSettings(displayOptions.getMilkTimerPref());

            entries = entryManager.queryEntities(t, flags);

            if (update) {
                pushEntriesToActivity(entries);
            }

            extraEntries = entryManager.findLatestPerType();

            // The adapter receives the new rows and the latest-per-type list before a single
            // notifyDataSetChanged redraws both.
            adapter.updateData(entries);
            adapter.setEntities(extraEntries);

            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Without an adapter the collection is ignored. With one, only the field changes and the
     * adapter is told to redraw, without being handed the collection.
     */
    public void setEntries(OrderedRealmCollection<Entity> updatedEntries) {
        if (adapter != null) {
            entries = updatedEntries;
            adapter.notifyDataSetChanged();
        }
    }

}
