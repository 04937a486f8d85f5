/*
 * Each test builds one Host in a field initializer, so its constructor resets
 * LocalBroadcastManager and makes AsyncTasks run inline before any service exists. Tests then use
 * service to get or create instances, listen to record broadcasts, and run after every step that
 * starts services or posts work. actions reduces action strings to their last segment for short
 * assertions.
 */
package com.teldedor.lagualanwestlife;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part that Robolectric leaves out: hands each started service its intent, one
 * instance per service class, and runs background work and local broadcasts until all is done.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // AsyncTask bodies run on the calling thread, so their work is done by the time run's
        // loops return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new test, a new app: the receivers of the last test's services go with the last instance
        try {
            // Clears the private static singleton. A failed lookup becomes an AssertionError, so
            // the test fails in the constructor rather than running with the last test's
            // receivers.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return (T) service;
    }

    /**
     * Starts what was started and idles every looper, until nothing more happens.
     */
    void run() throws ClassNotFoundException {
        // Capped at 100 rounds, so work that keeps rescheduling itself ends the loop instead of
        // hanging. run then returns without failing.
        for (int round = 0; round < 100; ++round) {
            Intent intent;
            // Each started intent goes to the service its component names, with startId rising
            // across the Host's lifetime.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            // Background loopers are drained first, so their posted work, such as broadcasts, runs
            // before the main looper is checked.
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper())
                    shadowOf(looper).idle();
            // Stops only when the main looper is idle and no start is pending. Otherwise the main
            // looper is idled, because its tasks may start more services.
            if (shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null)
                return;
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * The local broadcasts of these actions, as they arrive.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // LocalBroadcastManager requires every category on an intent to be in the filter, so this
        // also lets intents that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents)
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }
}
