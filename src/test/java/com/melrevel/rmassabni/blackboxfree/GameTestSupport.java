package com.melrevel.rmassabni.blackboxfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the screen tests; each test starts as a freshly installed app. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestSupport {
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** The caches in static fields outlive a test in Robolectric's sandbox: clear them. */
    @Before
    public void forgetCachedLists() throws Exception {
        setStatic(MainActivity.class, "prevPlayedGames", null);
        setStatic(HighscoresActivity.class, "highScoresEasy", null);
        setStatic(HighscoresActivity.class, "highScoresHard", null);
        setStatic(HighscoresActivity.class, "easyModified", false);
        setStatic(HighscoresActivity.class, "hardModified", false);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Leaves the screen in front: a paused activity stops its clock, and its pending hint finds no
     * screen to show on, so neither reaches a later test.
     */
    @After
    public void leaveTheApp() {
        Activity current = ((BlackBoxFree) RuntimeEnvironment.getApplication()).getCurrentActivity();
        for (ActivityController<?> controller : started) {
            if (controller.get() == current) {
                controller.pause();
            }
        }
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        started.add(controller);
        return controller;
    }

    ActivityController<MainActivity> startMain() {
        return start(MainActivity.class, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own preferences, where scores, played games and the atom count are stored. */
    static SharedPreferences gamePrefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(MainActivity.BLACK_BOX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    static GridView grid(MainActivity activity) {
        return (GridView) activity.findViewById(R.id.gridview);
    }

    static CellAdapter adapter(MainActivity activity) {
        return (CellAdapter) grid(activity).getAdapter();
    }

    static void tap(MainActivity activity, int position) {
        CellView view = adapter(activity).getItem(position).cellView;
        grid(activity).performItemClick(view, position, 0);
        idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Replaces the hidden atoms of the current puzzle with the given interior cells. */
    static void placeAtoms(MainActivity activity, int... positions) {
        CellAdapter adapter = adapter(activity);
        for (int position : adapter.atoms) {
            adapter.getItem(position).atom = false;
        }
        for (int position : positions) {
            adapter.getItem(position).atom = true;
        }
        adapter.atoms = positions;
    }

    /** Waits, in real time, for the game clock to show something other than the given text. */
    static String waitForClockAfter(MainActivity activity, String shown) {
        long end = System.currentTimeMillis() + 5000;
        String now = text(activity, R.id.infoview_time);
        while (now.equals(shown) && System.currentTimeMillis() < end) {
            sleep(50);
            idle();
            now = text(activity, R.id.infoview_time);
        }
        return now;
    }

    /** A quick swipe across the grid, as a finger flings it. */
    static void fling(MainActivity activity) {
        GridView grid = grid(activity);
        long down = SystemClock.uptimeMillis();
        float[] xs = {40, 80, 160, 240};
        for (int step = 0; step < xs.length; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + step * 10, action, xs[step], 100, 0);
            grid.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
