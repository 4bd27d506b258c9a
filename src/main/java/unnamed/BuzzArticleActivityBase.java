package unnamed;

/**
 * Has no members of its own; all behavior comes from BaseActivity.
 */
public final class BuzzArticleActivityBase extends BaseActivity {
}
