// Stand-in for the sign-in SDK's call timer result: the name of the timed call and its duration.
package unnamed;

public final class TimerResult {
    public final String name;
    public final long elapsedMillis;

    TimerResult(String name, long elapsedMillis) {
        this.name = name;
        this.elapsedMillis = elapsedMillis;
    }

    @Override
    public String toString() {
        return name + " took " + elapsedMillis + " ms";
    }
}
