package com.melrevel.rmassabni.blackboxfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's screens: tells the application which activity is in front, and stores the
 * cached high scores and played games whenever a screen is left.
 */
public class MyBaseActivity extends ActionBarActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((BlackBoxFree) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        BlackBoxFree app = (BlackBoxFree) getApplicationContext();
        if (app.getCurrentActivity() == this) {
            app.setCurrentActivity(null);
        }
        SharedPreferences prefs = getSharedPreferences(MainActivity.BLACK_BOX_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        HighscoresActivity.writeHighScores(prefs);
        MainActivity.writePreviouslyPlayedGames(prefs);
        super.onPause();
    }
}
