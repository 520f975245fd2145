/*
 * Opens each menu screen from MainActivity by clicking its menu item and starting the intent that
 * click produced. It then checks what the screen shows: high scores on easy and hard tabs, the
 * help text, and the manual-guess setting, under which only a fling checks the guess.
 */
package com.melrevel.rmassabni.blackboxfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Screens reached through the menu: high scores, help, settings. */
public class MenuTest extends GameTestSupport {

    @Test
    public void highScoresAreKeptSortedAndUpLeadsBack() throws Exception {
        ActivityController<MainActivity> main = startMain();
        SharedPreferences prefs = gamePrefs();
        // These scores go into the static caches. The pause below writes them to preferences
        // through MyBaseActivity.onPause.
        HighscoresActivity.addScore(true, prefs, 5, 0, 10);
        HighscoresActivity.addScore(true, prefs, 3, 2, 0);
        HighscoresActivity.addScore(true, prefs, 3, 1, 30);
        HighscoresActivity.addScore(false, prefs, 7, 4, 5);
        main.pause().stop().destroy();
        // Clearing the caches makes the high score screen load from preferences rather than from
        // memory.
        forgetCachedLists();

        MainActivity activity = startMain().get();
        HighscoresActivity scores = (HighscoresActivity) open(activity, R.id.action_highscores, HighscoresActivity.class);
        ActionBar bar = scores.getSupportActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("easy", bar.getTabAt(0).getText().toString());
        assertEquals("hard", bar.getTabAt(1).getText().toString());
        List<List<String>> pages = new ArrayList<>();
        for (Fragment page : scores.getSupportFragmentManager().getFragments()) {
            pages.add(rows((ListView) page.getView().findViewById(R.id.hslistview)));
        }
        // The order of the fragments is not fixed, so each page is matched as a whole. Rows sort
        // by rays and then by time, so 3 1:30 comes before 3 2:00. Times are shown as
        // minutes:two-digit seconds, and a header row comes first.
        assertTrue(pages.toString(), pages.contains(List.of("Rays Time", "3 1:30", "3 2:00", "5 0:10")));
        assertTrue(pages.toString(), pages.contains(List.of("Rays Time", "7 4:05")));

        // Robolectric does not act on navigateUpTo: the Up button, its target and the handling
        // of its click are what can be seen here.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The Up button's parent is MainActivity, and a click on home is reported as handled.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(scores).getComponent().getClassName());
        assertTrue(scores.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }

    @Test
    public void helpShowsTheRules() {
        Activity help = open(startMain().get(), R.id.action_help, HelpActivity.class);
        String rules = ((TextView) help.findViewById(R.id.help_text)).getText().toString();
        assertEquals(help.getString(R.string.help_text), rules);
        // The help text must include the rule for the H result.
        assertTrue(rules.contains("H: the ray hit"));
    }

    @Test
    public void manualCheckWaitsForAFling() {
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        SettingsActivity settings = (SettingsActivity) open(activity, R.id.action_settings, SettingsActivity.class);
        String key = settings.getString(R.string.pref_key_manual_guess);
        ListView list = settings.getListView();
        // Clicking the first preference row ticks the manual-guess box. The value lands in the
        // default shared preferences, which MainActivity reads.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(((CheckBoxPreference) settings.findPreference(key)).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false));

        int[] atoms = adapter(activity).atoms;
        // Three of four atoms are marked. In manual mode no check runs until the fling.
        for (int i = 0; i < 3; i++) {
            tap(activity, atoms[i]);
        }
        fling(activity);
        assertEquals("Still missing 1 atom", ShadowToast.getTextOfLatestToast());
        tap(activity, atoms[3]);
        // Scans from 11, the first inner cell, to find a cell without an atom. That cell becomes a
        // fifth, wrong mark.
        int extra = 11;
        while (adapter(activity).getItem(extra).atom) {
            extra++;
        }
        tap(activity, extra);
        fling(activity);
        assertEquals("Too many atoms", ShadowToast.getTextOfLatestToast());
        tap(activity, extra);
        // Removing the extra mark raises no new toast, because in this mode only a fling checks.
        assertEquals("Too many atoms", ShadowToast.getTextOfLatestToast());

        fling(activity);
        assertEquals("Correct", ShadowToast.getTextOfLatestToast());

        // Another fling follows the solved game. After the pause, each stored list holds a single
        // entry with no separator, so only one score and one played game were recorded.
        fling(activity);
        main.pause();
        assertFalse(gamePrefs().getString("net.example.blackbox.HIGH_SCORES_EASY", "").contains("_"));
        assertFalse(gamePrefs().getString(MainActivity.DK_PLAYED_GAMES, "").contains("_"));
    }

    /**
     * Clicks the menu item and requires the started intent to target the expected screen. It then
     * starts that screen through the shared helper, so the test teardown can pause it.
     */
    private Activity open(MainActivity activity, int menuItem, Class<? extends Activity> screen) {
        shadowOf(activity).clickMenuItem(menuItem);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent).get();
    }

    /**
     * Reads each row's first two text views as "left right". Rows without children are skipped.
     */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < adapter.getCount(); position++) {
            ViewGroup row = (ViewGroup) adapter.getView(position, null, list);
            if (row.getChildCount() > 0) {
                rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
            }
        }
        return rows;
    }
}
