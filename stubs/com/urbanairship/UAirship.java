/*
 * Stand-in for the Airship SDK, whose push service can't be had here: it keeps what the app starts it with, so
 * that pushes handed to it can be shown.
 */
package com.urbanairship;

import android.app.Application;

public final class UAirship {
    private static Application application;
    private static int notificationIcon;

    private UAirship() {
    }

    public static synchronized void takeOff(Application app, int icon) {
        application = app;
        notificationIcon = icon;
    }

    /** The application Airship was started with, or null before takeOff. */
    public static synchronized Application getApplication() {
        return application;
    }

    public static synchronized int getNotificationIcon() {
        return notificationIcon;
    }
}
