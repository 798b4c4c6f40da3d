package com.caldedex.bugisoffline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app and Robolectric leaves to the test: it runs the services that the
 * app starts (one instance per class, as Android keeps them), binds AudioCacheService, and records
 * the local broadcasts that a test or the launcher waits for.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cache;
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private int startId;

    Host(String... actions) {
        // A new test is a new process: no process-wide singleton or cache is left from the last.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        cache = (AudioCacheService) service(AudioCacheService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), cache.onBind(bindIntent));
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Runs the main looper and the started services until neither has anything left to do now. */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!intent.filterEquals(bindIntent)) {
                service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the app until done says so; fails after 10 s. */
    void runUntil(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > deadline) {
                fail("no " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the app until a recorded broadcast with this action comes, and takes it. */
    Intent await(final String action) {
        final Intent[] found = new Intent[1];
        runUntil("broadcast " + action, () -> {
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    broadcasts.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
