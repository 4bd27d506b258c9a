/*
 * Defines a fixed set of platform constants. Each constant carries a display label, returned by
 * toString, and an ordinal assigned in declaration order. The constructor is private, so no
 * instances exist beyond these.
 */
package unnamed;

public final class Platform {
  /**
   * Static fields initialize in textual order, and this field has no initializer. Its starting
   * value is therefore 0, and each constructor call advances it: ALEXA gets 0, EINK gets 1, and
   * KLITE gets 9.
   */
  private static int nextOrdinal;

  public final static Platform ALEXA = new Platform("Alexa");

  public final static Platform EINK = new Platform("Eink");

  public final static Platform FIRST_PARTY_ANDROID = new Platform("FirstPartyAndroid");

  public final static Platform KINDLE_WEB_READER_PLATFORM = new Platform("KindleWebReaderPlatform");

  public final static Platform MAC = new Platform("Mac");

  public final static Platform THIRD_PARTY_ANDROID = new Platform("ThirdPartyAndroid");

  public final static Platform WINDOWS = new Platform("Windows");

  public final static Platform IOS = new Platform("iOS");

  public final static Platform KINDLE_GURU_ANDROID = new Platform("KindleGuruAndroid");

  public final static Platform KLITE = new Platform("KLite");

  /**
   * The entries are in the same order as the declarations, so VALUES[i].ordinal equals i.
   */
  private static Platform[] VALUES = {
          ALEXA,
          EINK,
          FIRST_PARTY_ANDROID,
          KINDLE_WEB_READER_PLATFORM,
          MAC,
          THIRD_PARTY_ANDROID,
          WINDOWS,
          IOS,
          KINDLE_GURU_ANDROID,
          KLITE
  };

  private final String label;

  public final int ordinal;

  private Platform(String str) {
    label = str;
    // The post-increment stores the current count and then advances it for the next constant.
    ordinal = nextOrdinal++;
  }

  @Override
  public final String toString() {
    return label;
  }
}
