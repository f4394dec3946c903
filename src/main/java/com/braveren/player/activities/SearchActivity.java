/*
 * Searches the live channels by keyword. Opened from the Sports guide with the sports_* extras, it
 * lists only the channels that Sports.filterSportsSearch lets through, and Sports'
 * prepareSportsSearch hides the movie and series sections and says whether any channel passed.
 * Those helpers find the views below by their public field names.
 */
package com.braveren.player.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braveren.player.R;
import com.braveren.player.helper.PreferenceHelper;
import com.braveren.player.helper.RealmController;
import com.braveren.player.models.EPGChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * These fields are public because code outside this class reaches them by name: the Sports helpers
 * find these views, and the tests read epgChannels, str_live and et_search directly. Renaming one
 * breaks those callers.
 */
public class SearchActivity extends Activity {
    public Button btn_back;
    public EditText et_search;
    public TextView str_live, str_movies, str_series;
    public RecyclerView recyclerChannels, recyclerMovies, recyclerSeries;
    /**
     * Each search replaces this list rather than adding to it, so it holds only the latest
     * filtered result. The current ChannelAdapter shares the same list object.
     */
    public List<EPGChannel> epgChannels = new ArrayList<>();
    public ChannelAdapter liveAdapter;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_search);
        btn_back = findViewById(R.id.btn_back);
        et_search = findViewById(R.id.et_search);
        str_live = findViewById(R.id.str_live);
        str_movies = findViewById(R.id.str_movies);
        str_series = findViewById(R.id.str_series);
        recyclerChannels = findViewById(R.id.recyclerChannels);
        recyclerMovies = findViewById(R.id.recyclerMovies);
        recyclerSeries = findViewById(R.id.recyclerSeries);
        // Only the live list gets a layout manager; this class never gives the movie or series
        // lists an adapter.
        recyclerChannels.setLayoutManager(new LinearLayoutManager(this));
        btn_back.setOnClickListener(view -> finish());
        // Only the keyboard's search action runs a query, on the trimmed text. Returning false for
        // any other action leaves that action to the default handling.
        et_search.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            search(et_search.getText().toString().trim());
            return true;
        });
        // A missing search_key extra becomes an empty keyword, and getLiveChannelsByKey treats an
        // empty keyword as matching every channel of the account's kind. Unlike the editor path,
        // this first search is not trimmed.
        String keyword = getIntent().getStringExtra("search_key");
        et_search.setText(keyword == null ? "" : keyword);
        search(et_search.getText().toString());
    }

    @SuppressWarnings("unchecked")
    void search(String keyword) {
        // The M3U flag is reread on every search, so results follow whichever account kind is
        // saved at that moment.
        boolean m3u = new PreferenceHelper(this).getSharedPreferenceISM3U();
        // The store's matches go through filterSportsSearch before anything is shown. Its result
        // is cast back unchecked, which is why the method suppresses warnings.
        epgChannels = (List<EPGChannel>) Sports.filterSportsSearch(this, RealmController.with().getLiveChannelsByKey(keyword, m3u));
        liveAdapter = new ChannelAdapter(epgChannels);
        // Each search swaps in a new adapter instead of notifying the old one, so the list rebinds
        // from the fresh result.
        recyclerChannels.setAdapter(liveAdapter);
        // This runs after epgChannels and the adapter are replaced, so the helper sees this
        // search's result.
        Sports.prepareSportsSearch(this);
    }

    /**
     * One row a channel, showing its name.
     */
    public static class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The list passed in is kept as given, not copied.
         */
        final List<EPGChannel> channels;

        ChannelAdapter(List<EPGChannel> channels) { this.channels = channels; }

        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are plain TextViews built in code, with no layout file. They are made focusable
            // so key navigation can move between them.
            TextView row = new TextView(parent.getContext());
            row.setTextSize(18);
            row.setPadding(0, 12, 0, 12);
            row.setFocusable(true);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row.
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(channels.get(position).getName());
        }

        @Override public int getItemCount() { return channels.size(); }
    }
}
