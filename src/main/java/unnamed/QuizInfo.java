package unnamed;

/**
 * Data model for the current quiz info returned by the server.
 */
class QuizInfo {
    @JsonName("quizUrl")
    String quizUrl;

    @JsonName("imageUrl")
    String imageUrl;

    @JsonName("description")
    String description;

    @JsonName("hasQuizToShow")
    boolean hasQuizToShow;
}
