package com.belsalin.hbydt;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsalin.hbydt.activity.login.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): Robolectric is the host. It creates YdtApplication, launches the
 * launcher activity, follows the screens it opens and prints the screen reached and its texts.
 * Not a test: surefire runs it only when named, `mvn test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp extends AppTestBase {
    @Test
    public void launch() throws Exception {
        Activity screen = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        System.out.println("started: " + screen.getClass().getName());
        for (int i = 0; i < 3; i++) {
            Intent next;
            try {
                next = nextStarted(screen);
            } catch (AssertionError timeout) {
                break;
            }
            screen = start(next);
            System.out.println("reached: " + screen.getClass().getName());
            View startButton = screen.findViewById(R.id.start_btn);
            if (startButton != null) {
                // the introduction of a first start: its last page's button goes on
                startButton.performClick();
            }
        }
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("screen " + screen.getClass().getSimpleName() + " shows:" + texts);
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
