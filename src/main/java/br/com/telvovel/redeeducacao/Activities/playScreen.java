/*
 * Runs one evaluation on screen: it shows the current question's HTML text, extra text and image
 * pages in a pager, and a list of alternatives, and it counts elapsed seconds both overall and per
 * question. The return and advance buttons change currentQIndex and then call setupQuestion, which
 * redraws every widget for that index. canAnswer gates answering and the lifecycle timer calls. On
 * the last question, confirming the end leads to finishPlaythough, whose dialog sends the results
 * through DataHandler. The finished and ended flags survive recreation, so a restored screen
 * reopens the send dialog or goes straight back to main.
 */
package br.com.telvovel.redeeducacao.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import br.com.telvovel.redeeducacao.Adapters.AlternativeAdapter;
import br.com.telvovel.redeeducacao.Adapters.QuestionTextAdapter;
import br.com.telvovel.redeeducacao.Models.CustomCounter;
import br.com.telvovel.redeeducacao.Models.DataHandler;
import br.com.telvovel.redeeducacao.Models.Question;
import br.com.telvovel.redeeducacao.Models.Utils;
import br.com.telvovel.redeeducacao.R;
import br.com.telvovel.redeeducacao.Widgets.AdvancedTabButton;
import br.com.telvovel.redeeducacao.Widgets.CustomHtmlTextView;
import br.com.telvovel.redeeducacao.Widgets.CustomTabLayout;
import br.com.telvovel.redeeducacao.Widgets.HtmlCacheImageGetter;
import br.com.telvovel.redeeducacao.Widgets.PlaythroughViewPager;
import br.com.telvovel.redeeducacao.Widgets.RippleableText;

import io.getstream.photoview.PhotoView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;

/**
 * Classe que cuida das telas de questões, onde o usuário realiza o aplicativo. Essa classe
 * manipula o aplicativo dependendo dos impulsos que o usuário realizar nos botões. A classe sabe
 * também manipular a navegação entre perguntas, contagem de tempo, exibição das fases de múltipla escolha,
 * e exibição da tela de ajuda.
 */
public class playScreen extends AppCompatActivity {

    /**
     * Stops repeated ACTION_DOWN events from re-running the show fades, and any hide resets it.
     */
    private boolean helpBtnDown = false; // Diz se o botão de ajuda está pressionado ou não.
    // Essa informação é importante somente para a exibição dos textos de ajuda.
    private CustomCounter countDownTimer; // Cronômetro para avaliação atual.
    /**
     * Total elapsed seconds for the whole evaluation; changing question never resets it, and it is
     * saved in the bundle.
     */
    private int countingTimer; // Tempo atual.
    /**
     * onPause sets this to 1, so the first tick after a pause is swallowed instead of being
     * counted as a second.
     */
    private int skippedTicks; // Ticks pulados.
    /**
     * Zero-based index. isFirstQuestion and isLastQuestion keep the navigation inside 0 to
     * lastQuestionIndex - 1.
     */
    private int currentQIndex; // Indíce da questão atual.
    /**
     * Holds the number of questions, not an index: with 10 questions it is 10 and the last valid
     * index is 9.
     */
    private int lastQuestionIndex; // Número de questões da avaliação.
    /**
     * Grows only when a question gets its first answer, so changing an answer does not count
     * twice; hasUnansweredQuestions compares it with lastQuestionIndex.
     */
    private int answeredCounter; // Número de questões respondidas na avaliação.

    // Residência dos tabs.
    private CustomTabLayout.Tab questionsProgressTab; // Contador de questões tab.
    /**
     * Tab at position 2. It is selected on every advance press, because direct touches on the tabs
     * are blocked.
     */
    private CustomTabLayout.Tab questionsForwardTab; // Tab para avançar de fase.
    /**
     * Tab at position 1, selected on return presses.
     */
    private CustomTabLayout.Tab questionsReturnTab; // Tab para voltar de fase.
    // Widgets de residência.
    private TextView timerCounter; // Contador de tempo para avaliação. Se localiza na tela.
    /**
     * Looked up only inside the first global layout callback, so it is null until the pager has
     * been laid out.
     */
    private TextView titleTView; // Texto explicando o contador de tempo. Exibido enquanto o botão de ajuda da ActionBar está pressionado.
    /**
     * Also assigned in the layout callback and placed over the tab's text by window coordinates.
     */
    private TextView questionTView; // Texto explicando o contador de questões. Exibido enquanto o botão de ajuda da ActionBar está pressionado.
    /**
     * setupQuestion and processRadioClick set its background to the answered or unanswered style,
     * matching bottomQNumber.
     */
    private TextView numberTView; // Texto explicando o nº da questão. Exibido enquanto o botão de ajuda da ActionBar está pressionado.
    /**
     * Gets the timer as its mocked text once layout is done. showOrHideHelp turns its ripple on
     * and off.
     */
    private RippleableText titleRipT; // Efeito para o contador de tempo.

