/*
 * Runs a continuous listen-and-repeat loop. It recognizes one phrase, shows it in the TextView,
 * speaks it back through TextToSpeech, then listens again. Listening restarts from one of three
 * places: from onResults when speaking could not be queued, from the utterance listener once
 * speech ends while the activity is resumed, or 500 ms after a recognition error. While the
 * activity is in front, onResume saves the notification stream volume and mutes it, and onPause
 * and onDestroy put it back. audioManager is first assigned in onResume, so the restore calls
 * depend on onResume having run earlier.
 */
package jp.co.miralia.android.mgvoicetranslatorsample;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    // パーミッションコード
    private int PERMISSIONS_RECORD_AUDIO = 1000;

    // TextView
    private TextView tvDisp;
    // TextToSpeech
    private TextToSpeech tts;

    // 音声認識
    private SpeechRecognizer speechRecognizer;
    /**
     * Built once in onCreate and reused for every start, including the delayed retry in onError.
     */
    private Intent speechRecognizerIntent;
    /**
     * Application context that each new SpeechRecognizer is created with.
     */
    private Context applicationContext;
    /**
     * Refers to the activity itself and is used only in onResume to look up the audio service.
     */
    private Context context = this;
    // AudioManager
    private AudioManager audioManager;

    // 音量
    private int nowVolume = 0;

    // リスナー
    private RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("DEBUG_TAG","onReadyForSpeech");
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d("DEBUG_TAG","onBeginningOfSpeech");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d("DEBUG_TAG","onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.d("DEBUG_TAG","onEndOfSpeech");
        }

        // Maps the error code to a log message; any code not listed logs an empty message. It then
        // cancels and schedules a retry on the same recognizer instance rather than creating a new
        // one.
        @Override
        public void onError(int error) {
            String message;
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    message = "Audio recording error";
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    message = "Other client side errors";
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    message = "Insufficient permissions";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    message = "Network related errors";
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    message = "Network operation timed out";
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    message = "No recognition result matched";
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    message = "RecognitionService busy";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    message = "Server sends error status";
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    message = "No speech input";
                    break;
                default:
                    message = "";
                    break;
            }
            Log.d("DEBUG_TAG","onError:" + message);

            // 本メソッドがコールされた場合は再度音声認識
            speechRecognizer.cancel();
            // Half a second later, without blocking the UI thread, and only while in front.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the retry when the activity is no longer in front, for example after
                    // onPause destroyed the recognizer; onResume starts recognition again itself.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        speechRecognizer.startListening(speechRecognizerIntent);
                    }
                }
            }, 500);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("DEBUG_TAG","onEvent");
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("DEBUG_TAG","onPartialResults");
        }

        @Override
        public void onResults(Bundle results) {
            // EXTRA_MAX_RESULTS is 1, so the first entry is the single best candidate.
            ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String result = resultList.get(0);

            Log.d("DEBUG_TAG",result);
            tvDisp.setText(result);

            // 音声認識結果を読み上げ
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // QUEUE_FLUSH drops any utterance still queued. "messageID" is the ID handed to
                // utteranceProgressListener. If speak does not return SUCCESS, for example before
                // onInit has succeeded, or on API levels below 21, control falls through and
                // listening restarts at once.
                if (tts.speak(result, TextToSpeech.QUEUE_FLUSH, null, "messageID") == TextToSpeech.SUCCESS) {
                    // utteranceProgressListener restarts recognition once it has been spoken,
                    // so the app doesn't hear itself.
                    return;
                }
            }

            // 音声認識を実行
            // Recognition restarts with a fresh recognizer, making this a continuous
            // listen-and-repeat loop.
            startSpeechRecognition();
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }
    };

    // 読み上げ終了後、表示中なら音声認識を再開
    private UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        // TextToSpeech reports progress on a background thread, so the restart is posted to the UI
        // thread, where SpeechRecognizer must be used.
        @Override
        public void onDone(String utteranceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        startSpeechRecognition();
                    }
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            // A failed utterance is treated like a finished one, so listening still resumes.
            onDone(utteranceId);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvDisp = findViewById(R.id.textview);

        // TTSの初期化
        tts = new TextToSpeech(this, this);
        // Registered before any speak call, so the first utterance's completion is already
        // reported.
        tts.setOnUtteranceProgressListener(utteranceProgressListener);

        // 音声認識
        applicationContext = getApplicationContext();
        // Replaced by startSpeechRecognition, which destroys this instance and creates a fresh
        // one.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(applicationContext);
        speechRecognizer.setRecognitionListener(recognitionListener);

        // 認識のIntentを生成
        speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Recognition uses the device's default locale, while the voice is fixed to Japanese in
        // setTts.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        // Only final results are delivered, so onPartialResults just logs.
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        // Permission
        // マイクの使用権限がない場合
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            // Whatever the permission state, onResume runs after onCreate and calls
            // startSpeechRecognition. When permission is already granted, recognition is therefore
            // started twice in a row, and the second start destroys the first recognizer.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_RECORD_AUDIO);
        // マイクの使用権限がある場合
        }else{
            // 音声認識
            startSpeechRecognition();
            Log.d("DEBUG_TAG","Start listening");
        }
        
    }

    /**
     * 終了時の処理
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Restoring the volume uses the audioManager and nowVolume saved by the last onResume.
        speechRecognizer.destroy();
        // ミュート解除
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, nowVolume, 0);
        // TTSの停止
        tts.shutdown();
    }

    /**
     * アクティビティ違いの処理
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Releases the recognizer while the activity is not in front; onResume creates a new one.
        speechRecognizer.destroy();
        try {
            // Blocks the UI thread for 1000 ms before the volume is restored.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // ミュート解除
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, nowVolume, 0);
    }

    /**
     * アクティビティ違いからの復帰
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume, so it is set before either restore call can run.
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Saves the current level before muting. For example, a saved volume of 5 is set to 0 here
        // and returned to 5 in onPause.
        nowVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // ミュート実行
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        // 音声認識スタート
        startSpeechRecognition();
    }

    /**
     * 音声認識の開始処理
     */
    private void startSpeechRecognition() {
        // 既存のオブジェクトを破棄
        if(speechRecognizer != null){
            // Destroying the previous instance first means only one recognizer is active with the
            // shared listener.
            speechRecognizer.destroy();
        }
        // Speech Recognizer のインスタンス作成
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(applicationContext);
        speechRecognizer.setRecognitionListener(recognitionListener);
        // Results and errors come back through recognitionListener, which restarts the loop.
        speechRecognizer.startListening(speechRecognizerIntent);
    }

    @Override
    public void onInit(int status) {
        // Called once the engine started in onCreate is bound. Until this succeeds, speak does not
        // return SUCCESS, and onResults falls back to listening again immediately.
        if (status == TextToSpeech.SUCCESS) {
            Log.d("DEBUG_TAG", "initialized");
            // Language, rate and pitch are set once the engine is bound.
            setTts();
        } else {
            Log.d("DEBUG_TAG", "failed to initialize");
        }
    }

    /**
     * Rate and pitch of 1.0 are the engine's normal values. The language is Japanese whatever the
     * recognition locale is.
     */
    private void setTts() {
        tts.setLanguage(Locale.JAPAN);                                  // 言語を設定（日本語）
        tts.setSpeechRate(1.0f);                                        // 読み上げスピードを設定
        tts.setPitch(1.0f);                                             // 読み上げ音程を設定
    }

}
