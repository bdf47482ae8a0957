/*
 * Runs a launch as a printed walkthrough rather than an assertion. SplashActivity is built and
 * time advances in 50 ms steps until 2000 ms have passed. MainActivity is then built from the
 * intent the splash started. Once the home list or its empty panel shows, a further 500 ms passes
 * in 100 ms steps, and print walks the view tree to output every visible non-empty text.
 */
package com.talvirio.mijian;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The start (README): the host's part of a launch. Opens SplashActivity against the backend
 * stand-in, lets its 2000 ms pass while the replies arrive, and prints what the home tab of the
 * screen on top shows. A tall screen lets every row of the home tab be laid out at once.
 */
@Config(qualifiers = "w360dp-h1800dp")
public class StartExample extends AppTest {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each of the 40 steps sleeps in real time so background replies can arrive. It also
        // advances the main looper's clock by the same 50 ms, so work the splash posted with delay
        // falls due within the loop.
        for (int ms = 0; ms < 2000; ms += 50) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        Intent next = nextStarted(splash);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View list = main.findViewById(R.id.listView);
        // The wait ends on either outcome of the home request: rows shown or the empty panel
        // shown.
        Backend.waitFor(() -> shown(list) || shown(main.findViewById(R.id.ll_empty)));
        for (int i = 0; i < 5; i++) {
            sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("SplashActivity finished: " + splash.isFinishing() + "; on top: "
                + main.getClass().getSimpleName() + ", tab shown: "
                + main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getClass().getSimpleName());
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is hidden, or that lies wholly off the screen, is skipped along with its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a listView get two more spaces of indent, so nested lists indent
                // further.
                print(group.getChildAt(i), indent + (view.getId() == R.id.listView ? "  " : ""));
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption becomes an AssertionError, so callers need not declare
            // InterruptedException.
            throw new AssertionError(e);
        }
    }
}
