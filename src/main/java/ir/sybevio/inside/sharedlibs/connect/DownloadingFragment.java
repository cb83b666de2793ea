/*
 * Shows download progress. The activity pushes updates through IDownloading.onProgress. A
 * non-negative value drives the progress bar and a percent label, which shows the value divided by
 * ten, plus a smoothed speed. Any negative value, such as HASHING_PERCENT_VALUE from showHashing,
 * hides the bar and shows the hashing spinner. The last value is saved with the instance state and
 * applied again in onCreateView and onResume, so the hashing view also survives recreation.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import ir.sybevio.inside.sharedlibs.R;

public class DownloadingFragment extends Fragment implements IConnectFragment, IDownloading {

    /**
     * Sentinel value; any negative percent switches to the hashing view.
     */
    public static final int HASHING_PERCENT_VALUE = -1;
    public static final String BUNDLE_PUT_PERCENT = "downloading_percent";

    private Context context;

    ProgressBar progressBar;
    ProgressBar hashingProgress;
    TextView percentText;
    TextView speedText;

    /**
     * Last raw progress value and smoothed speed, applied again in onResume.
     */
    private int lastPercent;
    private int lastSpeed;

    private OnActivityFragmentInteraction mListener;

    public static DownloadingFragment newInstance() {
        DownloadingFragment fragment = new DownloadingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DownloadingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.activation_fragment_downloading, container, false);
        hashingProgress = (ProgressBar) root.findViewById(R.id.activation_downloading_hashing);
        hashingProgress.setVisibility(View.GONE);
        progressBar = (ProgressBar) root.findViewById(R.id.activation_downloading_progress);
        // The bar counts up to PROGRESS_MAX, while the label divides the same value by ten.
        progressBar.setMax(ConnectingFragment.PROGRESS_MAX);
        percentText = (TextView) root.findViewById(R.id.activation_downloading_percent);
        percentText.setText("");
        speedText = (TextView) root.findViewById(R.id.activation_downloading_speed);
        new IconDrawable(context, FontAwesomeIcons.fa_refresh)
                .colorRes(R.color.black)
                .actionBarSize();
        // Reset so that the first nonzero speed sample is taken as it is, without averaging.
        lastSpeed = 0;
        if (savedInstanceState != null) {
            // Only the percent is restored. Passing speed 0 with lastSpeed at 0 leaves the speed
            // label empty.
            onProgress(savedInstanceState.getInt(BUNDLE_PUT_PERCENT), 0);
        }
        return root;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Speed is not saved; it restarts from zero after recreation.
        outState.putInt(BUNDLE_PUT_PERCENT, lastPercent);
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

    /**
     * Errors during download are not handled by this fragment.
     */
    @Override
    public void onConnectionError(int retCode) {}

    @Override
    public void onBadResponse(int retCode) {}

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying lastSpeed averages it with itself, which leaves it unchanged, e.g. (150 +
        // 150) / 2 = 150.
        onProgress(lastPercent, lastSpeed);
    }

    @Override
    public void onProgress(int percent, int speed) {
        // The raw value is stored even when negative, so the hashing view is restored too.
        lastPercent = percent;
        if (percent >= 0) {
            Log.v("Downloading", percent + "%");
            progressBar.setProgress(percent);
            // Integer division: a value of 457 fills the bar to 457 and shows "45%".
            percent = percent / 10;
            percentText.setText(percent + "%");
            // Smoothing: samples 200, 100, 100 give 200, 150, 125. A zero sample halves the value,
            // and 1 then 0 gives 0, which restarts the smoothing.
            if (lastSpeed == 0) {
                lastSpeed = speed;
            } else {
                lastSpeed = (lastSpeed + speed) / 2;
            }
            if (lastSpeed < 1) {
                speedText.setText("");
            } else {
                speedText.setText(lastSpeed + " KB/s");
            }
        } else {
            // Hides the progress bar's container; nothing in this class shows it again for this
            // view.
            hashingProgress.setVisibility(View.VISIBLE);
            ((ViewGroup) progressBar.getParent()).setVisibility(View.GONE);
        }
    }

    @Override
    public void showHashing() {
        // Routes through the sentinel so that it is saved and restored like any other progress
        // value.
        onProgress(HASHING_PERCENT_VALUE, 0);
    }
}
