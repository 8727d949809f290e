package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part that Robolectric leaves to the test: creates the services the app binds
 * and starts, hands their binders to bindService, delivers started-service intents (and so sent
 * PendingIntents) to them, and gives the MediaPlayer shadow the media info of the shipped sounds,
 * with durations read from the files as a decoder would.
 */
public final class AppHost
{
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AppHost()
    {
        // The support library's broadcast manager is a process singleton: drop the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : app.getResources().getStringArray(R.array.Audio531265_track_files))
            addAsset(name);
        String audio = "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.audio.action.";
        bindable(new Intent(audio + "START", null, app, AudioService.class));
        bindable(new Intent(audio + "PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /** Hands the service's binder to a bindService call with an intent like this one. */
    @SuppressWarnings("unchecked")
    private void bindable(Intent intent)
    {
        try
        {
            Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(cls).onBind(intent));
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service of the app, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls)
    {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null)
        {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return (T)controller.get();
    }

    /** Starts the manifest's launcher activity, as the launcher would. */
    public ActivityController<Audio531265> launch(Intent extras)
    {
        ActivityController<Audio531265> controller = create(extras).start().postCreate(null).resume().visible();
        pump();
        return controller;
    }

    /** Creates the manifest's launcher activity, not yet started. */
    public ActivityController<Audio531265> create(Intent extras)
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertTrue("no launcher activity in the manifest", !found.isEmpty());
        Intent intent = new Intent(main).setClassName(app, found.get(0).activityInfo.name);
        if (extras != null)
            intent.putExtras(extras);
        return Robolectric.buildActivity(Audio531265.class, intent).create();
    }

    /** Runs posted work and delivers started services until nothing is left to do right now. */
    public void pump()
    {
        for (int round = 0; round < 200; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null)
                return;
            // Robolectric queues bindService intents with the started ones; a bare bind intent is no start.
            if (next.getAction() != null || next.getExtras() != null)
                deliver(next);
        }
    }

    /** Pumps until the condition holds, for work that runs on worker threads. */
    public void waitFor(String what, BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (true)
        {
            pump();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent)
    {
        try
        {
            Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            service(cls);
            ServiceController<? extends Service> controller = services.get(cls.getName());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Registers an asset's media info under the data source the player opens it as. */
    public void addAsset(String name)
    {
        try (AssetFileDescriptor afd = app.getAssets().openFd(name); InputStream in = app.getAssets().open(name))
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd),
                    new ShadowMediaPlayer.MediaInfo(wavDurationMs(in), 0));
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Registers a downloaded file's media info under its path. */
    public void addFile(File file)
    {
        try (InputStream in = new FileInputStream(file))
        {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(wavDurationMs(in), 0));
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The items' fields, to compare items by value: AudioItem keeps Object's own equality. */
    public static String fields(List<AudioItem> items)
    {
        StringBuilder out = new StringBuilder();
        for (AudioItem i : items)
            out.append(java.util.Arrays.asList(i.title, i.uri, i.artist, i.album, i.genre, i.description, i.type));
        return out.toString();
    }

    /** The duration of a PCM WAV stream: its data size over its byte rate. */
    static int wavDurationMs(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        in.skipBytes(12);
        long byteRate = 0;
        while (true)
        {
            byte[] id = new byte[4];
            in.readFully(id);
            int size = Integer.reverseBytes(in.readInt());
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt "))
            {
                in.skipBytes(8);
                byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                in.skipBytes(size - 12);
            }
            else if (chunk.equals("data"))
                return (int)(size * 1000L / byteRate);
            else
                in.skipBytes(size);
        }
    }
}
