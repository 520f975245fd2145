/*
 * Runs the main screen of a hidden-atom deduction puzzle on a 10 by 10 grid. Tapping a border cell
 * fires a ray through CellAdapter and adds to a penalty score, and tapping an inner cell toggles a
 * guessed atom. Once the guess count matches the atom count, checkSolution scores it and records a
 * played day. A one-second Timer drives the clock shown on screen. A static list of day stamps,
 * cached from shared preferences, limits how many puzzles can be started, and the grid click
 * handler checks this limit before any other action.
 */
package com.melrevel.rmassabni.blackboxfree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends MyBaseActivity implements GestureDetector.OnGestureListener {

    /**
     * Name of the private preferences file that holds the atom count, the played-games list and
     * the scores passed to HighscoresActivity.
     */
    public static final String BLACK_BOX_SHARED_PREFERENCES
            = "net.rmsbn.blackboxsharedpreferences";
    public static final String DK_ATOM_COUNT = "net.rmsbn.blackbox.ATOM_COUNT";
    public static final String DK_PLAYED_GAMES = "net.rmsbn.blackbox.PLAYED_GAMES";
    /**
     * The grid is square, so it has 10 * 10 = 100 cells, and checkSolution walks every position of
     * it.
     */
    public static final int gridColumnCount = 10;
    /**
     * Most day stamps kept in prevPlayedGames; canPlayNewGame blocks play once this many exist and
     * the oldest is from today.
     */
    public static final int freeGamesCount = 6;

    /**
     * Static and lazily loaded, so all instances in the process share one list; addPlayedGame
     * changes only this copy, and it reaches storage only through writePreviouslyPlayedGames.
     */
    private static ArrayList<Integer> prevPlayedGames;

    private static final String CELL_ADAPTER = "celladapter";
    private static final String ATOM_COUNT = "atomcount";
    private static final String USER_ATOMS = "useratoms";
    private static final String PENALTY = "penalty";
    private static final String MIN = "min";
    private static final String SEC = "sec";
    private static final String PUZZLE_DONE = "puzzledone";
    private static final String SEPARATOR = "_";

    private CellAdapter cellAdapter;
    private int atomCount = 0;
    private ArrayList<Integer> userAtoms = new ArrayList<Integer>();
    /**
     * Raised by 1 for each hit or reflection and by 2 for each ray that exits elsewhere; passed to
     * the score on a correct answer.
     */
    private int penalty;
    private short min = 0;
    private short sec = 0;
    private Timer timer;
    private Timer hintTimer;
    private boolean puzzleDone = false;

    private GestureDetectorCompat mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On restore the adapter comes back without a Context, so setContext must run before
        // loadGrid hands it to the GridView.
        if (savedInstanceState != null) {
            // load instance data
            cellAdapter = (CellAdapter) savedInstanceState.getSerializable(CELL_ADAPTER);
            cellAdapter.setContext(this);
            atomCount = savedInstanceState.getInt(ATOM_COUNT);
            userAtoms = savedInstanceState.getIntegerArrayList(USER_ATOMS);
            penalty = savedInstanceState.getInt(PENALTY);
            min = savedInstanceState.getShort(MIN);
            sec = savedInstanceState.getShort(SEC);
            puzzleDone = savedInstanceState.getBoolean(PUZZLE_DONE);

            loadGrid();
            // The timer is restarted only for an unfinished puzzle that is still allowed; onResume
            // also calls startTimer, but startTimer cancels the previous Timer, so only one clock
            // ticks.
            if (!puzzleDone && canPlayNewGame()) {
                startTimer();
            }
            updateRaysLabel();
            // The label view holds its layout text after recreation, so it is rebuilt from the
            // resource template for the current atom count.
            updateUserAtomsCountLabel(true);
        } else {
            // new game
            newPuzzle();
        }

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Instantiate the gesture detector with this activity
        // as the GestureDetector.OnGestureListener
        this.mDetector = new GestureDetectorCompat(this,this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // save instance data
        outState.putSerializable(CELL_ADAPTER, cellAdapter);
        outState.putInt(ATOM_COUNT, atomCount);
        outState.putIntegerArrayList(USER_ATOMS, userAtoms);
        outState.putInt(PENALTY, penalty);
        outState.putShort(MIN, min);
        outState.putShort(SEC, sec);
        outState.putBoolean(PUZZLE_DONE, puzzleDone);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the clock while the screen is in the background, so paused time is not counted.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!puzzleDone && canPlayNewGame()) {
            startTimer();
        }
    }

    /**
     * Reuses the adapter if it exists, clearing its state; otherwise creates it. When the free
     * limit is reached no atoms are generated and the dialog is shown instead.
     */
    private void newPuzzle() {
        if (cellAdapter != null) {
            puzzleDone = false;
            cellAdapter.reset();
        } else {
            cellAdapter = new CellAdapter(this);
        }

        // load grid and add actions
        loadGrid();

        if (canPlayNewGame()) {
            loadPuzzle();
        } else {
            FullVersionDialogFragment dialog = new FullVersionDialogFragment();
            dialog.show(getSupportFragmentManager(), "full_version");
        }
    }

    /**
     * Loads the cache from a string of integers joined by "_" only on the first call; later calls
     * return the same list object, so callers mutate the shared cache.
     */
    private static ArrayList<Integer> getPreviouslyPlayedGames(SharedPreferences prefs) {
        if (prevPlayedGames == null) {
            prevPlayedGames = new ArrayList<Integer>();
            String pg = prefs.getString(DK_PLAYED_GAMES, "");
            if (pg != "") {
                String[] pgs = pg.split(SEPARATOR);
                for (String dateS : pgs) {
                    prevPlayedGames.add(Integer.valueOf(dateS));
                }
            }
        }
        return prevPlayedGames;
    }

    /**
     * Joins the list with "_" and drops the trailing separator, so [a, b] becomes "a_b_" then
     * "a_b". An empty list writes nothing and leaves the stored value as it was.
     */
    public static void writePreviouslyPlayedGames(SharedPreferences prefs) {
        String s = "";
        ArrayList<Integer> pgs = getPreviouslyPlayedGames(prefs);
        if (pgs.size() > 0) {
            for (Integer n : pgs) {
                s = s + n + SEPARATOR;
            }
            s = s.substring(0, s.length() - SEPARATOR.length());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DK_PLAYED_GAMES, s);
            editor.commit();
        }
    }

    private void addPlayedGame() {
        ArrayList<Integer> pgs = getPreviouslyPlayedGames(getPreferences());

        Calendar cal = Calendar.getInstance();
        // Packs the day into one int. MONTH runs 0 to 11, so MONTH * 16 + DAY is at most 11 * 16 +
        // 31 = 207, below 512, and later days always give larger values; for example, month index
        // 2 and day 5 add 32 + 5 = 37 to the year part.
        int date = cal.get(Calendar.YEAR) * 512 + cal.get(Calendar.MONTH)  * 16 +  cal.get(Calendar.DAY_OF_MONTH);

        pgs.add(date);

        // Keeps only the newest freeGamesCount stamps by dropping the oldest at index 0.
        if (pgs.size() > freeGamesCount) {
            pgs.remove(0);
        }
    }

    private boolean canPlayNewGame() {
        ArrayList<Integer> pgs = getPreviouslyPlayedGames(getPreferences());

        boolean canPlay;
        // With six stamps stored, a new game is allowed only when the oldest is from an earlier
        // day, so six games finished on one day block play until the next day.
        if (pgs.size() < freeGamesCount) {
            canPlay = true;
        } else {
            Calendar cal = Calendar.getInstance();
            int date = cal.get(Calendar.YEAR) * 512 + cal.get(Calendar.MONTH)  * 16 +  cal.get(Calendar.DAY_OF_MONTH);
            canPlay = (pgs.get(0) < date);
        }
        return canPlay;
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(BLACK_BOX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_highscores) {
            startActivity(new Intent(this, HighscoresActivity.class));
            return true;
        } else if (id == R.id.action_help) {
            startActivity(new Intent(this, HelpActivity.class));
            return true;
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* LOGIC -----------------------------------------------------------------*/

    private void onBorderCellClick(CellView cellView, int position) {
        // Each border cell is probed at most once, so repeated taps add no penalty.
        if (!cellView.cell.probed) {
            cellView.cell.probed = true;
            ArrayList<Integer> path = new ArrayList<Integer>();
            // probe returns null for a hit, the entry position for a reflection, or the exit
            // position; path is filled with the cells the ray crossed.
            Integer outPosition = cellAdapter.probe(position, path);
            if (outPosition == null) {
                penalty++;
                cellAdapter.addHitSolutionPath(path);
                cellView.setHitImage();
            } else if (outPosition == position) {
                penalty++;
                cellAdapter.addReflectSolutionPath(path);
                cellView.setReflectionImage();
            } else {
                penalty += 2;
                // Both the entry and the exit cell show the same number returned by the adapter,
                // so the player can pair them.
                int num = cellAdapter.addThroughSolutionPath(path);
                // update label
                cellView.setNumberImage(num);
                cellAdapter.getItem(outPosition).cellView.setNumberImage(num);
            }
            updateRaysLabel();
        }
    }

    /**
     * Compares the guessed positions with the real atoms. If some are wrong, every border cell is
     * re-probed to decide whether the guess is indistinguishable from the solution. Expects timer
     * to have been started by loadPuzzle or startTimer.
     */
    private void checkSolution() {
        ArrayList<Integer> uAtoms = new ArrayList<Integer>();
        // Works on a copy so removing matches leaves userAtoms intact; what remains afterwards are
        // the wrong guesses.
        uAtoms.addAll(userAtoms);
        timer.cancel();
        int counter = 0;
        ArrayList<Integer> missedAtoms = new ArrayList<Integer>();
        String msg = "";
        for (int atom: cellAdapter.atoms) {
            if (uAtoms.contains(atom)) {
                counter++;
                uAtoms.remove(Integer.valueOf(atom));
            } else {
                // detect missed atoms to mark them later
                missedAtoms.add(atom);
            }
        }
        if (counter < atomCount) {
			// check for indistinguishable cases
			// (if every entry gets the same result when probed, they're indistinguishable)
			boolean indistinguishable = true;
			// Each border cell already probed must give the same kind of result with the third
			// probe argument set to true, and each unprobed one must give the same result with
			// true and with false; any mismatch breaks out.
			for (int pos = 0; pos < gridColumnCount * gridColumnCount; pos++) {
				Cell c = cellAdapter.getItem(pos);
                if (!c.border) {
                    continue;
                }

                ArrayList<Integer> path = new ArrayList<Integer>();
                Integer outPos = cellAdapter.probe(pos, path, true);

                if (c.hit || c.reflection || c.number != 0) {
                    if (outPos == null) {
                        if (c.hit) {
                            cellAdapter.addHitSolutionPath(path, true);
                        } else {
                            indistinguishable = false;
                            break;
                        }
                    } else if (outPos == pos) {
                        if (c.reflection) {
                            cellAdapter.addReflectSolutionPath(path, true);
                        } else {
                            indistinguishable = false;
                            break;
                        }
                    } else {
                        // A through ray matches only if its exit cell carries the same number the
                        // player saw at the entry.
                        if (cellAdapter.getItem(outPos).number == c.number) {
                            cellAdapter.addThroughSolutionPath(path, true, c.number);
                        } else {
                            indistinguishable = false;
                            break;
                        }
                    }
                } else {
                    Integer outPos1 = cellAdapter.probe(pos, new ArrayList<Integer>(), false);
                    if (outPos1 == null) {
                        if (outPos != null) {
                            indistinguishable = false;
                            break;
                        }
                    } else if (outPos1 != outPos) {
                        indistinguishable = false;
                        break;
                    }
                }
            }

            if (indistinguishable) {
                msg = "Correct";
                // The first argument tells HighscoresActivity whether the game was played with 4
                // atoms.
                HighscoresActivity.addScore(atomCount == 4, getPreferences(), penalty, min, sec);
            } else {
                msg = "found " + counter + " out of " + atomCount + " atoms";
                // mark wrong atoms
                for (Integer pos : uAtoms) {
                    cellAdapter.getItem(pos).cellView.markWrongAtom();
                }
                // mark missed atoms
                for (Integer pos : missedAtoms) {
                    cellAdapter.getItem(pos).cellView.markMissedAtom();
                }
            }
        } else if (counter == atomCount) {
            msg = "Correct";
            HighscoresActivity.addScore(atomCount == 4, getPreferences(), penalty, min, sec);
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        // The call without an argument is used only when every atom was found; otherwise the
        // flagged variant is used.
        if (counter == atomCount) {
            cellAdapter.showSolutionPaths();
        } else {
            cellAdapter.showSolutionPaths(true);
        }
        puzzleDone = true;
        // The game counts toward the free limit however it ended.
        addPlayedGame();

        // After 5 seconds, shows the new-game hint only if the puzzle is still finished and this
        // activity is the current one; the task cancels its own Timer after running once.
        hintTimer = new Timer();
        hintTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (puzzleDone) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Activity activity = ((BlackBoxFree) getApplicationContext()).getCurrentActivity();
                            if (activity != null && activity.getClass().getName() == MainActivity.class.getName()) {
                                // level screen is active
                                Toast.makeText(MainActivity.this, getResources().getString(R.string.hint_new_game), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                hintTimer.cancel();
            }
        }, 5000);
    }

    private void onInnerCellClick(CellView cellView, int position) {
        // A tap toggles the mark, and userAtoms is kept in step with the cell flag. The
        // Integer.valueOf call removes by value, not by index.
        if (!cellView.cell.atomMark) {
            // mark as atom
            cellView.markAtom();
            cellView.cell.atomMark = true;
            userAtoms.add(position);
        } else {
            cellView.unmarkAtom();
            cellView.cell.atomMark = false;
            userAtoms.remove(Integer.valueOf(position));
        }

        updateUserAtomsCountLabel();

		// if auto check solution is enabled: check if the correct number of atoms is set
		boolean manual_guess = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(getResources().getString(R.string.pref_key_manual_guess), false);
        // With manual guessing off, the guess is checked as soon as the count matches; otherwise
        // the check waits for a fling.
        if (userAtoms.size() == atomCount && !manual_guess) {
			checkSolution();
        }
    }

    /* UTILS ------------------------------------------------------------------*/

    private void loadGrid() {
        // Does nothing if the layout has no grid view.
        if (findViewById(R.id.gridview) != null) {
            GridView gridView = (GridView) findViewById(R.id.gridview);
            gridView.setNumColumns(gridColumnCount);
            gridView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            gridView.setAdapter(cellAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Order matters: the free limit is checked first, then a tap on a finished
                    // board starts a new puzzle, and only then are border and inner cells handled.
                    // Corner cells are ignored.
                    if (!canPlayNewGame()) {
                        new FullVersionDialogFragment().show(getSupportFragmentManager(), "full_version");
                    } else if (puzzleDone) {
                        newPuzzle();
                    } else {
                        CellView cellView = (CellView) v;
                        if (cellView.cell.border) {
                            onBorderCellClick(cellView, position);
                        } else if (!cellView.cell.corner) {
                            // cell is free in the middle
                            onInnerCellClick(cellView, position);
                        }
                    }
                }
            });

            // add gesture detector
            gridView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mDetector.onTouchEvent(event);
                    // Returning false lets the GridView still handle the touch, so item clicks
                    // keep working while flings are detected.
                    return false;
                }
            });
        }
    }

    private void loadPuzzle() {
        // atomCount is read from preferences only on the first puzzle; after that the current
        // value, possibly set by toggleDifficulty, is kept.
        if (atomCount == 0) {
            int atomCountDefault = getResources().getInteger(R.integer.atom_count_default);
            atomCount = getPreferences().getInt(DK_ATOM_COUNT, atomCountDefault);
        }
        cellAdapter.generateRandomAtoms(atomCount);
        userAtoms = new ArrayList<Integer>();

        // setup atom label in info view bar
        TextView diffView = (TextView) findViewById(R.id.infoview_atoms);
        // Only 4 and 5 atoms have label resources; any other count leaves the label as it is.
        if (atomCount == 4) {
            diffView.setText(getResources().getString(R.string.infoview_atoms_default_easy));
        } else if (atomCount == 5) {
            diffView.setText(getResources().getString(R.string.infoview_atoms_default_hard));
        }

        // set rays/penalty label in info view bar
        penalty = 0;
        View raysView = findViewById(R.id.infoview_rays);
        if (raysView != null) {
            ((TextView) raysView).setText(getResources().getString(R.string.infoview_rays_default));
        }

        // set or reset time label in info view bar
        min = 0;
        sec = 0;
        // The time label is reset only if an earlier clock existed; startTimer then replaces that
        // Timer.
        if (timer != null) {
            timer.cancel();
            TextView timeView = (TextView) findViewById(R.id.infoview_time);
            timeView.setText(getResources().getString(R.string.infoview_time_default));
        }
        startTimer();
    }

    private void startTimer() {
        // A cancelled java.util.Timer cannot schedule again, so a new one is created each time and
        // the old one is stopped to avoid two clocks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the UI thread, so the text view can be changed and min and sec are only
                // updated there.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        sec++;
                        if (sec == 60) {
                            sec = 0;
                            min++;
                            // After 60 minutes the puzzle is replaced by a new one, which resets
                            // min and sec through loadPuzzle.
                            if (min == 60) {
                                newPuzzle();
                            }
                        }
                        TextView timeView = (TextView) findViewById(R.id.infoview_time);
                        timeView.setText(String.format("%02d", min) + ":" + String.format("%02d", sec));
                    }
                });
            }
        }, 1000, 1000);
    }

    public void toggleDifficulty(View view) {
        // Switches 4 to 5 and any other value to 4, saves it, then starts a fresh puzzle with it.
        atomCount = atomCount == 4 ? 5 : 4;

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(MainActivity.DK_ATOM_COUNT, atomCount);
        editor.commit();

        newPuzzle();
    }

    private void updateUserAtomsCountLabel() {
        TextView diffView = (TextView) findViewById(R.id.infoview_atoms);
        char[] label = diffView.getText().toString().toCharArray();
        // Overwrites the third-from-last character of the label with the first digit of the guess
        // count, so a count of 3 writes '3', and a count of 10 or more writes only '1'.
        label[label.length - 3] = Integer.toString(userAtoms.size()).charAt(0);
        diffView.setText(new String(label));
    }

    private void updateUserAtomsCountLabel(boolean loadFromRes) {
        if (loadFromRes) {
            TextView diffView = (TextView) findViewById(R.id.infoview_atoms);
            int labelRes = atomCount == 4 ? R.string.infoview_atoms_default_easy : R.string.infoview_atoms_default_hard;
            char[] label = getResources().getString(labelRes).toCharArray();
            label[label.length - 3] = Integer.toString(userAtoms.size()).charAt(0);
            diffView.setText(new String(label));
        } else {
            updateUserAtomsCountLabel();
        }
    }

    private void updateRaysLabel() {
        View raysView = findViewById(R.id.infoview_rays);
        if (raysView != null) {
            // Keeps the text up to and including the first newline and appends the penalty; with
            // no newline, indexOf returns -1 and the label becomes just the number.
            String label = ((TextView) raysView).getText().toString();
            ((TextView) raysView).setText(label.substring(0, label.indexOf('\n') + 1) + penalty);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A checked puzzle is not checked again, and with the free limit reached none is loaded.
        if (puzzleDone || cellAdapter.atoms == null) {
            return false;
        }
        // With manual guessing off, a full guess was already checked on the last tap, so the fling
        // does nothing.
        if (userAtoms.size() == atomCount) {
            boolean manual_guess = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(getResources().getString(R.string.pref_key_manual_guess), false);
            if (manual_guess) {
                checkSolution();
            }
        } else {
            String msg = "";
            // The message is singular only when one atom is missing; for example, 2 missing gives
            // "Still missing 2 atoms".
            int diff = Math.abs(userAtoms.size() - atomCount);
            if (userAtoms.size() < atomCount) {
                msg = "Still missing " + diff + " atom";
                if (diff > 1) {
                    msg += "s";
                }
            } else {
                msg = "Too many atoms";
            }
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
