/*
 * Lets the host forward back presses and connection failures to fragments.
 */
package ir.sybevio.inside.sharedlibs.connect;

public interface IConnectFragment {
    boolean onBackPressed();
    void onConnectionError(int errorCode);
    void onBadResponse(int errorCode);
}
