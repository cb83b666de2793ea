package ir.sybevio.inside.sharedlibs.connect;

/**
 * This interface must be implemented by activities that contain this
 * fragment to allow an interaction in this fragment to be communicated
 * to the activity and potentially other fragments contained in that
 * activity.
 */
public interface OnActivityFragmentInteraction {

    void attemptQueryActivated();

    /**
     * LoginFragment passes a normalized address, with spaces removed and a leading '0' added to
     * phone numbers, and a non-empty password.
     */
    void attemptLogin(String email, String password);

    void attemptSignup(String email, LoginFragment.EmailType email_type);

    void attemptDownload(DownloadProductsFragment.Titles targets);

    DownloadingFragment getDownloadingFragment();

    /**
     * RedirectFragment calls this right after opening the login page in a browser.
     */
    void finish();

    void onLowStorage();

    void onNoNewDownload();

    void onRestartAfterDownload();

    void onFragmentReady();
}
