// Stand-in for realm-recyclerview's io.realm.RealmBasedRecyclerViewAdapter: a RecyclerView adapter
// with a row per object of a RealmResults (none when the results are null); the subclass makes
// and fills the rows. The results are shown as given: automatic updates and animations, which the
// callers turn off, are not done.
package io.realm;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class RealmBasedRecyclerViewAdapter<T extends RealmModel, VH extends RealmViewHolder>
        extends RecyclerView.Adapter<RealmViewHolder> {

    protected LayoutInflater inflater;
    protected RealmResults<T> realmResults;

    public RealmBasedRecyclerViewAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate,
                                         boolean animateResults, String animateExtraColumnName) {
        this.inflater = LayoutInflater.from(context);
        this.realmResults = realmResults;
    }

    public abstract VH onCreateRealmViewHolder(ViewGroup viewGroup, int viewType);

    public abstract void onBindRealmViewHolder(VH holder, int position);

    @Override
    public RealmViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return onCreateRealmViewHolder(viewGroup, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RealmViewHolder holder, int position) {
        onBindRealmViewHolder((VH) holder, position);
    }

    @Override
    public int getItemCount() {
        return realmResults == null ? 0 : realmResults.size();
    }
}
