package app.voice;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Spoken prompts of the monitor and test screens, on the system text-to-speech engine.
 * One engine for the whole app; log() queues a sentence, stop() silences what is playing.
 * It is also what the older screens called com.talnevan.util.TTS.SystemTTS (playText/stopSpeak).
 */
public class SessionLogger implements TextToSpeech.OnInitListener {

    private static SessionLogger instance;

    private final TextToSpeech textToSpeech;
    private boolean ready = false;
    // A sentence asked for before the engine finished starting; spoken once it is up.
    private String pendingText;
    private int utteranceCount = 0;

    private SessionLogger(Context context) {
        textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    public static synchronized SessionLogger getInstance(Context context) {
        if (instance == null) {
            instance = new SessionLogger(context);
        }
        return instance;
    }

    @Override
    public synchronized void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            return;
        }
        textToSpeech.setLanguage(Locale.getDefault());
        ready = true;
        if (pendingText != null) {
            log(pendingText);
            pendingText = null;
        }
    }

    public synchronized void log(String text) {
        if (!ready) {
            pendingText = text;
            return;
        }
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, "prompt" + (utteranceCount++));
    }

    public synchronized void stop() {
        pendingText = null;
        if (ready) {
            textToSpeech.stop();
        }
    }
}
