package com.cyrevik.Al_Shatri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the system's part that Robolectric leaves to tests: the two bound services are created once
 * and handed to bindService, and started services get their intents (an IntentService's work runs
 * on the test thread, one instance per intent).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();

    final Intent playerBind = new Intent("com.cyrevik.Al_Shatri.audio.action.START", null, app, AudioService.class);
    final Intent cacheBind = new Intent(app, AudioCacheService.class);

    Host() {
        // The cache registry is static, so a test starts with none of an earlier test's maps.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(playerBind, playerBind.getComponent(), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind, cacheBind.getComponent(), cacheService.onBind(null));
    }

    /** Delivers started services, and what they start in turn, until none is left. */
    void run() {
        for (Intent intent; (intent = next()) != null; ) {
            deliver(intent);
        }
        idle();
    }

    /** The next started service's intent; Robolectric also lists the binds, which are skipped. */
    Intent next() {
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        return intent != null && (intent.filterEquals(playerBind) || intent.filterEquals(cacheBind)) ? next() : intent;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service's intent for the given class, passing over the others. */
    Intent nextFor(Class<?> type) {
        for (Intent intent; (intent = next()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Lets the main looper run for the given time, as MediaPlayer callbacks and the progress loop need. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The playlist row shown at position, laid out on a 480x800 screen. */
    static View row(Activity activity, int position) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    /** Long-presses the row and returns its context menu, the dialog the screen shows. */
    static AlertDialog contextMenu(Activity activity, int position) {
        row(activity, position).performLongClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks the entry with this title, as a tap on it does. */
    static void choose(AlertDialog menu, String title) {
        ListView list = menu.getListView();
        int position = entries(menu).indexOf(title);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Every local broadcast of the given actions, as it arrives on the main looper. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (type == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
