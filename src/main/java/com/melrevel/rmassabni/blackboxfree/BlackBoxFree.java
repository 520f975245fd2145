package com.melrevel.rmassabni.blackboxfree;

import android.app.Activity;
import android.app.Application;

/**
 * The application; remembers which activity is in front, so that delayed work such as
 * MainActivity's hint knows whether its screen is still shown.
 */
public class BlackBoxFree extends Application {
    private Activity currentActivity;

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
}
