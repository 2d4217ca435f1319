/*
 * Serves as the start screen: it shows the app and API versions, opens the help and credits
 * screens and, on Start, asks for a code in a dialog. Submitting a code creates a DataHandler and
 * requests data. Its callback shuffles the evaluation's questions, saves it and moves to
 * dataScreen, or shows an error dialog for each failure status. currentDialog holds whichever
 * dialog is open, code entry or error, and is dismissed before being replaced and when the
 * activity is destroyed. Full-screen mode is reapplied on start, resume, focus gain and whenever
 * the soft keyboard closes.
 */
package br.com.telvovel.redeeducacao.Activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import br.com.telvovel.redeeducacao.Models.DataHandler;
import br.com.telvovel.redeeducacao.Models.Utils;
import br.com.telvovel.redeeducacao.R;

public class main extends AppCompatActivity {
    /**
     * Only one dialog is tracked at a time; the code dialog's onDimiss sets this to null, so every
     * listener checks for null before using it.
     */
    private AlertDialog currentDialog;
    /**
     * Stays null until a code is submitted, which is why onDestroy checks it before dismissing the
     * progress dialog.
     */
    private DataHandler dataHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        TextView versionText = findViewById(R.id.versionText);
        AppCompatButton startButton = findViewById(R.id.startButton);
        AppCompatButton helpButton = findViewById(R.id.helpButton);
        AppCompatButton creditsButton = findViewById(R.id.creditsButton);

