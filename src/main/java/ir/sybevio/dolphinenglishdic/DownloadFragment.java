/*
 * Runs the dictionary download screens as one fragment that shows one of three pages, picked by
 * the "page" argument: start, choose and progress. The start button and choose button call back
 * into the hosting MainActivity to move on or start a download. The progress page registers itself
 * with the DownloadProgressHandler singleton between onStart and onStop and receives progress,
 * completion and error callbacks. Those callbacks feed showProgress or go back to MainActivity.
 * Progress text, bar value and visibility are saved in onSaveInstanceState and restored in
 * onCreateView, so they survive recreation.
 */
package ir.sybevio.dolphinenglishdic;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.sybevio.dolphinenglishdic.download.DownloadProductService;
import ir.sybevio.dolphinenglishdic.download.DownloadProgressHandler;
import ir.sybevio.dolphinenglishdic.download.IDownloadListener;
import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.AppBase;

import java.io.File;

import ua.com.crosp.solutions.library.prettytoast.PrettyToast;

public class DownloadFragment extends Fragment implements OurFragments,IDownloadListener {

    /**
     * Set in onAttach by a cast, so the host must be a MainActivity. Button and download callbacks
     * check it for null before use.
     */
    private MainActivity main;

    private CheckBox dbChoose,amChoose,brChoose;

    /**
     * Any other page value inflates the start layout without attaching a button listener.
     */
    public static final String ARG_PAGE="page";
    public static final int PAGE_START=1;
    public static final int PAGE_CHOOSE=2;
    public static final int PAGE_DOWNLOADING=3;

    private int page;

    private Button actionButton;
    private TextView sizeTextView,percentTextView;
    private ProgressBar progressBar;

    /**
     * Becomes true on the first real progress update, which makes the size and percent views
     * visible. It is saved so a recreated page shows them again.
     */
    private boolean progressStarted;

    private PreferencesFont pref;

    public static DownloadFragment newInstance(int pageStart) {
        DownloadFragment fragment=new DownloadFragment();
        Bundle args=new Bundle();
        // The page is kept in the arguments rather than a field, so a fragment recreated by the
        // system still knows which page to show.
        args.putInt(ARG_PAGE,pageStart);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the progress page inflates progressBar and the two text views, so the state is
        // saved for that page alone.
        if(page==PAGE_DOWNLOADING){
            outState.putInt("download.progress",progressBar.getProgress());
            outState.putString("download.size",sizeTextView.getText().toString());
            outState.putString("download.percent",percentTextView.getText().toString());
            outState.putBoolean("download.started",progressStarted);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // The font style is applied to the activity theme before inflation, so the inflated views
        // pick it up. This relies on onAttach having set main already.
        int id=new PreferencesFont(main,PreferencesFont.Type.DIC).getFontStyle().getResId();
        main.getTheme().applyStyle(id,true);//second "true" is to force overwrite
        page=getArguments().getInt(ARG_PAGE);
        if(page==PAGE_START){
            rootView=inflater.inflate(R.layout.download_start,container,false);
            actionButton=(Button)rootView.findViewById(R.id.action_button);
            actionButton.setOnClickListener(start_click);
        }else if(page==PAGE_CHOOSE){
            rootView=inflater.inflate(R.layout.download_choose,container,false);
            actionButton=(Button)rootView.findViewById(R.id.action_button);
            actionButton.setOnClickListener(chosen_clicked);

            dbChoose=(CheckBox)rootView.findViewById(R.id.choose_data);
            amChoose=(CheckBox)rootView.findViewById(R.id.choose_american);
            brChoose=(CheckBox)rootView.findViewById(R.id.choose_british);

            // Sizes are summed per file pair: 0 and 1 are the data, 2 and 3 the American audio, 4
            // and 5 the British audio.
            int db=Current.SIZES[0]+Current.SIZES[1];
            int am=Current.SIZES[2]+Current.SIZES[3];
            int br=Current.SIZES[4]+Current.SIZES[5];

            dbChoose.setText(getString(R.string.choose_data_item,getSize(db)));
            amChoose.setText(getString(R.string.choose_audio_item_american,getSize(am)));
            brChoose.setText(getString(R.string.choose_audio_item_british,getSize(br)));

            boolean dbExist=checkFile(0,1);
            boolean amExist=checkFile(2,3);
            boolean brExist=checkFile(4,5);

            // A pack that is already complete is unchecked and hidden so it is not offered again.
            // A missing pack is shown and pre-checked.
            dbChoose.setChecked(!dbExist);
            dbChoose.setVisibility(dbExist?View.GONE:View.VISIBLE);
            amChoose.setChecked(!amExist);
            amChoose.setVisibility(amExist?View.GONE:View.VISIBLE);
            brChoose.setChecked(!brExist);
            brChoose.setVisibility(brExist?View.GONE:View.VISIBLE);

        }else if(page==PAGE_DOWNLOADING){
            rootView=inflater.inflate(R.layout.download_progress,container,false);
            actionButton=(Button)rootView.findViewById(R.id.action_button);
            actionButton.setOnClickListener(downloading_to_stop_click);
            sizeTextView=(TextView)rootView.findViewById(R.id.downloading_size);
            percentTextView=(TextView)rootView.findViewById(R.id.downloading_percent);
            progressBar=(ProgressBar)rootView.findViewById(R.id.downloading_progress);
            // Before Lollipop the indeterminate drawable is tinted with the accent colour. The
            // drawable is mutated first so the tint stays on this bar and does not spread to
            // others sharing it.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                Drawable drawable=progressBar.getIndeterminateDrawable().mutate();
                drawable.setColorFilter(ContextCompat.getColor(AppBase.getAppContext(),
                        R.color.accent),PorterDuff.Mode.SRC_IN);
                progressBar.setIndeterminateDrawable(drawable);
            }
            // The views start hidden at zero. Saved values then overwrite them, and the text views
            // are shown again only if progress had begun.
            showProgress(-1,-1);
            if(savedInstanceState!=null){
                progressBar.setProgress(savedInstanceState.getInt("download.progress"));
                sizeTextView.setText(savedInstanceState.getString("download.size"));
                percentTextView.setText(savedInstanceState.getString("download.percent"));
                progressStarted=savedInstanceState.getBoolean("download.started");
                if(progressStarted){
                    sizeTextView.setVisibility(View.VISIBLE);
                    percentTextView.setVisibility(View.VISIBLE);
                }
            }
        }else
            rootView=inflater.inflate(R.layout.download_start,container,false);
        return rootView;
    }

