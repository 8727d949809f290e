/*
 * The launch is split in two so that a TextWatcher can sit on the mini player's title after create
 * but before start. That watcher records the player texts on the title's first change. Then start
 * through visible and a pump let the services connect and run. Rows are read from the
 * RecyclerView's attached children, so only rows laid out in the window are printed.
 */
package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host: launches the manifest's launcher activity, prints
 * the screen's title, rows and mini-player texts, and writes a picture of the window to
 * target/app-start.png. Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws IOException
    {
        AppHost host = new AppHost();
        // Only created here, not launched, so the watcher is in place before start runs.
        ActivityController<Audio531265> controller = host.create(null);
        Audio531265 screen = controller.get();
        // the mini player as the screen first shows it, before the player service connects and auto starts
        String[] atOpen = new String[1];
        ((TextView)screen.findViewById(R.id.track_title)).addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable title)
            {
                // Only the first change is kept; later updates from the player service leave it as
                // it was.
                if (atOpen[0] == null)
                    atOpen[0] = player(screen);
            }
        });
        // The same chain that AppHost.launch uses; the pump then runs posted work and delivers the
        // started-service intents.
        controller.start().postCreate(null).resume().visible();
        host.pump();

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // getChildCount counts the laid-out rows, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            System.out.println("Row: " + text(row, R.id.row_title) + " \u2014 " + text(row, R.id.row_description));
        }
        // Stays null if the title never changed.
        System.out.println("Player at open: " + atOpen[0]);
        System.out.println("Player now: " + player(screen));

        View window = screen.getWindow().getDecorView();
        // The bitmap matches the decor view, which visible() has laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static String player(Audio531265 screen)
    {
        View window = screen.getWindow().getDecorView();
        // Two spaces separate the title from the current time.
        return text(window, R.id.track_title) + "  " + text(window, R.id.time_current) + " / "
                + text(window, R.id.time_total);
    }

    private static CharSequence text(View parent, int id)
    {
        return ((TextView)parent.findViewById(id)).getText();
    }
}
