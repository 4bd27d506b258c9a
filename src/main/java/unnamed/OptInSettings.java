package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Channel opt-in settings; the channel set starts with the "general" channel.
 */
public final class OptInSettings {
    private static final String[] DEFAULT_CHANNELS = new String[]{"general"};

    public String key;
    public String label;
    /**
     * Each instance gets its own HashSet copied from DEFAULT_CHANNELS, so adding channels leaves
     * the array untouched.
     */
    public Set<String> channels = new HashSet<String>(Arrays.asList(DEFAULT_CHANNELS));
}