        startButton.setOnClickListener(v -> showInitDialog());
        helpButton.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), helpScreen.class)));
        creditsButton.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), creditsScreen.class)));
        // The app_version format string takes the literal app version and the API version reported
        // by DataHandler.
        versionText.setText(getString(R.string.app_version, "v.1.1.5", DataHandler.getAPIVersion()));

        // When the keyboard closes, full-screen is reapplied to the activity and, if a dialog is
        // showing, to that dialog's window as well.
        Utils.setKeyboardStatusListener(findViewById(R.id.mainScreenRoot), new Utils.KeyboardStatusCallback() {
            @Override
            public void onKeyboardClose() {
                Utils.fullScreen(getWindow().getDecorView());
                if (currentDialog != null && currentDialog.isShowing() && currentDialog.getWindow() != null)
                    Utils.fullScreen(currentDialog.getWindow().getDecorView());
            }
        });
    }

    //Ao ganhar o foco da activity, deve-se ocultar a barra de staus, barra de navegação e notches
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplied only on gaining focus; losing focus to a dialog leaves the activity's flags
        // untouched.
        if (hasFocus)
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
    public void onDestroy() {
        super.onDestroy();
        // Closes any open dialog and the handler's progress dialog so neither outlives the
        // destroyed activity's window.
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();

        if (dataHandler != null)
            dataHandler.dismissProgressDialog();
    }

    private void showInitDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View titleView = inflater.inflate(R.layout.fragment_main_code_dialog_title, null);
        View msgView = inflater.inflate(R.layout.fragment_main_code_dialog, null);
        EditText field = msgView.findViewById(R.id.textField);
        TextView positiveButton = msgView.findViewById(R.id.finishRun);
        // The submit button starts disabled; the TextWatcher below enables it only while the field
        // holds text.
        positiveButton.setEnabled(false);

        // Any earlier dialog is closed before currentDialog is overwritten, so no dialog is left
        // open without a reference.
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();

        currentDialog = Utils.createCustomDialog(this, msgView,
                null, null, true, new Utils.CustomDialogListener() {
                    @Override
                    public void onDimiss() {
                        // Clearing the field on dismiss tells the editor, focus and show handlers
                        // that the code dialog is gone.
                        currentDialog = null;
                    }
                });

        field.setOnEditorActionListener(new Utils.DoneOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            // On the Done action with text entered, the dialog's full-screen flags are reapplied
            // and the submit button is clicked as if tapped; any other action or empty text
            // returns true instead.
            if (currentDialog != null && actionId == EditorInfo.IME_ACTION_DONE && !v.getText().toString().isEmpty()) {
                if (currentDialog.getWindow() != null)
                    Utils.fullScreen(currentDialog.getWindow().getDecorView());

                positiveButton.performClick();
                return false;
            }
            return true;
        }));

        field.setOnFocusChangeListener((v, hasFocus) -> {
            // Reads currentDialog once so the null check and showKeyBoard see the same dialog.
            AlertDialog auxDialog = currentDialog;
            if (auxDialog != null && hasFocus)
                showKeyBoard(auxDialog);
        });

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Example: typing "a" enables the button and deleting that last character disables
                // it again.
                if (charSequence.toString().isEmpty())
                    positiveButton.setEnabled(false);
                else
                    positiveButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // On show, the dialog window copies the activity's system UI flags to stay full screen.
        // FLAG_NOT_FOCUSABLE is cleared so the field can take focus, which fires the focus
        // listener and asks for the keyboard.
        currentDialog.setOnShowListener((dialogInterface) -> {
            if (currentDialog.getWindow() != null) {
                currentDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
                currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            field.requestFocus();
        });
        currentDialog.setCustomTitle(titleView);

        positiveButton.setOnClickListener(v -> {
            // performClick from the Done action calls this listener whatever the enabled state, so
            // the check repeats the non-empty rule.
            if (positiveButton.isEnabled()) {
                hideKeyBoard(field);
                // The dialog closes first, then initEvaluationData sets dataHandler, which getData
                // needs. The code is sent uppercased: "ab12" is requested as "AB12".
                currentDialog.dismiss();
                initEvaluationData();

                dataHandler.getData(field.getText().toString().toUpperCase());
            }
        });

        currentDialog.show();
        Utils.ajustDialogWidth(this, currentDialog);
    }

    private void showKeyBoard(final AlertDialog dialog) {
        // Only the dialog's own window is told to keep the soft keyboard visible.
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void hideKeyBoard(final TextView view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Focus is cleared after hiding so the field does not keep the keyboard's target.
        view.clearFocus();
    }

    private void initEvaluationData() {
        dataHandler = new DataHandler(this, new DataHandler.DataCallback() {
            // Set in started(); the OK branch of finished() launches it, so started() must run
            // before finished().
            private Intent myIntent;

            @Override
            public void started() {
                myIntent = new Intent(main.this, dataScreen.class);
            }

            @Override
            public void finished(final DataHandler.RequestStatus status) {
                // msg stays empty only when the status is OK and saving succeeds; every other
                // outcome fills it and leads to the error dialog.
                String msg = "";
                switch (status) {
                    case NO_INTERNET:
                        msg = getString(R.string.erro_carregar_nointernet);
                        break;
                    case WRONG_VERSION:
                        msg = getString(R.string.erro_carregar_versao);
                        break;
                    case IMAGE_DL_ERROR:
                        msg = getString(R.string.erro_carregar_imagens);
                        break;
                    case ERROR:
                        msg = getString(R.string.erro_carregar_error);
                        break;
                    case OK:
                        // Questions are shuffled before saving, so the stored evaluation keeps
                        // that shuffled order.
                        Utils.getEvaluation(main.this).shuffleQuestions();

                        // This activity finishes after launching dataScreen, so Back does not
                        // return to code entry.
                        if (Utils.persistEvaluation(main.this, true)) {
                            startActivity(myIntent);
                            finish();
                        } else
                            msg = getString(R.string.erro_salvar_dados);
                        break;
                }

                if (!msg.isEmpty()) {
                    // The progress dialog and any open dialog are closed before the error dialog
                    // replaces currentDialog.
                    dataHandler.dismissProgressDialog();
                    if (currentDialog != null && currentDialog.isShowing())
                        currentDialog.dismiss();

                    currentDialog = Utils.createCustomDialog(main.this, null, msg,
                            false, new Utils.CustomDialogListener() {
                                @Override
                                public String getNeutralMessage() {
                                    return "OK";
                                }

                                @Override
                                public void onDialogNeutralClick() {
                                    // Only the WRONG_VERSION error's OK opens the app's store
                                    // page; the market: link is tried first and the web page is
                                    // used if no activity handles it.
                                    if (status == DataHandler.RequestStatus.WRONG_VERSION) {
                                        final String app_name = getPackageName();
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_name)));
                                        } catch (ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_name)));
                                        }
                                    }
                                }

                                @Override
                                public void onDimiss() {

                                }
                            });
                    if (!isFinishing()) // Só exibe o diálogo se a Activity não está sendo encerrada
                        currentDialog.show();
                }
            }

            @Override
            public void closed() {

            }
        });
    }
}
