package fiber.core.api;

/**
 * Receives build messages and counts them. Messages are {@link java.text.MessageFormat} patterns
 * with their arguments. Levels: 0 error, 1 warning, 2 info, 3 debug.
 */
public interface BuildContext {

    public int getMessageLevel();

    public void setMessageLevel(int messageLevel);

    /**
     * Starts a nested error count; {@link #getCurrentErrorCount} restarts at 0.
     */
    public void pushErrorCount();

    /**
     * Ends the nested count and returns the errors reported since the matching push.
     */
    public int popErrorCount();

    public int getCurrentErrorCount();

    /**
     * All errors reported, whatever the nesting.
     */
    public int getErrorCount();

    public int getWarningCount();

    public int getInfoCount();

    public int getDebugCount();

    public void error(String msg, Object... args);

    public void error(Location location, String msg, Object... args);

    public void warn(String msg, Object... args);

    public void warn(Location location, String msg, Object... args);

    public void info(String msg, Object... args);

    public void info(Location location, String msg, Object... args);

    public void debug(String msg, Object... args);

    public void debug(Location location, String msg, Object... args);

    public boolean isDebug();
}
