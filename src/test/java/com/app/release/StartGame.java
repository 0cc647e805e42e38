/*
 * Launches MainGameActivity through a full Robolectric setup with the landscape qualifier and
 * prints, without asserting, the application class and the requested orientation. It then prints
 * the whole view tree from the decor view down, with ids and sizes, and the calls GameNativeRecord
 * recorded. print recurses through ViewGroups, and idName falls back to the numeric id when no
 * resource name can be found.
 */
package com.app.release;

import android.view.View;
import android.view.ViewGroup;

import com.callenia.main.MainGameActivity;

import org.cocos2dx.lib.GameNativeRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Starts the app (FishApplication) and its launcher MainGameActivity under Robolectric and prints what
 * the screen holds. Run: mvn -q test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartGame {
    @Test
    public void start() {
        MainGameActivity game = Robolectric.buildActivity(MainGameActivity.class).setup().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("activity:    " + game.getClass().getName() + " (requested orientation "
                + game.getRequestedOrientation() + ", sensorLandscape = 6)");
        System.out.println("screen:");
        print(game.getWindow().getDecorView(), "  ");
        System.out.println("calls into the game library: " + Arrays.toString(GameNativeRecord.calls()));
    }

    private static void print(View view, String indent) {
        // Unlike the chat helper, this prints every view, with or without an id, with its laid-out
        // width and height.
        String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for an id
        // that is not in the app's resources, such as one generated at runtime; in that case the
        // raw int is printed.
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
