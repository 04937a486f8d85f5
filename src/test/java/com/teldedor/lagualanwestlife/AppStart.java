/*
 * Builds the player activity under Robolectric, runs the host, then prints the title, the stored
 * playlist status and every entry of the track list.
 */
package com.teldedor.lagualanwestlife;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host and prints what the screen lists. Not part of the
 * test suite: README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setup() takes the activity through create, start and resume before the host runs.
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
        host.run();
        ListView tracks = activity.findViewById(R.id.tracks);
        // readStatus reads the stored preferences, so no PlaylistManager instance needs to exist.
        System.out.println(activity.getTitle() + ": " + PlaylistManager.readStatus(host.app));
        for (int i = 0; i < tracks.getCount(); ++i)
            System.out.println("  " + tracks.getItemAtPosition(i));
    }
}
