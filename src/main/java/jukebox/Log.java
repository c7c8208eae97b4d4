/*
 * Prints messages to standard output, indented two spaces per level of a shared indent counter. It
 * can also print fixed messages chosen by index, throttled so that each prints at most once per
 * interval.
 */
package jukebox;

final class Log
{
    static final String[] messages;
    public static long[] lastLogTimes;
    protected static int indentLevel;
    
    /**
     * The lastLogTimes array is created on first use, with one slot per fixed message. An index
     * out of range or a negative interval is ignored without output. A slot of zero means the
     * message was never logged, so the first call always prints.
     */
    public static void logThrottled(final int indent, final int message, final int interval) {
        if (Log.lastLogTimes == null) {
            Log.lastLogTimes = new long[Log.messages.length];
        }
        if (message >= 0 && message < Log.lastLogTimes.length && interval >= 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (Log.lastLogTimes[message] == 0L || Log.lastLogTimes[message] + interval <= currentTimeMillis) {
                Log.lastLogTimes[message] = currentTimeMillis;
                log(indent, Log.messages[message]);
            }
        }
    }
    
    /**
     * A positive indentLevel is added before printing and a negative one after. Starting from 0,
     * log(1, a) prints a with two spaces, and log(-1, b) prints b with two spaces and then returns
     * the level to 0.
     */
    public static void log(final int indentLevel, final String message) {
        if (indentLevel > 0) {
            Log.indentLevel += indentLevel;
        }
        for (int i = 0; i < Log.indentLevel; ++i) {
            System.out.print("  ");
        }
        System.out.println(message);
        if (indentLevel < 0) {
            Log.indentLevel += indentLevel;
        }
    }
    
    static {
        messages = new String[] { "Error while drawing string", "WARNING: Skipping background draw HEIGHT == 0", "WARNING [PAINT] - SCREEN NULL", "ERROR on MESSAGE_UPDATE", "ERROR on MESSAGE_PAINT" };
    }
}
