package ir.sybevio.inside.sharedlibs.connect;

public interface IConnectFragment {
    boolean onBackPressed();
    void onConnectionError(int ret);
    void onBadResponse(int ret);
}
