/*
 * Holds one process-wide ICurrent reference, starting as null, that code can set and read through
 * the eagerly created shared instance.
 */
package ir.sybevio.inside.sharedlibs.connect;

public class CurrentSingleton {
    private static CurrentSingleton ourInstance = new CurrentSingleton();

    public static CurrentSingleton getInstance() {
        return ourInstance;
    }

    private CurrentSingleton() {
    }

    private ICurrent current;



    public ICurrent getCurrent() {
        return current;
    }

    public void setCurrent(ICurrent current) {
        this.current = current;
    }
}
