package unnamed;

import java.util.Map;

/**
 * The Interface CounterSink.
 */
public interface CounterSink
{
    /**
     * Takes the log message and the counters and either stores or publishes the counts.
     * @param logMessage the log message
     * @param counters the counters
     */
    void recordCounter(final LogMessage logMessage, final Map<String, Integer> counters);
}
