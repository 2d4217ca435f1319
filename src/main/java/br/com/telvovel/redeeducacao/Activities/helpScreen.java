/*
 * Shows a full-screen help screen whose tabbed pages come from a HelpPagerAdapter. It has an up
 * arrow that closes the activity and an overflow menu item that toggles a custom popup. The popup
 * is built once in onCreate and kept in mPopupWindow, which onOptionsItemSelected, showPopup and
 * the popup's own click handler all share. Tapping the popup's cache entry opens a confirmation
 * dialog; confirming calls DataHandler.removeImagesFolder and then shows a second dialog that
 * reports success or error. Utils.fullScreen is reapplied on start, on resume, on any focus change
 * and whenever the popup appears.
 */
package br.com.telvovel.redeeducacao.Activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.viewpager.widget.ViewPager;

import br.com.telvovel.redeeducacao.Adapters.HelpPagerAdapter;
import br.com.telvovel.redeeducacao.Models.DataHandler;
import br.com.telvovel.redeeducacao.Models.Utils;
import br.com.telvovel.redeeducacao.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public class helpScreen extends AppCompatActivity {
    /**
     * Created once in onCreate and reused for every overflow tap, so isShowing always refers to
     * the same popup instance.
     */
    private PopupWindow mPopupWindow;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        AppBarLayout barLayout = findViewById(R.id.helpBarLayout);
        Toolbar toolbar = barLayout.findViewById(R.id.helpBar);
        ViewPager pager = barLayout.findViewById(R.id.helpPager);
        TabLayout tabs = pager.findViewById(R.id.helpTabs);

        // setupWithViewPager builds the tabs from the adapter attached here and keeps the selected
        // tab and the current page in step.
        pager.setAdapter(new HelpPagerAdapter(this, getSupportFragmentManager()));
        tabs.setupWithViewPager(pager);

        ViewCompat.setElevation(barLayout, 10); //Workound para colocar sombra na Actionbar

        // Registering the toolbar is what lets getSupportActionBar return it; the null check still
        // guards the up-arrow setup.
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);

        //Carregar popup de menu da actionbar (desta activity)
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the PopupWindow holds the view; its width and height are
        // set explicitly just below.
        View contentView = inflater.inflate(R.layout.fragment_help_popup, null);
        mPopupWindow = new PopupWindow(contentView);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Starts unfocusable; showPopup switches focus on only after the popup is displayed.
        mPopupWindow.setFocusable(false);
        // An empty ColorDrawable gives the popup a background, which outside-touch dismissal
        // depends on in older Android versions.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());
        mPopupWindow.setOutsideTouchable(true);

        //Carregar comportamento de botões do popup
        // The confirmation dialog is opened first and the popup closed afterwards, so the popup
        // never stays over the dialog.
        mPopupWindow.getContentView().findViewById(R.id.cache_del_wrapper).setOnClickListener(v -> {
            showDeleteAllDialog();
            mPopupWindow.dismiss();
        });
    }


    //Ao mudar o foco da activity, deve-se manter a tela cheia
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied whether focus is gained or lost, unlike the start screen, which reapplies it
        // only on gain.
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
    public boolean onSupportNavigateUp(){
        // Up navigation just finishes this activity and returns true to mark the event handled,
        // returning to whichever activity started it.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.cache_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Works as a toggle: a second tap on the overflow item while the popup is up closes it
        // instead of opening it again.
        if (item.getItemId() == R.id.cahce_menu_overflow) {
            //Exibir menu
            View menuView = findViewById(R.id.cahce_menu_overflow);
            if (!mPopupWindow.isShowing())
                showPopup(menuView);
            else
                mPopupWindow.dismiss();
        }

        // Even the overflow item falls through to the superclass, so the method always returns the
        // superclass result.
        return super.onOptionsItemSelected(item);
    }

    //Exibir o popup de menu em um anchor View fornecido como parâmetro
    public void showPopup(final View anchor) {
        // The popup is shown while unfocusable, full-screen flags are applied to its content, and
        // only then is focus enabled; each update() pushes the current focus setting to the
        // displayed window.
        mPopupWindow.setFocusable(false);
        mPopupWindow.update();
        // Offsets come from dimension resources and the popup aligns to the anchor's end edge.
        PopupWindowCompat.showAsDropDown(mPopupWindow, anchor,
                getResources().getDimensionPixelOffset(R.dimen.widget_popup_xoffset),
                getResources().getDimensionPixelOffset(R.dimen.widget_popup_yoffset),
                Gravity.END);
        Utils.fullScreen(mPopupWindow.getContentView());
        mPopupWindow.setFocusable(true);
        mPopupWindow.update();
    }

    /**
     * Two-step flow: a confirmation dialog with positive and negative labels, then a result dialog
     * with a single OK button.
     */
    private void showDeleteAllDialog() {
        AlertDialog dialog = Utils.createCustomDialog(this, null,
                getString(R.string.clear_cache_confirmation),
                false, new Utils.CustomDialogListener() {
                    @Override
                    public void onDialogPositiveClick() {
                        String dialogTexto = getString(R.string.clear_cache_error);
                        // dialogTexto starts as the error text and switches to the success text
                        // only when removeImagesFolder returns true.
                        if (DataHandler.removeImagesFolder(helpScreen.this))
                            dialogTexto = getString(R.string.clear_cache_success);

                        Utils.createCustomDialog(helpScreen.this, null,
                                dialogTexto, false, new Utils.CustomDialogListener() {
                                    @Override
                                    public String getNeutralMessage() {
                                        return "OK";
                                    }

                                    // Left empty on purpose; the OK button only acknowledges the
                                    // result.
                                    @Override
                                    public void onDialogNeutralClick() {

                                    }
                                }).show();
                    }

                    @Override
                    public String getPositiveMessage() {
                        return getString(R.string.clear_cache_positive);
                    }

                    @Override
                    public String getNegativeMessage() {
                        return getString(R.string.clear_cache_negative);
                    }
                });

        // Taps outside the confirmation do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
