/*
 * Looks up a word for other apps through query on a "dic/<segment>" URI. The segment holds the
 * word in encrypted form. It is decrypted with a key built from the static byte array and
 * lower-cased. It is then looked up in a Persian and an English dictionary database. The lookup
 * only runs when checkDatabaseFiles finds the first two entries of Current.FILES present, with
 * their expected sizes and flagged as downloaded in the "files" preferences. The cursor holds one
 * styled row per dictionary that knows the word, a single not-found row, or a single error row
 * when the files are not ready. The other ContentProvider operations do no work.
 */
package ir.sybevio.dolphinenglishdic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import ir.sybevio.dolphinenglishdic.database.DicStyler;
import ir.sybevio.dolphinenglishdic.database.DicWrapper;
import ir.sybevio.dolphinenglishdic.database.models.DicItem;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;
import ir.sybevio.inside.sharedlibs.connect.EncImp;

import java.io.File;
import java.io.FileNotFoundException;

public class DictionaryProvider extends ContentProvider {

    public static final String PROVIDER_NAME = "ir.sybevio.dolphinenglishdic";
    public static final String PROVIDER_DIC_QUERY="dic";
    public static final String PROVIDER_AUDIO_QUERY="aud";
    public static final String SHARED_FILES_PREF="files";

    public static final int DIC_WORD = 100;
    public static final int DIC_AUDIO = 200;
    private static final UriMatcher uriMatcher;

