/*
 * Shows the credits layout under a toolbar that acts as the action bar, with an up arrow and
 * raised elevation. Utils.fullScreen is applied again to the window's decor view on start, on
 * resume and on each window focus change. The up arrow only finishes this activity.
 */
package br.com.telvovel.redeeducacao.Activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.telvovel.redeeducacao.Models.Utils;
import br.com.telvovel.redeeducacao.R;

public class creditsScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credits);

        Toolbar creditsBar = findViewById(R.id.creditsBar);
        setSupportActionBar(creditsBar);
        ActionBar supportBar = getSupportActionBar();
        // getSupportActionBar() is nullable, so the arrow and elevation are set only when a bar
        // exists.
        if(supportBar != null) {
            supportBar.setDisplayHomeAsUpEnabled(true);
            supportBar.setElevation(10);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Utils.fullScreen(getWindow().getDecorView());
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.fullScreen(getWindow().getDecorView());
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.fullScreen(getWindow().getDecorView());
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing is enough to go back, because nothing else is kept for this screen; returning
        // true marks the up action handled.
        finish();
        return true;
    }
}
