package com.zenvenix.maher4562;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app's services under Robolectric as Android would: one instance of each service,
 * each started intent handed to it in order, an IntentService's work done on its own thread,
 * and a stopped IntentService destroyed.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    Host() {
        // A new app process for each test: nothing of an earlier test's app is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audioplayer_1586566083_6779d5dd14_PlaylistManager.setLastPlaylist(null);
        Audioplayer_1586565595_8f52df2eed_PlaylistManager.setCurrentPlaylist(null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        if (!running.containsKey(type))
            running.put(type, Robolectric.buildService(type).create());
        return (T) running.get(type).get();
    }

    /** Lets bindService connect to the service's binder. */
    void bind(Class<? extends Service> type) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service(type).onBind(new Intent(app, type)));
    }

    /** Hands each intent that the app started to its service, without waiting for the work. */
    @SuppressWarnings("unchecked")
    void start() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            service(type);
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Starts what the app started and waits for all work, until nothing more is started. */
    void run() throws ClassNotFoundException {
        do {
            start();
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    shadowOf(Looper.getMainLooper()).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        running.remove(service.getClass());
                        controller.destroy();
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Collects the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
