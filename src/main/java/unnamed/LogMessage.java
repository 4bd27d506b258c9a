package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data container for log attributes required for logging
 * <p>A LogMessage aggregates data to be logged. Embeds log level.</p>
 */
public final class LogMessage implements Parcelable
{
    /** The CREATOR. */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public final LogMessage createFromParcel(final Parcel in)
        {
            return new LogMessage(in);
        }

        @Override
        public final LogMessage[] newArray(final int size)
        {
            return new LogMessage[size];
        }
    };

    /**
     * The severity of the log message.
     */
    final Severity severity;

    /**
     * The tag for the log message.
     */
    final String tag;

    /**
     * The event being logged.
     */
    final String event;

    /**
     * The details of the log message.
     */
    final String details;

    /**
     * The origin for the log message.
     */
    String origin;

    /**
     * LogMessage constructor.
     *
     * @param severity Logging severity level
     * @param aTag Log tag for categorization
     * @param anEvent Log event for description (short)
     * @param theDetails Log details (long)
     * @throws IllegalArgumentException if any parameter is null
     */
    public LogMessage(final Severity severity, final String aTag, final String anEvent,
                      final String theDetails)
    {
        // A parcel holding null strings makes this throw as well.
        if (severity == null || aTag == null || anEvent == null || theDetails == null)
        {
            throw new IllegalArgumentException();
        }
        this.severity = severity;
        tag = aTag;
        event = anEvent;
        details = theDetails;
        origin = "unknown";
    }

    /**
     * LogMessage constructor with a Parcel.
     *
     * @param in Parcel
     */
    public LogMessage(final Parcel in)
    {
        // Java evaluates the reads left to right, matching the order writeToParcel writes them.
        this(Severity.fromOrdinal(in.readInt()), in.readString(), in.readString(),
                in.readString());
    }

    /**
     * Equals with null safety.
     *
     * @param s1 the string 1
     * @param s2 the string 2
     * @return true, if successful
     */
    private static boolean equalsNullSafe(final String s1, final String s2)
    {
        return (s1 == null ? s2 == null : s1.equals(s2));
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    @Override
    public final boolean equals(final Object obj)
    {
        // Severity and origin are left out, so messages differing only in those are equal.
        if (!(obj instanceof LogMessage))
        {
            return false;
        }
        final LogMessage that = (LogMessage) obj;
        return equalsNullSafe(this.tag, that.tag) && equalsNullSafe(this.event,
                that.event) && equalsNullSafe(this.details, that.details);
    }

    @Override
    public final int hashCode()
    {
        // Fields are non-null from the constructor, so hashCode needs no null checks.
        int result = 31 + event.hashCode();
        result = 31 * result + tag.hashCode();
        result = 31 * result + details.hashCode();
        return result;
    }

    @Override
    public final String toString()
    {
        // Only the first letter of severity is shown, e.g. "(W) tag:event:details".
        return "(" + severity.toString().charAt(0) + ") " + tag + ":" + event + ":"
                + details;
    }

    @Override
    public final void writeToParcel(final Parcel out, final int flags)
    {
        // Stores the ordinal, so reordering Severity changes what stored parcels decode to.
        out.writeInt(severity.ordinal());
        out.writeString(tag);
        out.writeString(event);
        out.writeString(details);
    }

    /**
     * Enumeration of supported severity levels.
     */
    public enum Severity
    {
        /**
         * Info-level severity.
         **/
        INFO,
        /**
         * Warn-level severity.
         **/
        WARN,
        /**
         * Error-level severity.
         **/
        ERROR,
        /**
         * Critical-level severity.
         **/
        CRITICAL;

        /**
         * From ordinal.
         *
         * @param ordinal the ordinal
         * @return the severity
         */
        public static Severity fromOrdinal(final int ordinal)
        {
            for (Severity level : Severity.values())
            {
                if (level.ordinal() == ordinal)
                {
                    return level;
                }
            }

            // Ordinals outside 0 to 3 are rejected.
            throw new IllegalArgumentException();
        }
    }
}
