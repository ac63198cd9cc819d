/*
 * Shared helpers for the Robolectric tests. startCache keeps the controllers of the
 * AudioCacheService instances it starts so that destroyCaches can tear them down. runUntil loops,
 * starting any services that the code requested and idling the main looper, until a condition
 * holds. Recorder collects local broadcasts for chosen actions, and its has method gives runUntil
 * its conditions.
 */
package com.norverex.djrelademicinta;

import static org.junit.Assert.assertTrue;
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
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts the services that the code starts, delivers the
 * main looper's work and records local broadcasts.
 */
final class Host {

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Controllers of every service started by startCache, in start order.
     */
    private static final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();

    static AudioCacheService startCache() {
        // Builds the service with the START action, then runs its create and start command with
        // start id 1; the service of the controller just added is returned.
        caches.add(Robolectric.buildService(AudioCacheService.class,
                new Intent("com.norverex.djrelademicinta.AudioCache.action.START")).create().startCommand(0, 1));
        return caches.get(caches.size() - 1).get();
    }

    /** Android keeps one AudioCacheService: each test's goes before the next test starts one. */
    static void destroyCaches() {
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        caches.clear();
    }

    /** Runs each service the code started, until done answers true or ten seconds pass. */
    @SuppressWarnings("unchecked")
    static void runUntil(BooleanSupplier done) throws Exception {
        // The deadline is checked on each round, and the test fails with "timed out" once ten
        // seconds pass with done still false.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent next;
            // Drains the startService intents that Robolectric recorded, building a new instance
            // of each named class and starting it with start id 1, even if that class already
            // runs.
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            }
            // Idling runs posted main-looper work, such as local broadcast delivery, and the sleep
            // gives background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    static class Recorder extends BroadcastReceiver {
        /**
         * Intents in arrival order, across every action the recorder listens for.
         */
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // Adding the default category lets broadcasts that carry that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registration happens in the constructor and is never undone, so a recorder sees only
            // broadcasts sent after it was created.
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /**
         * Builds a new list on each call, keeping arrival order.
         */
        List<Intent> of(String action) {
            List<Intent> result = new ArrayList<>();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    result.add(intent);
                }
            }
            return result;
        }

        /**
         * The condition is checked afresh on each runUntil round.
         */
        BooleanSupplier has(String action) {
            return () -> !of(action).isEmpty();
        }
    }
}
