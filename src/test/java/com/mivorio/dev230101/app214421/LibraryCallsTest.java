/*
 * Checks under Robolectric that the app's calls into the support library, Glide and its own
 * styleable attributes reach the real library code. Private fields of Glide and SlidingPanel are
 * read by reflection to see the values they took from the manifest and from XML. The refresh item
 * of the toolbar menu is driven through a screen launched by Host. Only the refresh test depends
 * on Host to launch the app and let it settle.
 */
package com.mivorio.dev230101.app214421;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The lines that call the support library, Glide and the styleable by their real names. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    @Test
    public void glideRunsTheModuleNamedInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide, so it is read by reflection to see the format the
        // configured module set.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field(glide, "decodeFormat"));
    }

    @Test
    public void slidingPanelReadsItsDurationFromXml() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Child 3 of the inflated audio_main root is assumed to be the SlidingPanel; reordering
        // the layout's children breaks this cast.
        SlidingPanel withDuration = (SlidingPanel) ((ViewGroup) View.inflate(context, R.layout.audio_main, null))
                .getChildAt(3);
        assertEquals(250, field(withDuration, "duration"));

        // An empty attribute set carries no duration, so the panel keeps its fallback of 300
        // instead of the 250 that audio_main sets.
        SlidingPanel without = new SlidingPanel(context, Robolectric.buildAttributeSet().build());
        assertEquals(300, field(without, "duration"));
    }

    @Test
    public void refreshShowsProgressWhileThePlaylistExpands() {
        Audio20784 activity = Host.launch().get();
        MenuItem refresh = actionMenu(activity.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        // The action view expands as soon as refresh is chosen, and collapses only once Host.idle
        // lets the playlist work the screen started finish.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());

        Host.idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * Depth-first search of the view tree that returns the first ActionMenuView found, or null
     * when there is none, in which case the caller's getMenu throws.
     */
    private static ActionMenuView actionMenu(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * getDeclaredField looks only at the owner's exact class, not its superclasses, and throws
     * NoSuchFieldException when the name is absent.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
