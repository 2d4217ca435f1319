/*
 * Collects the student's name, ID and password for the loaded evaluation, checks them, and after
 * two confirmation dialogs opens playScreen. A tap on the start button runs startButtonListener.
 * It reduces the name to initials, compares the hashed password with the evaluation's stored hash,
 * validates the ID, writes name and ID into the evaluation through Utils and persists it. Any
 * failure ends in an error dialog instead. Pressing Done on a non-empty password field schedules
 * the same click through PerformClickHandler. All dialog paths share currentDialog, and the start
 * button is disabled while a check or dialog is pending and while the keyboard callback reports
 * the keyboard open.
 */
package br.com.telvovel.redeeducacao.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import br.com.telvovel.redeeducacao.Models.CustomCounter;
import br.com.telvovel.redeeducacao.Models.Utils;
import br.com.telvovel.redeeducacao.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Arrays;

public class dataScreen extends AppCompatActivity {

    private Button startButton;
    private TextInputLayout nameFieldControl;
    private TextInputLayout idFieldControl;
    private TextInputLayout pwFieldControl;
    private TextInputEditText nameField;
    private TextInputEditText idField;
    private TextInputEditText pwField;
    /**
     * Invisible focus target: moving focus here fires its listener, which hides the soft keyboard.
     */
    private View dummy;
    private PerformClickHandler mPerformClick;
    /**
     * Holds the one dialog currently shown. Every path dismisses any showing dialog before
     * assigning a new one, so at most one is open, and onDestroy dismisses it.
     */
    private AlertDialog currentDialog;

    /**
     * Outcome of one start-button check; it picks the error message and, on dismissal, which field
     * gets focus back.
     */
    private enum FormStatus {OK, EMPTYFIELDS, WRONGPASS, WRONGID, DATAERROR}

    /**
     * Static with a weak reference, so a pending delayed message neither keeps a finished activity
     * alive nor acts on it; if the screen is gone, the message is dropped.
     */
    private static class PerformClickHandler extends Handler {

        private final WeakReference<dataScreen> screenRef;

        PerformClickHandler(dataScreen outerClass) {
            screenRef = new WeakReference<>(outerClass);
        }

        @Override
        public void handleMessage(Message msg) {
            dataScreen screen = screenRef.get();
            if(screen != null) {
                // Perform the click.
                screen.getStartButton().performClick();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data);

        Toolbar disciplineBar = findViewById(R.id.disciplineBar);
        setSupportActionBar(disciplineBar);

        ActionBar supportBar = getSupportActionBar();
        if(supportBar != null) {
            supportBar.setDisplayHomeAsUpEnabled(true);
            supportBar.setElevation(10);
        }

        mPerformClick = new PerformClickHandler(this);

        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new startButtonListener());

        nameFieldControl = findViewById(R.id.nameDataL);
        nameField = nameFieldControl.findViewById(R.id.nameData);

        idFieldControl = findViewById(R.id.IdDataL);
        idField = idFieldControl.findViewById(R.id.IdData);

        pwFieldControl = findViewById(R.id.passwordDataL);
        pwField = pwFieldControl.findViewById(R.id.passwordData);

        dummy = findViewById(R.id.dummyClear);

