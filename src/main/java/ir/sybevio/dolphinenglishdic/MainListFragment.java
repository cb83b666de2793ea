/*
 * Lists the current dictionary's entries in a RealmRecyclerView and filters them live from the
 * action bar SearchView. It keeps one adapter over all entries and builds a new one for each
 * non-empty query; setAdapter swaps only when the adapter changes. A word click asks MainActivity
 * to show the word and, if it does, remembers the query so reviveSearchView can restore the search
 * box when the menu is rebuilt; the query also survives through saved instance state. onAttach
 * must store the MainActivity before onCreateView runs.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import co.moonmonkeylabs.realmrecyclerview.RealmRecyclerView;

import io.realm.RealmResults;

import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.dolphinenglishdic.list.ViewAdapter;
import ir.sybevio.inside.sharedlibs.$;

public class MainListFragment extends Fragment implements OurFragments {
    /**
     * Bundle keys for the live query and for the query held at the last successful word click.
     */
    private static final String BUNDLE_SEARCH_QUERY = "search",
            BUNDLE_SEARCH_QUERY_BEFORE = "search_before";
    private DatabaseWrapper.Dictionaries language;
    private PreferencesFont pref;
    private ViewAdapter adapter;
    private SearchView searchView;
    private RealmResults<DicItem> searchResults;
    private MainActivity main;
    private RealmRecyclerView recycler;
    private ViewAdapter adapterSearch;
    /**
     * Adapter currently set on the recycler; setAdapter compares against it by identity.
     */
    private ViewAdapter lastAdapter;
    /**
     * The row holding the clicked view has an R.id.item TextView whose tag is the entry id as an
     * Integer; a tag of another type throws, which is caught, and the click then does nothing.
     */
    public View.OnClickListener onWordClick = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            ViewGroup parent = (ViewGroup) clickedView.getParent();
            CharSequence q = searchView.getQuery();
            TextView clickedTv = (TextView) parent.findViewById(R.id.item);
            Integer id = null;
            try {
                id = (Integer) clickedTv.getTag();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The query is kept only when showWord returns true.
            if (id != null && main.showWord(id))
                searchQueryBeforeClick = q;
        }
    };
    public View.OnClickListener
            talkClick = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            // The speaker button sits three levels below the row view holding R.id.item; changing
            // the item layout's nesting breaks this lookup.
            ViewGroup parent = (ViewGroup) clickedView.getParent().getParent().getParent();
            TextView tv_item = (TextView) parent.findViewById(R.id.item);
            String text = tv_item.getText().toString();
            playSound(text, Accent.AMERICAN);
        }
    },
            talk2Click = new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    ViewGroup parent = (ViewGroup) clickedView.getParent().getParent().getParent();
                    TextView tv_item = (TextView) parent.findViewById(R.id.item);
                    String text = tv_item.getText().toString();
                    playSound(text, Accent.BRITISH);
                }
            };
    /**
     * Fetched once per fragment instance and reused when the view is recreated.
     */
    private RealmResults<DicItem> allResults = null;
    private String searchQuery = null;
    private CharSequence searchQueryBeforeClick = null;
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to SearchView's default behaviour.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Every text change runs filter, which builds a new search query and adapter for
            // non-empty text.
            searchQuery = newText;
            filter(newText);
            return false;
        }
    };
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // When the view gains focus, the soft keyboard is requested for its focused
                // descendant.
                View focusView = view.findFocus();
                showInputMethod(focusView);
            }
        }
    };

    private void playSound(String text, Accent accent) {
        main.playSound(text, accent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Non-empty text searches the current database, using the inline-search preference; empty or
     * null text returns to the all-entries adapter.
     */
    private void filter(String s) {
        if ($.notEmpty(s)) {
            DicWrapper d = new DicWrapper(getDatabase());
            searchResults = d.getSearched(s, isInline());
            adapterSearch = new ViewAdapter(getContext(), searchResults, false, false,
                    null, onWordClick, talkClick, talk2Click);
            setAdapter(adapterSearch);
        } else {
            setAdapter(adapter);
        }
    }

    /**
     * The identity check keeps the recycler from being reset with the adapter it already shows,
     * e.g. clearing the query twice in a row.
     */
    private void setAdapter(ViewAdapter ad) {
        if (lastAdapter != ad) {
            recycler.setAdapter(ad);
            lastAdapter = ad;
        }
    }

    public static MainListFragment newInstance() {
        return new MainListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search box never gets its
        // listener.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem search = menu.findItem(R.id.action_search);
        if (search != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(search);
            if (searchView != null)
                searchView.setOnQueryTextListener(queryTextListener);
            // The SearchView only exists once the menu is built, so restoring the query is retried
            // here.
            reviveSearchView();
        }
    }

    /**
     * A pending click query takes precedence over searchQuery and is consumed. The box is refilled
     * only when it is collapsed, the query is non-empty, and it differs from the box's current
     * text.
     */
    private void reviveSearchView() {
        if (searchQueryBeforeClick != null) {
            searchQuery = searchQueryBeforeClick.toString();
            searchQueryBeforeClick = null;
        }
        //reset search box
        if (searchView != null && searchView.isIconified() && $.notEmpty(searchQuery)
                && !searchQuery.equals(searchView.getQuery().toString())) {
            //reopen it
            searchView.setQuery(searchQuery, false);
            // Expanding the box after setQuery shows the restored text.
            searchView.setIconified(false);
            // Clears focus so the restored box does not grab focus.
            searchView.clearFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-empty values are saved; onCreateView reads them back.
        if ($.notEmpty(searchQuery))
            outState.putString(BUNDLE_SEARCH_QUERY, searchQuery);
        if ($.notEmpty(searchQueryBeforeClick))
            outState.putString(BUNDLE_SEARCH_QUERY_BEFORE, searchQueryBeforeClick.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Applies the dictionary font style to the activity theme before inflation so the layout
        // picks it up; this needs main, which is set in onAttach.
        PreferencesFont font = new PreferencesFont(main, PreferencesFont.Type.DIC);
        int resThemeFont = font.getFontStyle().getResId();
        //apply current font theme
        main.getTheme().applyStyle(resThemeFont, true);

        language = main.getCurrentLanguage();
        View fragment = inflater.inflate(R.layout.main_list, container, false);
        if (allResults == null) {
            DicWrapper d = new DicWrapper(getDatabase());
            allResults = d.getAll();
            Log.v("MainListFragment", "list all from lang: " + (main != null ? main.getCurrentLanguage() : "no main"));
        }
        adapter = new ViewAdapter(getContext(), allResults, false, false,
                null, onWordClick, talkClick, talk2Click);
        recycler = (RealmRecyclerView) fragment.findViewById(R.id.recycler);

        String loadSearch = null;
        if (savedInstanceState != null) {
            loadSearch = savedInstanceState.getString(BUNDLE_SEARCH_QUERY);
            String loadSearchBefore = savedInstanceState.getString(BUNDLE_SEARCH_QUERY_BEFORE);
            // If no live query was saved, the query from the last click is used, e.g. search ""
            // with search_before "apple" loads "apple".
            if ($.empty(loadSearch) && $.notEmpty(loadSearchBefore))
                loadSearch = loadSearchBefore;
        }
        // filter(null) selects the all-entries adapter; reviveSearchView runs only when a query
        // was restored.
        filter(loadSearch);
        if ($.notEmpty(loadSearch)) {
            searchQuery = loadSearch;
            reviveSearchView();
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails if the host activity is not a MainActivity.
        main = (MainActivity) activity;
        super.onAttach(activity);
    }

    private DatabaseWrapper getDatabase() {
        return main.getDatabaseWrapper();
    }

    @Override
    public MainActivity.AttachedFragment whichFragment() {
        return MainActivity.AttachedFragment.LIST;
    }

    @Override
    public boolean onBackPressed() {
        // Returning false means the fragment never consumes a back press.
        return false;
    }

    @Override
    public DatabaseWrapper.Dictionaries getLanguage() {
        return language;
    }

    private boolean isInline() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(main);
        // The "inline_search" preference defaults to false and is passed to getSearched.
        return pref.getBoolean("inline_search", false);
    }

    private void showInputMethod(View view) {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

}
