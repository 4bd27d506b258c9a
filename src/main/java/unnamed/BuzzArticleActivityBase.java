package unnamed;

/**
 * Has no members of its own; all behavior comes from its base activity, TypedExtrasActivity.
 */
public final class BuzzArticleActivityBase extends TypedExtrasActivity {
}
