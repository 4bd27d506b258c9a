/*
 * Lazily created singleton that exposes quiz state stored in Preferences. It reports whether a
 * quiz should be shown, and gives the quiz URL resolved against the current locale's marketplace.
 */
package unnamed;

import android.content.Context;

/**
 * Singleton that keeps the current quiz state in preferences.
 */
public class QuizManager {
    private static QuizManager instance;
    public Preferences preferences;
    public Context context;

    public static QuizManager getInstance(final Context context) {
        // Double-checked creation; the context from the first call is kept and later contexts are
        // ignored.
        if (instance == null) {
            synchronized (QuizManager.class) {
                if (instance == null) {
                    final Preferences preferences = Preferences.getInstance(context);
                    instance = new QuizManager(context, preferences);
                }
            }
        }
        return instance;
    }

    private QuizManager(final Context context, final Preferences preferences) {
        this.preferences = preferences;
        this.context = context;
    }

    /**
     * @return true iff quiz should be shown
     */
    public boolean isQuizShown() {
        return preferences.getBoolean("show_quiz", false);
    }

    public String getQuizUrl() {
        // The stored value is handed to the locale's marketplace buildUri to form the returned
        // string.
        final String url = preferences.getString("quiz_url", null);
        return Marketplace.fromLocale(context).buildUri(url).build().toString();
    }

    public interface QuizCallback {
        /**
         * Called once the quiz info request has completed.
         */
        void onComplete();
    }
}
