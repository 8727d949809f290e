package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: gives an activity Android's own managed dialogs. Robolectric's ShadowActivity keeps
 * showDialog/removeDialog in a map of its own: it prepares a dialog only the first time, removeDialog
 * does not dismiss, and nothing is saved for or restored after a recreation. This shadow runs the
 * framework's code instead (use with {@code @Config(shadows = ShadowManagedDialogActivity.class)}).
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity
{
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id)
    {
        reflector(Framework.class, activity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id)
    {
        reflector(Framework.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id)
    {
        reflector(Framework.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework
    {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
