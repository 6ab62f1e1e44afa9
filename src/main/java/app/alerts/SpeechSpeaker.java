/*
 * Speaks one message through TextToSpeech at a stored music-stream volume, then restores the
 * earlier volume. The constructor saves the current STREAM_MUSIC volume and applies nVolume, which
 * defaults to 9. speak creates the engine and keeps the text until onInit, which either speaks it
 * or, when init fails or the language is missing, goes straight to onUtteranceCompleted. That
 * callback restores the saved volume and shuts the engine down, clearing it so that a later speak
 * can start again.
 */
package app.alerts;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class SpeechSpeaker extends PrefsActivity implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
    private TextToSpeech tts = null;
    private AudioManager audioManager;
    private Context context;
    private int originalVolume = 0;
    private String pendingText;
    /**
     * The volume changes here, not in speak, so it stays at the stored level until an utterance
     * ends or initialization fails.
     */
    public SpeechSpeaker(Context context){
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int curVolume = context.getSharedPreferences("PM_PREF", Context.MODE_PRIVATE).getInt("nVolume", 9);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    public static void installTtsData(Context cont) {
        Intent intent = new Intent();
        intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cont.startActivity(intent);
    }

    /**
     * Returns false and drops msg while an engine is still active, because only one pending text
     * is held.
     */
    public boolean speak(String msg){
        if(tts == null) {
            pendingText = msg;
            tts = new TextToSpeech(context, this);
            return true;
        }

        return false;
    }

    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                // When the language is missing or unsupported, nothing is spoken: the volume is
                // restored and the engine shut down as after an utterance.
                int result = tts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    onUtteranceCompleted(null);
                } else {
                    tts.setSpeechRate(0.9f);
                    tts.setOnUtteranceCompletedListener(this);
                    HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                    // The object's hash serves as the utterance id, so completion callbacks for
                    // this message come back tagged with it.
                    String utteranceId = "" + this.hashCode(); //Some unique utterance ID

                    tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                }
            } else {
                onUtteranceCompleted(null);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Setting tts to null after shutdown is what lets speak accept a new message.
        if(audioManager != null)audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, AudioManager.FLAG_PLAY_SOUND);
        tts.shutdown();
        tts = null;
    }
}
