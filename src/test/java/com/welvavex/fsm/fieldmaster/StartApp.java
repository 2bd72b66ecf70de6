/*
 * Runs the app's launch path under Robolectric against a local StubServer and prints what the
 * first screens show. It resolves the launcher intent from the package manager, builds and sets up
 * that activity, prints its title and visible text, and lets the main looper run for two seconds.
 * It then follows whichever activity that screen started, for two screens at most. print walks the
 * decor view tree depth first.
 */
package com.welvavex.fsm.fieldmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import stubserver.StubServer;

/**
 * The host's part of the start command (README): starts the stand-in server, launches the app
 * through the manifest's launcher and prints what each screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity is built, so requests made while the first screen sets up
        // find it listening.
        StubServer server = new StubServer(Paths.get(StubServer.DEFAULT_SEED), StubServer.DEFAULT_PORT);
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The loop also ends early when a screen started nothing, because getNextStartedActivity
        // then returns null.
        for (int screen = 0; screen < 2 && intent != null; screen++) {
            // The activity class is loaded by name from the intent's component. setup() drives
            // create, start and resume, so the layout is inflated before it is printed.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
            // Two seconds of simulated main-looper time let posted and delayed work run, so a
            // screen that moves on after a timer has started its successor before it is looked up.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        server.stop();
    }

    private static void print(View view) {
        // An invisible or gone view hides its children too, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit texts are TextViews as well, so their labels and contents print too;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
