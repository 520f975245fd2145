/*
 * Drives MainActivity through four checks: marking inner cells, switching between 4 and 5 atoms
 * with the atoms label, the game clock across pause and resume, and recreating the activity while
 * keeping the puzzle, marks, probed cells and time.
 */
package com.melrevel.rmassabni.blackboxfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The puzzle screen: marking, difficulty, clock, rotation. */
public class PlayTest extends GameTestSupport {

    @Test
    public void tapOnInnerCellTogglesAMark() {
        MainActivity activity = startMain().get();
        // An inner cell without an atom is used, and a single mark of four does not trigger a
        // check. The atoms label shows marks/atoms.
        int cell = firstCellWithoutAtom(activity);

        tap(activity, cell);
        Cell marked = adapter(activity).getItem(cell);
        assertTrue(marked.atomMark);
        assertTrue(marked.drawableIds.contains(R.drawable.ic_atom));
        assertTrue(text(activity, R.id.infoview_atoms).endsWith("1/4"));

        tap(activity, cell);
        assertFalse(marked.atomMark);
        assertFalse(marked.drawableIds.contains(R.drawable.ic_atom));
        assertTrue(text(activity, R.id.infoview_atoms).endsWith("0/4"));
    }

    @Test
    public void tapOnAtomsLabelSwitchesDifficulty() {
        MainActivity activity = startMain().get();
        int[] firstPuzzle = adapter(activity).atoms;
        tap(activity, firstCellWithoutAtom(activity));

        // A click on the atoms label switches difficulty. It deals a new 5-atom puzzle, clears the
        // marks and stores the count in the app's preferences. A second click goes back to 4.
        activity.findViewById(R.id.infoview_atoms).performClick();
        idle();
        assertEquals(5, adapter(activity).atoms.length);
        assertNotEquals(firstPuzzle, adapter(activity).atoms);
        assertTrue(text(activity, R.id.infoview_atoms).endsWith("0/5"));
        assertEquals(5, gamePrefs().getInt(MainActivity.DK_ATOM_COUNT, 0));

        activity.findViewById(R.id.infoview_atoms).performClick();
        idle();
        assertEquals(4, adapter(activity).atoms.length);
        assertTrue(text(activity, R.id.infoview_atoms).endsWith("0/4"));
    }

    @Test
    public void clockStopsWhilePausedAndGoesOnAfter() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        // Waits up to five real seconds for the clock to leave 00:00. It must then read between
        // 00:01 and 00:09.
        String counting = waitForClockAfter(activity, "00:00");
        assertTrue(counting, counting.matches("00:0[1-9]"));

        // While paused, the shown time must stay the same for 1.5 seconds of real time.
        controller.pause();
        idle();
        String paused = text(activity, R.id.infoview_time);
        sleep(1500);
        idle();
        assertEquals(paused, text(activity, R.id.infoview_time));

        controller.resume();
        String resumed = waitForClockAfter(activity, paused);
        // After resuming, counting goes on from the paused second. For example, 00:03 is followed
        // by 00:04, not by a value that includes the time spent paused.
        assertEquals(String.format("00:%02d", Integer.parseInt(paused.substring(3)) + 1), resumed);
    }

    @Test
    public void rotationKeepsTheGame() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        int[] atoms = adapter(activity).atoms;
        int mark = firstCellWithoutAtom(activity);
        tap(activity, mark);
        // Cell 1 is on the top border, so this tap fires a ray and changes the ray count.
        tap(activity, 1);
        String rays = text(activity, R.id.infoview_rays);
        String time = waitForClockAfter(activity, "00:00");

        // Recreating the activity stands in for a rotation. The new instance must bring back the
        // atoms, the mark, the probed border cell, the counters and the clock.
        controller.recreate();
        idle();
        MainActivity rotated = controller.get();
        assertNotEquals(activity, rotated);
        CellAdapter adapter = adapter(rotated);
        assertEquals(atoms, adapter.atoms);
        assertTrue(adapter.getItem(mark).atomMark);
        assertTrue(adapter.getItem(mark).cellView.cell.drawableIds.contains(R.drawable.ic_atom));
        assertTrue(adapter.getItem(1).probed);
        assertEquals(rays, text(rotated, R.id.infoview_rays));
        assertTrue(text(rotated, R.id.infoview_atoms).endsWith("1/4"));
        String later = waitForClockAfter(rotated, text(rotated, R.id.infoview_time));
        // Plain string comparison works because the clock is fixed-width mm:ss.
        assertTrue(later + " follows " + time, later.compareTo(time) > 0);
    }

    /**
     * Returns the first cell from 11 upward that is neither an atom nor a border cell.
     */
    private static int firstCellWithoutAtom(MainActivity activity) {
        CellAdapter adapter = adapter(activity);
        int cell = 11;
        while (adapter.getItem(cell).atom || adapter.getItem(cell).border) {
            cell++;
        }
        return cell;
    }
}
