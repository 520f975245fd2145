/*
 * Shows the rules layout; its base class records it as the front screen and saves cached lists
 * when it is left.
 */
package com.melrevel.rmassabni.blackboxfree;

import android.os.Bundle;

/**
 * Shows the rules of the game.
 */
public class HelpActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
