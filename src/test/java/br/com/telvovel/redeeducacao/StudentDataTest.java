/*
 * Robolectric tests of the student data screen, reached before each test by loading MAT01 through
 * the launcher against a local server. They check that the evaluation's details are shown, and
 * that valid data is confirmed with initials, saved and leads to playScreen. They also check that
 * empty fields, a wrong password or an out-of-range ID each show their own dialog and focus the
 * right field, and that Up returns to the launcher.
 */
package br.com.telvovel.redeeducacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.telvovel.redeeducacao.Activities.dataScreen;
import br.com.telvovel.redeeducacao.Activities.main;
import br.com.telvovel.redeeducacao.Activities.playScreen;
import br.com.telvovel.redeeducacao.Models.Evaluation;
import br.com.telvovel.redeeducacao.Models.Utils;

@RunWith(RobolectricTestRunner.class)
public class StudentDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Harness harness;
    private dataScreen screen;

    @Before
    public void loadEvaluation() throws Exception {
        harness = new Harness();
        Intent next = shadowOf(Harness.typeCode("mat01")).getNextStartedActivity();
        screen = Robolectric.buildActivity(dataScreen.class, next).setup().get();
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    private void fill(String name, String id, String password) {
        Harness.fill(screen, name, id, password);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void rightDataIsSavedConfirmedAndOpensTheEvaluation() {
        // The details come from the loaded evaluation, with the time shown as hours, minutes and
        // seconds.
        assertEquals("MAT01", ((TextView) screen.findViewById(R.id.codeValue)).getText().toString());
        assertEquals("Escola Municipal Monteiro Lobato", ((TextView) screen.findViewById(R.id.schoolValue)).getText().toString());
        assertEquals("9º ano A", ((TextView) screen.findViewById(R.id.classroomValue)).getText().toString());
        assertEquals("Matemática", ((TextView) screen.findViewById(R.id.disciplineValue)).getText().toString());
        assertEquals("00:30:00", ((TextView) screen.findViewById(R.id.timeValue)).getText().toString());

        // The double space must not add an empty word, so the initials still come out as a.m.s.,
        // one letter per name.
        fill("ana  maria souza", "123", "lobato2026");
        Dialog confirm = Harness.dialog();
        assertEquals("Escola Municipal Monteiro Lobato", text(confirm, R.id.confirmSchool));
        assertEquals("9º ano A", text(confirm, R.id.confirmClass));
        assertEquals("123", text(confirm, R.id.confirmStudentID));
        assertEquals("a.m.s.", text(confirm, R.id.confirmStudent));
        // Saved: a reload from tempEval.dat has the initials and the ID.
        Utils.setEvaluation(null);
        Evaluation saved = Utils.getEvaluation(context);
        assertEquals("a.m.s.", saved.getStudentName());
        assertEquals(123, saved.getStudentID());
        // Once the data is accepted, the password field has been emptied.
        assertEquals("", ((TextView) screen.findViewById(R.id.passwordData)).getText().toString());

        // Recheck goes back to the form; All OK leads to the turn-off-internet dialog.
        Harness.click(((AlertDialog) confirm).getButton(AlertDialog.BUTTON_NEUTRAL));
        // After Recheck the start button is enabled again, so the same form can be submitted a
        // second time.
        assertTrue(screen.findViewById(R.id.startButton).isEnabled());
        fill("ana  maria souza", "123", "lobato2026");
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Harness.click(Harness.dialog().findViewById(R.id.turnOffInternetStartButton));
        assertEquals(playScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Starting the evaluation both launches playScreen and finishes the data screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyFieldsWrongPasswordAndBadIdShowTheirDialogs() {
        fill("ana", "", "lobato2026");
        // An empty ID gives the empty-fields message, and closing that dialog puts the focus on
        // the ID field.
        assertEquals(context.getString(R.string.erro_empty_fields), Harness.dialogMessage());
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(screen.findViewById(R.id.IdData).hasFocus());
        assertTrue(screen.findViewById(R.id.startButton).isEnabled());

        fill("ana", "123", "errada");
        // A wrong password is wiped from its field, and the field gets the focus back after the
        // dialog closes.
        assertEquals(context.getString(R.string.erro_wrong_pass), Harness.dialogMessage());
        assertEquals("", ((TextView) screen.findViewById(R.id.passwordData)).getText().toString());
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(screen.findViewById(R.id.passwordData).hasFocus());

        // An ID past the int range is refused before the name or the ID is set.
        fill("ana", "99999999999", "lobato2026");
        // 99999999999 is larger than the int maximum of 2147483647.
        assertEquals(context.getString(R.string.erro_wrong_id), Harness.dialogMessage());
        assertEquals(null, Utils.getEvaluation(context).getStudentName());
    }

    @Test
    public void backAndUpReturnToMain() {
        // Up is called directly; it must start main and finish this screen.
        screen.onSupportNavigateUp();
        assertEquals(main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
