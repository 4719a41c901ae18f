/*
 * Stands in for the Android framework around the app's services in these tests. The constructor
 * clears static state left by earlier tests and points bindService at a real AudioCacheService
 * binder. service() builds each service class once and keeps it, and deliver() drains the intents
 * the app started into onStartCommand, giving each instance its own count of start ids.
 * destroyIfStopped() compares each shadow's stopSelf record with that count to decide whether a
 * service is destroyed and forgotten, so the next intent for its class builds a new instance.
 * settle() repeats looper idling and delivery until a pass finds no started intent.
 */
package com.pelbenor.siddiqalminshawi;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, and no more: each service the app starts is
 * created from its real class when it has no instance and handed the intents it was sent, a
 * service that stops itself is destroyed, the real AudioCacheService's binder answers bindService,
 * background work runs and the main looper runs.
 */
final class AppHost {
    /**
     * The Robolectric application that every service is built against and every intent is started
     * on; tests reach it as host.app.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One live instance per service class, kept in creation order so settle() idles and checks
     * services in the order they were first built; an entry is removed when its service is
     * destroyed, so a later intent creates a new instance.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** The latest start id each service instance was given: Android counts from 1 for each. */
    private final Map<Service, Integer> startIds = new HashMap<>();

    AppHost() {
        // Each host is a new process: nothing static of an earlier one is left.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The AudioCacheService cache-map registry and each manager's current playlist are reached
        // through static members, so they are reset here with AudioService's playlist.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audioplayer_1608852955_16d4b42b0a_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1608852955_2e8e7ec23e_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1608852955_049bfe137c_PlaylistManager.setLoadedPlaylist(null);
        AudioService.playlist = null;
        // AsyncTask work (FileDeleter, TrackLoader) runs when it is started; its result still
        // arrives through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built here, before any screen binds, so bindService returns this instance's onBind
        // binder; deliver() later hands started intents to this same instance, so bound calls and
        // started calls reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(new Intent(app, AudioCacheService.class)));
    }

    <T extends Service> T service(Class<T> serviceClass) {
        // Built with create() only, so onCreate has run but onStartCommand has not; the same
        // instance is returned until destroyIfStopped forgets it.
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /** Hands each intent the app started to its service; true when there was one. */
    boolean deliver() {
        boolean delivered = false;
        // One intent is taken off the shadow's queue per pass until the queue is empty. delivered
        // is set in the update step, which also runs after continue, so a skipped bind intent
        // counts as delivered too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            // Robolectric lists bindService calls with the started services: the app binds
            // AudioCacheService with no action, and always starts it with one.
            if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                continue;
            }
            try {
                // The class is read from the intent's component, so every intent handed on here
                // must be explicit.
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // merge counts starts per instance: a new instance's first intent gets id 1 and
                // the next gets 2. Because a destroyed instance's count is removed, its successor
                // starts again at 1.
                service.onStartCommand(intent, 0, startIds.merge(service, 1, Integer::sum));
                // Checked after every start, so a service that stopped itself inside
                // onStartCommand is gone before the next intent, which then builds a new instance.
                destroyIfStopped(service);
            } catch (ClassNotFoundException e) {
                // A component naming a class that is not on the test classpath fails the test.
                throw new AssertionError(e);
            }
        }
        return delivered;
    }

    /**
     * Destroys and forgets a service that has stopped itself with stopSelf(), or with
     * stopSelf(startId) for the latest start it was given, as Android does. AudioCacheService,
     * which the screens bind, never stops itself.
     */
    private void destroyIfStopped(Service service) {
        ShadowService shadow = shadowOf(service);
        if (!shadow.isStoppedBySelf()) {
            return;
        }
        // The shadow keeps the id of the last stopSelf(startId) and none for stopSelf().
        if (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startIds.getOrDefault(service, 0)) {
            // For example, after starts 1 and 2, stopSelf() or stopSelf(2) destroys the service
            // here, while stopSelf(1) goes to the else branch and the service stays.
            service.onDestroy();
            // Dropping the class entry makes service() build a fresh instance for the next intent,
            // just as starting a stopped service does.
            services.remove(service.getClass());
            startIds.remove(service);
        } else {
            // An earlier start's stopSelf(startId) stops nothing: forgotten, so a later stop is seen.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
        }
    }

    /** The local broadcasts of these actions, in the order the app sends them. */
    List<Intent> listen(String... actions) {
        // The list fills as broadcasts arrive, so a test keeps it and reads it after settle(). The
        // receiver stays registered for the host's life.
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying categories matches only a filter that has each of them, so DEFAULT is
        // added to let broadcasts carrying it be heard.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    /** The worker thread's looper of an IntentService. */
    static Looper looper(Service service) {
        // Reads an IntentService private field, so it works only on IntentService instances;
        // settle() checks the type before calling it.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Runs the app until it is quiet. */
    void settle() {
        // The first idle runs work posted to the main looper. Each IntentService's worker queue
        // then runs, and its results post back to the main looper for the second idle. The pass
        // repeats while deliver() finds a started intent.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Copied to an array because destroyIfStopped removes entries from the map during the
            // loop.
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService) {
                    shadowOf(looper(service)).idle();
                }
                // Catches services that called stopSelf on their worker thread after
                // onStartCommand had already returned.
                destroyIfStopped(service);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (deliver());
    }
}
