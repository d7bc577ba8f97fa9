// Stand-in for the support library's LocalBroadcastManager, as this app calls it; hands the work to the framework.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Broadcasts within the process: each sent intent is matched against the registered filters and
 * delivered on the main looper, whatever thread sent it.
 */
public final class LocalBroadcastManager {

    private static final class Record {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        volatile boolean dead;

        Record(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Record> records = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One manager per application.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (records) {
            records.add(new Record(filter, receiver));
        }
    }

    /**
     * Removes every registration of the receiver; deliveries already posted to it are dropped.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (records) {
            for (Iterator<Record> it = records.iterator(); it.hasNext(); ) {
                Record record = it.next();
                if (record.receiver == receiver) {
                    record.dead = true;
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns true when at least one receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Record> matched = new ArrayList<>();
        synchronized (records) {
            for (Record record : records) {
                if (record.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(record);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        handler.post(() -> {
            for (Record record : matched) {
                if (!record.dead) {
                    record.receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
