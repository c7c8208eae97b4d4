package jukebox;

final class Log
{
    static final String[] messages;
    public static long[] lastLogTimes;
    protected static int indentLevel;
    
    public static void logThrottled(final int n, final int n2, final int n3) {
        if (Log.lastLogTimes == null) {
            Log.lastLogTimes = new long[Log.messages.length];
        }
        if (n2 >= 0 && n2 < Log.lastLogTimes.length && n3 >= 0) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (Log.lastLogTimes[n2] == 0L || Log.lastLogTimes[n2] + n3 <= currentTimeMillis) {
                Log.lastLogTimes[n2] = currentTimeMillis;
                log(n, Log.messages[n2]);
            }
        }
    }
    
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
