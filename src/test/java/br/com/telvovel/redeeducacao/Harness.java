package br.com.telvovel.redeeducacao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.android.controller.ActivityController;

import br.com.telvovel.redeeducacao.Activities.dataScreen;
import br.com.telvovel.redeeducacao.Activities.main;
import br.com.telvovel.redeeducacao.Activities.playScreen;
import evaluationserver.EvaluationServer;

/** Starts the evaluation server stand-in for a test and drives the app as a user does. */
final class Harness {
    static final Path DATA = Paths.get("stubs/evaluation-server/data");

    final EvaluationServer server;
    final Path results;

    Harness(Path data, int apiVersion) throws Exception {
        results = Files.createTempDirectory("results");
        server = new EvaluationServer(0, data, results, apiVersion);
        // The app's server host is reached through the JVM's proxy setting, pointed at the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    Harness() throws Exception {
        this(DATA, 5);
    }

    String results() throws IOException {
        Path file = results.resolve("results.jsonl");
        return Files.exists(file) ? Files.readString(file) : "";
    }

    /** Runs the main looper, with its clock, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static void click(View view) {
        assertTrue(view + " is enabled", view.isEnabled());
        view.performClick();
        idle(10);
    }

    /** From the launcher: Start, type the code, OK; returns once loading has ended. */
    static main typeCode(String code) {
        main activity = Robolectric.buildActivity(main.class).setup().get();
        click(activity.findViewById(R.id.startButton));
        Dialog codeDialog = dialog();
        ((TextView) codeDialog.findViewById(R.id.textField)).setText(code);
        click(codeDialog.findViewById(R.id.finishRun));
        waitFor(() -> activity.isFinishing() || dialog().isShowing() && !dialogMessage().isEmpty());
        return activity;
    }

    /** Types the student's data in dataScreen and presses Start. */
    static void fill(dataScreen screen, String name, String id, String password) {
        ((TextView) screen.findViewById(R.id.nameData)).setText(name);
        ((TextView) screen.findViewById(R.id.IdData)).setText(id);
        ((TextView) screen.findViewById(R.id.passwordData)).setText(password);
        click(screen.findViewById(R.id.startButton));
    }

    /** Loads MAT01 from main, goes through dataScreen and returns the started evaluation screen. */
    static ActivityController<playScreen> startEvaluation() {
        // The system starts the manifest's providers; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        dataScreen screen = Robolectric.buildActivity(dataScreen.class,
                shadowOf(typeCode("mat01")).getNextStartedActivity()).setup().get();
        fill(screen, "ana maria souza", "123", "lobato2026");
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        click(dialog().findViewById(R.id.turnOffInternetStartButton));
        ActivityController<playScreen> play = Robolectric.buildActivity(playScreen.class,
                shadowOf(screen).getNextStartedActivity()).setup();
        idle(1000);
        return play;
    }
}
