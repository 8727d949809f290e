/*
 * Checks the sound-list screen from a user's side: the toolbar and rows, the shuffle and repeat
 * buttons with their toasts, icons, stored preferences and checked menu items, the options and row
 * context menus, the blinking paused time, and state kept across recreation. Every test launches
 * through AppHost as from the launcher, so row 0, Robin, is already playing, and each action is
 * followed by a pump before the asserts. Active modes are tinted with ToolbarTheme's colorPrimary
 * and inactive ones with its colorAccent, checked as an SRC_IN colour filter on the button. Modes
 * are stored in the screen's shared preferences under PLAYLIST_MODE and REPEAT_MODE.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The sound-list screen as a user meets it: launched from the manifest through AppHost. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    /**
     * Set per test; controller is kept so a test can recreate or destroy the screen, and screen
     * must be fetched again after that.
     */
    private AppHost host;
    private ActivityController<Audio531265> controller;
    private Audio531265 screen;

    @Before
    public void setUp()
    {
        host = new AppHost();
    }

    private void launch()
    {
        // A null intent stands for a launcher start, which begins playing row 0.
        controller = host.launch(null);
        screen = controller.get();
    }

    private View view(int id)
    {
        return screen.findViewById(id);
    }

    private View row(int position)
    {
        // findViewByPosition gives only rows already laid out, which holds for the three rows
        // here.
        return ((RecyclerView)view(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private Menu menu()
    {
        return ((Toolbar)view(R.id.toolbar)).getMenu();
    }

    /** Chooses an options menu item (also inside a submenu) as a tap on it would. */
    private void choose(int id)
    {
        // performIdentifierAction also reaches items inside submenus, so a submenu choice needs no
        // separate opening step.
        menu().performIdentifierAction(id, 0);
        host.pump();
    }

    private void click(int id)
    {
        view(id).performClick();
        host.pump();
    }

    private SharedPreferences prefs()
    {
        // The name must match the screen's own preferences file exactly, or every read here
        // returns null.
        return screen.getSharedPreferences(
                "com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", 0);
    }

    /** colorPrimary (active) or colorAccent (inactive) of the toolbar theme. */
    private int themeColor(int attr)
    {
        // Resolves the attribute against ToolbarTheme; a missing attribute yields 0, which would
        // fail the compare.
        TypedArray a = screen.obtainStyledAttributes(R.style.ToolbarTheme, new int[]{attr});
        int color = a.getColor(0, 0);
        // The TypedArray is recycled after its one read, as the framework expects.
        a.recycle();
        return color;
    }

    private void assertIcon(int id, int drawable, int colorAttr)
    {
        ImageButton button = (ImageButton)view(id);
        // The resource id tells which icon the button shows; the shuffle icon never changes, so
        // only its tint tells on from off.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(themeColor(colorAttr), PorterDuff.Mode.SRC_IN), button.getColorFilter());
    }

    private Intent sentText()
    {
        // Takes the next activity the screen started, so each call consumes one; the assert makes
        // sure it is a send.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    // job 1: the sound list: toolbar title (no up button), rows from the resource arrays, the current row marked,
    // a tap on a row plays it and moves the mark
    @Test
    public void soundList()
    {
        launch();
        assertEquals("Bird Sounds", ((Toolbar)view(R.id.toolbar)).getTitle().toString());
        assertNull("no up button: no parent screen", ((Toolbar)view(R.id.toolbar)).getNavigationIcon());
        String[] titles = screen.getResources().getStringArray(R.array.Audio531265_track_titles);
        String[] descriptions = screen.getResources().getStringArray(R.array.Audio531265_track_descriptions);
        assertEquals(3, ((RecyclerView)view(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((TextView)row(i).findViewById(R.id.row_title)).getText().toString());
            assertEquals(descriptions[i], ((TextView)row(i).findViewById(R.id.row_description)).getText().toString());
        }
        // The current row carries a ColorDrawable in current_row's colour; row 0 has it at launch.
        int marked = screen.getResources().getColor(R.color.current_row);
        assertEquals(marked, ((ColorDrawable)row(0).getBackground()).getColor());

        row(2).performClick();
        host.pump();
        assertEquals("Owl", host.service(AudioService.class).getCurrentItem().title);
        assertEquals("Owl", ((TextView)view(R.id.track_title)).getText().toString());
        // After the tap the mark moves: row 2 takes the colour and row 0 no longer has a
        // ColorDrawable background.
        assertEquals(marked, ((ColorDrawable)row(2).getBackground()).getColor());
        assertFalse(row(0).getBackground() instanceof ColorDrawable);
    }

    // job 4: the shuffle and repeat buttons cycle with toasts and icons; the submenus set the modes,
    // which are stored and checked when the menu is prepared
    @Test
    public void shuffleAndRepeat()
    {
        launch();
        // Shuffle starts off, so the icon shows the inactive accent tint.
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, R.attr.colorAccent);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Turning shuffle on writes SHUFFLE to the preferences at once.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, R.attr.colorPrimary);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, R.attr.colorAccent);

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; ALL_TRACKS and OFF share the
        // plain repeat icon and differ only by tint.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, R.attr.colorPrimary);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_black_24dp, R.attr.colorPrimary);
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_black_24dp, R.attr.colorAccent);

        // Submenu choices set the same preferences and the service's mode as the buttons do, and
        // update the repeat button.
        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_one_black_24dp, R.attr.colorPrimary);
        // Forcing a rebuild shows the checks are recomputed from the stored modes, not left over
        // from the taps.
        screen.invalidateOptionsMenu();
        host.pump();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu().findItem(R.id.repeat_mode_off).isChecked());
    }

    // job 5: share the playing track, go to the current track, stop the player; refresh only
    // for an expandable list, showing progress while the list expands
    @Test
    public void optionsMenu()
    {
        launch();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        choose(R.id.share);
        // The share text names the track playing, Robin from the fresh start.
        assertEquals("Listening to Robin", sentText().getStringExtra(Intent.EXTRA_TEXT));
        choose(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        choose(R.id.stop);
        assertTrue(player.isStopped());
        // After stop the mini player offers play and hides pause; refresh is absent while the list
        // is fixed.
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertNull(menu().findItem(R.id.refresh));

        // The screen is destroyed before the meta-data change so the next launch reads the list as
        // expandable.
        controller.pause().stop().destroy();
        ApplicationInfo app = shadowOf(host.app.getPackageManager())
                .getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo;
        app.metaData = new Bundle();
        app.metaData.putBoolean(Playlist.META_PLAYLIST_EXPANDABLE, true);
        launch();
        // An expandable list arrives later through the manager, so the test waits until three rows
        // are shown.
        host.waitFor("the list", () -> ((RecyclerView)view(R.id.recycler)).getAdapter() != null
                && ((RecyclerView)view(R.id.recycler)).getAdapter().getItemCount() == 3);
        assertNotNull(menu().findItem(R.id.refresh));
        // Sparrow is made current before the refresh, to check that it stays current afterwards.
        row(1).performClick();
        host.pump();
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        // While refresh runs, its item shows a ProgressBar as action view, which is cleared once
        // expansion ends.
        assertTrue(menu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.waitFor("the expanded list", () -> menu().findItem(R.id.refresh).getActionView() == null);
        // the playing row stays current in the rebuilt list, and the one after it follows
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(row(1).isSelected());
        // 2100 ms lets Sparrow finish, so the next row of the rebuilt list, Owl, plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.pump();
        assertEquals("Owl", player.getCurrentItem().title);
    }

    // job 8: long-press a row and choose Share in its context menu
    @Test
    public void rowContextMenuShare()
    {
        launch();
        // A long press opens the row's context menu as a dialog; Share is found by its label, not
        // by position.
        assertTrue(row(1).performLongClick());
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ListView items = dialog.getListView();
        int share = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if ("Share".equals(items.getAdapter().getItem(i).toString()))
                share = i;
        assertTrue("no Share entry", share >= 0);
        shadowOf(items).performItemClick(share);
        host.pump();
        Intent sent = sentText();
        assertEquals("text/plain", sent.getType());
        // The text names the long-pressed row, Sparrow, even though Robin is the one playing.
        assertEquals("Listening to Sparrow", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // job 3: while paused the current time blinks every half second; play ends the blinking
    @Test
    public void pausedTimeBlinks()
    {
        launch();
        click(R.id.pause);
        View time = view(R.id.time_current);
        // Checked before each 500 ms step: visible right after the pause, hidden at 500 ms,
        // visible at 1000 ms, hidden at 1500 ms.
        int[] expected = {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int visibility : expected)
        {
            assertEquals(visibility, time.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Play shows the time and ends the flipping, so it is still visible half a second later.
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    // job 12: title, rows, now-playing text and modes survive a recreation
    @Test
    public void stateSurvivesRecreation()
    {
        launch();
        click(R.id.indicator_shuffle);
        choose(R.id.repeat_mode_all);
        // The activity is destroyed and rebuilt with its saved state, so screen is fetched again
        // from the controller.
        controller.recreate();
        screen = controller.get();
        host.pump();
        assertEquals("Bird Sounds", ((Toolbar)view(R.id.toolbar)).getTitle().toString());
        assertEquals("Sparrow", ((TextView)row(1).findViewById(R.id.row_title)).getText().toString());
        // Robin keeps playing across the recreation, so the mini player title stays the same.
        assertEquals("Robin", ((TextView)view(R.id.track_title)).getText().toString());
        assertIcon(R.id.indicator_shuffle, R.drawable.ic_shuffle_black_24dp, R.attr.colorPrimary);
        assertIcon(R.id.indicator_repeat, R.drawable.ic_repeat_black_24dp, R.attr.colorPrimary);
        // The menu built by the new instance shows the stored modes as checked.
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }
}
