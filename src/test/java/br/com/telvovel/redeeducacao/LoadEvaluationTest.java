/*
 * Robolectric tests of loading an evaluation by code through the launcher's dialog, against a
 * local EvaluationServer that Harness starts and stopServer shuts down. They check the loaded
 * Evaluation, the cached image files and the saved tempEval.dat. They also check that OK is
 * enabled only for non-empty input and that each loading failure shows its own dialog. A last test
 * checks that the app's encrypt and decrypt agree with the server's in both directions.
 */
package br.com.telvovel.redeeducacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import br.com.telvovel.redeeducacao.Activities.dataScreen;
import br.com.telvovel.redeeducacao.Activities.main;
import br.com.telvovel.redeeducacao.Models.DataHandler;
import br.com.telvovel.redeeducacao.Models.Evaluation;
import br.com.telvovel.redeeducacao.Models.Question;
import br.com.telvovel.redeeducacao.Models.Utils;

@RunWith(RobolectricTestRunner.class)
public class LoadEvaluationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Harness harness;

    /**
     * Stops whichever server the test left running; harness stays null in a test that never starts
     * one.
     */
    @After
    public void stopServer() {
        if (harness != null)
            harness.server.stop();
    }

    @Test
    public void codeLoadsEvaluationCachesImagesAndOpensDataScreen() throws Exception {
        harness = new Harness();
        main activity = Harness.typeCode("mat01");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(dataScreen.class.getName(), next.getComponent().getClassName());
        Evaluation evaluation = Utils.getEvaluation(context);
        // The stand-in has the evaluation under the upper-cased code only.
        assertEquals("MAT01", evaluation.getCode());
        assertEquals("Escola Municipal Monteiro Lobato", evaluation.getSchool());
        assertEquals(3, evaluation.getQuestions().size());
        // Every image named by any question must exist under files/images under its hashed
        // filename; the total of 3 references must match the test data.
        int images = 0;
        for (Question question : evaluation.getQuestions()) {
            for (String image : question.getAllImages()) {
                assertTrue(image, new File(new File(context.getFilesDir(), "images"), DataHandler.getHashedFilename(context, image)).isFile());
                images++;
            }
        }
        assertEquals(3, images);
        assertTrue(new File(context.getFilesDir(), "tempEval.dat").isFile());
    }

    @Test
    public void okIsDisabledWhileTheCodeIsEmpty() {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        Harness.click(activity.findViewById(R.id.startButton));
        TextView field = Harness.dialog().findViewById(R.id.textField);
        TextView ok = Harness.dialog().findViewById(R.id.finishRun);
        // OK follows each text change in both directions: disabled when empty, enabled after one
        // character, disabled again once cleared.
        assertFalse(ok.isEnabled());
        field.setText("A");
        assertTrue(ok.isEnabled());
        field.setText("");
        assertFalse(ok.isEnabled());
    }

    @Test
    public void failuresShowTheirDialogs() throws Exception {
        harness = new Harness();
        // Each case launches the launcher again through typeCode and reads the latest dialog's
        // message; an unknown code comes first.
        Harness.typeCode("nao-existe");
        assertEquals(context.getString(R.string.erro_carregar_error), Harness.dialogMessage());

        harness.server.stop();
        // A server reporting API version 4 instead of the default 5 must produce the version
        // error.
        harness = new Harness(Harness.DATA, 4);
        Harness.typeCode("mat01");
        assertEquals(context.getString(R.string.erro_carregar_versao), Harness.dialogMessage());

        harness.server.stop();
        // Works on a copy so the shared data stays intact while one referenced image is missing,
        // which must produce the image error.
        Path data = Files.createTempDirectory("data");
        copy(Harness.DATA.toFile(), data.toFile());
        Files.delete(data.resolve("images/grafico.png"));
        harness = new Harness(data, 5);
        Harness.typeCode("mat01");
        assertEquals(context.getString(R.string.erro_carregar_imagens), Harness.dialogMessage());

        // With no active network, the no-internet message is expected even though a server is
        // still running.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Harness.typeCode("mat01");
        assertEquals(context.getString(R.string.erro_carregar_nointernet), Harness.dialogMessage());
    }

    @Test
    public void bodiesCrossBetweenTheAppAndTheServerBothWays() throws Exception {
        harness = new Harness();
        // App-encrypted bytes must decrypt on the server, and server-encrypted bytes must decrypt
        // in the app, giving back the same JSON text.
        byte[] plain = "{\"code\":\"MAT01\",\"version\":\"5\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals(new String(plain, StandardCharsets.UTF_8), new String(harness.server.decrypt(Utils.encrypt(context, plain)), StandardCharsets.UTF_8));
        assertEquals(new String(plain, StandardCharsets.UTF_8), new String(Utils.decrypt(context, harness.server.encrypt(plain)), StandardCharsets.UTF_8));
    }

    /**
     * Recursive copy of a directory tree; each target subdirectory is made before recursing into
     * it, and files are copied as they are.
     */
    private static void copy(File from, File to) throws Exception {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }
}
