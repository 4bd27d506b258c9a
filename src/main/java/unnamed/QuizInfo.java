/*
 * Gson model of the server's quiz response, with each field bound to the same-named JSON key; an
 * absent hasQuizToShow stays false.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

/**
 * Data model for the current quiz info returned by the server.
 */
class QuizInfo {
    @SerializedName("quizUrl")
    String quizUrl;

    @SerializedName("imageUrl")
    String imageUrl;

    @SerializedName("description")
    String description;

    @SerializedName("hasQuizToShow")
    boolean hasQuizToShow;
}
