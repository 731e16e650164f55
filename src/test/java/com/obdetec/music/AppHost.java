package com.obdetec.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The device's part under Robolectric, which does not run services by itself: it creates the
 * services the app binds and hands their binders to the binds, delivers every intent the app
 * starts to its service (creating it on first use and destroying an IntentService that stopped
 * itself), runs the app's AsyncTasks, and answers MediaPlayer as a decoder would, with a length
 * for each source.
 */
final class AppHost
{
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;

    AppHost()
    {
        // LocalBroadcastManager outlives each test's Application; a screen an earlier test left
        // running would otherwise still receive this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Asset sources are told apart by where they start inside the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, "com.obdetec.music.audio.action.START", "com.obdetec.music.audio.action.PLAY");
        bindable(AudioCacheService.class, null);
    }

    /**
     * Robolectric matches a bind by its intent's action and component, so each form of intent the
     * app binds with is registered. It also records every bind as a start: the bind-only form is
     * not delivered to onStartCommand, as a device would not; a form also used with startService
     * (PLAY, which binds when the screen is not bound yet) is.
     */
    private void bindable(Class<? extends Service> cls, String bindAction, String... startedActions)
    {
        Service service = controller(new Intent(app, cls)).get();
        Intent bind = new Intent(bindAction, null, app, cls);
        bindOnly.add(new Intent.FilterComparison(bind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls), service.onBind(bind));
        for (String action : startedActions)
        {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> c = running.get(cls.getName());
        return c != null ? cls.cast(c.get()) : null;
    }

    private ServiceController<? extends Service> controller(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> c = running.get(name);
        if (c == null)
        {
            try
            {
                c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            }
            catch (ClassNotFoundException ex)
            {
                throw new IllegalStateException(ex);
            }
            running.put(name, c);
        }
        return c;
    }

    /**
     * Runs everything the app has asked for until nothing is left.
     */
    void settle()
    {
        boolean busy;
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                if (!bindOnly.contains(new Intent.FilterComparison(intent)))
                    controller(intent).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            Runnable task;
            while ((task = tasks.poll()) != null)
            {
                task.run();
                busy = true;
            }
            for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(running.entrySet()))
            {
                Service service = e.getValue().get();
                if (service instanceof IntentService)
                {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    if (looper != null)
                        shadowOf(looper).idle();
                    if (shadowOf(service).isStoppedBySelf())
                    {
                        e.getValue().destroy();
                        running.remove(e.getKey());
                        busy = true;
                    }
                }
            }
        }
        while (busy);
    }
}
