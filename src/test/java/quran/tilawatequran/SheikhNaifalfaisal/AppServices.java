package quran.tilawatequran.SheikhNaifalfaisal;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services under Robolectric the way Android does: every intent the app starts
 * reaches the one instance of its service, created on first use and destroyed once it stops
 * itself; binding to a bindable service hands out that instance's binder.
 */
final class AppServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private final List<Class<?>> bindable = new ArrayList<>();
    private int startId;
    private Intent lastIntent;

    @SafeVarargs
    AppServices(Class<? extends Service>... bindable) {
        resetStatics();
        // Every binder is handed out before any service starts, since one may bind another.
        for (Class<? extends Service> type : bindable) {
            this.bindable.add(type);
            running.put(type, Robolectric.buildService(type));
            bind(type);
        }
        for (Class<? extends Service> type : bindable) {
            running.get(type).create();
        }
    }

    /**
     * Robolectric keeps static fields from test to test; a new process starts without them, and
     * without the receivers that earlier services registered.
     */
    private static void resetStatics() {
        reset(LocalBroadcastManager.class, "mInstance");
        reset(AudioCacheService.class, "cacheRegistry");
        reset(AudioService.class, "running");
        reset(Audio376389_PlaylistManager.class, "currentPlaylist");
        reset(Podcast34428_PlaylistManager.class, "sharedPlaylist");
    }

    private static void reset(Class<?> type, String field) {
        try {
            Field staticField = type.getDeclaredField(field);
            staticField.setAccessible(true);
            staticField.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The actions of the intents the app binds its services with. */
    private static final String[] BIND_ACTIONS = {
            "quran.tilawatequran.SheikhNaifalfaisal.audio.action.START",
            "quran.tilawatequran.SheikhNaifalfaisal.audio.action.PLAY",
            "quran.tilawatequran.SheikhNaifalfaisal.AudioCache.action.START"};

    private void bind(Class<? extends Service> type) {
        Service service = running.get(type).get();
        for (String action : BIND_ACTIONS) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Lets the host's media player play the source, a track of the given length. */
    static void media(String source, int durationMillis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source),
                new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
    }

    <S extends Service> S get(Class<S> type) {
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return controller;
    }

    /**
     * Delivers the intents started so far, and destroys the services that stopped themselves.
     * Robolectric lists a bound intent as started too: an intent that was just started and then
     * bound is delivered once.
     */
    void deliver() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent == lastIntent) {
                continue;
            }
            lastIntent = intent;
            Class<? extends Service> type;
            try {
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            lastStartIds.put(type, ++startId);
            controller(type).withIntent(intent).startCommand(0, startId);
            destroyStopped();
        }
        destroyStopped();
    }

    private void destroyStopped() {
        for (Class<?> type : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(type).get());
            if (!bindable.contains(type) && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartIds.get(type))) {
                running.remove(type).destroy();
            }
        }
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
