/*
 * Robolectric tests of the evaluation playthrough. Each test starts a local server and reaches
 * playScreen through Harness.startEvaluation. The tests then click alternatives and the advance
 * and return buttons, idling the main looper so animations and timers run. Helpers read the
 * progress tab, the question pager and the alternative rows. The answers and times recorded on the
 * questions from Utils.getEvaluation are checked against what the screen did. The tests cover
 * rendering, answering and changing answers, ending, sending with retry, recreation after the end,
 * leave counting, the held help button and reloading a failed image.
 */
package br.com.telvovel.redeeducacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import br.com.telvovel.redeeducacao.Activities.main;
import br.com.telvovel.redeeducacao.Activities.playScreen;
import br.com.telvovel.redeeducacao.Models.DataHandler;
import br.com.telvovel.redeeducacao.Models.Question;
import br.com.telvovel.redeeducacao.Models.Utils;
import br.com.telvovel.redeeducacao.Widgets.CenteredImageSpan;
import br.com.telvovel.redeeducacao.Widgets.CustomTabLayout;

@RunWith(RobolectricTestRunner.class)
public class PlayEvaluationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Harness harness;
    private ActivityController<playScreen> controller;
    private playScreen screen;

    /**
     * Every test begins on the first question with nothing answered, which the progress and
     * button-label checks rely on.
     */
    @Before
    public void start() throws Exception {
        harness = new Harness();
        controller = Harness.startEvaluation();
        screen = controller.get();
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    /**
     * Fetched on each call, so the tests can compare screen actions with the answers and times
     * recorded on these objects.
     */
    private List<Question> questions() {
        return Utils.getEvaluation(context).getQuestions();
    }

    /**
     * The first tab holds the answered/total counter, which is 0/3 at start.
     */
    private String progress() {
        return ((CustomTabLayout) screen.findViewById(R.id.playthroughCustomTabs)).getTabAt(0).getText().toString();
    }

    private View advance() {
        return screen.findViewById(R.id.advancedButton);
    }

    /**
     * Clicks a row of the alternatives list, then idles 600 ms so the effects of the selection
     * have run before the next assertion.
     */
    private void choose(int row) {
        ListView alternatives = screen.findViewById(R.id.alternativesLayout);
        Harness.click(alternatives.getChildAt(row));
        Harness.idle(600);
    }

    private void press(int id) {
        Harness.click(screen.findViewById(id));
        Harness.idle(600);
    }

    /**
     * The tests read the statement text from page(0).
     */
    private View page(int index) {
        return ((ViewPager) screen.findViewById(R.id.playthroughQuestionPager)).getChildAt(index);
    }

    @Test
    public void answeringEveryQuestionAndEndingSendsTheResults() throws Exception {
        // Walks all three questions. For each one it checks the statement rendering, the parts
        // indicator, the page count, the image and the alternatives, then answers and advances.
        assertEquals("0/3", progress());
        String[] letters = new String[3];
        for (int i = 0; i < 3; i++) {
            Question question = questions().get(i);
            TextView statement = page(0).findViewById(R.id.txtTextView);
            Spanned html = (Spanned) statement.getText();
            boolean hasImage = question.getQtext().getImageQuantity() > 0;
            // A statement image renders as exactly one CenteredImageSpan; a statement without one
            // must have none.
            assertEquals(hasImage, html.getSpans(0, html.length(), CenteredImageSpan.class).length == 1);
            // Question 102 holds an HTML list, which CustomHtmlTagHandler turns into one bullet
            // line per item.
            if (question.getId() == 102)
                assertTrue(html.toString(), html.toString().contains("• 2\n• 9\n• 11"));
            View indicator = (View) screen.findViewById(R.id.playthroughQuestionIndicator).getParent();
            assertEquals(question.getPartsSize() > 0 ? View.VISIBLE : View.GONE, indicator.getVisibility());
            // One page per part plus the statement page; for example, two parts give a count of 3.
            assertEquals(question.getPartsSize() + 1, ((ViewPager) screen.findViewById(R.id.playthroughQuestionPager)).getAdapter().getCount());
            if (question.getImagePartsSize() > 0) {
                Harness.waitFor(() -> ((ImageView) screen.findViewById(R.id.questionImageLayout)).getDrawable() != null);
            }
            ListView alternatives = screen.findViewById(R.id.alternativesLayout);
            for (int a = 0; a < 4; a++)
                assertEquals(question.getAlternative(a), ((TextView) alternatives.getChildAt(a).findViewById(R.id.alternative1TextView)).getText().toString());

            // Waits 2 s on each question so its recorded time reaches at least 2, which is
            // asserted after sending.
            Harness.idle(2000);
            // i % 4 picks rows 0, 1 and 2 for the three questions; the given answer must equal
            // that alternative's original letter.
            choose(i % 4);
            letters[i] = question.getAlternatives()[i % 4].getOriginalLetter();
            assertEquals(letters[i], question.getGivenAnswer());
            assertEquals((i + 1) + "/3", progress());
            press(R.id.advancedButton);
        }

        // After the last advance a confirmation appears; its positive button and then the
        // turn-on-internet button start the sending.
        Dialog confirm = Harness.dialog();
        Harness.click(((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE));
        Harness.click(Harness.dialog().findViewById(R.id.turnOnInternetStartButton));
        // Sending finishes asynchronously, and the dialog's retry text fills in only when it ends.
        Harness.waitFor(() -> ((TextView) Harness.dialog().findViewById(R.id.retrySendingText)).getText().length() > 0);
        assertEquals(context.getString(R.string.enviar_sucesso), ((TextView) Harness.dialog().findViewById(R.id.retrySendingText)).getText().toString());
        // After a successful send the images directory must be gone.
        assertFalse(new File(context.getFilesDir(), "images").exists());

        String result = harness.results();
        // The name is sent as initials, and lflag is 0 because nothing in this run pauses the
        // screen.
        assertTrue(result, result.contains("\"code\":\"MAT01\",\"std_id\":\"123\",\"std_name\":\"a.m.s.\",\"lflag\":0"));
        for (int i = 0; i < 3; i++) {
            Question question = questions().get(i);
            assertTrue(question.getTime() >= 2);
            // Each answer is sent as an object with the question id, the original letter and the
            // recorded time.
            assertTrue(result, result.contains("{\"qid\":" + question.getId() + ",\"given\":\"" + letters[i] + "\",\"time\":" + question.getTime() + "}"));
        }

        // The neutral button on the success dialog leads back to the launcher.
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(main.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private String advanceText() {
        return ((TextView) advance().findViewById(R.id.playBtnText)).getText().toString();
    }

    @Test
    public void endStaysDisabledOnTheLastQuestionUntilAllAreAnswered() {
        // With nothing answered, the button reads as skip.
        assertEquals(context.getString(R.string.avançar_pular), advanceText());
        press(R.id.advancedButton);
        press(R.id.advancedButton);
        // On the last question the label changes to end, and the button stays disabled until all
        // three questions are answered.
        assertEquals(context.getString(R.string.avançar_terminar), advanceText());
        assertFalse(advance().isEnabled());
        choose(0);
        // Answering only the third question is not enough to enable end.
        assertFalse(advance().isEnabled());
        press(R.id.returnButton);
        choose(0);
        // Now on the second question, just answered: the label reads next because this is not the
        // last question.
        assertEquals(context.getString(R.string.avançar_proximo), advanceText());
        press(R.id.returnButton);
        choose(0);
        press(R.id.advancedButton);
        press(R.id.advancedButton);
        // After the first question is answered too and the test advances back to the last one, end
        // is enabled; pressing it opens the confirmation.
        assertTrue(advance().isEnabled());
        press(R.id.advancedButton);
        // Não on the confirmation keeps the evaluation going.
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(advance().isEnabled());
    }

    @Test
    public void changingAnAnswerKeepsTheCountAndRecordsTheNewLetter() {
        // Two choices on the first question count once in the progress, and only the later letter
        // is kept.
        choose(0);
        choose(1);
        assertEquals("1/3", progress());
        assertEquals(questions().get(0).getAlternatives()[1].getOriginalLetter(), questions().get(0).getGivenAnswer());
    }

    @Test
    public void aRowReusedForAnotherAlternativeChoosesThatAlternative() {
        // One MAT01 question has five alternatives; reaching it from a four-alternative one reuses
        // a row that was first bound to another alternative.
        int five = 0;
        // Index of the question that has five alternatives.
        while (questions().get(five).getAlternativesSize() != 5)
            five++;
        press(R.id.advancedButton);
        press(R.id.advancedButton);
        // Goes to the third question, then back to the five-alternative one, so its rows were
        // first bound while other questions were shown.
        for (int i = 2; i > five; i--)
            press(R.id.returnButton);
        // Row 4 exists only on the five-alternative question.
        choose(4);
        assertEquals(questions().get(five).getAlternatives()[4].getOriginalLetter(), questions().get(five).getGivenAnswer());
    }

    @Test
    public void aScreenRecreatedAfterEndingNeitherCountsTimeNorTakesAnswers() {
        // Answers all three questions and confirms the end.
        for (int i = 0; i < 3; i++) {
            choose(0);
            press(R.id.advancedButton);
        }
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Question last = questions().get(2);
        int time = last.getTime();
        String given = last.getGivenAnswer();
        // After recreation, 3 s of idling and a click must change neither the last question's time
        // nor its answer, and the send dialog must be showing again.
        controller.recreate();
        screen = controller.get();
        Harness.idle(3000);
        choose(1);
        assertEquals(time, last.getTime());
        assertEquals(given, last.getGivenAnswer());
        assertTrue(Harness.dialog().findViewById(R.id.turnOnInternetStartButton).isShown());
    }

    @Test
    public void leavingCountsAndTheHelpButtonShowsHelpWhileHeld() {
        // One pause followed by a resume counts as one leave.
        controller.pause().resume();
        assertEquals(1, Utils.getEvaluation(context).getLeave_flag());

        View help = screen.findViewById(R.id.help_button);
        View helpText = screen.findViewById(R.id.titleHelpText);
        // Holding the button fades the help text in to alpha 1, and lifting it fades the text back
        // to 0; the idles let the animations finish.
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Harness.idle(1000);
        assertEquals(1f, helpText.getAlpha(), 0.01);
        help.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Harness.idle(2000);
        assertEquals(0f, helpText.getAlpha(), 0.01);
    }

    @Test
    public void aFailedSendOffersRetry() throws Exception {
        for (int i = 0; i < 3; i++) {
            choose(0);
            press(R.id.advancedButton);
        }
        Harness.click(((AlertDialog) Harness.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // With the server stopped before sending, the send must end in the error message.
        harness.server.stop();
        Harness.click(Harness.dialog().findViewById(R.id.turnOnInternetStartButton));
        Dialog sending = Harness.dialog();
        TextView info = sending.findViewById(R.id.retrySendingText);
        Harness.waitFor(() -> info.getText().length() > 0);
        assertEquals(context.getString(R.string.erro_enviar_error), info.getText().toString());

        // The new Harness starts a server on a new port and points the proxy properties at it, so
        // the retry reaches that server.
        harness = new Harness();
        // The text is cleared so the wait below sees only the retry's own result.
        info.setText("");
        Harness.click(sending.findViewById(R.id.retrySendingButton));
        Harness.waitFor(() -> info.getText().length() > 0);
        assertEquals(context.getString(R.string.enviar_sucesso), info.getText().toString());
        assertTrue(harness.results().contains("\"std_id\":\"123\""));
    }

    @Test
    public void aQuestionImageThatFailsCanBeReloaded() throws Exception {
        // Only one question lacks an image part, so the second or the third has one; it has not
        // been shown yet, so its image is not loaded yet.
        int target = questions().get(1).getImagePartsSize() > 0 ? 1 : 2;
        String image = null;
        // The last part of type 1 supplies the image name, taken from its first image.
        for (Question.Part part : questions().get(target).getParts())
            if (part.getType() == 1)
                image = part.getImageAt(0);
        File cached = DataHandler.getImageFile(DataHandler.getHashedFilename(context, image));
        File away = new File(cached.getPath() + ".away");
        // Moving the cached file aside makes the image load fail when the question is shown.
        assertTrue(cached.renameTo(away));
        for (int i = 0; i < target; i++)
            press(R.id.advancedButton);
        View reload = screen.findViewById(R.id.reloadImageLayout);
        Harness.waitFor(() -> reload.getVisibility() == View.VISIBLE);

        // With the file restored, reload must hide the reload layout and show the image.
        assertTrue(away.renameTo(cached));
        Harness.click(screen.findViewById(R.id.reloadImageButton));
        Harness.waitFor(() -> reload.getVisibility() == View.GONE
                && ((ImageView) screen.findViewById(R.id.questionImageLayout)).getDrawable() != null);
    }
}
