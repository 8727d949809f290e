package com.Brirovik.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
    @Test
    public void starts()
    {
        AppHost host = new AppHost();
        Audio531265 a = host.launch(null).get();
        assertNotNull(a.findViewById(R.id.play));
    }
}
