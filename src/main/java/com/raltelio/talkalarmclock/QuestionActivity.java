/*
 * Runs a quiz screen whose method, difficulty and question count come from the intent: method 3
 * asks sums, and method 4 asks the user to type a shown number. A text watcher checks the entry on
 * every change, so a right answer is taken without pressing Enter. After the last question the
 * questionFlg preference is set true and finishQuestion closes the screen. Repeated passes or
 * wrong submissions open a give-up dialog that lowers the difficulty or, at 0, counts the quiz as
 * done. SilentCountdownHandler ticks once a second, holds the silentFlg preference true while its
 * count runs, and typing refills the count.
 */
package com.raltelio.talkalarmclock;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Random;

public class QuestionActivity extends AppCompatActivity {
    /**
     * The what of every message the countdown handler sends and removes.
     */
    public static final int MESSAGE_WHAT = 0;

    public AdRequest adRequest;
    public int adViewHeight;
    public FrameLayout adContainer;
    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public Context storageContext;
    public AdView adView;
    public int stopSnoozeFlag;
    /**
     * Only 3 and 4 generate questions; 2 just sets a title and the counter.
     */
    public int method;
    /**
     * Indexes the five-entry bound arrays in showNextQuestion, so it must stay within 0 to 4; the
     * give-up dialog lowers it.
     */
    public int difficulty;
    public int questionCount;
    /**
     * One-based number of the current question, compared with questionCount to decide when the
     * quiz is complete.
     */
    public int questionNumber = 1;
    public long firstOperand;
    public long secondOperand;
    public long thirdOperand;
    public long expectedAnswer;     // 正解
    public TextView questionCounterView;
    public TextView questionView;
    public Button passButton;
    public EditText answerInput;
    /**
     * While false, showNextQuestion keeps the current question, so a resume shows the same one;
     * callers set it true to force a fresh draw.
     */
    public boolean needsNewQuestion = true;
    public int giveUpAttempts = 0; // ギブアップ確認ダイアログを出すまでのカウンター
    /**
     * Set only when Enter is pressed with text; the give-up dialog needs it together with three
     * attempts.
     */
    public boolean answerSubmitted;

    public SilentCountdownHandler silentHandler = new SilentCountdownHandler();
    /**
     * Ticks left before the silence ends, set by resetSilentCount from method and difficulty.
     */
    public int silentCountdown;
    public int silentTickDelay = 1000;
    /**
     * Records whether this screen already wrote silentFlg true, so each countdown commits it once
     * rather than on every tick.
     */
    public boolean silentFlagSet;

