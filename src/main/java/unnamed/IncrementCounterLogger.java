package unnamed;

import java.util.Map;

/**
 * The IncrementCounterLogger class is an implementation of the CounterSink interface
 * that logs the event via OdotLog.
 *
 */
public class IncrementCounterLogger implements CounterSink
{
    private static final String logTag = OdotLog.tagFor(IncrementCounterLogger.class);

    @Override
    public final void recordCounter(final LogMessage logCategory,
                              final Map<String, Integer> counters)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("IncrementCounter: ");
        builder.append(logCategory.toString());
        // The map type admits only Integer values, and a null value fails both instanceof checks,
        // so its entry is left out.
        for (Map.Entry<String, Integer> counter : counters.entrySet())
        {
            Object value = counter.getValue();
            // only Integer or String values are appended
            if (value instanceof Integer || value instanceof String)
            {
                // Output looks like "IncrementCounter: (I) tag:event:details,a=1,b=2".
                builder.append(",");
                builder.append(counter.getKey());
                builder.append("=");
                builder.append(value.toString());
            }
        }
        OdotLog.info(logTag, builder.toString());
    }
}
