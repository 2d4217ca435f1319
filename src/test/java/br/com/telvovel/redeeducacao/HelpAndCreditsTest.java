/*
 * Robolectric tests of the help and credits screens. Each test opens its screen from a launcher
 * button and checks that the started intent names the expected class. It then searches the visible
 * views for the expected texts. The help test also covers switching tabs, the overflow menu's
 * clear-cache flow on a real images directory under the files dir, and the Up item. The helpers
 * open, findText and clearCache all act through Harness clicks and dialogs.
 */
package br.com.telvovel.redeeducacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import br.com.telvovel.redeeducacao.Activities.creditsScreen;
import br.com.telvovel.redeeducacao.Activities.helpScreen;
import br.com.telvovel.redeeducacao.Activities.main;

@RunWith(RobolectricTestRunner.class)
public class HelpAndCreditsTest {
    /**
     * Builds the launcher and clicks the given button. It asserts that the next started intent
     * targets the expected class before building that screen from the same intent, so a button
     * wired to the wrong screen fails here.
     */
    private static <T extends Activity> T open(int button, Class<T> screen) {
        main start = Robolectric.buildActivity(main.class).setup().get();
        Harness.click(start.findViewById(button));
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * Depth-first search for a TextView whose text equals the string. A match counts only if it is
     * shown; a hidden match makes its own branch false, and the search goes on with later
     * siblings.
     */
    private static boolean findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (findText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Opens the overflow popup, taps its clear-cache row, confirms and returns the answer shown. */
    private static String clearCache(helpScreen help) {
        shadowOf(help).clickMenuItem(R.id.cahce_menu_overflow);
        View row = null;
        // The overflow popup lives in its own window, so every root view known to
        // WindowManagerGlobal is searched for the row; when more than one root has it, the last
        // one wins.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View found = WindowManagerGlobal.getInstance().getRootView(name).findViewById(R.id.cache_del_wrapper);
            if (found != null)
                row = found;
        }
        Harness.click(row);
        // The confirmation must appear before anything is deleted; after the positive button, the
        // latest dialog's message is the outcome.
        assertEquals(help.getString(R.string.clear_cache_confirmation), Harness.dialogMessage());
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        return Harness.dialogMessage();
    }

    @Test
    public void helpShowsBothTabsAndClearsTheImageCache() throws Exception {
        helpScreen help = open(R.id.helpButton, helpScreen.class);
        TabLayout tabs = help.findViewById(R.id.helpTabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(help.getString(R.string.help_aluno), tabs.getTabAt(0).getText().toString());
        assertEquals(help.getString(R.string.help_professor), tabs.getTabAt(1).getText().toString());
        assertTrue(findText(help.getWindow().getDecorView(), help.getString(R.string.help_aluno_text)));
        tabs.getTabAt(1).select();
        Harness.idle(1000);
        assertTrue(findText(help.getWindow().getDecorView(), help.getString(R.string.help_professor_text)));

        File images = new File(help.getFilesDir(), "images");
        // An images directory holding one file acts as a cached image; mkdirs returns false if the
        // directory already exists, so a leftover directory fails the test.
        assertTrue(images.mkdirs() && new File(images, "123").createNewFile());
        assertEquals(help.getString(R.string.clear_cache_success), clearCache(help));
        assertFalse(images.exists());
        // Once the directory is gone, a second clear reports the error message, so clearing only
        // succeeds when there is something to delete.
        assertEquals(help.getString(R.string.clear_cache_error), clearCache(help));

        // The home item acts as Up, and the screen must finish itself.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void creditsShowAndUpClosesThem() {
        creditsScreen credits = open(R.id.creditsButton, creditsScreen.class);
        assertTrue(findText(credits.getWindow().getDecorView(), credits.getString(R.string.credits_text)));
        shadowOf(credits).clickMenuItem(android.R.id.home);
        assertTrue(credits.isFinishing());
    }
}
