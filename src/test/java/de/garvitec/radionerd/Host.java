package de.garvitec.radionerd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Does the part of Android that Robolectric leaves to the test: with robolectric.bindRealServices
 * Robolectric creates MusicService for the Application's bindService and hands its onBind binder
 * to the connection; this finds that instance and delivers the intents started for it.
 */
final class Host {

    private Host() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The MusicService that Robolectric created for the Application's bind. */
    static MusicService musicService() {
        idle();
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Object bound = field(instrumentation, "realBoundServices");
            for (Object record : ((Map<?, ?>) field(bound, "records")).values()) {
                Object service = field(record, "service");
                if (service instanceof MusicService) {
                    return (MusicService) service;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("MusicService is not bound");
    }

    /** Delivers every intent started for MusicService (start, notification actions, media buttons). */
    static void deliverStartedServices() {
        MusicService service = musicService();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
