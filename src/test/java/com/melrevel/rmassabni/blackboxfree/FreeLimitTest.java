/*
 * Tests MainActivity's daily cap on free games. One test plays until the full-version dialog
 * appears, then restarts the app and checks that no puzzle is dealt. The other test writes chosen
 * day lists into the played-games preference to test the day rule. Each run clears the static
 * caches first, so stored preferences decide the outcome rather than leftover memory.
 */
package com.melrevel.rmassabni.blackboxfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The free limit of checked games a day, and the day count that it rests on. */
public class FreeLimitTest extends GameTestSupport {

    @Test
    public void sixCheckedGamesADayThenTheFullVersionDialog() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        // Each round marks every hidden atom, which checks the guess, and then taps cell 55, which
        // asks for the next puzzle. After the last free round, that tap shows the dialog instead.
        for (int game = 1; game <= MainActivity.freeGamesCount; game++) {
            assertNull(fullVersionDialog(activity));
            for (int atom : adapter(activity).atoms) {
                tap(activity, atom);
            }
            tap(activity, 55);
        }
        assertNotNull(fullVersionDialog(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        controller.pause().stop().destroy();
        // The pause saved the played games. Clearing the cache makes the restart read them back
        // from preferences.
        forgetCachedLists();
        ActivityController<MainActivity> again = startMain();
        MainActivity restarted = again.get();
        assertNotNull(fullVersionDialog(restarted));
        // Once the limit is reached, no puzzle is dealt, so the adapter holds no atoms.
        assertNull(adapter(restarted).atoms);

        String manual = restarted.getString(R.string.pref_key_manual_guess);
        // A fling checks the guess in manual mode. Neither that fling nor a recreate may deal a
        // puzzle past the limit.
        PreferenceManager.getDefaultSharedPreferences(restarted).edit().putBoolean(manual, true).commit();
        fling(restarted);
        again.recreate();
        idle();
        assertNull(adapter(again.get()).atoms);
    }

    /** canPlayNewGame: the oldest of the last six checked games must be from an earlier day. */
    @Test
    public void dayCountOfCheckedGames() throws Exception {
        Calendar cal = Calendar.getInstance();
        // The day key is year*512 + month index*16 + day of month. For month index 2, day 5 this
        // gives year*512 + 37, and the day before is one less.
        int today = cal.get(Calendar.YEAR) * 512 + cal.get(Calendar.MONTH) * 16 + cal.get(Calendar.DAY_OF_MONTH);
        int yesterday = today - 1;
        // An empty list and five games today both allow play. Six games allow play when the oldest
        // was yesterday. Six games all from today block play.
        assertTrue(canPlayWith(""));
        assertTrue(canPlayWith(today + "_" + today + "_" + today + "_" + today + "_" + today));
        assertTrue(canPlayWith(yesterday + "_" + today + "_" + today + "_" + today + "_" + today + "_" + today));
        assertFalse(canPlayWith(today + "_" + today + "_" + today + "_" + today + "_" + today + "_" + today));
    }

    /**
     * Writes the list, starts the screen, and reports whether a puzzle was dealt. It also requires
     * the dialog to be shown exactly when no puzzle was dealt.
     */
    private boolean canPlayWith(String playedGames) throws Exception {
        forgetCachedLists();
        gamePrefs().edit().putString(MainActivity.DK_PLAYED_GAMES, playedGames).commit();
        ActivityController<MainActivity> controller = startMain();
        boolean canPlay = adapter(controller.get()).atoms != null;
        assertEquals(canPlay, fullVersionDialog(controller.get()) == null);
        controller.pause().stop().destroy();
        return canPlay;
    }

    private static FullVersionDialogFragment fullVersionDialog(MainActivity activity) {
        return (FullVersionDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("full_version");
    }
}
