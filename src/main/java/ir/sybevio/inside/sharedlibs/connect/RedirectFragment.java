/*
 * Shows a single button that sends the user to the web login page. When the view is built, it
 * reads the stored login token and the first id from Activation's unlicensed list. A click builds
 * the URL from those values, opens it with an ACTION_VIEW intent and then asks the hosting
 * activity to finish.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.R;

import java.util.List;

/**
 * A simple {@link Fragment} subclass that redirects the user to the login page.
 */
public class RedirectFragment extends Fragment {
    /**
     * Set once in onCreateView, so a click uses the user and token as they were when the view was
     * created.
     */
    private User user;
    private String token;
    Button button;
    private Context context;
    private OnActivityFragmentInteraction mListener;

    public RedirectFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment RedirectFragment.
     */
    public static RedirectFragment newInstance() {
        RedirectFragment fragment = new RedirectFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.activation_fragment_redirect, container, false);

        IconDrawable menuIcon = new IconDrawable(context, FontAwesomeIcons.fa_refresh)
                .colorRes(R.color.black)
                .actionBarSize();

        user = new User(context);
        token = user.getLoginToken();

        // Only the first unlicensed id is sent. An empty or null list gives no "?p=" part.
        List<String> ulids = Activation.Builder(context).getUnlicensedIdList();
        String the_uid = null;
        if (ulids != null && ulids.size() > 0) {
            the_uid = ulids.get(0);
        }
        final String pid = the_uid;

        button = (Button) root.findViewById(R.id.activation_redirect_button);
        button.setOnClickListener(new View.OnClickListener() {@Override
            public void onClick(View v) {
            new Connectivity(context, null);
            String url = Connectivity.getLoginURL();
            // With a token, user "a b", token T and pid P give the login URL followed by
            // "a%20b/T?p=P". Without a token, the bare login URL is opened.
            if ($.notEmpty(token)) {
                url += Uri.encode(user.getUser()) + "/" + token + ($.notEmpty(pid) ? "?p=" + pid : "");
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
            // finish is requested only after startActivity returns, and it is skipped once the
            // fragment has been detached.
            if(mListener != null){
                mListener.finish();
            }
        }});

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView relies on this context. onAttach runs before it, so context is set by the
        // time the view is built.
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
        this.mListener = null;
    }
}
