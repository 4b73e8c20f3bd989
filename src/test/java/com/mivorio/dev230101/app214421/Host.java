package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for the app under Robolectric, which stands in for the device: it creates
 * a service when an intent names it and delivers each started intent (sent pending intents arrive as
 * started intents), hands a service's own binder to bindService callers, waits for IntentService
 * workers, idles the main looper and registers media info for every data source. Nothing else.
 */
public final class Host {
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    private static final Map<ServiceConnection, Service> bindings = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Launches the app's list screen as the launcher would and lets everything it started settle. */
    public static ActivityController<Audio20784> launch() {
        check();
        ActivityController<Audio20784> controller = Robolectric.buildActivity(Audio20784.class).setup();
        idle();
        return controller;
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        check();
        return cls.cast(services.get(cls));
    }

    /** Delivers one intent to its service, creating the service first when it is not running. */
    public static void start(Intent intent) {
        Service service = running(intent);
        ShadowService shadow = shadowOf(service);
        int stopId = shadow.getStopSelfId();
        stoppedBySelf(shadow, false);
        service.onStartCommand(intent, 0, ++startId);
        // stopSelf() without a start id, or with this one (an IntentService's worker may already be
        // done), ends a service that nothing binds at once; an IntentService's queued intents go with it
        if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == stopId || shadow.getStopSelfId() == startId)
                && !bindings.containsValue(service)) {
            services.remove(service.getClass());
            service.onDestroy();
        }
    }

    /** Repeats until nothing is left to do: main looper, started intents, IntentService workers. */
    public static void idle() {
        check();
        for (int round = 0; round < 100; round++) {
            boolean busy = deliver();
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) service)).idle();
                    if (shadowOf(service).isStoppedBySelf() && !bindings.containsValue(service)) {
                        services.remove(service.getClass());
                        service.onDestroy();
                        busy = true;
                    }
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Idles until the condition holds (AsyncTasks and workers run on real threads); fails after 10 s. */
    public static void await(Callable<Boolean> condition) {
        check();
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached");
                }
                deliver();
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean deliver() {
        boolean busy = false;
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        return busy;
    }

    private static Service running(Intent intent) {
        check();
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                services.put(cls, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void stoppedBySelf(ShadowService shadow, boolean stopped) {
        try {
            Field field = ShadowService.class.getDeclaredField("selfStopped");
            field.setAccessible(true);
            field.setBoolean(shadow, stopped);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void check() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** bindService reaches the named service, created when needed, and hands on its own binder. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Service service = running(intent);
                    bindings.put(connection, service);
                    IBinder binder = service.onBind(intent);
                    connection.onServiceConnected(new ComponentName(service, service.getClass()), binder);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            Service service = bindings.remove(connection);
            if (service != null && !bindings.containsValue(service)) {
                service.onUnbind(new Intent(service, service.getClass()));
            }
        }
    }

    /** The app's own application, created anew for each test: the last test's services end first. */
    public static class App extends MivorioApp {
        @Override
        public void onCreate() {
            for (Service service : services.values()) {
                try {
                    service.onDestroy();
                } catch (RuntimeException e) {
                    // the last test's environment is gone
                }
            }
            services.clear();
            bindings.clear();
            // their receivers, and the last screens', went with the last application
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            super.onCreate();
        }
    }
}