    /**
     * Applies the same test as the provider's checkFile, but reads the preferences through main
     * and has no null-context guard.
     */
    private boolean checkFile(int fileIndex, int secondFileIndex) {
        boolean result=false;
        File file= AppBase.getExistingFile(Current.FILES[fileIndex]);
        File file2= AppBase.getExistingFile(Current.FILES[secondFileIndex]);
        if (file!=null&&file2!=null&&file.length()==Current.SIZES[fileIndex]&&file2.length()==Current.SIZES[secondFileIndex]) {
            SharedPreferences sh=main.getSharedPreferences(DictionaryProvider.SHARED_FILES_PREF, Activity.MODE_PRIVATE);
            boolean b1=sh.getBoolean(Current.FILES[fileIndex],false);//true if it is certainly downloaded by system
            boolean b2=sh.getBoolean(Current.FILES[secondFileIndex],false);
            if (b1&&b2)
                result=true;
        }
        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress listener is registered only while the PAGE_DOWNLOADING page is started and
        // is removed again in onStop.
        if(getArguments().getInt(ARG_PAGE)==PAGE_DOWNLOADING)
            DownloadProgressHandler.getInstance().setListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed on the same page check used when it was set, so only the
        // progress page ever registers.
        if (getArguments().getInt(ARG_PAGE)==PAGE_DOWNLOADING)
            DownloadProgressHandler.getInstance().unset(this);
    }

    @Override
    public void onAttach(Activity activity) {
        main=(MainActivity)activity;
        super.onAttach(activity);
    }

    private DatabaseWrapper getDatabase(){
        return main.getDatabaseWrapper();
    }

    @Override
    public MainActivity.AttachedFragment whichFragment() {
        return MainActivity.AttachedFragment.DOWNLOAD;
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, leaving Back to the activity, on the progress page or when the database
        // is missing. On the start or choose page with a database, it returns to the main list and
        // consumes the press.
        if( ( page!=PAGE_CHOOSE&&page!=PAGE_START ) || !main.isDatabaseExist())
            return false;
        else {
            main.createMainList();
            return true;
        }
    }

    View.OnClickListener start_click =new View.OnClickListener() {
        @Override
        public void onClick(View view) {//go to choose
            if(main!=null)
                main.gotoChoose();
        }
    };

