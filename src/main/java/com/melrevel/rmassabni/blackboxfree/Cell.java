/*
 * Holds the state of one grid square: its position, whether it is a corner or border square,
 * hidden and player-marked atom flags, probe results, and the color and drawable ids CellView
 * stacks to draw it.
 */
package com.melrevel.rmassabni.blackboxfree;

import java.io.Serializable;
import java.util.ArrayList;

public class Cell implements Serializable {
    public int solidColorId;
    public ArrayList<Integer> drawableIds;
    public transient CellView cellView;

    public int row;
    public int col;

    public boolean border;
    public boolean corner;

    public boolean atom;
    public boolean atomMark;
    public boolean probed;
    public boolean hit;
    public boolean reflection;

    public int number = 0;


    public Cell() {
        reset();
    }

    public void reset() {
        row = -1;
        col = -1;

        border = false;
        corner = false;

        atom = false;
        atomMark = false;

        probed = false;
        hit = false;
        reflection = false;

        number = 0;
        solidColorId = R.color.grid_lines;
        drawableIds = new ArrayList<>();
    }

    /**
     * Returns the player's mark when isUserAtom is true, otherwise the hidden atom, so a probe can
     * run against either layout.
     */
    public boolean isAtom(boolean isUserAtom) {
        if (isUserAtom) {
            return (atomMark);
        } else {
            return (atom);
        }
    }

}
