/*
 * Lists the product files that still need downloading and lets the user pick which to fetch.
 * onCreateView builds the views, restores the saved state and calls startFetch. startFetch either
 * reparses the cached products JSON or shows a spinner and asks the activity to query the server.
 * The answer arrives in onProductsQuery, which compares every offered file with the registered
 * copy and the file on disk, groups the files that are new or changed into Titles, and moves to
 * CHOOSE or NOTHING_TO_CHOOSE. Checkbox changes write straight into those Title objects, and the
 * start button sends the checked ones to the activity's attemptDownload.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProductsFragment extends Fragment implements IConnectFragment {

    /**
     * Bundle keys. The state is saved through State.toString, whose text equals the constant name,
     * so State.valueOf can read it back.
     */
    private static final String BUNDLE_OUT_STATE = "downloadfragment_state";
    private static final String BUNDLE_OUT_JSON = "downloadfragment_json";

    private int mShortAnimationDuration;

    private Context context;

    /**
     * Screen phases. Each name string must stay identical to its constant, because restoring the
     * state uses State.valueOf on the saved text.
     */
    private enum State {
        START("START"),
        FETCH_NET("FETCH_NET"),
        FETCH_FAILED("FETCH_FAILED"),
        CHOOSE("CHOOSE"),
        NOTHING_TO_CHOOSE("NOTHING_TO_CHOOSE"),
        SELECTED("SELECTED")
        ;

        private final String name;

        State(String s) {
            name = s;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Changed only in updateState. It is read by the retry button and by the error callbacks to
     * decide whether a failure ends the fetch.
     */
    private volatile State current = State.START;
    /**
     * Replaced on each onProductsQuery. The adapter is given this same list, so checkbox toggles
     * mark these Title objects, and the start button later reads them.
     */
    private Titles currentTitles = null;

    /**
     * Last products response as JSON text. It survives recreation through the bundle, so a rotated
     * fragment rebuilds its list without a second network query.
     */
    private String jsonString = null;

    private OnActivityFragmentInteraction mListener;

    public static DownloadProductsFragment newInstance() {
        DownloadProductsFragment fragment = new DownloadProductsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadProductsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored here so that startFetch, called at the end of onCreateView, can reuse it
        // instead of querying again.
        if (savedInstanceState != null) {
            jsonString = savedInstanceState.getString(BUNDLE_OUT_JSON, null);
        }

        // Duration of the fade-in used when the list appears in CHOOSE.
        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

    }

    RecyclerView recyclerView;
    ViewGroup listContainer;
    ProgressBar loadingProgress;
    ViewGroup loadingProgressParent;
    Button startDownload;
    Button retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.activation_fragment_download, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.download_files_list);
        recyclerView.setVisibility(View.GONE);
        listContainer = (ViewGroup) root.findViewById(R.id.activation_download_list_container);
        listContainer.setVisibility(View.GONE);
        loadingProgress = (ProgressBar) root.findViewById(R.id.loading_spinner);
        loadingProgressParent = (ViewGroup) loadingProgress.getParent();
        loadingProgressParent.setVisibility(View.GONE);
        // context was set in onAttach, which runs before onCreateView.
        Drawable refreshDrawable = new IconDrawable(context, FontAwesomeIcons.fa_refresh)
                .colorRes(R.color.black)
                .actionBarSize();
        retryButton = (Button) root.findViewById(R.id.retry_button);
        retryButton.setCompoundDrawablesWithIntrinsicBounds(null, null, refreshDrawable, null);
        retryButton.setVisibility(View.GONE);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only acts after a failed fetch, so clicks while a fetch is running send no
                // extra queries.
                if (current == State.FETCH_FAILED) {
                    startFetch();
                }
            }
        });
        startDownload = (Button) root.findViewById(R.id.activation_download_start_download);
        startDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Titles start out selected (see Titles.addFile), so unless the user unchecks
                // rows, every listed title is sent.
                Titles selected = new Titles();
                for (Title t : currentTitles) {
                    if (t.selected) {
                        selected.add(t);
                    }
                }
                // Nothing happens when no row is checked or the fragment is detached.
                if (selected.size() > 0 && mListener != null) {
                    mListener.attemptDownload(selected);
                }
            }
        });
        // Every part of the layout starts hidden; replaying the saved state through updateState
        // shows the matching spinner or retry button.
        State prevState = State.START;
        if (savedInstanceState != null) {
            String prevStateBundle = savedInstanceState.getString(BUNDLE_OUT_STATE);
            if ($.notEmpty(prevStateBundle)) {
                prevState = State.valueOf(prevStateBundle);
            }
        }
        // NOTHING_TO_CHOOSE is not restored: startFetch parses the saved products and reaches it
        // again, which would tell the activity twice
        if (prevState != State.NOTHING_TO_CHOOSE) {
            updateState(prevState);
        }
        // Always runs. With cached JSON it goes straight to CHOOSE or NOTHING_TO_CHOOSE; otherwise
        // it goes to FETCH_NET and waits for onProductsQuery or an error callback.
        startFetch();
        return root;
    }

    private void startFetch() {
        if ($.notEmpty(jsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                onProductsQuery(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonString = null;
                startFetch();
            }
        } else {
            updateState(State.FETCH_NET);
            // When detached, the state is still FETCH_NET but no query is sent.
            if (mListener != null) {
                mListener.attemptQueryActivated();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_OUT_STATE, current.toString());
        // JSON is saved only once a response has arrived, so a fragment recreated before that
        // queries again.
        if ($.notEmpty(jsonString)) {
            outState.putString(BUNDLE_OUT_JSON, jsonString);
        }
    }

    /**
     * First undoes what the old state showed, then applies the new one. Only FETCH_NET and
     * FETCH_FAILED have something to undo, so a visible list stays visible. The view fields must
     * already be set, which means onCreateView has run.
     */
    private void updateState(State to) {
        State old = current;
        current = to;
        switch (old) {
            case FETCH_NET:
                loadingProgressParent.setVisibility(View.GONE);
                break;
            case FETCH_FAILED:
                retryButton.setVisibility(View.GONE);
                break;
            default:
        }
        switch (to) {
            case FETCH_NET:
                loadingProgressParent.setVisibility(View.VISIBLE);
                break;
            case FETCH_FAILED:
                retryButton.setVisibility(View.VISIBLE);
                break;
            case CHOOSE:
                // An empty or missing list leaves the list container hidden.
                if (currentTitles != null && currentTitles.size() > 0) {
                    listContainer.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(new DownloadListAdapter(currentTitles));
                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                    // Alpha starts at zero and animates to one, so the list fades in over the
                    // short animation time.
                    recyclerView.setAlpha(0.0f);
                    recyclerView.setVisibility(View.VISIBLE);
                    recyclerView.animate()
                            .alpha(1.0f)
                            .setDuration(mShortAnimationDuration)
                            .setListener(null);
                }
                break;
            case NOTHING_TO_CHOOSE:
                // Tells the activity there is nothing new to download.
                mListener.onNoNewDownload();
                break;
            default:
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnActivityFragmentInteraction) {
            mListener = (OnActivityFragmentInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnActivityFragmentInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.context = null;
        mListener = null;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onConnectionError(int retCode) {
        // A failure ends the fetch only while one is running; in other states it just shows the
        // toast.
        switch (current) {
            case FETCH_NET:
                updateState(State.FETCH_FAILED);
                break;
            default:
        }
        Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBadResponse(int retCode) {
        switch (current) {
            case FETCH_NET:
                updateState(State.FETCH_FAILED);
                break;
            default:
        }
        Toast.makeText(context, getString(R.string.connect_bad_response), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called by the activity with the query result, and by startFetch with the cached copy. Each
     * top-level key and its object build one Product; a key whose value cannot be read as an
     * object is skipped after printing the error.
     */
    public void onProductsQuery(JSONObject jsonProducts) {
        jsonString = jsonProducts.toString();
        Iterator<String> iterator = jsonProducts.keys();
        ArrayList<Product> products = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                products.add(new Product(jsonProducts.getJSONObject(key), key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // register returns the product's registered record, whose file list is compared with the
        // offered files. A null return means registration failed, and that product is skipped with
        // a toast naming its pid.
        Activation activation = Activation.Builder(context);
        Titles titles = new Titles();
        for (Product p : products) {
            // Only products that the current ICurrent implementation accepts are considered.
            if (CurrentSingleton.getInstance().getCurrent().shouldNewProductBeInstalled(p.getPid())) {
                Product currentProduct = activation.register(p);
                if (currentProduct == null) {
                    Toast.makeText(context,
                            getString(R.string.download_fragment_register_fail)
                                    + " " + p.getPid(),
                            Toast.LENGTH_SHORT).show();
                    continue;
                }
                // Each offered file is matched by filename with the registered file, taking the
                // first match.
                for (Product.FileItem fileItem : p.getFiles()) {
                    Product.FileItem currentFile = null;
                    for (Product.FileItem fi : currentProduct.getFiles()) {
                        if (fi.filename.equals(fileItem.filename)) {
                            currentFile = fi;
                            break;
                        }
                    }
                    // A file is listed when it is unregistered or missing on disk (update stays
                    // false), or when it is present but differs (update true). It differs if the
                    // offered version is higher, the size differs, or the MD5 does not match.
                    // Example: offered version 3 against registered 2 means update; the same
                    // version and size with a matching hash means the file is not listed.
                    boolean add = false;
                    boolean update = false;
                    if (currentFile == null) {
                        add = true;
                    } else {
                        File f = AppBase.getExistingFile(fileItem.getFileWithBase());
                        if (f == null) {
                            add = true;
                        } else {
                            if (fileItem.version > currentFile.version || f.length() != fileItem.size) {
                                update = true;
                            } else {
                                update = false;
                            }
                            if (!update) {
                                String currentHash = null;
                                try {
                                    currentHash = MD5.calculateMD5(f);
                                    if ($.notEmpty(currentHash)) {
                                        // Uppercased because the comparison with fileItem.hash is
                                        // case-sensitive.
                                        currentHash = currentHash.toUpperCase();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // A hash that could not be computed counts as a mismatch, so the
                                // file is downloaded again.
                                if ($.empty(currentHash) || !currentHash.equals(fileItem.hash)) {
                                    update = true;
                                }
                            }
                            if (update) {
                                add = true;
                            }
                        }
                    }
                    if (add) {
                        // The update flag is true only when a file that exists on disk is being
                        // replaced.
                        titles.addFile(fileItem, p.getPid(), update);
                    }
                }
            }
        }
        // Any non-empty result shows the list; an empty one reports that there is nothing new.
        currentTitles = titles;
        if (currentTitles.size() > 0) {
            updateState(State.CHOOSE);
        } else {
            updateState(State.NOTHING_TO_CHOOSE);
        }
    }

    /**
     * One row of the list: the files that share a display title, their total size, the pid of the
     * product that first supplied that title, and the checkbox state.
     */
    public static class Title {

        private String title;
        private String pid;
        private long size;
        private boolean update;
        private ArrayList<Product.FileItem> fileItems = null;
        private boolean selected;

        public Title(String title, String pid) {
            this.title = title;
            this.pid = pid;
            this.size = 0;
            // update starts true and turns false as soon as any file is added as new. A row is
            // therefore marked as an update only if all its files are updates; one update plus one
            // new file gives false.
            this.update = true;
        }

        public String getTitle() {
            return title;
        }

        public String getPid() {
            return pid;
        }

        public ArrayList<Product.FileItem> getFileItems() {
            return fileItems;
        }

        public long getSize() {
            return size;
        }

        public boolean isUpdate() {
            return update;
        }

        public void addFile(Product.FileItem fileItem, boolean isUpdate) {
            if (fileItems == null) fileItems = new ArrayList<>();
            fileItems.add(fileItem);
            // Sum of the files' sizes in bytes, which is the same unit compared with File.length
            // when deciding on updates.
            size += fileItem.size;
            if (!isUpdate) update = false;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Ordered list of rows. addFile groups files by title and appends a new row, selected by
     * default, for each title not seen before.
     */
    public static class Titles extends ArrayList<Title> {
        public void addFile(Product.FileItem file, String ProductId, boolean isUpdate) {
            Title target = null;
            for (Title t : this) {
                // Titles are compared with equals, so files from different products with the same
                // title share one row and keep the first product's pid.
                if (t.getTitle()
                        .equals(file.title)) {
                    target = t;
                    break;
                }
            }
            if (target == null) {
                target = new Title(file.title, ProductId);
                this.add(target);
                target.setSelected(true);
            }
            target.addFile(file, isUpdate);
        }
    }

    public class DownloadListAdapter
            extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

        /**
         * Each holder writes checkbox changes back to the Title it is currently bound to.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
            private Title data;
            public CheckBox title;
            public TextView filesize;
            public TextView update;

            public ViewHolder(View itemView) {
                super(itemView);
                title = (CheckBox) itemView.findViewById(R.id.activation_download_list_checkbox);
                filesize = (TextView) itemView.findViewById(R.id.activation_download_list_filesize);
                update = (TextView) itemView.findViewById(R.id.activation_download_list_update);
                title.setOnCheckedChangeListener(this);
            }

            public void setData(Title data) {
                this.data = data;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                data.setSelected(isChecked);
            }
        }

        private ArrayList<Title> titles;

        /**
         * Keeps the given list itself, which is currentTitles when called from updateState.
         */
        public DownloadListAdapter(ArrayList<Title> titles) {
            this.titles = titles;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activation_download_list_item,
                            parent,
                            false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Title title = titles.get(position);
            // setData must come before setChecked. setChecked fires onCheckedChanged, and a
            // recycled holder would otherwise write this row's state into its previous Title.
            holder.setData(title);
            holder.title.setText(title.title);
            holder.title.setChecked(title.isSelected());
            holder.update.setVisibility(title.update ? View.VISIBLE : View.GONE);
            // Bytes to mebibytes, rounded up to two decimals. Example: 5,300,000 bytes gives
            // 5.0545, which becomes 5.06 and is shown as "5.1"; 1,572,864 bytes is shown as
            // "1.50".
            double size = title.getSize();
            size = (size / 1048576.0);
            size = Math.ceil(size * 100.0) / 100.0;
            String format;
            // Fewer decimals as the size grows: two below 3, one below 10, none from 10 up.
            if (size < 3) {
                format = "%.2f";
            } else if (size < 10) {
                format = "%.1f";
            } else {
                format = "%.0f";
            }
            holder.filesize.setText(getString(R.string.download_fragment_size, String.format(format, size)));
        }

        @Override
        public int getItemCount() {
            return titles.size();
        }

    }
}
