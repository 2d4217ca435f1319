/*
 * Checks that the launcher's version label shows the app version followed by the API version.
 */
package br.com.telvovel.redeeducacao;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.telvovel.redeeducacao.Activities.main;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void launcherShowsVersionWithApiVersion() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        TextView version = activity.findViewById(R.id.versionText);
        // API 5 here is the same version number Harness hands the server by default.
        assertEquals("v.1.1.5 (API 5)", version.getText().toString());
    }
}
