/*
 * Loads the deck list from the Leitner app's content provider with a support CursorLoader tied to
 * the host activity's LoaderManager. Results go to an onLeitnerDeckQuery listener: app not found,
 * no decks, or the decks found. The constructor starts a fresh load at once; load(false)
 * reattaches to an existing loader instead. onLoadFinished turns each row with both an id and a
 * title into a LeitnerDeckItem.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.util.ArrayList;
import java.util.List;

public class LeitnerDeckFetcher implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id; it must not collide with other loaders in the same activity's LoaderManager.
     */
    public static final int LEITNER_DECKS = 100;
    private static final String TAG = "LeitDecksQuery";
    public static final String PACKAGE = "ir.sybevio.leitner";
    public static final String LEITNER_ACTIVITY = "MainActivity";
    public static final String URL = "content://" + PACKAGE + "/decks/list";
    public static final String COLUMN_ID = "id", COLUMN_TITLE = "title";


    /**
     * Stored as Context, but load casts it to AppCompatActivity; the constructor only accepts that
     * type.
     */
    private Context context;
    private onLeitnerDeckQuery listener;

    /**
     * Loading starts here, so listener callbacks can arrive any time after construction; a null
     * listener means results are dropped.
     */
    public LeitnerDeckFetcher(AppCompatActivity context, onLeitnerDeckQuery listener) {
        this.context = context;
        this.listener = listener;
        load(true);
    }

    /**
     * With true, restartLoader discards any earlier loader and queries again; with false,
     * initLoader reuses an existing loader and its last cursor.
     */
    public void load(boolean isReload) {
        if (isLeitnerInstalled(context.getPackageManager())) {
            LoaderManager lm = ((AppCompatActivity) context).getSupportLoaderManager();
            if (isReload)
                lm.restartLoader(LEITNER_DECKS, null, this);
            else
                lm.initLoader(LEITNER_DECKS, null, this);
        } else {
            if (listener != null) {
                Log.v(TAG, "leitner app not found");
                listener.onLeitnerAppNotFound();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.parse(URL);
        // A null projection, selection and sort order request every column and every row in
        // provider order.
        return new CursorLoader(context, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (listener != null) {
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    listener.onNoDecksFound();
                } else {
                    ArrayList<LeitnerDeckItem> result = new ArrayList<>();
                    //read rows
                    do {
                        String id = null, title = null;
                        // getColumnIndex gives -1 for a missing column, and getString then throws;
                        // the catch clears id so the row is skipped.
                        try {
                            id = cursor.getString(cursor.getColumnIndex("id"));
                            title = cursor.getString(cursor.getColumnIndex("title"));
                        } catch (Exception ne) {
                            id = null;
                        }
                        // Each row lacking an id or title fires onNoDecksFound while the loop goes
                        // on, so rows (1,"A") and (2,null) give onNoDecksFound, then
                        // onDecksQueryReceived with [A].
                        if ($.notEmpty(title) && $.notEmpty(id)) {
                            LeitnerDeckItem deck = new LeitnerDeckItem();
                            deck.id = id;
                            deck.title = title;
                            result.add(deck);
                        } else if (listener != null)
                            listener.onNoDecksFound();
                    } while (cursor.moveToNext());

                    // The final report depends only on whether any valid row was collected.
                    if (result.size() > 0)
                        listener.onDecksQueryReceived(result);
                    else
                        listener.onNoDecksFound();
                }
            } else {
                listener.onNoDecksFound();
                Log.d("LeitDecksQuery", "cursor is null!");
            }
        }
    }

    /**
     * Left empty because no cursor reference is kept here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public static boolean isLeitnerInstalled(PackageManager pm) {
        return AppBase.isPackageInstalled(PACKAGE, pm);
    }

    public interface onLeitnerDeckQuery {
        void onLeitnerAppNotFound();

        void onNoDecksFound();

        void onDecksQueryReceived(List<LeitnerDeckItem> decks);
    }

    /**
     * toString returns the title, so any view that displays items through toString shows the deck
     * name.
     */
    public static class LeitnerDeckItem {
        public String id, title;

        @Override
        public String toString() {
            return title;
        }
    }
}
