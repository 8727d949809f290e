/*
 * Tests setting a list row as the device's ringtone, notification sound or alarm from the screen's
 * context menu, through the two permissions this needs. One is the "modify system settings"
 * app-op, toggled by allowWriteSettings; the other is external storage, answered by answerStorage.
 * setUp installs an in-memory media provider, launches the screen with the app-op refused, and
 * queues every RINGTONE_SET or ERROR local broadcast. result() waits for the oldest queued answer
 * and removes it. assertDefault follows the system default URI back into the provider and checks
 * the row, its type flag and the copied file.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: set a row as ringtone, notification sound or alarm from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
    /**
     * The one permission requested: answerStorage checks the request's first entry against it and
     * grants the whole array.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private AppHost host;
    private Audio531265 screen;
    /**
     * Answers in arrival order; result() removes from the front, so a test reads them in the order
     * the service sent them.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp()
    {
        host = new AppHost();
        // the device's media library as a legacy (targetSdk 28) app sees it, rows keyed by _data
        Robolectric.buildContentProvider(MediaTable.class).create(MediaStore.AUTHORITY);
        // Every test starts with the switch off, so a test that needs it on must call
        // allowWriteSettings(true) before choosing an entry.
        allowWriteSettings(false);
        screen = host.launch(null).get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A broadcast matches only if all its categories are in the filter, so this also lets
        // through answers that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent);
            }
        }, filter);
    }

    /** The user's switch on the system's "modify system settings" screen. */
    private void allowWriteSettings(boolean allowed)
    {
        // MODE_ERRORED stands for the switch off and MODE_ALLOWED for on, set for this process's
        // uid and the app's package only.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void choose(int row, String title)
    {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // performLongClick returns true only when a listener handled the press, so this fails at
        // once if the row offers no menu.
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        // The context menu is shown as a framework AlertDialog, unlike the support AlertDialog
        // that answerDialog casts to.
        ListView items = ((android.app.AlertDialog)ShadowDialog.getLatestDialog()).getListView();
        // Entries are matched by their exact text, and the first match is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (title.equals(items.getAdapter().getItem(i).toString()))
            {
                shadowOf(items).performItemClick(i);
                return;
            }
        throw new AssertionError("no entry " + title);
    }

    /**
     * Clicks a DialogInterface button on the latest dialog, then pumps so the work it starts has
     * run before the test checks.
     */
    private void answerDialog(int button)
    {
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    /** Answers the storage permission request that type (1 to 3) made, as the user would. */
    private void answerStorage(int type, boolean allow)
    {
        // The request code names the type asked for; the tests below expect 1 for a ringtone and 3
        // for an alarm.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(type, request.requestCode);
        assertEquals(STORAGE[0], request.requestedPermissions[0]);
        // Granting before the callback keeps any later permission check in step with the answer
        // delivered next.
        if (allow)
            shadowOf(host.app).grantPermissions(STORAGE);
        // Delivers the answer straight to the activity's callback, with one result for the one
        // permission.
        screen.onRequestPermissionsResult(type, STORAGE, new int[]{allow ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED});
    }

    private Intent result()
    {
        // The service answers asynchronously, so this waits until at least one answer is queued
        // rather than reading an empty list.
        host.waitFor("the ringtone service's answer", () -> !results.isEmpty());
        return results.remove(0);
    }

    private AudioItem item(int row)
    {
        // Returns the adapter's own item, so changing its type or uri changes what the next menu
        // action works on.
        return (AudioItem)((TrackListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The type's default is the track's MediaStore row, flagged for the type, its file in the folder. */
    private void assertDefault(int type, String flag, String folder, String title, String asset) throws Exception
    {
        // Null here means no default of this type was set during the test.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        // The projection order fixes the indices read below: 0 is the path, 1 the title, 2 the
        // type flag.
        try (Cursor row = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, flag}, null, null, null))
        {
            assertTrue(row.moveToFirst());
            // For example, robin.wav set as a ringtone must sit in the public Ringtones directory,
            // and that path must equal the row's _data.
            File file = new File(Environment.getExternalStoragePublicDirectory(folder), asset);
            assertEquals(file.getPath(), row.getString(0));
            assertEquals(title, row.getString(1));
            assertEquals(1, row.getInt(2));
            // An equal length to the asset's shows that the whole file was copied.
            assertEquals(host.app.getAssets().openFd(asset).getLength(), file.length());
        }
    }

    // WRITE_SETTINGS through the system screen, then storage, then the ringtone is set
    @Test
    public void ringtoneThroughBothPermissions() throws Exception
    {
        choose(0, "Set as ringtone");
        // Agreeing to the explanation dialog sends the user to the system settings screen instead
        // of setting anything.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // 50 is the request code by which the screen recognises the return from settings.
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        allowWriteSettings(true);
        // RESULT_CANCELED is delivered although the switch is now on, so the screen must read the
        // permission itself, not the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Storage is requested only after write access is held, with code 1 for a ringtone.
        answerStorage(1, true);
        assertEquals(SetRingtoneService.RINGTONE_SET, result().getAction());
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, "Robin", "robin.wav");
    }

    // with both permissions held, notification sound and alarm are set at once
    @Test
    public void notificationSoundAndAlarm() throws Exception
    {
        // With both permissions held beforehand, choosing an entry needs no dialog or request and
        // goes straight to the service.
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        choose(1, "Set as notification sound");
        assertEquals(SetRingtoneService.RINGTONE_SET, result().getAction());
        choose(2, "Set as alarm sound");
        assertEquals(SetRingtoneService.RINGTONE_SET, result().getAction());
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, "Sparrow", "sparrow.wav");
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, "Owl", "owl.wav");
        // Setting two types leaves the third untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    // a cancelled dialog, a settings screen left without the switch, a refused storage request
    @Test
    public void refusedPermissionsSetNothing()
    {
        choose(0, "Set as ringtone");
        // Declining the dialog opens no settings screen.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        choose(1, "Set as notification sound");
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        // Returning from settings with the switch still off leads to no storage request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        allowWriteSettings(true);
        // With write access already held, the alarm entry skips the dialog and goes straight to
        // the storage request with code 3.
        choose(2, "Set as alarm sound");
        answerStorage(3, false);
        // A refused storage request never starts the service.
        assertNull(shadowOf(host.app).peekNextStartedService());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    @Test
    public void liveStreamRowIsRefused()
    {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The refusal comes with a toast before any service is started.
        item(1).type = AudioItem.Type.LIVE_STREAM;
        choose(1, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    // a downloaded track comes from the screen's cache; a missing one or a missing asset gives ERROR
    @Test
    public void downloadedTrackAndErrors() throws Exception
    {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // A file name with no matching asset makes the service answer ERROR, with a message naming
        // the file.
        item(0).uri = "missing.wav";
        choose(0, "Set as notification sound");
        Intent error = result();
        assertEquals(SetRingtoneService.ERROR, error.getAction());
        assertTrue(error.getStringExtra(SetRingtoneService.ERROR_MESSAGE).contains("missing.wav"));

        AudioItem remote = item(2);
        // A REMOTE row whose file is absent from the cache gives an error naming the row's title.
        remote.type = AudioItem.Type.REMOTE;
        remote.uri = "http://localhost/sounds/owl.wav";
        choose(2, "Set as alarm sound");
        assertEquals("Owl has not been downloaded", result().getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // A failed attempt leaves no alarm default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Registers a cache file name for the URL, so getPath below returns where a download of it
        // would be kept.
        cache.setFileName(remote.uri, cache.createFileName(remote.uri));
        File file = new File(cache.getPath(remote.uri));
        file.getParentFile().mkdirs();
        // The cached file gets the owl.wav asset's bytes, so assertDefault's length check compares
        // against that asset.
        try (InputStream in = host.app.getAssets().open("owl.wav"); OutputStream out = new FileOutputStream(file))
        {
            in.transferTo(out);
        }
        // Marked cached only once the file is complete.
        cache.setCached(remote.uri, true);
        choose(2, "Set as alarm sound");
        assertEquals(SetRingtoneService.RINGTONE_SET, result().getAction());
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, "Owl", "owl.wav");
        cache.removeItem(remote.uri, false); // the registry is static: leave no entry behind
    }

    /** A minimal media library: one audio table in SQLite, rows by _id or by selection. */
    public static class MediaTable extends ContentProvider
    {
        /**
         * Opened in onCreate and used by every other method.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            // create(null) gives an in-memory database, so each provider instance starts empty.
            db = SQLiteDatabase.create(null);
            // _data is UNIQUE: inserting a second row with the same path fails, db.insert returns
            // -1, and insert then returns null.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, title TEXT, mime_type TEXT,"
                    + " _size INTEGER, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)");
            return true;
        }

        private static boolean byId(Uri uri)
        {
            return uri.getPathSegments().size() > 3;
        }

        private static String where(Uri uri, String selection)
        {
            // With an id, the caller's selection is replaced by an _id match.
            return byId(uri) ? "_id=?" : selection;
        }

        private static String[] args(Uri uri, String[] args)
        {
            // The trailing segment, such as "7", becomes the only argument, and the caller's
            // arguments are dropped.
            return byId(uri) ? new String[]{uri.getLastPathSegment()} : args;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            return db.query("audio", projection, where(uri, selection), args(uri, args), null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            long id = db.insert("audio", null, values);
            // Appending the new id gives a URI such as .../audio/media/5, which byId then treats
            // as a single-row lookup.
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return db.update("audio", values, where(uri, selection), args(uri, args));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return db.delete("audio", where(uri, selection), args(uri, args));
        }

        @Override
        public String getType(Uri uri)
        {
            // No MIME type is reported for any URI.
            return null;
        }
    }
}