    /**
     * These markers fill every column of a single row, so a client can tell "word unknown" from
     * "dictionary files not ready".
     */
    private static final String DIC_ERROR="{dicerror}", NOT_FOUND="{notfound}";

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, PROVIDER_DIC_QUERY + "/*", DIC_WORD);
        uriMatcher.addURI(PROVIDER_NAME, PROVIDER_AUDIO_QUERY + "/*", DIC_AUDIO);
    }

    private static final String COLUMN_DEFINITION = "definition";
    private static final String COLUMN_HEADER = "header";
    private static final String COLUMN_WORD = "word";
    private static final String COLUMN_LANGUAGE = "language";
    /**
     * Kept from onCreate for the DatabaseWrapper instances that query builds on each call.
     */
    private Context context;

    // salt for the query key, derived at class load
    private static byte[] key=new byte[16];
    static {
        key[0]=1;key[1]=3;
        for (int i=2;i<16;i++) {
            key[i]=(byte)(key[i-1]+key[i-2]);
        }
        for (int i=0;i<15;i++) {
            key[i]+=key[i+1];
        }
    }

    public static final String URL = "content://" + PROVIDER_NAME+"/"+PROVIDER_DIC_QUERY;
    public static final Uri CONTENT_URI = Uri.parse(URL);

    @Override
    public boolean onCreate() {
        context = getContext();
        AppBase.initFromContentProvider(context);
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        MatrixCursor cursor = null;
        Log.v("DicProvider",uri.toString());
        // Only DIC_WORD is handled. An "aud" URI or an unmatched one leaves cursor null, so the
        // caller gets null.
        switch (uriMatcher.match(uri)) {
            case DIC_WORD:
                String word = uri.getLastPathSegment();
                word = EncImp.decrypt(word, EncImp.getKeyFromSalt(key));
                // When the decrypted segment fails this check, no cursor is returned at all.
                if ($.empty(word))
                    return null;
                word=word.toLowerCase();
                Log.v("DicProvider",word);
                DatabaseWrapper dbFa = new DatabaseWrapper(context,
                        DatabaseWrapper.Dictionaries.PERSIAN_F);
                DatabaseWrapper dbEn = new DatabaseWrapper(context,
                        DatabaseWrapper.Dictionaries.ENGLISH_OXFORD);
                // All three checks run before the condition. Both DatabaseWrapper objects are
                // created even when the files turn out not to be ready.
                boolean checkDatabase = checkDatabaseFiles();
                boolean faFileExists = dbFa.isDatabaseFileExist();
                boolean enFileExists = dbEn.isDatabaseFileExist();
                if (checkDatabase && faFileExists && enFileExists) {
                    DicWrapper dicWrapperFa = new DicWrapper(dbFa);
                    DicWrapper dicWrapperEn = new DicWrapper(dbEn);
                    // Both dictionaries are always searched, so a word can yield up to two rows.
                    DicItem faItem = dicWrapperFa.getByWord(word);
                    DicItem enItem = dicWrapperEn.getByWord(word);

                    // A single not-found row is returned only when neither dictionary has the
                    // word. A hit in one dictionary is enough for the normal path.
                    if (enItem == null && faItem == null) {
                        //notfound error
                        String[] columns = new String[]{COLUMN_WORD, COLUMN_HEADER,
                                COLUMN_DEFINITION, COLUMN_LANGUAGE};
                        cursor = new MatrixCursor(columns);
                        cursor.addRow(new Object[]{NOT_FOUND, NOT_FOUND, NOT_FOUND, NOT_FOUND});
                        dicWrapperFa.close();
                        dicWrapperEn.close();
                        return cursor;
                    }
                    String[] columns = new String[]{COLUMN_WORD, COLUMN_HEADER, COLUMN_DEFINITION, COLUMN_LANGUAGE};
                    cursor = new MatrixCursor(columns);
                    String lang;
                    // The Persian row is added before the English one, so when both match, the
                    // Persian entry is row 0 and the English entry is row 1.
                    if (faItem != null) {
                        lang = DatabaseWrapper.Dictionaries.PERSIAN_F.toString();
                        DicStyler styler = new DicStyler(faItem);
                        cursor.addRow(new Object[]{word, styler.header(), styler.style(), lang});
                    }
                    if (enItem != null) {
                        lang = DatabaseWrapper.Dictionaries.ENGLISH_OXFORD.toString();
                        DicStyler styler = new DicStyler(enItem);
                        cursor.addRow(new Object[]{word, styler.header(), styler.style(), lang});
                    }
                    // These closes are reached only on the found path. The not-found branch above
                    // closes the wrappers itself before returning.
                    dicWrapperFa.close();
                    dicWrapperEn.close();
                } else {
                    // The dictionary files are missing, have the wrong size, or are not flagged
                    // yet. No DicWrapper was opened on this path, so there is nothing to close.
                    String[] columns = new String[]{COLUMN_WORD, COLUMN_HEADER,
                            COLUMN_DEFINITION, COLUMN_LANGUAGE};
                    cursor = new MatrixCursor(columns);
                    cursor.addRow(new Object[]{DIC_ERROR, DIC_ERROR, DIC_ERROR, DIC_ERROR});
                }
                break;
        }
        return cursor;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The base ContentProvider implementation throws FileNotFoundException, so no file or
        // audio stream is served here.
        return super.openFile(uri, mode);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete and update change nothing and report -1.
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }

    /**
     * All six entries, indices 0 to 5, are checked into one editor, and apply writes them
     * asynchronously in a single batch.
     */
    private void unsetIfFileNotExist() {
        SharedPreferences sh=AppBase.getAppContext().getSharedPreferences(SHARED_FILES_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sh.edit();
        unsetIfFileNotExist(editor, 0);
        unsetIfFileNotExist(editor, 1);
        unsetIfFileNotExist(editor, 2);
        unsetIfFileNotExist(editor, 3);
        unsetIfFileNotExist(editor, 4);
        unsetIfFileNotExist(editor, 5);
        editor.apply();
    }

    private void unsetIfFileNotExist(SharedPreferences.Editor editor, int index) {
        File file= AppBase.getExistingFile(Current.FILES[index]);
        // A flag is only ever set to false here, when the file is missing or its length differs
        // from the expected size. Flags of intact files are left as they are.
        if (file==null||file.length()!=Current.SIZES[index]) {
            editor.putBoolean(Current.FILES[index],false);
        }
    }

    /**
     * Returns true only when both files exist, both lengths equal Current.SIZES exactly, an app
     * context is available, and both preference flags are true. Any failed step gives false.
     */
    private boolean checkFile(int fileIndex, int secondFileIndex) {
        boolean result=false;
        File file= AppBase.getExistingFile(Current.FILES[fileIndex]);
        File file2= AppBase.getExistingFile(Current.FILES[secondFileIndex]);
        if (file!=null&&file2!=null&&file.length()==Current.SIZES[fileIndex]&&file2.length()==Current.SIZES[secondFileIndex]&&
                AppBase.getAppContext()!=null) {
            SharedPreferences sh=AppBase.getAppContext().getSharedPreferences(DictionaryProvider.SHARED_FILES_PREF, Context.MODE_PRIVATE);
            boolean b1=sh.getBoolean(Current.FILES[fileIndex],false);//true if it is certainly downloaded by system
            boolean b2=sh.getBoolean(Current.FILES[secondFileIndex],false);
            if (b1&&b2)
                result=true;
        }
        return result;
    }

    private boolean checkDatabaseFiles() {
        // Indices 0 and 1 form the dictionary data pair; DownloadFragment sizes the data checkbox
        // from the same two entries.
        return checkFile(0,1);
    }
}
