/*
 * Reacts to the current-quiz response by updating the quiz entries in QuizManager's preferences,
 * then tells the callback. A new quiz URL replaces the stored quiz, marks it not completed and
 * sets it to show. The same URL leaves every stored entry alone, including the completed flag, and
 * a response with no quiz hides it. Failures are only logged.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

/**
 * <p>
 * Handles the current quiz info response, storing any updates to
 * local storage
 * </p>
 */
public final class QuizInfoListener implements HttpRequest.ResponseListener {
  final QuizManager quizManager;
  final QuizManager.QuizCallback callback;

  public QuizInfoListener(QuizManager quizManager, QuizManager.QuizCallback callback) {
    this.quizManager = quizManager;
    this.callback = callback;
  }

  @Override
  public void onRequestComplete(final RequestResult result) {
    if (result.success) {
      try {
        final QuizInfo quizInfo = result.response.parseAs(QuizInfo.class);
        if (quizInfo.hasQuizToShow) {
          // Check if the quiz was already seen, else save it
          if (!StringUtils2.equals(quizInfo.quizUrl, this.quizManager.getQuizUrl())) {
            // StringUtils2.equals treats two nulls as equal, so a null quiz URL with none stored
            // writes nothing.
            this.quizManager.preferences.setString("quiz_url", quizInfo.quizUrl);
            this.quizManager.preferences.setString("quiz_image", quizInfo.imageUrl);
            this.quizManager.preferences.setString("quiz_description", quizInfo.description);
            this.quizManager.preferences.setBoolean("quiz_completed", false);
            this.quizManager.preferences.setBoolean("show_quiz", true);
          }
        } else {
          // Only show_quiz changes here; the other quiz entries keep their stored values.
          this.quizManager.preferences.setBoolean("show_quiz", false);
        }
      } catch (IOException e) {
        // A parse failure leaves the preferences unchanged, as does the unsuccessful request
        // below.
        Log.e("QuizManager", "Unable to retrieve current quiz info", e);
      }
    } else {
      Log.e("QuizManager", "Unable to retrieve current quiz info");
    }
    // Reached on success and on both failure paths, so the caller is told in every one of these
    // cases.
    callback.onComplete();
  }
}
