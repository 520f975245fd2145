/*
 * Builds the square board of cells shown in a grid view and traces probes through it. reset
 * creates the cells and sorts them into corners, border and interior, and generateRandomAtoms
 * hides atoms in interior cells. probe walks a ray in from a border cell and records its path, and
 * the add...SolutionPath methods store that path under a key in either the real or the player's
 * map. showSolutionPaths then turns each stored path into drawable layers on the CellViews that
 * getView bound to the cells. setContext must restore the transient context after deserialization
 * before views are built.
 */
package com.melrevel.rmassabni.blackboxfree;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CellAdapter extends BaseAdapter implements Serializable {
    private transient Context mContext;
    /**
     * Row-major board: position = row * gridColumnCount + col.
     */
    private Cell[] data;
    private int cellWidth;
    private int orientation;
    private int gridWidth;
    /**
     * Running counts that number hit, reflection and through paths for their map keys.
     */
    private int hCtr;
    private int rCtr;
    private int dCtr;
    /**
     * Paths traced against the hidden atoms, keyed like h1, r2 or d3; altSolution holds the same
     * kind of paths traced against the player's marks.
     */
    private HashMap<String, ArrayList<Integer>> solution = new HashMap<>();
    private HashMap<String, ArrayList<Integer>> altSolution = new HashMap<>();
    /**
     * Positions chosen by the last generateRandomAtoms call, or null after reset.
     */
    public int[] atoms;

    /**
     * Read once when the adapter is created; below, n stands for this value and the board is n by
     * n.
     */
    private int gridColumnCount = MainActivity.gridColumnCount;


    public CellAdapter(Context c) {
        mContext = c;
        data = new Cell[gridColumnCount * gridColumnCount];
        reset();
    }

    public void reset() {
        for (int ctr = 0; ctr < data.length; ctr++) {
            Cell cellItem = new Cell();
            cellItem.col = ctr % gridColumnCount;
            cellItem.row = ctr / gridColumnCount;

            // Corners are (0,0), (n-1,n-1), and the two squares where |col-row| equals n-1, that
            // is (0,n-1) and (n-1,0); with n = 10 they are positions 0, 99, 9 and 90.
            cellItem.corner = (cellItem.col == cellItem.row && cellItem.col == 0)
                    || (cellItem.col == cellItem.row && cellItem.col == gridColumnCount - 1)
                    || (Math.abs(cellItem.col - cellItem.row) == gridColumnCount - 1);
            // Border cells are the edge squares that are not corners; all others are interior.
            // Corners keep the grid_lines color set by Cell.reset.
            cellItem.border = !(cellItem.corner) & (cellItem.col == 0 || cellItem.row == 0
                    || cellItem.col == gridColumnCount - 1 || cellItem.row == gridColumnCount - 1);


            if(cellItem.border) {
                cellItem.solidColorId = R.color.cell_border_bg;
            } else if (!cellItem.corner) {
                cellItem.solidColorId = R.color.cell_bg;
            }
            data[ctr] = cellItem;
        }

        // Counters restart so the next game's keys begin again at h1, r1 and d1.
        hCtr = 0;
        rCtr = 0;
        dCtr = 0;
        solution.clear();
        altSolution.clear();
        atoms = null;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public void setGridWidth(int gridWidth) {
        this.gridWidth = gridWidth;
    }

    public int getCount() {
        return gridColumnCount * gridColumnCount;
    }

    public Cell getItem(int position) {
        return data[position];
    }

    /**
     * Every item reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    // create a new CellView for each item referenced by the Adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        CellView cellView;
        if (convertView == null) {
            // if it's not recycled, create it; either way it is bound to the cell at position
            cellView = new CellView(mContext);
        } else {
            cellView = (CellView) convertView;
        }
        // The cell and view are linked both ways so showSolutionPaths and the CellView mark
        // methods can reach the view from the cell; a recycled view is rebound to the cell at this
        // position.
        cellView.cell = getItem(position);
        cellView.cell.cellView = cellView;

        // one-time
        if(position <= 1) {
            // get orientation
            orientation = Configuration.ORIENTATION_PORTRAIT;
            cellWidth = 0;

            // Positions 0 and 1 recompute the sizes from the parent's measured width in portrait
            // or height in landscape; any other orientation keeps the previous gridWidth.
            orientation = mContext.getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                gridWidth = parent.getMeasuredWidth();

            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                gridWidth = parent.getMeasuredHeight();

            } else {
                Log.w("orientation", "orientation value = " + orientation);

            }
            // Integer division drops the remainder: a gridWidth of 1005 with 10 columns gives
            // cellWidth 100 and leaves 5 pixels for the last item to turn into padding.
            cellWidth = gridWidth / gridColumnCount;
        }

        // screen specifics
        cellView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellWidth));

        // center the GridView
        if(position == getCount()-1) {
            // Done when the last cell is built, after cellWidth is known; an odd leftover puts the
            // extra pixel on the left, so 5 becomes 3 left and 2 right.
            int availableMargin = gridWidth - (cellWidth * gridColumnCount);
            if(availableMargin > 0) {
                if (availableMargin % 2 == 0) {
                    parent.setPadding(availableMargin / 2, 0, availableMargin / 2, 0);
                } else {
                    parent.setPadding((availableMargin / 2) + 1, 0, availableMargin / 2, 0);
                }
            }

            // center spacer in landscape mode
            if(orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the grid is fixed to gridWidth and the sibling view with id spacer
                // gets one eighth of that width, keeping its height.
                parent.getLayoutParams().width = gridWidth;
                View root = (View) parent.getParent();
                if(root != null) {
                    View spacer = root.findViewById(R.id.spacer);
                    if(spacer != null) {
                        spacer.setLayoutParams(new RelativeLayout.LayoutParams(gridWidth / 8, spacer.getLayoutParams().height));
                    }
                }
            }
        }

        // handle corners
        if (cellView.cell.corner) {
            // Corners are drawn invisible and take no clicks.
            cellView.setBackgroundColor(Color.TRANSPARENT);
            cellView.setPadding(0,0,0,0);
            cellView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            cellView.setClickable(false);
        } else {
            // Other cells show a one-pixel grid_lines frame around layers rebuilt from the cell's
            // stored color and drawable ids.
            cellView.setBackgroundColor(mContext.getResources().getColor(R.color.grid_lines));
            cellView.setPadding(1, 1, 1, 1);
            cellView.drawLayers();
        }

        return cellView;
    }

    public Integer probe(int startPos, ArrayList<Integer> path) {
        return probe(startPos, path, false);
    }

    /**
     * Traces a ray entering at border cell startPos and appends each visited position to path.
     * Returns null for a hit, with the atom's position as the last path entry; otherwise returns
     * the border cell where the ray leaves, which is startPos for a reflection. isUserInput makes
     * the trace test the player's marks instead of the hidden atoms. startPos must be a border
     * cell so an inward direction can be chosen.
     */
    public Integer probe(int startPos, ArrayList<Integer> path, boolean isUserInput) {
        path.add(startPos);
        int cellpos = startPos;
        Cell currCell = getItem(cellpos);
        int dpos = 0;
        int lpos = 0;
        int rpos = 0;

        // dpos points inward from the entry edge: +n from the top row, -n from the bottom row, +1
        // from the left column, -1 from the right column.
        if(currCell.row == 0) {
            dpos = gridColumnCount;
        } else if(currCell.row == (gridColumnCount - 1)) {
            dpos = -gridColumnCount;
        } else if(currCell.col == 0) {
            dpos = 1;
        } else if(currCell.col == (gridColumnCount - 1)) {
            dpos = -1;
        }

        while(!getItem(cellpos + dpos).isAtom(isUserInput)) {
            // lpos and rpos are the two steps across dpos, so cellpos+dpos+lpos and
            // cellpos+dpos+rpos are the squares diagonally ahead of the ray.
            if(dpos == gridColumnCount) {                   // north
                lpos = -1;
                rpos = 1;

            } else if(dpos == -gridColumnCount) {           // south
                lpos = 1;
                rpos = -1;

            } else if(dpos == 1) {                          // west
                lpos = gridColumnCount;
                rpos = -gridColumnCount;

            } else if(dpos == -1) {                         // east
                lpos = -gridColumnCount;
                rpos = gridColumnCount;

            }

            // Inside the loop only the entry cell can be a border cell, since reaching any other
            // border cell returns below, so this catches an atom diagonally beside the entry and
            // reports a reflection at the start.
            if(currCell.border && (getItem(cellpos + dpos + lpos).isAtom(isUserInput) || getItem(cellpos + dpos + rpos).isAtom(isUserInput))) { // sweep
                return cellpos;

            } else if(getItem(cellpos + dpos + lpos).isAtom(isUserInput) && getItem(cellpos + dpos + rpos).isAtom(isUserInput)) { // obstacle on both sides
                // Atoms on both diagonals send the ray straight back.
                dpos *= -1;

            } else if(getItem(cellpos + dpos + lpos).isAtom(isUserInput)) { // obstacle on left
                // A single diagonal atom turns the ray away from it: with n = 10, moving +10 from
                // 13 with an atom at 22 on the left changes dpos to +1, so the ray steps to 14.
                dpos = -lpos;

            } else if(getItem(cellpos + dpos + rpos).isAtom(isUserInput)) { // obstacle on right
                dpos = -rpos;

            }
            cellpos += dpos;
            path.add(cellpos);
            currCell = getItem(cellpos);
            // Any border cell reached ends the trace as the exit.
            if(currCell.border) {
                currCell.probed = true;
                return cellpos;
            }
        }
        // The loop ended because the next cell holds an atom, so that cell closes the path and
        // null signals a hit.
        path.add(cellpos + dpos);
        return null;
    }

    public int addHitSolutionPath(ArrayList<Integer> path) {
        return addHitSolutionPath(path, false);
    }

    /**
     * Each hit path takes the next key h1, h2 and so on, and that number is returned.
     */
    public int addHitSolutionPath(ArrayList<Integer> path, boolean isUserInput) {
        hCtr++;
        addSolutionPath(path, "h" + hCtr, isUserInput);
        return hCtr;
    }

    public int addReflectSolutionPath(ArrayList<Integer> path) {
        return addReflectSolutionPath(path, false);
    }

    public int addReflectSolutionPath(ArrayList<Integer> path, boolean isUserInput) {
        rCtr++;
        addSolutionPath(path, "r" + rCtr, isUserInput);
        return rCtr;
    }

    /**
     * This overload advances dCtr; the three-argument one keys the path with mcolor as given and
     * leaves dCtr unchanged.
     */
    public int addThroughSolutionPath(ArrayList<Integer> path) {
        dCtr++;
        return addThroughSolutionPath(path, false, dCtr);
    }

    public int addThroughSolutionPath(ArrayList<Integer> path, boolean isUserInput, int mcolor) {
        addSolutionPath(path, "d" + mcolor, isUserInput);
        return mcolor;
    }

    /**
     * User paths go to altSolution and the rest to solution; a key already present has its path
     * replaced.
     */
    private void addSolutionPath(ArrayList<Integer> path, String color, boolean isUserInput) {
        if(isUserInput) {
            altSolution.put(color, path);
        } else {
            solution.put(color, path);
        }
    }

    /**
     * Replaces the atoms array but does not clear atom flags from earlier calls, so it expects a
     * freshly reset board. Positions are redrawn until one is interior and not yet an atom, so
     * count must not exceed the (n-2)^2 interior cells for the loop to end.
     */
    public void generateRandomAtoms(int count) {
        atoms = new int[count];
        for(int ctr = 0; ctr < count; ctr++) {
            int cellpos = (int)(Math.random() * gridColumnCount * gridColumnCount);
            while((getItem(cellpos).border || getItem(cellpos).corner || getItem(cellpos).atom)) {
                cellpos = (int)(Math.random() * gridColumnCount * gridColumnCount);
            }
            getItem(cellpos).atom = true;
            atoms[ctr] = cellpos;
        }
    }

    public void showSolutionPaths() {
        showSolutionPaths(false);
    }

    /**
     * For each stored path, slides a window ppos, pos, i over consecutive positions and layers a
     * segment drawable onto the middle cell pos, so the first and last positions get none. The
     * drawable is found by name in R.drawable; a name with no field is printed and skipped. Each
     * cell's cellView must already be bound by getView.
     */
    public void showSolutionPaths(boolean showUserSolution) {
        R.drawable ic = new R.drawable();
        Class<R.drawable> drawableClass = R.drawable.class;

        int direction;
        int turn;
        HashMap<String, ArrayList<Integer>> actualSolution = showUserSolution ? altSolution : solution;
        for(String s: actualSolution.keySet()) {
            ArrayList<Integer> cpath = actualSolution.get(s);
            int ppos = -1;
            int pos = -1;
            for(Integer i: cpath) {
                if(ppos == -1) { ppos = i; continue; }
                if(pos == -1) { pos = i; continue; }
                // compute direction and turn
                direction = ppos - pos;
                turn = i - pos;
                String id;

                // id of initial segment
                if(s.startsWith("d")) {
                    // Through paths put their number in the name ("d3" gives "ic_3_"); hit and
                    // reflection paths put their letter ("h2" gives "ic_h_").
                    id = "ic_" + s.substring(1) + "_";
                } else {
                    id = "ic_" + s.substring(0,1) + "_";
                }
                // chord is the distance between the cells before and after pos: 2 is a straight
                // horizontal run, 2n a straight vertical one, 0 means the ray turned back at pos,
                // and any other value is a bend.
                int chord = Math.abs(i- ppos);
                // id of finishing segment
                if(chord == 2) {
                    id += "h";
                    // horizontal
                } else if(chord == 2 * gridColumnCount) {
                    id += "v";
                    // vertical
                } else {
                    // corner
                    if(chord == 0) {
                        // direction = ppos - pos tells which side the ray came from, which picks
                        // the end-cap piece.
                        if(direction == 1) {
                            id += "cl";
                        } else if(direction == -1) {
                            id += "cr";
                        } else if(direction == gridColumnCount) {
                            id += "cu";
                        } else if(direction == -gridColumnCount) {
                            id += "cd";
                        }
                    } else {
                        // A bend is named by the two neighbours it joins: with n = 10 the path 3,
                        // 13, 14 gives direction -10 and turn 1, so the piece is ll.
                        if(
                            (
                                (direction == gridColumnCount && turn == 1)
                                    || (direction == 1 && turn == gridColumnCount)
                            )) {
                            id += "ul";
                        } else if(
                            (
                                (direction == -1 && turn == gridColumnCount)
                                    || (direction == gridColumnCount&& turn == -1)
                            )) {
                            id += "ur";
                        } else if(
                            (
                                (direction == -gridColumnCount && turn == -1)
                                    || (direction == -1 && turn == -gridColumnCount)
                            )) {
                            id += "lr";
                        } else if(
                            (
                                (direction == 1 && turn == -gridColumnCount)
                                    || (direction == -gridColumnCount && turn == 1)
                            )) {
                            id += "ll";
                        }
                    }
                }

                try {
                    getItem(pos).cellView.addDrawableLayer(drawableClass.getField(id).getInt(ic));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                // A turn-back (i equal to ppos) ends drawing for this path; otherwise the window
                // moves one step.
                if(i == ppos) {
                    break;
                } else {
                    ppos = pos;
                    pos = i;
                }
            }
        }
    }

    /**
     * The context is transient, so after deserialization it is absent until this sets it again;
     * getView needs it.
     */
    public void setContext(Context c) {
        mContext = c;
    }
}