    /**
     * Scrolled back to the top each time a question is set up.
     */
    private NestedScrollView alternativeScroller; // Visor de alternativas de múltipla escolha.
    /**
     * Its adapter asks canAnswer before radios accept clicks and forwards clicks to
     * processRadioClick.
     */
    private ListView radioGroup; // Seleção de alternativas de múltipla escolha.
    /**
     * Its state (skip, next, end or disabled end) is chosen in setupQuestion and
     * processRadioClick.
     */
    private AdvancedTabButton advanceButton; // Avançar de fase.
    /**
     * Shows the disabled-previous state on the first question.
     */
    private AdvancedTabButton returnButton; // Retornar de fase.
    /**
     * Shows the one-based number of the question, e.g. "3" for index 2.
     */
    private AppCompatTextView bottomQNumber; // Nº da questão na rodapé do ecrã.
    // Questões de PÁGINAS DE TEXTOS E IMAGENS.
    private PlaythroughViewPager questionPager; // Intermediário para manipulação do layout ViewPager.
    /**
     * Page 0 is always the main question text; loadExtraPages appends the part pages after it.
     */
    private QuestionTextAdapter questionAdapter; // Intermediário para manipulação do layout ViewPager.
    /**
     * Its parent is hidden whenever the pager holds only one page.
     */
    private WormDotsIndicator questionIndicator; // Indica a página atual da questão. Se encontra como uma barra alinhada ao ViewPager.
    /**
     * Shared by the main question text and every text part page.
     */
    private HtmlCacheImageGetter imgGetter; // Resgata imagens de uma página de texto, usando HTML.
    /**
     * Pool of pre-inflated text pages sized by the largest text part count. Each tag holds {scroll
     * view, HTML text view}.
     */
    private View[] questionTextLayout; // Layout de textos em uma avaliação.
    /**
     * Pool of pre-inflated image pages. Each tag holds {photo view, reload frame, progress layout,
     * reload button}, in the order ImageLoadCallback reads them.
     */
    private View[] questionImageLayout; // Layout de imagens em uma avaliação.
    /**
     * Reused for every question; only its HTML and scroll position change.
     */
    private LinearLayout questionQTextLayout; // Layout de visão para o texto da questão.
    private NestedScrollView questionScrollQText; // Visão dos textos em uma avaliação.
    private CustomHtmlTextView questionQText; // Visor da página da avaliação. Existe para exibição de HTML, juntamente com o NestedScrollView.
    /**
     * Only one dialog is tracked: a showing one is dismissed before it is replaced, and again in
     * onDestroy.
     */
    private AlertDialog currentDialog; // Diálogo atual.
    /**
     * Keeps the pending delayed hide so that the next showOrHideHelp call can cancel it.
     */
    private Handler helpHandler; // Handler para a tela de ajuda.
    /**
     * Created only when the start button of the send dialog is pressed.
     */
    DataHandler endDataHandler; // Envia os dados da avaliação ao final.

    // As variáveis sinalizam quando a avaliação foi finalizada e quando o envio terminou com sucesso. Servem para a recuperação de estado.
    private boolean finished = false;
    /**
     * Set only when sending returns OK, while finished is set as soon as finishPlaythough runs.
     * Together they tell onRestoreInstanceState which screen to rebuild.
     */
    boolean ended = false;
    /**
     * False while setupQuestion rebuilds a question, then true unless the evaluation is finished.
     * The lifecycle methods also check it before touching the timer or the help views.
     */
    private boolean canAnswer; // Diz se a questão pode ser respondida, caso a avaliação ainda não tenha acabado.