    View.OnClickListener downloading_to_stop_click =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens unless the user confirms. Confirming cancels the "ENDIC" download
            // and then tells main it was stopped.
            new MaterialDialog.Builder(main)
                    .positiveText(R.string.dialogs_yes)
                    .negativeText(R.string.dialogs_no)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            DownloadProductService.cancelDownload("ENDIC");
                            if(main!=null)
                                main.stoppedDownload();
                        }
                    })
                    .content(R.string.dialogs_download_to_stop)
                    .build().show();
        }
    };

    View.OnClickListener chosen_clicked =new View.OnClickListener() {
        @Override
        public void onClick(View view) {//start downloading
            // The data argument is always passed as true; only the two audio choices are read from
            // their checkboxes.
            if(main!=null)
                main.startDownload(true,amChoose.isChecked(),brChoose.isChecked());
        }
    };

    @Override
    public DatabaseWrapper.Dictionaries getLanguage() {
        return null;
    }

    @Override
    public void onDownloadProgress(String productId, long downloaded, long total) {
        showProgress(downloaded,total);
    }

    @Override
    public void onDownloadComplete(String productId) {
        // If the fragment is detached when the download finishes, completion is retried until an
        // activity is attached again.
        Log.v(getClass().getSimpleName(),"download compleded");
        if(main!=null)
            main.proceedFromDownload();
        else
            onCompleteWithDelay();
    }

    // retries until the fragment is attached to an activity again
    private void onCompleteWithDelay(){
        // Posts a check to the UI thread every 500 ms with no retry limit. It stops once main is
        // set and proceedFromDownload has been called.
        AppBase.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if(main!=null)
                    main.proceedFromDownload();
                else
                    onCompleteWithDelay();
            }
        },500);
    }

    @Override
    public void onDownloadError(String productId,int errorCode) {
        // No toast is shown for a cancelled download, but main is still told about the error.
        if(errorCode!=DownloadProgressHandler.ERROR_CANCELED)
            PrettyToast.showError(AppBase.getAppContext(),
                    "\u062e\u0637\u0627 \u062f\u0631 \u0647\u0646\u06af\u0627\u0645 \u062f\u0627\u0646\u0644\u0648\u062f \u0641\u0627\u06cc\u0644\u0647\u0627");
        Log.v(getClass().getSimpleName(),"download error");
        if(main!=null)
            main.onDownloadError();
    }

    @Override
    public void onDownloadMessage(String productId, int errorCode) {
        // These messages are only logged; the page shows nothing for them.
        Log.v(getClass().getSimpleName(),"some message "+errorCode);
    }

    @Override
    public void onDownloadStarted(String productId) {
        Log.v(getClass().getSimpleName(),"download started in frag");
        // A new or restarted download returns the page to its hidden, zero-progress state until
        // the first progress update.
        showProgress(-1,-1);
    }

    /**
     * A downloaded value of -1 means reset, and total is ignored then. Otherwise percent is
     * truncated: 2,500,000 of 10,000,000 bytes gives 25. A total of 0 or less gives 0. Visibility
     * changes only on the first update after a reset.
     */
    private void showProgress(long downloaded,long total){
        if(downloaded==-1){
            percentTextView.setVisibility(View.GONE);
            sizeTextView.setVisibility(View.GONE);
            progressBar.setProgress(0);
            progressStarted=false;
        }else{
            int percent;
            if(total>0)
                percent=(int)(100*(double)(downloaded)/(total));
            else
                percent=0;
            percentTextView.setText(getString(R.string.products_info_percent,String.valueOf(percent)));
            sizeTextView.setText(getString(R.string.products_info_download_size,
                    MyUtils.getSizeInMB(downloaded),
                    MyUtils.getSizeInMB(total)));
            progressBar.setProgress(percent);
            if(!progressStarted){
                percentTextView.setVisibility(View.VISIBLE);
                sizeTextView.setVisibility(View.VISIBLE);
                progressStarted=true;
            }
        }
    }

    private String getSize(int size) {
        // Bytes are converted to MiB and rounded up to two decimals. For example, 1,500,000 bytes
        // is 1.4305 MiB, and ceil(143.05) / 100 gives 1.44.
        double megabytes=((size)/1024.0/1024);
        megabytes= Math.ceil(megabytes*100)/100.0;
        // Precision shrinks as the size grows: below 3 MiB two decimals ("1.44"), below 10 MiB one
        // decimal, otherwise none.
        String format=megabytes<3?"%.2f":(megabytes<10?"%.1f":"%.0f");
        return $.persianNumber(String.format(format,megabytes));
    }

}