        // Shared by all three text fields: gaining focus asks for the soft keyboard implicitly.
        View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> {
            if(hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                if(imm != null)
                    imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        View.OnFocusChangeListener onFocusChangeListenerDummy = (v, hasFocus) -> {
            if(hasFocus) {
              closeKeyboard();
            }
        };

        nameField.setOnFocusChangeListener(onFocusChangeListener);
        idField.setOnFocusChangeListener(onFocusChangeListener);
        pwField.setOnFocusChangeListener(onFocusChangeListener);

        dummy.setOnFocusChangeListener(onFocusChangeListenerDummy);

        pwField.setOnEditorActionListener(new Utils.DoneOnEditorActionListener(new Utils.DoneOnEditorCallback() {
            @Override
            public boolean actionTaken(TextView v, int actionId, KeyEvent event) {

                String txtPW = v.getText().toString();

                // Only Done with some text schedules the click; an empty password or any other
                // action returns true without scheduling.
                if(actionId == EditorInfo.IME_ACTION_DONE && !txtPW.isEmpty()) {

                    mPerformClick.removeMessages(0); // Remove messages if already there.
                    mPerformClick.sendEmptyMessageDelayed(0, 300); // Issue click.

                    return false;
                }
                return true;
            }
        }));

        // The screen opens with focus on the name input.
        nameFieldControl.requestFocus();

        // The summary texts are filled only when an evaluation is loaded; otherwise the layout's
        // own texts stay.
        if(Utils.getEvaluation(this) != null) {

            TextView codeText = findViewById(R.id.codeValue);
            TextView schoolText = findViewById(R.id.schoolValue);
            TextView classText = findViewById(R.id.classroomValue);
            TextView disciplineText = findViewById(R.id.disciplineValue);
            TextView durationText = findViewById(R.id.timeValue);

            codeText.setText(Utils.getEvaluation(this).getCode());
            schoolText.setText(Utils.getEvaluation(this).getSchool());
            classText.setText(Utils.getEvaluation(this).getClassroom());
            disciplineText.setText(Utils.getEvaluation(this).getDiscipline());

            // Duration is stored as a number of seconds and shown through
            // CustomCounter.secondsToTime.
            durationText.setText(CustomCounter.secondsToTime(Utils.getEvaluation(this).getDuration()));
        }

        // Ties the start button to keyboard state: disabled while the keyboard is open, enabled
        // again when it closes, with full screen reapplied then.
        Utils.setKeyboardStatusListener(findViewById(R.id.dataScreenRoot), new Utils.KeyboardStatusCallback() {
            @Override
            public void onKeyboardOpen() {
                startButton.setEnabled(false);
            }

            @Override
            public void onKeyboardClose() {
                startButton.setEnabled(true);
                Utils.fullScreen(getWindow().getDecorView());
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Utils.fullScreen(getWindow().getDecorView());
        }
        else {
            // When the window loses focus, for example while a dialog is showing, focus moves to
            // the dummy view, whose listener closes the keyboard.
            dummy.requestFocus();
        }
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
        // Hides the keyboard before super.onDestroy(), while the focused view and its window token
        // still exist.
        closeKeyboard();
        super.onDestroy();

        // Dismissing here keeps a dialog window from outliving its activity.
        if((currentDialog != null) && currentDialog.isShowing())
            currentDialog.dismiss();
    }

    /**
     * Replaces the default back behaviour: always starts main and finishes this screen, rather
     * than just popping the stack.
     */
    public void onBackPressed() {

        Intent i = new Intent(this, main.class);
        startActivity(i);

        this.finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same path as the back key.
        onBackPressed();
        return true;
    }

    /**
     * Used by PerformClickHandler to reach the button through the weak reference.
     */
    public Button getStartButton() {
        return startButton;
    }

    private void closeKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if((inputManager != null) && (view != null))
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private boolean checkPassword(String password) {
        // Hashes the entered text with Utils.getSHA512Pass, passing the evaluation's school as the
        // second argument, then requires an exact string match with the evaluation's hashed code.
        String passSHA = Utils.getSHA512Pass(password, Utils.getEvaluation(this).getSchool());

        return passSHA.equals(Utils.getEvaluation(this).getHashedCode());
    }

    /**
     * Final step before playing. It replaces the confirmation dialog with one whose only way
     * forward is the body's button, which dismisses it, starts playScreen and finishes this
     * activity.
     */
    private void showTurnOffInternetAndConnectionDialog() {

        LayoutInflater inflater = LayoutInflater.from(this);
        View titleView = inflater.inflate(R.layout.fragment_data_internet_dialog_title, null);
        View bodyView = inflater.inflate(R.layout.fragment_data_internet_dialog_body, null);

        if(currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();

        currentDialog =  Utils.createCustomDialog(this, bodyView, "",
                null, false, null);
        MaterialButton turnOffButton = bodyView.findViewById(R.id.turnOffInternetStartButton);

        currentDialog.setCustomTitle(titleView);

        turnOffButton.setOnClickListener(view -> {

            // Dismissing before finish() means no dialog is left showing when the activity goes
            // away.
            currentDialog.dismiss();

            Intent i = new Intent(this, playScreen.class);
            startActivity(i);

            finish();
        });
        currentDialog.show();
        // Width is adjusted only after show(), once the dialog window has been created.
        Utils.ajustDialogWidth(this, currentDialog);
    }

    public class startButtonListener implements View.OnClickListener {

        public void onClick(View v) {

            // Disabling the tapped view first blocks repeat taps while checking. The error
            // dialog's dismissal or the confirmation's recheck button enables it again; after "all
            // OK" it stays disabled.
            v.setEnabled(false);
            String message = "";
            FormStatus formstatus = FormStatus.OK;

            String txtName = "";
            String txtID = "";
            String txtPW = "";

            // Keep only the initials of the student's name
            if(nameField.getText() != null)
                txtName = Arrays.stream(nameField.getText().toString().split(" "))
                        .filter(o -> !o.isEmpty())
                        .map(s -> s.charAt(0) + ".")
                        .reduce("", String::concat);

            if(idField.getText() != null)
                txtID = idField.getText().toString();

            if(pwField.getText() != null)
                txtPW = pwField.getText().toString();

            // txtName holds initials only, for example "  ana  maria silva" gives "a.m.s.",
            // because split(" ") leaves empty pieces that the filter drops. A name made only of
            // spaces gives "" and counts as empty.
            if(txtName.isEmpty() || txtID.isEmpty() || txtPW.isEmpty()) {
                formstatus = FormStatus.EMPTYFIELDS;
                message = getString(R.string.erro_empty_fields);
            }
            else {
                //Check SHA512
                if(!checkPassword(txtPW)) {
                    formstatus = FormStatus.WRONGPASS;
                    message = getString(R.string.erro_wrong_pass);

                    // A wrong password is cleared so the next attempt starts from an empty field.
                    pwField.setText("");
                }
                // The ID must be a decimal int, at most Integer.MAX_VALUE, before anything is set.
                else if(!txtID.matches("[0-9]+") || new BigInteger(txtID).bitLength() > 31) {
                    formstatus = FormStatus.WRONGID;
                    message = getString(R.string.erro_wrong_id);
                }
                else {
                    Utils.getEvaluation(dataScreen.this).setStudentName(txtName);
                    // parseInt cannot fail here, since the ID passed the regex and bit-length
                    // check. For example "007" is stored as 7, while "2147483648" has bitLength 32
                    // and goes to WRONGID.
                    Utils.getEvaluation(dataScreen.this).setStudentID(Integer.parseInt(txtID));

                    //Clear sensitive data
                    pwField.setText("");

                    closeKeyboard();

                    //Save partial evaluation to save the name and ID of the student
                    if(!Utils.persistEvaluation(dataScreen.this, true)) {
                        formstatus = FormStatus.DATAERROR;
                        message = getString(R.string.erro_salvar_dados);

                        // If saving fails, the name and ID are reset to null and 0, so the
                        // in-memory evaluation does not keep values that were never saved.
                        Utils.getEvaluation(dataScreen.this).setStudentName(null);
                        Utils.getEvaluation(dataScreen.this).setStudentID(0);
                    }
                }
            }

            if(formstatus != FormStatus.OK) {
                if(currentDialog != null && currentDialog.isShowing())
                    currentDialog.dismiss();

                // Effectively final copies, because the dialog listener lambda cannot capture
                // reassigned locals.
                FormStatus finalFormstatus = formstatus;
                String finalTxtName = txtName;
                String finalTxtID = txtID;
                currentDialog =  Utils.createCustomDialog(dataScreen.this, null, message,
                        false, new Utils.CustomDialogListener() {
                            @Override
                            public void onDimiss() {
                                switch (finalFormstatus) {
                                    case EMPTYFIELDS:

                                        // Focus returns to the first empty field, in form order:
                                        // name, then ID, then password.
                                        if(finalTxtName.isEmpty()) {
                                            nameFieldControl.requestFocus();
                                        }
                                        else if(finalTxtID.isEmpty()) {
                                            idFieldControl.requestFocus();
                                        }
                                        else {
                                            pwFieldControl.requestFocus();
                                        }

                                        break;
                                    case WRONGPASS:
                                        pwFieldControl.requestFocus();
                                        break;
                                    default:
                                        break;
                                }

                                // The start button is enabled again only when the error dialog
                                // closes, whatever the error.
                                v.setEnabled(true);
                            }

                            @Override
                            public void onDialogNeutralClick() {
                                //Nothing to do
                            }

                            @Override
                            public String getNeutralMessage() {
                                return "OK";
                            }
                        });

                currentDialog.show();
            } else {
                LayoutInflater inflater = LayoutInflater.from(dataScreen.this);
                View titleView = inflater.inflate(R.layout.fragment_data_confirm_dialog_title, null);
                View bodyView = inflater.inflate(R.layout.fragment_data_confirm_dialog_body, null);

                AppCompatTextView confirmSchool = bodyView.findViewById(R.id.confirmSchool);
                AppCompatTextView confirmClass = bodyView.findViewById(R.id.confirmClass);
                AppCompatTextView confirmStudentID = bodyView.findViewById(R.id.confirmStudentID);
                AppCompatTextView confirmStudent = bodyView.findViewById(R.id.confirmStudent);

                // This confirmation shows the values just saved, read back from the evaluation
                // rather than from the form.
                confirmSchool.setText(Utils.getEvaluation(dataScreen.this).getSchool());
                confirmClass.setText(Utils.getEvaluation(dataScreen.this).getClassroom());
                confirmStudentID.setText(getString(R.string.number_to_string,
                        Utils.getEvaluation(dataScreen.this).getStudentID()));
                confirmStudent.setText(Utils.getEvaluation(dataScreen.this).getStudentName());

                if(currentDialog != null && currentDialog.isShowing())
                    currentDialog.dismiss();

                currentDialog =  Utils.createCustomDialog(dataScreen.this, bodyView, "",
                        null, false, new Utils.CustomDialogListener() {
                            @Override
                            public void onDialogNeutralClick() {
                                // "Recheck" closes the dialog, enables the button again and puts
                                // the cursor in the now-empty password field, so the student must
                                // type the password again.
                                startButton.setEnabled(true);
                                pwFieldControl.requestFocus();
                            }

                            @Override
                            public String getPositiveMessage() {
                                return getString(R.string.confirmAllOK);
                            }

                            @Override
                            public String getNeutralMessage() {
                                return getString(R.string.confirmRecheck);
                            }

                            @Override
                            public void onDialogPositiveClick() {

                                // "All OK" leads to the internet dialog; that method dismisses
                                // this dialog as currentDialog and replaces it.
                                showTurnOffInternetAndConnectionDialog();
                            }
                        });

                currentDialog.setCustomTitle(titleView);

                // AlertDialog buttons exist only once the dialog is shown, so their size and
                // colour are set in the show listener rather than right after create.
                currentDialog.setOnShowListener(dialogInterface -> {
                    Button btnPos = getOuterScreen().currentDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button btnNeg = getOuterScreen().currentDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                    btnPos.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getOuterScreen().getResources().getDimension(R.dimen.play_stats_button_text_size));
                    btnNeg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getOuterScreen().getResources().getDimension(R.dimen.play_stats_button_text_size));
                    btnNeg.setTextColor(ContextCompat.getColor(getOuterScreen(), R.color.colorAccent));

                    if(getOuterScreen().currentDialog.getWindow() != null) {
                        // Copies the activity's current system UI visibility flags to the dialog
                        // window, then clears FLAG_NOT_FOCUSABLE on that window.
                        getOuterScreen().currentDialog.getWindow().getDecorView().setSystemUiVisibility(getOuterScreen().getWindow().
                                getDecorView().getSystemUiVisibility());

                        getOuterScreen().currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                });

                currentDialog.show();
                Utils.ajustDialogWidth(dataScreen.this, currentDialog);
            }
        }

        /**
         * Gives the lambdas above a short way to reach the outer activity instance.
         */
        private dataScreen getOuterScreen() {
            return dataScreen.this;
        }
    }
}
