/*
 * Lets the user pick one station from GlobalData.stationMDLs in an indexed list with fast scroll.
 * A tap stores the station in GlobalData.start or end, whichever flag the caller set, clears both
 * flags and finishes, so the caller's onResume shows it. Each edit of the search box cancels any
 * running SearchListTask and starts a new one. That task's result replaces the list adapter with
 * either the matches or the full list.
 */
package com.belrero.gxetc.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.liucanwen.citylist.adapter.CityAdapter;
import com.liucanwen.citylist.widget.ContactItemInterface;
import com.liucanwen.citylist.widget.ContactListViewImpl;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.BaseActivity;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.model.StationMDL;

import java.util.ArrayList;
import java.util.List;

public class PassChooseStationActivity extends BaseActivity implements
        TextWatcher {
    private ContactListViewImpl listview;

    private EditText searchBox;
    private String searchString;

    /**
     * Held so the inner task can build adapters with this activity as context.
     */
    private Context context_ = this;

    /**
     * Held while onPostExecute publishes filterList and inSearchMode together.
     */
    private Object searchLock = new Object();
    boolean inSearchMode = false;
    private SearchListTask curSearchTask = null;
    List<ContactItemInterface> contactList;
    List<ContactItemInterface> filterList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBaseContentLayoutWithoutTitle(R.layout.activity_pass_choose_station);

        filterList = new ArrayList<ContactItemInterface>();
        // Refers to the shared list; both callers open this screen only after that list is
        // non-null.
        contactList = GlobalData.stationMDLs;

        CityAdapter adapter = new CityAdapter(PassChooseStationActivity.this,
                R.layout.view_item_choose_station, contactList);
        listview = (ContactListViewImpl) findViewById(R.id.listview);
        listview.setFastScrollEnabled(true);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // position indexes the list the adapter currently shows, which is filterList while
                // a search is active and the full list otherwise.
                List<ContactItemInterface> list = inSearchMode ? filterList
                        : contactList;
                if (GlobalData.chooseStart) {
                    GlobalData.start = list.get(position);
                } else if (GlobalData.chooseEnd) {
                    GlobalData.end = list.get(position);
                }
                // Both flags are cleared so a later pick needs the caller to set one again.
                GlobalData.chooseStart = false;
                GlobalData.chooseEnd = false;
                finish();
            }
        });

        searchBox = (EditText) findViewById(R.id.input_search_query);
        searchBox.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The query is trimmed and uppercased, e.g. " ab " becomes "AB"; the pinyin is uppercased
        // before comparing, but the station name is compared as it is.
        searchString = searchBox.getText().toString().trim().toUpperCase();

        // Cancelling an unfinished task keeps its older result from replacing the newer one, since
        // a cancelled AsyncTask does not run onPostExecute.
        if (null != curSearchTask
                && curSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                curSearchTask.cancel(true);
            } catch (Exception e) {
            }

        }
        curSearchTask = new SearchListTask();
        curSearchTask.execute(new String[]{searchString});
    }

    // Filters the stations by pinyin or name, then swaps the list adapter
    private class SearchListTask extends AsyncTask<String, Void, String> {

        private List<ContactItemInterface> resultList = new ArrayList<ContactItemInterface>();
        private boolean resultSearchMode;

        /**
         * Runs off the main thread. It fills a list owned by this task; onPostExecute then
         * publishes it as filterList together with inSearchMode, both of which the item click reads.
         */
        @Override
        protected String doInBackground(String... search) {
            String query = search[0];

            // An empty query leaves resultList empty and turns search mode off, so onPostExecute
            // restores the full list.
            resultSearchMode = (query.length() > 0);

            if (resultSearchMode) {
                for (ContactItemInterface item : contactList) {
                    StationMDL contact = (StationMDL) item;
                    boolean matchesQuery = false;
                    // A substring match on the pinyin full name is tried first; the name is
                    // checked only if that fails.
                    if (contact.getFullName().toUpperCase().indexOf(query) > -1) {
                        matchesQuery = true;
                    }
                    if (!matchesQuery) {
                        if (contact.getOrgaName().indexOf(query) > -1) {
                            matchesQuery = true;
                        }
                    }

                    if (matchesQuery) {
                        resultList.add(contact);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String nothing) {
            synchronized (searchLock) {
                filterList = resultList;
                inSearchMode = resultSearchMode;

                // Each result gets a fresh adapter, and the adapter and the list view are both
                // marked with the mode.
                if (inSearchMode) {
                    CityAdapter newAdapter = new CityAdapter(context_,
                            R.layout.view_item_choose_station, filterList);
                    newAdapter.setInSearchMode(true);
                    listview.setInSearchMode(true);
                    listview.setAdapter(newAdapter);
                } else {
                    CityAdapter newAdapter = new CityAdapter(context_,
                            R.layout.view_item_choose_station, contactList);
                    newAdapter.setInSearchMode(false);
                    listview.setInSearchMode(false);
                    listview.setAdapter(newAdapter);
                }
            }
        }
    }
}
