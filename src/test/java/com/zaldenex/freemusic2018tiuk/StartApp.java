package com.zaldenex.freemusic2018tiuk;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app from its launcher under Robolectric, as a user would, and prints what the home
 * screen shows and what the screen opened from it shows (-Dscreen=N picks the Nth, from 0). Not
 * part of the test suite: run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.setUp(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== Home screen: " + home.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + i + ". " + list.getItemAtPosition(i));
        }
        Class<?> chosen = HomeActivity.SCREENS[Integer.getInteger("screen", 0)];
        android.app.Activity screen = Host.openFromHome(chosen.asSubclass(android.app.Activity.class)).get();
        System.out.println("== Opened: " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
    }

    /** Prints the shown texts, the rows of a list marked with "|". */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            String inner = view instanceof RecyclerView ? indent + "| " : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), inner);
            }
        }
    }
}
