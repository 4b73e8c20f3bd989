/*
 * Launches the app's list screen, forces a layout at a fixed 1080x1920 size, and prints the action
 * bar title followed by one line of text per visible row. The test passes only if at least one row
 * was laid out.
 */
package com.mivorio.dev230101.app214421;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The start: launches the real list screen on Robolectric's device through Host and prints what it
 * shows. Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Audio20784 activity = Host.launch().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // RecyclerView only creates row views during a layout pass, so without this measure and
        // layout the child count stays zero and the assertion fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        StringBuilder screen = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + " ==\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            screen.append(text(list.getChildAt(i))).append('\n');
        }
        System.out.print(screen);
        assertTrue(list.getChildCount() > 0);
    }

    /**
     * Flattens a row to one line. A TextView gives its own text, and a ViewGroup joins the
     * non-empty texts of its children depth-first, two spaces apart; any other view gives an empty
     * string. For example, children "A", "" and "B" become "A  B".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? "  " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