    /**
     * Builds the whole view tree and the timer. Binding the adapter, starting the timer and
     * showing the first question wait for the first layout pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags are set before the content view, so the screen is protected from its
        // first frame.
        setContentToSecure();
        setContentView(R.layout.activity_playthrough);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The question count is read once here, while the evaluation itself is fetched from Utils
        // on every use.
        lastQuestionIndex = Utils.getEvaluation(this).getQuestions().size();

        // Configura a barra principal.
        AppBarLayout barLayout = findViewById(R.id.playthroughBarLayout);
        Toolbar bar = barLayout.findViewById(R.id.playthroughBar);
        setSupportActionBar(bar);

        RelativeLayout tabLayout = barLayout.findViewById(R.id.playthroughTabs);
        CustomTabLayout tabs = tabLayout.findViewById(R.id.playthroughCustomTabs);
        // Configura o contador.
        titleRipT = bar.findViewById(R.id.questionTitle_effect);
        timerCounter = bar.findViewById(R.id.titleText);
        questionsProgressTab = tabs.getTabAt(0);
        // Starts the progress text at zero answered out of the total.
        questionsProgressTab.setText(getString(R.string.barra_divisoria, 0, lastQuestionIndex));
        questionsProgressTab.setIcon(R.drawable.ic_question_check_hollow);
        questionsProgressTab.select();
        timerCounter.setText(CustomCounter.secondsToTime(0));

        // Bloqueia o toque direto nas abas.
        LinearLayout tabToTouch = (LinearLayout) tabs.getChildAt(0);
        // Each tab child consumes its touches by returning true, so tabs change only through the
        // select calls in the button handlers.
        for (int i = 0; i < tabToTouch.getChildCount(); ++i) {
            tabToTouch.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

        // Configura a rodapé.
        ViewGroup footInfo = findViewById(R.id.playthrough_footInfo);
        bottomQNumber = footInfo.findViewById(R.id.playthrough_footInfo_text);
        // Configura o avançar de fase e o retornar de fase.
        questionsForwardTab = tabs.getTabAt(2);
        // Uses the button inside the tab's custom view when there is one; otherwise it searches
        // the whole tab layout by id.
        if (questionsForwardTab != null && questionsForwardTab.getCustomView() != null) {
            advanceButton = questionsForwardTab.getCustomView().findViewById(R.id.advancedButton);
        } else {
            advanceButton = tabs.findViewById(R.id.advancedButton);
        }
        advanceButton.setOnClickListener(this::advanceButtonPressed); // Botão de avançar de fase.
        questionsReturnTab = tabs.getTabAt(1);
        if (questionsReturnTab != null && questionsReturnTab.getCustomView() != null) {
            returnButton = questionsReturnTab.getCustomView().findViewById(R.id.returnButton);
        } else {
            returnButton = tabs.findViewById(R.id.returnButton);
        }
        returnButton.setOnClickListener(this::returnButtonPressed); // Botão de retornar de fase.

        // Configura as fases intermediárias, que remeterão às questões.
        questionPager = findViewById(R.id.playthroughQuestionPager);
        // Keeps up to four pages on each side of the current one alive, so part pages are not
        // recreated while paging.
        questionPager.setOffscreenPageLimit(4); // Coloca fase pra no máximo 4 intervalos.
        questionAdapter = new QuestionTextAdapter();
        questionIndicator = findViewById(R.id.playthroughQuestionIndicator);
        ((View) questionIndicator.getParent()).setVisibility(View.GONE);
        // Inflated without a parent because the pager adapter attaches it later as page 0.
        questionQTextLayout = (LinearLayout) inflater.inflate(R.layout.fragment_playthrough_question_text, null);
        questionScrollQText = questionQTextLayout.findViewById(R.id.txtScrollTextLayout); // Configurando visor principal de questão.
        questionQText = questionQTextLayout.findViewById(R.id.txtTextView);
        imgGetter = new HtmlCacheImageGetter(this);

        // Configura o layout de textos.
        questionTextLayout = new View[Utils.getEvaluation(this).getMaxTPartPages()];
        // Precondition: no question may have more text parts than getMaxTPartPages, because
        // loadExtraPages indexes this pool with a per-question counter.
        for (int i = 0; i < Utils.getEvaluation(this).getMaxTPartPages(); ++i) {
            questionTextLayout[i] = inflater.inflate(R.layout.fragment_playthrough_question_text, null);
            View[] views = {questionTextLayout[i].findViewById(R.id.txtScrollTextLayout), questionTextLayout[i].findViewById(R.id.txtTextView)};
            questionTextLayout[i].setTag(views);
        }

        // Configura o layout de imagens.
        questionImageLayout = new View[Utils.getEvaluation(this).getMaxIPartPages()];
        // The same precondition applies to image parts and getMaxIPartPages.
        for (int i = 0; i < Utils.getEvaluation(this).getMaxIPartPages(); ++i) {
            questionImageLayout[i] = inflater.inflate(R.layout.fragment_playthrough_question_image, null);
            View[] views = {
                    questionImageLayout[i].findViewById(R.id.questionImageLayout),
                    questionImageLayout[i].findViewById(R.id.reloadImageLayout),
                    questionImageLayout[i].findViewById(R.id.questionImageProgressLayout),
                    null
            };
            // The reload button lies inside the reload frame, so it can only be looked up after
            // views[1] is filled.
            views[3] = views[1].findViewById(R.id.reloadImageButton);
            questionImageLayout[i].setTag(views);
        }

        // Configura o visor de alternativas de questões.
        alternativeScroller = findViewById(R.id.alternativesScrollLayout);
        radioGroup = alternativeScroller.findViewById(R.id.alternativesLayout);
        // The adapter reaches the activity only through this interface: a context, the canAnswer
        // gate and the click callback.
        radioGroup.setAdapter(new AlternativeAdapter(new AlternativeAdapter.ActivityInterface() {

            public Context getMContext() {
                return playScreen.this;
            }

            public boolean canRadiosBeClicked() {
                return canAnswer;
            }

            @Override
            public void radioClicked(int i) {
                processRadioClick(i);
            }
        }));

        // Configura o contador de tempos.
        countDownTimer = new CustomCounter(1000, new CustomCounter.CountTickEvent() {
            @Override
            public void tickStarted() {
                // Refreshes the display when counting starts, before the first tick arrives.
                timerCounter.setText(CustomCounter.secondsToTime(countingTimer));
            }

            public void tickEventHappened() {
                // Duration example: with a duration of 600, the tick that sees 600 starts the
                // ripple and moves the total to 601. The count keeps running past the duration on
                // every later tick.
                if (skippedTicks <= 0) {
                    if (countingTimer >= Utils.getEvaluation(playScreen.this).getDuration()) {
                        titleRipT.startRipple();
                    }
                    ++countingTimer;
                    // Time goes to whatever question is current at the tick, so time spent on a
                    // question follows navigation.
                    getCurrentQuestion().addTime(1);
                    timerCounter.setText(CustomCounter.secondsToTime(countingTimer));
                } else {
                    // Uses up a skipped tick without counting it.
                    --skippedTicks;
                }
            }

            public void tickResumed() {

            }
        });

        // Runs once the pager has a real size, which the help text positioning below needs.
        questionPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed first so the setup runs only once, even though layout passes repeat.
                questionPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                titleTView = bar.findViewById(R.id.titleHelpText);
                // Must be found before setupQuestion below, which sets this view's background.
                numberTView = footInfo.findViewById(R.id.numberHelpText);
                questionPager.setAdapter(questionAdapter);
                questionIndicator.setViewPager(questionPager);
                // On recreation, onRestoreInstanceState has already run by now, so a finished
                // evaluation does not start counting again.
                if (!finished) countDownTimer.start();
                // Shows the question at currentQIndex, which is 0 on a fresh start or the restored
                // index.
                setupQuestion();
                updateQuestionCounters();
                titleRipT.setMockedText(timerCounter);

                // Posiciona os textos de ajuda.
                RelativeLayout pos = tabs.findViewById(R.id.tabQuestionLayout);
                // Moves the title help text up by half the timer's height, then down by the margin
                // resource.
                titleTView.setTranslationY(-((float) timerCounter.getHeight() / 2) + getResources().getDimensionPixelSize(R.dimen.play_help_title_bottommargin));
                titleTView.setLines(1);
                numberTView.setLines(1);
                // The tab's built-in text view acts as an anchor. Its window position is copied
                // onto the question help text.
                TextView dumpText = pos.findViewById(android.R.id.text1);

                questionTView = tabLayout.findViewById(R.id.questionHelpText);
                int[] coordinates = new int[2];
                dumpText.getLocationInWindow(coordinates); // Coordenadas da TextView de acordo com a janela.
                questionTView.setX(coordinates[0]);
                questionTView.setY(coordinates[1]);
                questionTView.setTranslationY(getResources().getDimensionPixelSize(R.dimen.play_help_text_bottommargin));
                // Raised and brought to the front so it draws above the tab bar.
                ViewCompat.setElevation(questionTView, 11);
                questionTView.bringToFront();
                tabLayout.invalidate();
            }
        });


    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Answers are persisted through Utils on every click, so only the screen's counters and
        // flags go into the bundle. skippedTicks and canAnswer are rebuilt instead.
        savedInstanceState.putInt("br.com.telvovel.redeeducacao.playScreen.currentQIndex", currentQIndex);
        savedInstanceState.putInt("br.com.telvovel.redeeducacao.playScreen.countingTimer", countingTimer);
        savedInstanceState.putInt("br.com.telvovel.redeeducacao.playScreen.answeredCounter", answeredCounter);
        savedInstanceState.putBoolean("br.com.telvovel.redeeducacao.playScreen.finished", finished);
        savedInstanceState.putBoolean("br.com.telvovel.redeeducacao.playScreen.ended", ended);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentQIndex = savedInstanceState.getInt("br.com.telvovel.redeeducacao.playScreen.currentQIndex");
        countingTimer = savedInstanceState.getInt("br.com.telvovel.redeeducacao.playScreen.countingTimer");
        answeredCounter = savedInstanceState.getInt("br.com.telvovel.redeeducacao.playScreen.answeredCounter");
        finished = savedInstanceState.getBoolean("br.com.telvovel.redeeducacao.playScreen.finished");
        ended = savedInstanceState.getBoolean("br.com.telvovel.redeeducacao.playScreen.ended");

        // The data was already sent, so the evaluation is hidden and the user goes straight back
        // to main.
        if (ended) {
            questionQText.animate().alpha(0f).start();
            questionAdapter.hideAll();
            radioGroup.animate().alpha(0f).start();
            canAnswer = false;
            startActivity(new Intent(this, main.class));
            finish();
        } else if (finished) {
            // Finished but not yet sent: the send dialog is shown again.
            finishPlaythough();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is applied again whenever the window regains focus.
        if (hasFocus) {
            Utils.fullScreen(getWindow().getDecorView());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.fullScreen(this.getWindow().getDecorView());
        // canAnswer is false before the first setup, so on a fresh launch the timer starts from
        // the layout callback instead.
        if (countDownTimer != null && canAnswer) {
            countDownTimer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!finished) {
            // Counted on every pause while the evaluation is not finished, e.g. leaving the app
            // twice calls it twice.
            Utils.getEvaluation(this).addToLeave_flag();
        }

        // The canAnswer check also ensures the help views found during layout exist before
        // showOrHideHelp uses them.
        if (countDownTimer != null && canAnswer) {
            countDownTimer.pause();
            // The tick right after resuming is not counted.
            skippedTicks = 1; // Ignora o próximo tick.
            // Hides the help, because the finger-up event may never arrive once the screen is
            // left.
            showOrHideHelp(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.fullScreen(getWindow().getDecorView());

        if (countDownTimer != null && canAnswer) {
            countDownTimer.resume();
            showOrHideHelp(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses the tracked dialog and the send progress dialog so that no window outlives the
        // activity.
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        if (endDataHandler != null) {
            endDataHandler.dismissProgressDialog();
        }
    }

    /**
     * super is never called, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        // O botão voltar fica desabilitado nesta tela.
    }

    private void setContentToSecure() {
        // FLAG_SECURE blocks screenshots and capture on non-secure displays. Keep-screen-on lasts
        // until a successful send clears it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.help_menu, menu);

        // Aguarda a criação da view do item de menu.
        // The menu item's view exists only after the menu is laid out, so the touch listener is
        // attached in a later message.
        new Handler().post(() -> {
            // The item's view exists only once the menu is laid out, hence the posted message.
            // Holding the button shows the help and lifting schedules its hide; only DOWN and UP
            // are handled, and returning true consumes the touch.
            findViewById(R.id.help_button).setOnTouchListener((view, motionEvent) -> {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showOrHideHelp(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        showOrHideHelp(false);
                        break;
                }
                return true;
            });
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; the help button works only through the touch listener.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callers change currentQIndex first and then call this. canAnswer stays false until every
     * widget reflects the new question.
     */
    private void setupQuestion() { // Configura a questão atual.
        canAnswer = false;
        Question currentQuestion = getCurrentQuestion();
        ((AlternativeAdapter) radioGroup.getAdapter()).updateQuestion(currentQuestion);
        alternativeScroller.scrollTo(0, 0);
        // The main text page is reused and only its HTML changes, so it is scrolled back to the
        // top too.
        questionQText.setHtml(currentQuestion.getQtext().getText(), imgGetter);
        questionScrollQText.scrollTo(0, 0);
        loadExtraPages(currentQuestion);
        bottomQNumber.setText(String.valueOf(currentQIndex + 1));

        // The icon and backgrounds reflect only whether this question is answered, not the overall
        // progress.
        if (currentQuestion.isAnswered()) { // Atualizando visor de contagem de questões do app.
            questionsProgressTab.setIcon(R.drawable.ic_question_check_filled);
            numberTView.setBackground(getResources().getDrawable(R.drawable.footer_question_number_answ));
            bottomQNumber.setBackground(getResources().getDrawable(R.drawable.footer_question_number_answ));
        } else {
            questionsProgressTab.setIcon(R.drawable.ic_question_check_hollow);
            numberTView.setBackground(getResources().getDrawable(R.drawable.footer_question_number));
            bottomQNumber.setBackground(getResources().getDrawable(R.drawable.footer_question_number));
        }

        if (countDownTimer != null) {
            // Resumes the timer that the navigation handlers paused before changing index.
            countDownTimer.resume();
        } // Voltando contagem.

        // Colocando botões de acordo com a situação.
        if (isFirstQuestion()) {
            returnButton.changeAdvancedButton(AdvancedTabButton.changeType.DisabledPrevious);
        } else {
            returnButton.changeAdvancedButton(AdvancedTabButton.changeType.ToPrevious);
        }

        // Cases: not last and unanswered gives skip; not last and answered gives next; last gives
        // end only when all questions are answered. Example: 5 questions, on index 4, answered,
        // but answeredCounter is 4, so the result is disabled end.
        if (!isLastQuestion()) {
            if (!currentQuestion.isAnswered()) {
                advanceButton.changeAdvancedButton(AdvancedTabButton.changeType.ToSkip);
            } else {
                advanceButton.changeAdvancedButton(AdvancedTabButton.changeType.ToNext);
            }
        } else {
            if (currentQuestion.isAnswered() && !hasUnansweredQuestions()) {
                advanceButton.changeAdvancedButton(AdvancedTabButton.changeType.ToEnd);
            } else {
                advanceButton.changeAdvancedButton(AdvancedTabButton.changeType.DisabledEnd);
            }
        }

        // A restored finished evaluation never becomes answerable again.
        canAnswer = !finished;
    }

