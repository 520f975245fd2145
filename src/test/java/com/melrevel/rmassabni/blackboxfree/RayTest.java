/*
 * Plays MainActivity with atoms set by placeAtoms at known cells. Taps on border cells fire rays
 * and taps on inner cells add marks. The tests check the drawables, the ray counter, toasts and
 * the stored score.
 */
package com.melrevel.rmassabni.blackboxfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Firing rays and checking the guess on the puzzle screen. */
public class RayTest extends GameTestSupport {

    /** Atoms at 34, 41, 77 and 88. */
    @Test
    public void raysShowTheirResultAndCost() {
        MainActivity activity = startMain().get();
        placeAtoms(activity, 34, 41, 77, 88);
        CellAdapter adapter = adapter(activity);

        // The ray from 4 runs down column 4 into the atom at 34. It is shown as H and costs one
        // ray.
        tap(activity, 4);
        assertEquals(List.of(R.drawable.ic_h), adapter.getItem(4).drawableIds);
        assertEquals("Rays\n1", text(activity, R.id.infoview_rays));

        // The ray from left border cell 30 enters at 31, and atom 41 lies diagonally beside that
        // entry. It reflects, shows R and costs one ray.
        tap(activity, 30);
        assertEquals(List.of(R.drawable.ic_r), adapter.getItem(30).drawableIds);
        assertEquals("Rays\n2", text(activity, R.id.infoview_rays));

        // The ray from 19 crosses row 1 and leaves at 10. Both ends are labelled 1, and the pair
        // costs two rays, bringing the total to 4.
        tap(activity, 19);
        assertEquals(List.of(R.drawable.ic_1), adapter.getItem(19).drawableIds);
        assertEquals(List.of(R.drawable.ic_1), adapter.getItem(10).drawableIds);
        assertEquals(1, adapter.getItem(10).number);
        assertEquals("Rays\n4", text(activity, R.id.infoview_rays));

        // Tapping border cells that were already probed fires nothing, so the count stays at 4.
        tap(activity, 10);
        tap(activity, 4);
        assertEquals(List.of(R.drawable.ic_h), adapter.getItem(4).drawableIds);
        assertEquals("Rays\n4", text(activity, R.id.infoview_rays));
    }

    /** On a screen too short for the grid: a cell scrolled into view fires its own ray. */
    @Test
    @Config(qualifiers = "w360dp-h420dp-port")
    public void scrolledInCellFiresItsOwnRay() {
        MainActivity activity = startMain().get();
        placeAtoms(activity, 34, 41, 77, 88);
        GridView grid = grid(activity);
        // On this short screen, part of the grid is hidden until scrolled. The tapped view is the
        // one now showing cell 98.
        grid.scrollListBy(300);
        idle();

        View bottom = grid.getChildAt(98 - grid.getFirstVisiblePosition());
        grid.performItemClick(bottom, 98, 0);
        idle();
        Cell cell = adapter(activity).getItem(98);
        // The ray up column 8 from 98 hits the atom at 88. The cell then points at the view it was
        // fired from.
        assertTrue(cell.hit);
        assertEquals(bottom, cell.cellView);
        assertEquals(List.of(R.drawable.ic_h), cell.drawableIds);
    }

    /** Every atom found. */
    @Test
    public void correctGuessScoresAndShowsThePaths() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        placeAtoms(activity, 34, 41, 77, 88);
        tap(activity, 19);
        tap(activity, 4);
        for (int atom : new int[] {34, 41, 77, 88}) {
            // In the default mode, the fourth mark checks the guess at once. The rays fired were
            // one from 4 and two from the 19 and 10 pair.
            tap(activity, atom);
        }
        assertEquals("Correct", ShadowToast.getTextOfLatestToast());
        CellAdapter adapter = adapter(activity);
        // After a correct guess, cells along the ray paths show path drawables, such as those at
        // 15 and 24.
        assertTrue(adapter.getItem(15).drawableIds.contains(R.drawable.ic_1_h));
        assertTrue(adapter.getItem(24).drawableIds.contains(R.drawable.ic_h_v));

        // The new-game hint appears after about five seconds, so the test waits 5.5 seconds of
        // real time.
        sleep(5500);
        idle();
        assertEquals(activity.getString(R.string.hint_new_game), ShadowToast.getTextOfLatestToast());

        // Once a game is finished, a tap on cell 55 deals a new puzzle. The marks and both
        // counters are reset.
        tap(activity, 55);
        assertNotEquals(List.of(34, 41, 77, 88), adapter.atoms);
        assertFalse(adapter.getItem(55).atomMark);
        assertTrue(text(activity, R.id.infoview_atoms).endsWith("0/4"));
        assertEquals("Rays\n0", text(activity, R.id.infoview_rays));

        controller.pause();
        String stored = gamePrefs().getString("net.example.blackbox.HIGH_SCORES_EASY", "");
        // The single stored score divided by 4096 gives 3, the rays fired.
        assertEquals("one score of 3 rays", 3, Integer.parseInt(stored) / (64 * 64));
    }

    /** Marks that no ray can tell from the atoms count as correct. */
    @Test
    public void indistinguishableGuessIsCorrect() {
        MainActivity activity = startMain().get();
        // The marks put 32 in place of the atom at 31. The check still accepts the guess and shows
        // 32 as an atom.
        placeAtoms(activity, 11, 14, 31, 52);
        tap(activity, 4);
        for (int mark : new int[] {11, 14, 32, 52}) {
            tap(activity, mark);
        }
        assertEquals("Correct", ShadowToast.getTextOfLatestToast());
        assertTrue(adapter(activity).getItem(32).drawableIds.contains(R.drawable.ic_atom));
    }

    /** A wrong guess shows the wrong marks and the missed atoms. */
    @Test
    public void wrongGuessShowsMistakes() {
        MainActivity activity = startMain().get();
        placeAtoms(activity, 34, 41, 77, 88);
        // The fourth mark triggers the check, and two of the marks are right.
        for (int mark : new int[] {34, 41, 22, 23}) {
            tap(activity, mark);
        }
        assertEquals("found 2 out of 4 atoms", ShadowToast.getTextOfLatestToast());
        CellAdapter adapter = adapter(activity);
        // Wrong marks and missed atoms each get their own drawable, while a correct mark keeps the
        // plain atom drawable.
        assertEquals(List.of(R.drawable.ic_atom_wrong), adapter.getItem(22).drawableIds);
        assertEquals(List.of(R.drawable.ic_atom_wrong), adapter.getItem(23).drawableIds);
        assertEquals(List.of(R.drawable.ic_atom_missing), adapter.getItem(77).drawableIds);
        assertEquals(List.of(R.drawable.ic_atom_missing), adapter.getItem(88).drawableIds);
        assertEquals(List.of(R.drawable.ic_atom), adapter.getItem(34).drawableIds);
    }
}
