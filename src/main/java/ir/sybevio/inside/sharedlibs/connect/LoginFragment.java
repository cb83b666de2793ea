/*
 * Drives a login and signup screen as a small state machine over the State enum. onCreateView
 * binds the views, restores the last state (CHOOSE by default) and hands it to updateState, which
 * is the only place the layout changes. Button clicks and keyboard actions reach check_login or
 * check_signup. These validate the address, switch to a network state and pass the request to the
 * hosting activity through OnActivityFragmentInteraction. The activity reports the outcome back
 * through the public callbacks, such as onSignup, invalidCredential and onConnectionError, and
 * each of them moves the state on again.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.sybevio.inside.sharedlibs.$;
import ir.sybevio.inside.sharedlibs.R;

import java.util.regex.Pattern;

public class LoginFragment extends Fragment implements IConnectFragment, TextView.OnEditorActionListener {

    /**
     * These ids are set as keyboard action ids through setImeActionLabel in updateState and come
     * back as actionId in onEditorAction. There they go to check_login or check_signup whatever
     * the current state is.
     */
    public static final int IME_ACTION_SIGNIN = 117441316;
    public static final int IME_ACTION_SIGNUP = 117441315;

    /**
     * The state key is written in onSaveInstanceState and read in onCreateView. The email key is
     * read earlier, in onCreate.
     */
    private static final String BUNDLE_OUT_STATE = "loginfragment_state";
    private static final String BUNDLE_OUT_EMAIL = "loginfragment_email";
    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Accepts an optional '+', an optional '0' and then 3 to 10 digits. For example "09121234567"
     * passes (0 plus 10 digits), while "12" and "+98912345678901" fail.
     */
    public static final Pattern VALID_PHONE_REGEX =
            Pattern.compile("^[+]?0?\\d{3,10}$", Pattern.DOTALL);

    /**
     * START has no case in either switch of updateState, so the first updateState call from
     * onCreateView undoes nothing.
     */
    private State current = State.START;
    private Context context;
    private EditText emailText;
    private ViewGroup email_container;
    private EditText password;
    private ViewGroup password_container;
    private Button signinButton;
    private Button signupButton;
    private View forgetPassword;
    private ProgressBar progressBar;
    private OnActivityFragmentInteraction mListener;
    /**
     * Holds the address accepted by signup or reported as not activated. In the login-after-signup
     * states the address field is hidden, and check_login uses this value as the username.
     */
    private String enteredEmail = null;
    private TextView informationText;
    private View sendActivation;

    private View separator;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        // An empty argument bundle; the fragment reads no arguments.
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is restored here, before onCreateView calls updateState, so a restored
        // LOGIN_AFTER_SIGNUP can choose its email or SMS message.
        if (savedInstanceState != null) {
            enteredEmail = savedInstanceState.getString(BUNDLE_OUT_EMAIL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // toString returns the constant's own name, which is what State.valueOf in onCreateView
        // expects.
        outState.putString(BUNDLE_OUT_STATE, current.toString());
        if ($.notEmpty(enteredEmail)) {
            outState.putString(BUNDLE_OUT_EMAIL, enteredEmail);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * getLayout and prepareViews can be overridden. A replacement layout must still contain every
     * id looked up in onCreateView, or the casts and calls there fail.
     */
    @LayoutRes
    protected int getLayout() {
        return R.layout.activation_fragment_login;
    }
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(getLayout(), container, false);

        emailText = (EditText) root.findViewById(R.id.email);
        password = (EditText) root.findViewById(R.id.password);

        email_container = (RelativeLayout) root.findViewById(R.id.email_container);
        password_container = (RelativeLayout) root.findViewById(R.id.password_container);
        separator = root.findViewById(R.id.separator);

        signinButton = (Button) root.findViewById(R.id.signin_button);
        signupButton = (Button) root.findViewById(R.id.signup_button);
        forgetPassword = root.findViewById(R.id.forget_password);
        sendActivation = root.findViewById(R.id.send_activation);
        // Only the LOGIN_AFTER_SIGNUP case of updateState makes this visible.
        sendActivation.setVisibility(View.GONE);
        informationText = (TextView) root.findViewById(R.id.login_information);

        progressBar = (ProgressBar) root.findViewById(R.id.activation_downloading_progress);
        progressBar.setVisibility(View.GONE);

        signupButton.setOnClickListener(signup_click);
        signinButton.setOnClickListener(signin_click);

        emailText.setOnEditorActionListener(this);
        password.setOnEditorActionListener(this);

        prepareViews(root);

        /* determine what was the last state*/
        State prevState = State.CHOOSE;
        // Without saved state the screen opens in CHOOSE.
        if (savedInstanceState != null) {
            String prevStateBundle = savedInstanceState.getString(BUNDLE_OUT_STATE);
            if ($.notEmpty(prevStateBundle)) {
                // valueOf throws for an unknown name. The stored value only ever comes from
                // current.toString(), which matches a constant.
                prevState = State.valueOf(prevStateBundle);
            }
        }

        /* process state */
        updateState(prevState);

        return root;
    }

    protected void prepareViews(View root) {
        // process or add views when needed
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A custom action id submits no matter which field sent it.
        if (actionId == IME_ACTION_SIGNIN) {
            check_login();
        } else if (actionId == IME_ACTION_SIGNUP) {
            check_signup();
        } else if (actionId == EditorInfo.IME_NULL) {
            if (current == State.SIGNUP) {
                check_signup();
            } else if (current == State.LOGIN_AFTER_SIGNUP) {
                check_login();
            } else if (current == State.LOGIN && v == password) {
                check_login();
            } else {
                return false;
            }
        } else {
            // Returning false for other ids, including the IME_ACTION_NEXT set on the email field
            // in LOGIN, leaves the default handling, which moves focus on.
            return false;
        }

        return true;
    }

    /**
     * The session is not used. LOGGED has no layout case, so the first switch in updateState only
     * undoes the network state, re-enabling the fields and hiding the progress bar.
     */
    public void onLoginSuccessful(String session) {
        updateState(State.LOGGED);
    }

    /**
     * Works in two passes. The first switch reverses what the old state disabled or showed, and
     * the second lays out the new state. Callers must therefore always go through this method
     * rather than setting current directly.
     */
    protected void updateState(State to) {
        State old = current;
        current = to;
        switch (old) {
            case LOGIN_AFTER_SIGNUP:
                informationText.setVisibility(View.GONE);
                sendActivation.setVisibility(View.GONE);
                break;
            case SIGNUP_NET:
                signupButton.setEnabled(true);
                emailText.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                break;
            // Intentional fall-through. Leaving LOGIN_NET re-enables the email field and then also
            // runs the LOGIN_NET_AFTER_SIGNUP cleanup. LOGIN_NET_AFTER_SIGNUP never disabled the
            // email field, so it skips that step.
            case LOGIN_NET:
                emailText.setEnabled(true);
            case LOGIN_NET_AFTER_SIGNUP:
                password.setEnabled(true);
                signinButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                break;
        }
        switch (to) {
            case LOGIN_AFTER_SIGNUP:
                setVisibility(false, true, true, false);
                // The message depends on the address type. An address that is neither an email nor
                // a phone number keeps whatever text the view already had.
                if (validateEmail(enteredEmail)) {
                    informationText.setText(getString(R.string.signup_ok_email));
                } else if (validatePhone(enteredEmail)) {
                    informationText.setText(getString(R.string.signup_ok_sms));
                }
                informationText.setVisibility(View.VISIBLE);
                sendActivation.setVisibility(View.VISIBLE);
                password.setImeActionLabel(getString(R.string.ime_action_signin), IME_ACTION_SIGNIN);
                break;
            case SIGNUP_NET:
                // Only the address field and the signup button stay visible. Both are disabled
                // until a result callback changes the state.
                setVisibility(true, false, false, true);
                progressBar.setVisibility(View.VISIBLE);
                emailText.setEnabled(false);
                signupButton.setEnabled(false);
                break;
            case LOGIN_NET:
                setVisibility(true, true, true, false);
                progressBar.setVisibility(View.VISIBLE);
                emailText.setEnabled(false);
                // Focus is cleared and the keyboard hidden before the fields are disabled, so no
                // input stays focused during the request.
                emailText.clearFocus();
                closeKeyboard();
                password.clearFocus();
                password.setEnabled(false);
                signinButton.setEnabled(false);
                break;
            case LOGIN_NET_AFTER_SIGNUP:
                setVisibility(false, true, true, false);
                progressBar.setVisibility(View.VISIBLE);
                closeKeyboard();
                password.clearFocus();
                password.setEnabled(false);
                signinButton.setEnabled(false);
                break;
            case CHOOSE:
                // With both buttons visible, setVisibility also shows the separator. CHOOSE is the
                // only state where that happens.
                setVisibility(false, false, true, true);
                break;
            case SIGNUP:
                setVisibility(true, false, false, true);
                emailText.setImeActionLabel(getString(R.string.ime_action_signup), IME_ACTION_SIGNUP);
                break;
            case LOGIN:
                setVisibility(true, true, true, false);
                // Focus goes to the address only when it is empty, so a prefilled address leaves
                // focus where it is.
                if ($.empty(emailText.getText().toString())) {
                    emailText.requestFocus();
                }
                // A null label with IME_ACTION_NEXT makes the keyboard action move on to the
                // password instead of submitting.
                emailText.setImeActionLabel(null, EditorInfo.IME_ACTION_NEXT);
                password.setImeActionLabel(getString(R.string.ime_action_signin), IME_ACTION_SIGNIN);
                break;
        }
    }

    /**
     * Forget-password always follows the sign-in button. The separator shows only when both
     * buttons show: for example (false,false,true,true) shows it, while (true,true,true,false)
     * hides it.
     */
    private void setVisibility(boolean email, boolean password, boolean signin, boolean signup) {
        email_container.setVisibility(email ? View.VISIBLE : View.GONE);

        password_container.setVisibility((password ? View.VISIBLE : View.GONE));
        signinButton.setVisibility(signin ? View.VISIBLE : View.GONE);
        forgetPassword.setVisibility(signin ? View.VISIBLE : View.GONE);
        signupButton.setVisibility(signup ? View.VISIBLE : View.GONE);
        separator.setVisibility(!signin || !signup ? View.GONE : View.VISIBLE);
    }

    /**
     * Throwing here makes a host that lacks the interface fail at attach time rather than at the
     * first login attempt.
     */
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
        // Both are cleared so later calls see a null listener; check_login and do_signup test for
        // this.
        this.context = null;
        mListener = null;
    }

    /**
     * The first press in CHOOSE only opens the signup layout, and a second press in SIGNUP
     * submits. Presses in any other state do nothing.
     */
    View.OnClickListener signup_click = new View.OnClickListener() {@Override
    public void onClick(View v) {
        if (current == State.CHOOSE) {
            updateState(State.SIGNUP);
        } else if (current == State.SIGNUP) {
            check_signup();
        }
    }};

    /**
     * The first press in CHOOSE opens the login layout, and later presses submit. In
     * LOGIN_AFTER_SIGNUP the press submits straight away with the stored address.
     */
    View.OnClickListener signin_click = new View.OnClickListener() {@Override
    public void onClick(View v) {
        if (current == State.CHOOSE) {
            updateState(State.LOGIN);
        } else if (current == State.LOGIN || current == State.LOGIN_AFTER_SIGNUP) {
            check_login();
        }
    }};

    /**
     * The username comes from the address field only in LOGIN; in LOGIN_AFTER_SIGNUP it comes from
     * enteredEmail. The password is then checked for emptiness only. The method returns early,
     * without any network call, on a bad address or an empty password.
     */
    private void check_login() {
        String username = null;
        if (current == State.LOGIN) {
            // Reset errors.
            emailText.setError(null);
            // Store values at the time of the login attempt.
            String address = emailText.getText().toString();
            // All spaces are removed, not just the outer ones. For example " 0912 123 4567 "
            // becomes "09121234567" before validation.
            address = address.trim().replace(" ", "");
            boolean validAsEmail = validateEmail(address);

            boolean validAsPhone = validatePhone(address);
            // charAt(0) cannot fail here because validatePhone rejects empty input. For example
            // "9121234567" becomes "09121234567", and that value is also written back to the
            // field. A number starting with '+' is kept as typed.
            if (validAsPhone && address.charAt(0) != '0' && address.charAt(0) != '+') {
                address = '0' + address;
                emailText.setText(address);
            }

            boolean cancel = false;
            View focusView = null;

            if (!validAsEmail && !validAsPhone) {
                emailText.setError(getString(R.string.error_invalid_email));
                focusView = emailText;
                cancel = true;
            } else {
                signinButton.requestFocus();
                username = address;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
                return;
            }

        } else if (current == State.LOGIN_AFTER_SIGNUP) {
            username = enteredEmail;
        }
        String pass = password.getText().toString();
        boolean cancel = false;
        View focusView = null;

        password.setError(null);
        // No length or format rule applies: any non-empty password goes on to the host.
        if ($.empty(pass)) {
            password.setError(getString(R.string.error_invalid_password));
            focusView = password;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            // The state changes before the host is called, so the fields are already disabled
            // while the request runs. Any state other than LOGIN maps to LOGIN_NET_AFTER_SIGNUP.
            updateState(current == State.LOGIN ? State.LOGIN_NET : State.LOGIN_NET_AFTER_SIGNUP);
            // Hand the login attempt over to the hosting activity.
            if (mListener != null) {
                mListener.attemptLogin(username, pass);
            }
        }
    }

    /**
     * Any exception is printed and ignored, including the one thrown when context is null after
     * onDetach, so hiding the keyboard never stops a state change.
     */
    private void closeKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same space removal and leading-'0' rule as check_login. An address that is neither
     * an email nor a phone number goes to onWrong, and a valid one goes to do_signup with its
     * type.
     */
    private void check_signup() {
        // Reset errors.
        emailText.setError(null);
        // Store values at the time of the signup attempt.
        String address = emailText.getText().toString();
        address = address.trim().replace(" ", "");
        boolean validAsEmail = validateEmail(address);

        boolean validAsPhone = validatePhone(address);
        if (validAsPhone && address.charAt(0) != '0' && address.charAt(0) != '+') {
            address = '0' + address;
            emailText.setText(address);
        }

        if (!validAsEmail && !validAsPhone) {
            onWrong(address);
        } else {
            signupButton.requestFocus();
            // A valid address is tagged EMAIL if it passes the email pattern and PHONE otherwise.
            do_signup(address, validAsEmail ? EmailType.EMAIL : EmailType.PHONE);
        }

    }

    /**
     * The order is state first, then keyboard, then host call. The layout is locked before the
     * host can answer synchronously with onSignup or onDuplicate.
     */
    private void do_signup(String address, EmailType email_type) {
        updateState(State.SIGNUP_NET);

        emailText.clearFocus();
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (mListener != null) {
            mListener.attemptSignup(address, email_type);
        }
    }

    /**
     * find() together with the ^ and $ anchors means the whole string must match.
     */
    public static boolean validatePhone(String address) {
        return $.notEmpty(address) && VALID_PHONE_REGEX.matcher(address).find();
    }

    public static boolean validateEmail(String address) {
        return $.notEmpty(address) && VALID_EMAIL_ADDRESS_REGEX.matcher(address).find();
    }

    /**
     * Email is tested first. No string passes both patterns, because the email pattern needs '@'
     * and the phone pattern allows only digits and a leading '+'. The result is null when neither
     * matches.
     */
    public static EmailType getAddressType(String address) {
        return validateEmail(address) ? EmailType.EMAIL : (validatePhone(address) ? EmailType.PHONE : null);
    }

    /**
     * The address is stored before the state changes, because updateState reads it to choose the
     * confirmation message.
     */
    public void onSignup(String address) {
        enteredEmail = address;
        updateState(State.LOGIN_AFTER_SIGNUP);
    }

    public void onDuplicate(String address) {
        // The error stays on screen because SIGNUP keeps the address field visible.
        emailText.setError(getString(R.string.error_duplicate_email));
        updateState(State.SIGNUP);
    }

    public void notActivated(String address) {
        enteredEmail = address;
        // on the password field: LOGIN_AFTER_SIGNUP hides the address field
        password.setError(getString(R.string.error_not_activated_email));
        updateState(State.LOGIN_AFTER_SIGNUP);
    }

    @Override
    public boolean onBackPressed() {
        // Returns false outside SIGNUP and LOGIN, so the host handles back itself.
        boolean handled = false;
        if (current == State.SIGNUP || current == State.LOGIN) {
            updateState(State.CHOOSE);
            handled = true;
        }
        return handled;
    }

    @Override
    public void onConnectionError(int errorCode) {
        // Each network state returns to the form it came from. LOGIN_AFTER_SIGNUP falls back to
        // the plain LOGIN form, and all other states stay as they are. The toast is shown in every
        // case.
        switch (current) {
            case LOGIN_AFTER_SIGNUP:
                updateState(State.LOGIN);
                break;
            case SIGNUP_NET:
                updateState(State.SIGNUP);
                break;
            case LOGIN_NET:
                updateState(State.LOGIN);
                break;
            case LOGIN_NET_AFTER_SIGNUP:
                updateState(State.LOGIN_AFTER_SIGNUP);
                break;
        }

        Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_SHORT).show();
    }

    public void invalidCredential() {
        // Acts only while a login request is pending. It goes back to the matching form, shows the
        // dialog and clears the password.
        if (current == State.LOGIN_NET || current == State.LOGIN_NET_AFTER_SIGNUP) {
            updateState(current == State.LOGIN_NET ?
                    State.LOGIN : State.LOGIN_AFTER_SIGNUP);
            showInvalidLogin();
            password.setError(getString(R.string.dialog_invalid_login_text));
            password.setText("");
        }
    }

    /**
     * Can be overridden to report a failed login differently. invalidCredential still sets the
     * password error afterwards.
     */
    protected void showInvalidLogin() {
        new AlertDialog.Builder(context)
                .setPositiveButton(getString(R.string.alert_ok), null)
                .setTitle(getString(R.string.dialog_invalid_login_title))
                .setMessage(getString(R.string.dialog_invalid_login_text))
                .show();
    }

    @Override
    public void onBadResponse(int errorCode) {
        // Like onConnectionError but with no toast, and LOGIN_AFTER_SIGNUP is left unchanged.
        switch (current) {
            case SIGNUP_NET:
                updateState(State.SIGNUP);
                break;
            case LOGIN_NET:
                updateState(State.LOGIN);
                break;
            case LOGIN_NET_AFTER_SIGNUP:
                updateState(State.LOGIN_AFTER_SIGNUP);
                break;
        }
    }

    /**
     * Called by check_signup for an address that fits neither pattern. It always lands in SIGNUP.
     */
    public void onWrong(String address) {
        emailText.setError(getString(R.string.error_invalid_email));
        updateState(State.SIGNUP);
    }

    protected Context getMyContext() {
        return context;
    }

    public enum EmailType {
        EMAIL,
        PHONE
    }

    /**
     * Each constant's name string equals its identifier, which lets the saved toString value be
     * read back with valueOf.
     */
    protected enum State {
        START("START"),
        CHOOSE("CHOOSE"),
        SIGNUP("SIGNUP"),
        SIGNUP_NET("SIGNUP_NET"),
        LOGIN_AFTER_SIGNUP("LOGIN_AFTER_SIGNUP"),
        LOGIN("LOGIN"),
        LOGIN_NET("LOGIN_NET"),
        LOGIN_NET_AFTER_SIGNUP("LOGIN_NET_AFTER_SIGNUP"),
        LOGGED("LOGGED");

        private final String name;

        State(String s) {
            name = s;
        }

        public String toString() {
            return name;
        }

        public boolean equalsName(String otherName) {
            // (otherName == null) check is not needed because name.equals(null) returns false
            return otherName != null && name.equals(otherName);
        }
    }
}