    public void updateQuestionCounters() {
        // Formats the answered count and the total through the divider string resource.
        questionsProgressTab.setText(getString(R.string.barra_divisoria,
                answeredCounter, lastQuestionIndex));
    }

    /**
     * Builds the pages for one question. Text parts (type 0) and all other types take pages from
     * separate pools. Example: parts [text, image, text] become main, text pool 0, image pool 0,
     * text pool 1.
     */
    private void loadExtraPages(Question question) {
        // The pool views are shared between questions, so the previous question's pages must be
        // removed before any are added again.
        questionAdapter.clearViews(questionPager);
        questionAdapter.addView(questionQTextLayout);
        if (question.getPartsSize() > 0) {
            int iTextLayoutVProgress = 0, iImageVPageProgress = 0;
            for (int i = 0; i < question.getPartsSize(); ++i) {
                Question.Part part = question.getParts()[i];
                if (part.getType() == 0) { // Parte de texto.
                    NestedScrollView textScrollView = (NestedScrollView) ((View[])questionTextLayout[iTextLayoutVProgress].getTag())[0];
                    CustomHtmlTextView textView = (CustomHtmlTextView) ((View[])questionTextLayout[iTextLayoutVProgress].getTag())[1];
                    textView.setHtml(part.getText(), imgGetter);
                    textScrollView.scrollTo(0, 0);
                    questionAdapter.addView(questionTextLayout[iTextLayoutVProgress], false);
                    ++iTextLayoutVProgress;
                } else {
                    View reloadButton = ((View[]) questionImageLayout[iImageVPageProgress].getTag())[3];
                    loadQuestionImage(part, iImageVPageProgress);
                    // A final copy of the slot index, so the reload lambda retries the same part
                    // into the same slot.
                    final int stored = iImageVPageProgress;
                    reloadButton.setOnClickListener(view -> loadQuestionImage(part, stored));
                    questionAdapter.addView(questionImageLayout[iImageVPageProgress], false);
                    ++iImageVPageProgress;
                }
            }
        }

        questionAdapter.notifyDataSetChanged();

        // A count of 1 or less means only the main text page exists.
        if (questionAdapter.getCount() <= 1) { // Se não houver mais de uma fase, ocultar indicador.
            ((View) questionIndicator.getParent()).setVisibility(View.GONE);
        } else {
            // Binding again makes the dot count match the new number of pages.
            questionIndicator.setViewPager(questionPager);
            ((View) questionIndicator.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the first image of the part (getImageAt(0)) from the file name DataHandler gives into
     * that slot's photo view. Creating the callback puts the slot in its loading state.
     */
    public void loadQuestionImage(Question.Part part, int vPageId) {
        PhotoView imageView = (PhotoView)((View[])questionImageLayout[vPageId].getTag())[0];
        ImageLoadCallback load = new ImageLoadCallback(questionImageLayout[vPageId]);
        try {
            Picasso.get().load(DataHandler.getImageFileName(this, part.getImageAt(0))).into(imageView, load);
        } catch (Exception e) {
            // An exception while building the request goes to the same error path, so the reload
            // button still becomes usable.
            load.onError(e);
        }
    }

    private Question getCurrentQuestion() {
        // Precondition: currentQIndex must be within the question list.
        return Utils.getEvaluation(this).getQuestions().get(currentQIndex);
    }

    /**
     * Ignored while canAnswer is false. Every accepted click is persisted right away, which is why
     * answers need no bundle entry.
     */
    public void processRadioClick(int position) {
        if (canAnswer) {
            Question question = getCurrentQuestion();
            // Only the first answer to a question raises the counter; changing an answer leaves it
            // as is.
            if (!question.isAnswered()) {
                questionsProgressTab.setIcon(R.drawable.ic_question_check_filled);
                ++answeredCounter;
            }
            question.setGivenAnswer(position);
            Utils.persistEvaluation(playScreen.this, false);

            numberTView.setBackground(getResources().getDrawable(R.drawable.footer_question_number_answ));
            bottomQNumber.setBackground(getResources().getDrawable(R.drawable.footer_question_number_answ));

            if (!isLastQuestion()) {
                advanceButton.changeAdvancedButton(AdvancedTabButton.changeType.ToNext);
            } else { // Ultima questão, ultima fase. Verificando se o aluno já respondeu todas as questões.
                // Example: 3 questions with 2 answered; answering the last one makes the counter
                // 3, which is not below 3, so the button turns into end. Otherwise its state is
                // left as it was.
                if (!hasUnansweredQuestions()) {
                    advanceButton.changeAdvancedButton(AdvancedTabButton.changeType.ToEnd);
                }
            }
            updateQuestionCounters(); // Atualizando os contadores atuais de questões.
        }
    }

    public void returnButtonPressed(View v) {
        if (!isFirstQuestion()) {
            // Selects the tab by code, the only way it changes, since touches on the tabs are
            // consumed.
            questionsReturnTab.select();
            if (countDownTimer != null) {
                // setupQuestion resumes the timer after the index changes.
                countDownTimer.pause();
            } // PAUSANDO TEMPORIZADOR.

            // The pager is returned to the main page only when it shows page 1.
            if (questionPager.getCurrentItem() == 1) {
                questionPager.setCurrentItem(0);
            }
            --currentQIndex;
            setupQuestion();
        }
    }

    public void advanceButtonPressed(View v) {
        questionsForwardTab.select();
        if (!isLastQuestion()) {
            if (countDownTimer != null) {
                countDownTimer.pause();
            }
            if (questionPager.getCurrentItem() == 1) questionPager.setCurrentItem(0);
            ++currentQIndex;
            setupQuestion();
        } else {
            // Ending path: the timer is paused and the screen locked while the confirmation is
            // open.
            if (countDownTimer != null) countDownTimer.pause(); // PAUSANDO TEMPORIZADOR.
            advanceButton.setEnabled(false);
            returnButton.setEnabled(false);
            questionQText.animate().alpha(0f).start();
            questionAdapter.hideAll();
            radioGroup.animate().alpha(0f).start();

            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }

            currentDialog = Utils.createCustomDialog(this, getString(R.string.dialogConfirmEndMessage), null, false, new Utils.CustomDialogListener() {
                public void onDimiss() {
                }

                public void onDialogPositiveClick() {
                    // Confirming stops the timer for good before the send dialog appears.
                    if (countDownTimer != null) {
                        countDownTimer.stop();
                    }
                    finishPlaythough();
                }

                public void onDialogNegativeClick() {
                    // Declining undoes the lock: the timer resumes, the buttons come back and the
                    // content fades in.
                    if (countDownTimer != null) {
                        countDownTimer.resume();
                    }
                    advanceButton.setEnabled(true);
                    returnButton.setEnabled(true);
                    questionQText.animate().alpha(1f).start();
                    questionAdapter.showAll();
                    radioGroup.animate().alpha(1f).start();
                }

                public String getPositiveMessage() {
                    return "Sim";
                }

                public String getNegativeMessage() {
                    return "Não";
                }
            });
            currentDialog.show();
        }
    }

    private boolean isFirstQuestion() { //Checa se o usuário está na primeira questão.
        // Uses <= 0, so any index at or below 0 counts as the first question.
        return currentQIndex <= 0;
    }

    private boolean isLastQuestion() { // Checa se o usuário está na última questão.
        // Example: with 10 questions this is true at index 9.
        return currentQIndex >= lastQuestionIndex - 1;
    }

    private boolean hasUnansweredQuestions() { // Checa se o usuário tem questões faltando na avaliação.
        // Relies on answeredCounter growing only once per question.
        return answeredCounter < lastQuestionIndex;
    }

    /**
     * Any pending hide is cancelled first, so pressing again within 750 ms keeps the help up.
     * Showing runs only on the first press, while hiding fades the timer text out together with
     * the help texts.
     */
    public void showOrHideHelp(boolean isShowing) { // Mostra ou oculta os textos de ajuda e o efeito do contador.
        if (helpHandler != null) {
            helpHandler.removeCallbacksAndMessages(null);
        }

        if (isShowing && !helpBtnDown) {
            titleRipT.setCanRipple(true);
            timerCounter.clearAnimation();
            timerCounter.animate().alpha(1f);
            titleTView.clearAnimation();
            titleTView.animate().alpha(1f);
            questionTView.clearAnimation();
            questionTView.animate().alpha(1f);
            numberTView.clearAnimation();
            numberTView.animate().alpha(1f);
            helpBtnDown = true;
        } else if (!isShowing) {
            helpHandler = new Handler();
            helpHandler.postDelayed(() -> {
                titleRipT.setCanRipple(false);
                timerCounter.clearAnimation();
                timerCounter.animate().alpha(0f);
                titleTView.clearAnimation();
                titleTView.animate().alpha(0f);
                questionTView.clearAnimation();
                questionTView.animate().alpha(0f);
                numberTView.clearAnimation();
                numberTView.animate().alpha(0f);
            }, 750);
            helpBtnDown = false;
        }
    }

    /**
     * Marks the evaluation finished and hides its content, then shows a send dialog. Its start
     * button builds a DataHandler and sends the data. This is reached from the confirmation or
     * from a restored state.
     */
    private void finishPlaythough() {
        questionQText.animate().alpha(0f).start();
        questionAdapter.hideAll();
        radioGroup.animate().alpha(0f).start();
        finished = true;
        LayoutInflater inflater = LayoutInflater.from(this);
        View title = inflater.inflate(R.layout.fragment_playthrough_internet_dialog_title, null);
        View body = inflater.inflate(R.layout.fragment_playthrough_internet_dialog_body, null);

        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        // The title is attached through setCustomTitle right after creation, before the dialog is
        // shown.
        currentDialog = Utils.createCustomDialog(this, body, "", null, false, null);
        MaterialButton startButton = body.findViewById(R.id.turnOnInternetStartButton);
        currentDialog.setCustomTitle(title);

        startButton.setOnClickListener(view -> {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            endDataHandler = new DataHandler(this, new DataHandler.DataCallback() {
                public void started() {

                }

                public void finished(DataHandler.RequestStatus status) {
                    String finishMessage = "";

                    switch (status) {
                        case OK:
                            // Only a successful send sets ended, clears keep-screen-on and deletes
                            // the images folder. Failed sends leave finished true and ended false.
                            ended = true;
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            DataHandler.removeImagesFolder(playScreen.this);
                            finishMessage = getString(R.string.enviar_sucesso);
                            break;
                        case NO_INTERNET:
                            finishMessage = getString(R.string.erro_enviar_nointernet);
                            break;
                        case ERROR:
                            finishMessage = getString(R.string.erro_enviar_error);
                            break;
                    }

                    // The message stays empty only for a status this switch does not cover, and
                    // then no info is shown.
                    if (!finishMessage.isEmpty()) {
                        endDataHandler.showSendingInfo(finishMessage, status == DataHandler.RequestStatus.OK);
                    }
                }

                public void closed() {
                    // Closing the info leads to main, and this activity finishes so it is not kept
                    // on the stack.
                    Intent newLoginScreen = new Intent(playScreen.this, main.class);
                    startActivity(newLoginScreen);
                    finish();
                }
            });

            endDataHandler.sendData();
        });
        currentDialog.show();
        // Width is adjusted after show, once the dialog window exists.
        Utils.ajustDialogWidth(this, currentDialog);
    }

    /**
     * The constructor puts an image slot into its loading state: reload frame hidden, progress
     * shown, button disabled. The tag array of the slot must hold the reload frame, progress
     * layout and button at 1, 2 and 3.
     */
    private class ImageLoadCallback implements Callback { // Controla os indicadores de carregamento e o botão de recarga da imagem.
        View frame, bar, btn;

        ImageLoadCallback(View tagSource) {
            this.frame = ((View[])tagSource.getTag())[1];
            this.bar = ((View[])tagSource.getTag())[2];
            this.btn = ((View[])tagSource.getTag())[3];
            this.frame.setVisibility(View.GONE);
            this.bar.setVisibility(View.VISIBLE);
            this.btn.setEnabled(false);
        }

        public void onSuccess() {
            // On success only the progress is hidden; the reload frame stays hidden from the
            // constructor.
            bar.setVisibility(View.GONE);
        }

        public void onError(Exception e) {
            Log.i("RedeEducação", "Couldn't load question image. Check for the internet or cache problems. Exception: " + e.getMessage());
            // On failure the reload frame appears with its button enabled, so the user can retry
            // the same part.
            this.frame.setVisibility(View.VISIBLE);
            this.bar.setVisibility(View.GONE);
            this.btn.setEnabled(true);
        }
    }
}
