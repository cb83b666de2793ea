package ir.sybevio.dolphinenglishdic.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.TreeSet;

/**
 * A started service whose intents are handled one after another on a single worker thread.
 * Each start is queued as a message on getServiceHandler() whose what is its startId, so a
 * subclass can drop a start that is still waiting with getServiceHandler().removeMessages(startId).
 * onQueueMessage is called for each start before it is queued. When the worker finds no start
 * left waiting, the service stops itself; a start that arrives meanwhile keeps it running.
 */
public abstract class IntentServiceEx extends Service {

    private final String name;
    private volatile Looper serviceLooper;
    private volatile ServiceHandler serviceHandler;
    /**
     * startIds received and not yet handled; guarded by itself.
     */
    private final TreeSet<Integer> pending = new TreeSet<>();
    /**
     * The newest startId received; guarded by pending.
     */
    private int lastStartId;

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                onHandleIntent((Intent) msg.obj);
            } finally {
                stopIfDone(msg.what);
            }
        }
    }

    public IntentServiceEx(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentServiceEx[" + name + "]");
        thread.start();
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onQueueMessage(intent, startId);
        // Added and sent under one lock, so the worker never sees the id without its message.
        synchronized (pending) {
            pending.add(startId);
            lastStartId = Math.max(lastStartId, startId);
            serviceHandler.sendMessage(serviceHandler.obtainMessage(startId, intent));
        }
        return START_NOT_STICKY;
    }

    /**
     * Forgets the handled start and every start whose message was removed, and stops the service
     * when none is left waiting. stopSelf(lastId) does nothing if a newer start has come in since.
     */
    private void stopIfDone(int handledId) {
        int lastId;
        synchronized (pending) {
            pending.remove(handledId);
            Integer[] ids = pending.toArray(new Integer[pending.size()]);
            for (Integer id : ids) {
                if (!serviceHandler.hasMessages(id)) {
                    pending.remove(id);
                }
            }
            if (!pending.isEmpty()) {
                return;
            }
            lastId = lastStartId;
        }
        stopSelf(lastId);
    }

    @Override
    public void onDestroy() {
        serviceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected Handler getServiceHandler() {
        return serviceHandler;
    }

    /**
     * Called on the thread that started the service, as the intent is queued and before
     * onHandleIntent runs for it.
     */
    public void onQueueMessage(Intent intent, int startId) {
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