    /**
     * When true, onPause leaves silentFlg alone; onResume sets it false again.
     */
    public boolean questionSolved;
    /**
     * Method 4 digit state: previousDigit is the last digit appended and lastDigit the newest
     * draw, compared so that no two neighbouring digits repeat.
     */
    public long previousDigit;
    public long lastDigit;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // テキスト入力後にエンターキーの処理をしたかのフラグ
        answerSubmitted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        } else {
            storageContext = this;
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(storageContext);
        preferencesEditor = preferences.edit();

        Intent intent = getIntent();
        stopSnoozeFlag = intent.getIntExtra("stopSnoozeFlg", 0);
        // Retrieve the extras we passed to the QuestionActivity class.
        method = intent.getIntExtra("method", 0);
        difficulty = intent.getIntExtra("difficulty", 0);
        questionCount = intent.getIntExtra("question", 0);

        // ダイレクトブートモードでは広告を表示しない
        if (!preferences.getBoolean("directBootFlg", false)) {
            // 広告を表示する
            if (preferences.getBoolean("adPersonalFlg", true)) { // 広告のパーソナライズが許可された
                adRequest = new AdRequest.Builder().build();
            } else {
                // The npa extra set to "1" asks for non-personalised ads when the adPersonalFlg
                // preference is false.
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
            final int screenWidth;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;

            // 広告ビューの高さを読み込む
            adViewHeight = preferences.getInt
                    ("ad_view_waku_height", 0);
            // Until a height has been saved, it is estimated as 15.5% of the screen width; a
            // 1080-pixel screen gives ceil(167.4) = 168 pixels.
            if (adViewHeight <= 0) {
                // まだ高さを保存していないので、
                // 画面幅から仮の高さを決める
                adViewHeight = (int) Math.ceil(screenWidth * 0.155);
            }

            findViewById(R.id.ad_view_waku).getLayoutParams().height = adViewHeight;
            findViewById(R.id.ad_view_waku).requestLayout();

            // 広告枠に広告を表示する
            adContainer = findViewById(R.id.ad_view_container);
            adView = new AdView(this);
            adView.setAdUnitId(Globals.questionBannerAdUnitId);
            adContainer.addView(adView);
            DisplayMetrics displayMetric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetric);
            // The adaptive size wants the width in dp, so pixels are divided by density; 1080
            // pixels at density 2.625 gives 411.
            int adWidth = (int) (displayMetric.widthPixels / displayMetric.density);
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);

            // 広告ビューの高さを取得して保存する
            adContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    adViewHeight = adContainer.getHeight();
                    // Each layout with a nonzero container height switches the frame to wrap its
                    // content and stores that height, which the next launch uses instead of the
                    // estimate.
                    if (adViewHeight != 0) {
                        // 広告枠の高さを内容に合わせる
                        LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        findViewById(R.id.ad_view_waku).setLayoutParams(layoutParams);

                        adViewHeight = adContainer.getHeight();
                        preferencesEditor
                                .putInt("ad_view_waku_height", adViewHeight)
                                .commit();
                    }
                }
            });
        }
        // Called only after method and difficulty are read, because the countdown length depends
        // on both.
        resetSilentCount();

        switch (method) {
            case 2: {
                setTitle(getString(R.string.method2_name));
                break;
            }
            case 3: {
                setTitle(getString(R.string.method3_name));
                break;
            }
            case 4: {
                setTitle(getString(R.string.method4_name));
                break;
            }
        }

        questionCounterView = findViewById(R.id.t_questionCounter);
        questionView = findViewById(R.id.t_question);
        answerInput = findViewById(R.id.et_anser);
        answerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // 何かキーが押されたら消音をリセットする
                if (silentCountdown == 0) {
                    // When the count has already reached 0 the handler has stopped itself, so
                    // besides refilling the count it is restarted with a direct call.
                    resetSilentCount();
                    silentHandler.running = true; // 消音ハンドラーを再起動する
                    silentHandler.handleMessage(new Message());
                } else resetSilentCount();

                switch (method) {
                    case 3:
                    case 4: {
                        // 正解かどうかを判定する
                        String stringAnswer = answerInput.getText().toString();
                        // For an expected 57, typing "5" does nothing and "57" is accepted at
                        // once.
                        if (stringAnswer.equals(String.valueOf(expectedAnswer))) {
                            // 最後の問題だったら完了
                            if (questionNumber >= questionCount) {
                                questionSolved = true;
                                preferencesEditor.putBoolean("questionFlg", true).commit();
                                finishQuestion();
                            } else {
                                // User got it right.
                                answerInput.getText().clear();
                                questionNumber++;
                                needsNewQuestion = true;
                                showNextQuestion();
                            }
                        }
                    }
                }
            }
        });
        answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // In methods 3 and 4 a right entry is consumed by the text watcher as soon as it
                // is typed, so text still present at Enter is not the answer and counts as a
                // failed attempt.
                String stringAnswer = answerInput.getText().toString();
                // フォームの値が無かったら処理しない
                if (!stringAnswer.equals("")) {
                    answerSubmitted = true;
                    showGiveUpCheck();
                }
                answerInput.getText().clear();
                return true;
            }
        });
        passButton = findViewById(R.id.b_pass);
        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A pass draws a new question under the same number, so skipping does not advance
                // the count; it still counts toward the give-up check without setting
                // answerSubmitted.
                needsNewQuestion = true;
                showNextQuestion();

                showGiveUpCheck();

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // With running false, the next queued tick only removes messages and returns, which ends
        // the countdown chain.
        silentHandler.running = false; // 消音ハンドラーを停止させる
        // Unless the quiz was solved, the silence this screen asked for is dropped while the
        // screen is not in front.
        if (!questionSolved) {
            // 自分の消音フラグを解除する
            silentFlagSet = false;
            preferencesEditor
                    .putBoolean("silentFlg", false)
                    .commit();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts unsolved, so questionFlg becomes true only after solving during this
        // visit.
        questionSolved = false;
        preferencesEditor.putBoolean("questionFlg", false).commit();
        // 音量は通知の音量を使う
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        // ロック画面の上への表示を有効にするか切り替えする
        if (preferences.getBoolean("rockDisplayFlg", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // needsNewQuestion decides whether this draws a fresh question or shows the kept one.
        showNextQuestion();
        silentHandler.running = true; // 消音ハンドラーを再起動する
        silentHandler.handleMessage(new Message());
    }

    // 3回目以降で、回答を入力した後ならギブアップ確認ダイアログを出す
    public void showGiveUpCheck() {
        // Every call counts, passes included: two passes followed by an Enter with text reach 3
        // and open the dialog, after which both counters start over.
        giveUpAttempts++;
        String message;
        if (giveUpAttempts >= 3 && answerSubmitted) {
            if (difficulty == 0) {
                message = getString(R.string.giveUp_check_message);
            } else {
                message = getString(R.string.giveUp_check_message2);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);
            builder.setTitle(R.string.giveUp_check);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok_name, (new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Accepting lowers the difficulty by one and draws a question at that level,
                    // e.g. 2 becomes 1; at difficulty 0 giving up is recorded as solved and the
                    // screen closes.
                    if (difficulty != 0) {
                        difficulty--;
                        needsNewQuestion = true;
                        showNextQuestion();
                    } else {
                        questionSolved = true;
                        preferencesEditor.putBoolean("questionFlg", true).commit();
                        finishQuestion();
                    }
                }
            }));
            builder.setNegativeButton(getString(R.string.cancel_name), null);
            builder.setCancelable(true);
            builder.show();
            giveUpAttempts = 0;
            answerSubmitted = false;
        }
        return;
    }

    public void showNextQuestion() {
        questionCounterView.setText(getString(R.string.questionCounter) +
                questionNumber + getString(R.string.slash) + questionCount);
        switch (method) {
            // 計算問題
            case 3: {
                if (needsNewQuestion) {
                    int[] bounds;
                    Random rand = new Random();
                    // 難易度ごとの下限
                    bounds = new int[]{0, 9, 9, 9, 0};
                    // First operand.
                    firstOperand = rand.nextInt(10);
                    // Digits are appended while the value stays at or below the bound. With bound
                    // 0 a leading 0 is replaced, giving 1 to 9. With bound 9 two digits are
                    // needed, e.g. 4 then 7 gives 47, for a range of 10 to 99.
                    while (firstOperand <= bounds[difficulty]) {
                        firstOperand = firstOperand * 10 + rand.nextInt(10);
                    }
                    // Second operand.
                    bounds[0] = 0;
                    bounds[1] = 0;
                    bounds[2] = 9;
                    bounds[3] = 9;
                    bounds[4] = 9;
                    secondOperand = rand.nextInt(10);
                    while (secondOperand <= bounds[difficulty]) {
                        secondOperand = secondOperand * 10 + rand.nextInt(10);
                    }
                    // Third operand.
                    bounds[0] = -1;
                    bounds[1] = -1;
                    bounds[2] = -1;
                    bounds[3] = 9;
                    bounds[4] = 9;
                    thirdOperand = rand.nextInt(10);
                    while (thirdOperand <= bounds[difficulty]) {
                        thirdOperand = thirdOperand * 10 + rand.nextInt(10);
                    }
                    if (difficulty == 0 || difficulty == 1
                            || difficulty == 2) {
                        expectedAnswer = firstOperand + secondOperand;
                        questionView.setText(firstOperand + getString(R.string.plus) + secondOperand);
                    } else if (difficulty == 3) {
                        expectedAnswer = firstOperand + secondOperand + thirdOperand;
                        questionView.setText(firstOperand + getString(R.string.plus) + secondOperand
                                + getString(R.string.plus) + thirdOperand);
                    } else if (difficulty == 4) {
                        // For example, 7, 35 and 12 give (7*35)+12 = 257.
                        expectedAnswer = firstOperand * secondOperand + thirdOperand;
                        questionView.setText(getString(R.string.stParenthesis) + firstOperand + getString(R.string.asterisk)
                                + secondOperand + getString(R.string.edParenthesis)
                                + getString(R.string.plus) + thirdOperand);
                    }
                    needsNewQuestion = false;
                }
                break;
            }
            case 4: {

                if (needsNewQuestion) {
                    long[] bounds;

                    bounds = new long[]{9, 999, 99999, 9999999, 999999999};
                    // 先頭の数字
                    Random rand = new Random();
                    previousDigit = rand.nextInt(10);
                    expectedAnswer = previousDigit;
                    // Digits are appended until the value passes the bound, so difficulties 0 to 4
                    // yield 2, 4, 6, 8 and 10 digits; a leading 0 is absorbed because 0*10+d is d.
                    // Ten digits exceed the int range, hence long.
                    while (expectedAnswer <= bounds[difficulty]) {
                        lastDigit = rand.nextInt(10);
                        // 前回の末尾と今回の末尾が一致したらやり直す
                        if (previousDigit != lastDigit) {
                            // A draw equal to the previous digit is discarded and drawn again, so
                            // the draws 3, 3, 8 give 38.
                            expectedAnswer = expectedAnswer * 10 + lastDigit;
                            previousDigit = lastDigit;
                        }
                    }
                    needsNewQuestion = false;
                }
                // Unlike method 3, the text is set on every call, so a resume shows the kept
                // number again.
                questionView.setText(getString(R.string.enterEnglish) + expectedAnswer
                        + getString(R.string.enterJapanese));
                break;

            }
        }
    }

    public final void resetSilentCount() {
        // Each tick is 1000 ms: method 4 or difficulty 0 to 1 gives 5, method 3 at difficulty 2
        // gives 10, and anything else gives 20, so method 3 at difficulty 4 counts down about 20
        // seconds.
        if ((method == 4) || difficulty <= 1)
            silentCountdown = 5;
        else if (difficulty == 2 && method == 3)
            silentCountdown = 10;
        else
            silentCountdown = 20;
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen through finishQuestion without setting questionFlg, so leaving
        // this way does not count as solved.
        finishQuestion();
    }

    public void finishQuestion() {
        // interAdFlg is set only when directBootFlg is unset, stopSnoozeFlag is 1 and the keyguard
        // is not restricting input.
        if (!preferences.getBoolean("directBootFlg", false)) {
            if (stopSnoozeFlag == 1) {
                // 画面ロック中は広告を表示しない
                KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (!manager.inKeyguardRestrictedInputMode()) {
                    // 広告表示フラグを立てる
                    preferencesEditor.putBoolean("interAdFlg", true).commit();
                }
            }
        }
        this.finish();
    }


    // 消音カウントダウンを行うハンドラーです。
    public class SilentCountdownHandler extends Handler {
        /**
         * Cleared by onPause and by the zero branch; onResume and the text watcher set it true
         * before calling handleMessage directly.
         */
        public boolean running;

        @Override
        public void handleMessage(Message msg) {
            // Pending messages are removed first, so direct calls from onResume and the text
            // watcher never start a second chain of ticks.
            // メッセージの削除
            removeMessages(MESSAGE_WHAT);

            // 停止中はカウントダウン処理を実行しない。
            if (!running) {
                return;
            }

            // Starting at 5, the screen shows 5 down to 1 a second apart, and the tick that finds
            // 0 clears the text and the flag.
            final TextView textView = findViewById(R.id.t_silentCountDown);

            // soundFlg is read again on each tick, so turning sound off ends the countdown on the
            // next tick.
            boolean audioFlag = preferences.getBoolean("soundFlg", true);
            if (silentCountdown == 0 || !audioFlag) {
                // 自分の消音フラグを解除する
                textView.setText("");
                silentFlagSet = false;
                preferencesEditor
                        .putBoolean("silentFlg", false)
                        .commit();
                // 後はカウントダウンを止めるだけ
                silentHandler.running = false;

            } else {

                textView.setText(getString(R.string.silent_name)
                        + silentCountdown);
                // 自分が消音フラグをセットする
                if (!silentFlagSet) {
                    silentFlagSet = true;
                    preferencesEditor
                            .putBoolean("silentFlg", true)
                            .commit();
                }
                // まだ0でなかったら1秒減らす
                silentCountdown--;
            }

            // 指定ミリ秒後開始のメッセージを送信
            sendMessageDelayed(obtainMessage(MESSAGE_WHAT), silentTickDelay);
        }
    }

}
