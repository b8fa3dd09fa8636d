package com.weldero.ynwmelly;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part, shared by the tests and the launcher. Robolectric only records startService
 * and bindService; this creates each service once, as Android would, runs the intents started for
 * it, answers binds with its binder, and plays every data source as a one-second track.
 */
public final class AppHost {
    private static Application application;
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private AppHost( ) {
    }

    /** Sets the host up for this test's application; the given services answer bindService. */
    @SafeVarargs
    public static void install(final Class<? extends Service>... bindable) {
        application = RuntimeEnvironment.getApplication( );
        services.clear( );
        // Each test is a new process: the last test's services and their receivers are gone.
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final ShadowApplication shadowApp = shadowOf(application);
        for (final Class<? extends Service> type : bindable) {
            final Intent intent = new Intent(application, type);
            final ComponentName component = new ComponentName(application, type);
            final IBinder binder = service(type).onBind(intent);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            // Robolectric matches a bind by the whole intent, so a bind that also names an action
            // gets the default answer: the (last) bindable service.
            shadowApp.setComponentNameAndServiceForBindService(component, binder);
        }
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(final Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create( ).get( );
            services.put(type, service);
        }
        return (T) service;
    }

    /** Runs every intent the app has started for a service, then the main looper's work. */
    public static void runServices( ) {
        final ShadowApplication shadowApp = shadowOf(application);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService( )) != null) {
            try {
                final Class<? extends Service> type = Class.forName(
                        intent.getComponent( ).getClassName( )).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (final ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        idle( );
    }

    public static void idle( ) {
        shadowOf(Looper.getMainLooper( )).idle( );
    }

    /** Runs services and the main looper until the condition holds, or fails after 10 s. */
    public static void await(final String what, final BooleanSupplier condition) {
        final long end = System.currentTimeMillis( ) + 10000;
        while (true) {
            runServices( );
            if (condition.getAsBoolean( )) {
                return;
            }
            if (System.currentTimeMillis( ) > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                Thread.currentThread( ).interrupt( );
                fail("interrupted waiting for " + what);
            }
        }
    }

    /** Records each local broadcast of these actions, as the app's receivers get them. */
    public static List<Intent> record(final String... actions) {
        final List<Intent> received = new ArrayList<>( );
        final IntentFilter filter = new IntentFilter( );
        for (final String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver( ) {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** A started HTTP server on 127.0.0.1 at a port chosen at run time. */
    public static HttpServer httpServer( ) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start( );
        return server;
    }

    public static String url(final HttpServer server, final String path) {
        return "http://127.0.0.1:" + server.getAddress( ).getPort( ) + path;
    }
}
