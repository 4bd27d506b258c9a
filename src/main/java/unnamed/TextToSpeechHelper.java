/*
 * Checks asynchronously whether the device's text-to-speech engine supports a language.
 * checkLanguage creates an instance whose constructor starts a TextToSpeech engine with that
 * instance as its init listener. onInit then queries the language, shuts the engine down and
 * reports the answer through the callback. If initialization fails, the engine is shut down and
 * the callback is never invoked.
 */
package unnamed;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public final class TextToSpeechHelper implements TextToSpeech.OnInitListener {
    private LanguageCallback callback;
    private String language;
    private TextToSpeech tts;

    public interface LanguageCallback {
        void onLanguageChecked(boolean z);
    }

    private TextToSpeechHelper(Context context, String str, LanguageCallback languageCallback) {
        this.tts = new TextToSpeech(context, this);
        this.language = str;
        this.callback = languageCallback;
    }

    @Override
    public final void onInit(int i) {
        if (i != 0) {
            Log.i("TextToSpeechHelper", "Text to speech failed to initialize.");
            if (this.tts != null) {
                this.tts.shutdown();
            }
            return;
        }
        // The language code is checked with an empty country, so only the language itself is
        // tested.
        int isLanguageAvailable = this.tts.isLanguageAvailable(new Locale(this.language, ""));
        this.tts.shutdown();
        // Results 0, 1 and 2 count as available; any other result reports false.
        this.callback.onLanguageChecked(isLanguageAvailable == 0 || isLanguageAvailable == 1 || isLanguageAvailable == 2);
    }

    public static void checkLanguage(Context context, String str, LanguageCallback languageCallback) {
        new TextToSpeechHelper(context, str, languageCallback);
    }
}
