/*
 * Fires a ray from top border cell 4 into a new CellAdapter holding chosen atoms. It checks
 * probe's result, which is the exit cell or null for a hit, along with the cells probe adds to the
 * path list.
 */
package com.melrevel.rmassabni.blackboxfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** CellAdapter.probe: the path of a ray fired from the top border cell 4 (row 0, column 4). */
public class RayRulesTest extends GameTestSupport {

    @Test
    public void atomStraightAheadIsAHit() {
        ArrayList<Integer> path = new ArrayList<>();
        // The ray goes straight down column 4 and stops on the atom at 34. The atom's own cell is
        // the last one in the path.
        assertNull(fire(path, 34));
        assertEquals(List.of(4, 14, 24, 34), path);
    }

    @Test
    public void atomDiagonallyAheadTurnsTheRayAway() {
        ArrayList<Integer> path = new ArrayList<>();
        // An atom at 35, diagonally ahead of 24, turns the ray left along row 2 until it leaves at
        // border cell 20.
        assertEquals(Integer.valueOf(20), fire(path, 35));
        assertEquals(List.of(4, 14, 24, 23, 22, 21, 20), path);
    }

    @Test
    public void atomDiagonallyBesideTheEntryReflects() {
        ArrayList<Integer> path = new ArrayList<>();
        // An atom at 15, diagonally beside entry cell 14, sends the ray straight back out of 4
        // before it moves.
        assertEquals(Integer.valueOf(4), fire(path, 15));
        assertEquals(List.of(4), path);
    }

    @Test
    public void atomsOnBothDiagonalsSendTheRayBack() {
        ArrayList<Integer> path = new ArrayList<>();
        // Atoms on both diagonals ahead of 24 reverse the ray, and it retraces its path to 4.
        assertEquals(Integer.valueOf(4), fire(path, 33, 35));
        assertEquals(List.of(4, 14, 24, 14, 4), path);
    }

    @Test
    public void rayWithNothingInItsWayPassesThrough() {
        ArrayList<Integer> path = new ArrayList<>();
        CellAdapter adapter = new CellAdapter(RuntimeEnvironment.getApplication());
        // The atom at 38 is off column 4, so the ray exits at bottom border cell 94. The exit cell
        // is marked as probed.
        adapter.getItem(38).atom = true;
        assertEquals(Integer.valueOf(94), adapter.probe(4, path));
        assertEquals(List.of(4, 14, 24, 34, 44, 54, 64, 74, 84, 94), path);
        assertTrue(adapter.getItem(94).probed);
    }

    /**
     * Creates an adapter, sets the given cells as atoms, and fires from cell 4.
     */
    private static Integer fire(ArrayList<Integer> path, int... atoms) {
        CellAdapter adapter = new CellAdapter(RuntimeEnvironment.getApplication());
        for (int atom : atoms) {
            adapter.getItem(atom).atom = true;
        }
        return adapter.probe(4, path);
    }
}
