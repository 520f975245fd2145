/*
 * Starts whatever activity the package manager reports as the launcher. It then checks the first
 * puzzle: all 100 cells have views, there are 4 atoms, zero marks and zero rays, and the clock
 * starts counting.
 */
package com.melrevel.rmassabni.blackboxfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The launcher activity starts with a new puzzle. Also the README's start command. */
public class StartTest extends GameTestSupport {

    @Test
    public void launcherShowsANewPuzzle() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the launcher is not a MainActivity, so a wrong launcher fails the
        // test here.
        Class<? extends MainActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        MainActivity activity = start(launcher, launch).get();

        CellAdapter adapter = adapter(activity);
        // All 100 cells of the 10x10 grid are laid out on the default screen, so every cell has a
        // view.
        assertEquals(100, grid(activity).getChildCount());
        assertEquals(4, adapter.atoms.length);
        for (int position = 0; position < 100; position++) {
            assertNotNull("cell " + position + " has a view", adapter.getItem(position).cellView);
        }
        assertTrue(text(activity, R.id.infoview_atoms).endsWith("0/4"));
        assertEquals("Rays\n0", text(activity, R.id.infoview_rays));
        // The clock must move from 00:00 to a value within the first ten seconds.
        String clock = waitForClockAfter(activity, "00:00");
        assertTrue(clock, clock.matches("00:0[1-9]"));
    }
}
