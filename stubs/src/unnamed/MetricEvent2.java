// Stand-in for the outside metrics client: one metric event, a set of named data points
// (attributes, values and accumulated counters) under a program and a source.
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetricEvent2 {

    /** One named data point of an event. */
    public static final class DataPoint {
        public final String name;
        public final String value;
        public final Kind kind;

        DataPoint(String name, String value, Kind kind) {
            this.name = name;
            this.value = value;
            this.kind = kind;
        }

        @Override
        public String toString() {
            return kind + ":" + name + "=" + value;
        }
    }

    public enum Kind {
        ATTRIBUTE,
        VALUE,
        COUNTER
    }

    public final String program;
    public final String source;
    public final AggregationType aggregationType;
    public final boolean anonymous;

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final Map<String, Double> values = new LinkedHashMap<String, Double>();
    private final Map<String, Double> counters = new LinkedHashMap<String, Double>();

    public MetricEvent2(String program, String source, AggregationType aggregationType,
            boolean anonymous) {
        this.program = program;
        this.source = source;
        this.aggregationType = aggregationType;
        this.anonymous = anonymous;
    }

    /** Adds an attribute that carries only its key. */
    public synchronized void addAttribute(String name) {
        attributes.put(name, "");
    }

    public synchronized void addAttributeValue(String name, String value) {
        attributes.put(name, value);
    }

    /** Sets a value; a later value under the same name replaces it. */
    public synchronized void addValue(String name, double value) {
        values.put(name, value);
    }

    /** Adds to the counter of the given name, starting from zero. */
    public synchronized void addAccumulatedValue(String name, double value) {
        final Double current = counters.get(name);
        counters.put(name, (current == null ? 0.0 : current) + value);
    }

    /** Returns a copy of the data points: attributes, then values, then counters. */
    public synchronized List<DataPoint> getDataPoints() {
        final List<DataPoint> points = new ArrayList<DataPoint>();
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            points.add(new DataPoint(e.getKey(), e.getValue(), Kind.ATTRIBUTE));
        }
        for (Map.Entry<String, Double> e : values.entrySet()) {
            points.add(new DataPoint(e.getKey(), String.valueOf(e.getValue()), Kind.VALUE));
        }
        for (Map.Entry<String, Double> e : counters.entrySet()) {
            points.add(new DataPoint(e.getKey(), String.valueOf(e.getValue()), Kind.COUNTER));
        }
        return points;
    }

    /** True when values or counters were added; attributes alone carry no measurement. */
    public synchronized boolean hasMeasurements() {
        return !values.isEmpty() || !counters.isEmpty();
    }

    public synchronized void clear() {
        attributes.clear();
        values.clear();
        counters.clear();
    }

    @Override
    public synchronized String toString() {
        return program + "/" + source + " " + getDataPoints();
    }
}
