/*
 * Runs the account and product-download flow in one fragment container, moving through login (step
 * 1), redirect (2), product list (3) and downloading (4) while a StepperIndicator tracks the
 * current step. A UI-less ConnectingFragment, found by tag, does the network work: each attempt*
 * method wraps it in a new Connectivity or calls it directly. The results come back through the
 * interface callbacks here and are forwarded to whichever fragment is attached at the time. In
 * login-only mode the activity finishes with RESULT_LOGGED as soon as a login exists, instead of
 * going on to downloads.
 */
package ir.sybevio.inside.sharedlibs.connect;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.badoualy.stepperindicator.StepperIndicator;

import ir.sybevio.inside.sharedlibs.R;

import java.util.HashMap;

import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity implements OnActivityFragmentInteraction,IConnectActivity {


    public static final String STEP_FULL = "full";
    /**
     * Intent extra key; only the value STEP_LOGIN turns on login-only mode, and any other value or
     * no extra gives the full flow.
     */
    public static final String ARG_MAX_STEP = "max_steps";
    public static final String STEP_LOGIN ="login_only";
    /**
     * Result code set in finishForLogged for callers that started this activity in login-only
     * mode.
     */
    public static final int RESULT_LOGGED = 3001;
    private static final String CONNECT_FRAGMENT_TAG = "CONNECT_FRAGMENT";

    private STATE state = STATE.START;
    protected boolean loginOnly;
    private StepperIndicator stepperIndicator = null;

    /**
     * Bundle key that keeps loginOnly across recreation, so a restored activity does not read the
     * intent again.
     */
    public static final String LOGIN_ONLY = "max_step_login_only";

    enum STATE {START,LOGIN,DO_LOGIN}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prepare content view and navbar properly
        prepareContentView();

        // if this is not rotation after login
        // check extra and intent param. if login_only, just let user login
        // and exit with RESULT_LOGGED or whatever needed
        //
        // else, user can continue navigating through product downloadings
        loginOnly = savedInstanceState != null
                ?savedInstanceState.getBoolean(LOGIN_ONLY, false)
                :STEP_LOGIN.equals(getIntent().getStringExtra(ARG_MAX_STEP));

        stepperIndicator = (StepperIndicator) findViewById(R.id.activation_stepper);
        // Login-only mode shows just the login step, so the indicator is cut to two steps.
        if(loginOnly && stepperIndicator!=null)
            stepperIndicator.setStepCount(2);

        // try creating a background connecting fragment if it doesn't exist
        createOrGetConnectingFragment();

    }

    /**
     * The layout must provide activation_fragment_container, while the toolbar and the background
     * image are optional and skipped when absent.
     */
    protected void prepareContentView() {
        setContentView(R.layout.activation_activity);
        prepareActionBar();
        // background if useful
        ImageView background = (ImageView) findViewById(R.id.activation_background);
        if(background!=null)
            prepareBackground(background);
    }

    protected void prepareActionBar() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if(toolbar!=null)
            setSupportActionBar(toolbar);
    }

    /**
     * Empty hook for subclasses; it is called only when the layout has an activation_background
     * view.
     */
    protected void prepareBackground(ImageView background) {
    }

    /**
     * Chooses a first fragment only when the container is empty, so a fragment the FragmentManager
     * restored after rotation stays in place.
     */
    @Override
    protected void onStart() {
        super.onStart();
        User user = new User(this);

        // first time, only login fragment is shown
        if(!isAnyFragmentAttached()) {
            if (!user.logged())
                createLoginFragment();
            else if (loginOnly)
                // already logged in: the caller gets RESULT_LOGGED at once
                finishForLogged();
            else {
                // user is logged in, show default product list
                createDownloadFragment();
            }

        }
    }
    /**
     * The fragment is added with no container and found again by CONNECT_FRAGMENT_TAG, so repeated
     * calls reuse one instance instead of stacking new ones.
     */
    private ConnectingFragment createOrGetConnectingFragment(){
        // check for existing connecting fragment
        FragmentManager manager = getSupportFragmentManager();
        ConnectingFragment retainer = (ConnectingFragment) manager.findFragmentByTag(CONNECT_FRAGMENT_TAG);

        // if not found
        // create it and attach to manager
        if(retainer==null){
            retainer = ConnectingFragment.newInstance();
            manager.beginTransaction().add(retainer, CONNECT_FRAGMENT_TAG).commit();
        }
        return retainer;

    }
    private boolean isAnyFragmentAttached(){
        FragmentManager manager = getSupportFragmentManager();
        return manager!=null && manager.findFragmentById(R.id.activation_fragment_container)!=null;
    }
    private Fragment getAttachedFragment(){
        FragmentManager manager = getSupportFragmentManager();
        return manager!=null ? manager.findFragmentById(R.id.activation_fragment_container) : null;
    }
    /**
     * Replaces the current fragment if the container holds one and adds it otherwise. The step
     * number moves the stepper even when the transaction has not run yet.
     */
    protected void attachFragment(Fragment fragment, int step){
        FragmentManager manager = getSupportFragmentManager();
        if(manager==null)
            return;
        boolean isReplacing = (manager.findFragmentById(R.id.activation_fragment_container) != null);
        if(isReplacing)
            manager.beginTransaction().replace(R.id.activation_fragment_container, fragment).commit();
        else
            manager.beginTransaction().add(R.id.activation_fragment_container, fragment).commit();
        if(stepperIndicator!=null)
            stepperIndicator.setCurrentStep(step);
    }
    private void detachFragment(){
        FragmentManager manager = getSupportFragmentManager();
        if(manager==null)
            return;
        Fragment fragment = manager.findFragmentById(R.id.activation_fragment_container);
        if(fragment!=null)
            manager.beginTransaction().remove(fragment).commit();
    }
    protected void createLoginFragment(){
        Fragment fragment = LoginFragment.newInstance();
        attachFragment(fragment,1);
    }
    protected void createDownloadFragment(){
        Fragment fragment = DownloadProductsFragment.newInstance();
        attachFragment(fragment,3);
    }
    protected void createDownloadingFragment(){
        Fragment fragment = DownloadingFragment.newInstance();
        attachFragment(fragment,4);
    }
    protected void createRedirectFragment(){
        Fragment fragment = RedirectFragment.newInstance();
        attachFragment(fragment,2);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    public void onFragmentReady() {

    }

    @Override
    public void attemptSignup(String address, LoginFragment.EmailType emailType) {
        Connectivity connectivity = new Connectivity(this, createOrGetConnectingFragment());
        connectivity.signup(address);
    }

    @Override
    public void attemptLogin(String username, String password) {
        Connectivity connectivity = new Connectivity(this, createOrGetConnectingFragment());
        connectivity.signin(username,password);
    }

    @Override
    public void attemptQueryActivated() {
        Connectivity connectivity = new Connectivity(this, createOrGetConnectingFragment());
        connectivity.queryActivated();
    }

    @Override
    public void attemptDownload(DownloadProductsFragment.Titles downloads) {
        // The downloading screen is attached before the download starts, so progress callbacks
        // find a DownloadingFragment through getDownloadingFragment.
        createDownloadingFragment();
        // answer of downloads is onProductReceived
        // answer of query is onQueryProductsReceived
        createOrGetConnectingFragment().startDownload(downloads);
    }

    @Override
    public void productReceived(Product prev, Product next) {
        // not handled here yet
    }
    /**
     * After the out-of-storage dialog, the flow returns to the product list so the user can choose
     * again.
     */
    @Override
    public void onLowStorage() {
        new AlertDialog.Builder(this)
                .setMessage("حافظه کافی نیست")
                .setPositiveButton("ok",null)
                .show();
        createDownloadFragment();
    }

    /**
     * The onSignup, onUserDuplicate, onUserNotActivated and onUserWrong results reach the login
     * screen only while it is attached; otherwise they are dropped.
     */
    @Override
    public void onSignup(String email) {
        LoginFragment fragment = getLoginFragment();
        if(fragment!=null)
            fragment.onSignup(email);
    }

    @Override
    public void onUserDuplicate(String email) {
        LoginFragment fragment = getLoginFragment();
        if(fragment!=null)
            fragment.onDuplicate(email);
    }

    @Override
    public void onUserNotActivated(String email) {
        LoginFragment fragment = getLoginFragment();
        if(fragment!=null)
            fragment.notActivated(email);
    }

    @Override
    public void onUserWrong(String email) {
        LoginFragment fragment = getLoginFragment();
        if(fragment!=null)
            fragment.onWrong(email);
    }

    /**
     * The stored login is cleared first. A login screen is then told directly and a product list
     * is swapped back to login, while the other screens keep their current view.
     */
    @Override
    public void onInvalidCredential() {
        new User(this).logout();
        Fragment fragment = getAttachedFragment();
        if (fragment != null) {
            if(fragment instanceof LoginFragment){
                LoginFragment loginFragment = (LoginFragment) fragment;
                loginFragment.invalidCredential();
            }else if(fragment instanceof DownloadProductsFragment){
                detachFragment();
                createLoginFragment();
            }
        }
    }

    @Override
    public void onQueryProductsReceived(JSONObject result) {

        DownloadProductsFragment fragment = getDownloadProductsFragment();

        if(fragment!=null)
            fragment.onProductsQuery(result);
    }

    /**
     * A missing "title" entry becomes an empty title; the dialog has a single button with no
     * action.
     */
    @Override
    public void onMessageReceived(String message, HashMap<String, String> args) {
        Log.v(getClass().getName(), "message recieved : " + message);
        String title = args.get("title");
        if(title==null)
            title = "";
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("تایید", null)
                .show();
    }

    private LoginFragment getLoginFragment() {
        Fragment fragment = getAttachedFragment();
        return (fragment instanceof LoginFragment) ? (LoginFragment) fragment : null;
    }

    private DownloadProductsFragment getDownloadProductsFragment() {
        Fragment fragment = getAttachedFragment();
        return (fragment instanceof DownloadProductsFragment) ? (DownloadProductsFragment) fragment : null;
    }

    @Override
    public DownloadingFragment getDownloadingFragment() {
        Fragment fragment = getAttachedFragment();
        return (fragment instanceof DownloadingFragment) ? (DownloadingFragment) fragment : null;
    }

    /**
     * The confirm button and cancelling the dialog both end the process with System.exit(0), so
     * the dialog cannot be dismissed without leaving the app.
     */
    @Override
    public void onRestartAfterDownload() {
        new AlertDialog.Builder(this)
                .setTitle("پایان نصب")
                .setMessage("دانلود فایلهای انجام شد. برای اعمال تغییرات نرم افزار مجدد اجرا می شود")
                .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        System.exit(0);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        System.exit(0);
                    }
                })
                .show();

    }

    /**
     * Goes to the redirect step only if some stored product still has no key. A database error
     * makes isAnyUnlicensed return false, so the activity finishes instead.
     */
    @Override
    public void onNoNewDownload() {
        if(Activation.Builder(this).isAnyUnlicensed())
            createRedirectFragment();
        else
            finish();
    }

    @Override
    public void onLoginSuccessful(String token) {
        LoginFragment fragment = getLoginFragment();
        if(fragment!=null)
            fragment.onLoginSuccessful(token);

        if(loginOnly)
            finishForLogged();
        else
            createDownloadFragment();
    }

    /**
     * Reached both when a user is already logged in at start and after a successful login in
     * login-only mode.
     */
    protected void finishForLogged(){
        setResult(RESULT_LOGGED);
        finish();
    }

    /**
     * Connection and response errors go only to an attached fragment that implements
     * IConnectFragment; otherwise they are ignored.
     */
    @Override
    public void onConnectionError(int code) {
        Fragment fragment = getAttachedFragment();
        if (fragment instanceof IConnectFragment) {
            IConnectFragment connectFragment = (IConnectFragment) fragment;
            connectFragment.onConnectionError(code);
        }
    }

    @Override
    public void onBadResponse(int code) {
        Fragment fragment = getAttachedFragment();
        if (fragment instanceof IConnectFragment) {
            IConnectFragment connectFragment = (IConnectFragment) fragment;
            connectFragment.onBadResponse(code);
        }
    }


    /**
     * A fragment returning true from its own onBackPressed consumes the press; otherwise the
     * default back behaviour runs.
     */
    @Override
    public void onBackPressed(){
        Fragment fragment= getAttachedFragment();
        if(fragment!=null && fragment instanceof IConnectFragment){
            // if not handled by the fragment then call default
            if(((IConnectFragment) fragment).onBackPressed())
                return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(LOGIN_ONLY,loginOnly);
        super.onSaveInstanceState(outState);
    }

}
