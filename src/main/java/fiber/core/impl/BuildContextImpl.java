package fiber.core.impl;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Stack;

/**
 * Helper class keeping track of {@link
 * BuildContext#error} counts where object model verification is
 * concerned. An instance of this class can be used to watch the build
 * process by maintaining separate error counts.
 */

public class BuildContextImpl
  implements BuildContext
{
  /**
   * Indexed by message level 0 to 3. A level outside that range passed to log() throws
   * ArrayIndexOutOfBoundsException.
   */
  private static final String [] levelPrefix = {
    "ERROR", "WARNING", "INFO", "DEBUG"
  };
  private final Writer writer;
  protected int messageLevel;
  protected final Stack<Integer> errorCountStack;
  protected int currentErrorCount;
  protected int pushedErrorCount;
  protected int warningCount;
  protected int infoCount;
  protected int debugCount;
  
  /**
   * Creates a new {@link BuildContext} with a specific build message
   * level and writer.
   *
   * @param writer The writer receiving build messages, or
   * <code>null</code> for standard output.
   *
   * @param messageLevel The build message level {0: error, 1:
   * warning, 2: info, 3: debug}
   */
  public BuildContextImpl(Writer writer, int messageLevel)
  {
    this.writer = writer;
    // Unlike setMessageLevel, the constructor does not check the level. A value below 0 suppresses
    // every message, and one above 3 prints all of them.
    this.messageLevel = messageLevel;
    errorCountStack = new Stack<Integer>();
    currentErrorCount = 0;
    pushedErrorCount = 0;
  }

  /**
   * Creates a new {@link BuildContext} with a specific build message
   * level. The build messages will default to standard output.
   *
   * @param messageLevel The build message level {0: error, 1:
   * warning, 2: info, 3: debug}
   */
  public BuildContextImpl(int messageLevel)
  {
    this(null, messageLevel);
  }

  /**
   * Creates a new {@link BuildContext} with the info build message
   * level. Build messages will default to standard output.
   */
  public BuildContextImpl()
  {
    this(2);
  }

  /**
   * @see BuildContext#getMessageLevel
   */
  public int getMessageLevel()
  {
    return messageLevel;
  }

  /**
   * @see BuildContext#getMessageLevel
   */
  public void setMessageLevel(int messageLevel)
  {
    if (messageLevel < 0 || messageLevel > 3)
      throw new IllegalArgumentException(
        "unknown message level: " + messageLevel
      );
    this.messageLevel = messageLevel;
  }

  /**
   * @see BuildContext#pushErrorCount
   */
  public void pushErrorCount()
  {
    // The current count moves into pushedErrorCount, so getErrorCount() keeps its total while the
    // current count restarts at 0.
    errorCountStack.push(currentErrorCount);
    pushedErrorCount += currentErrorCount;
    currentErrorCount = 0;
  }

  /**
   * @see BuildContext#popErrorCount
   */
  public int popErrorCount()
  {
    // Example: push with 3 errors, so the stack holds [3], pushed is 3 and current is 0. Two more
    // errors make current 2 and the total 5. Pop returns 2, and afterwards pushed is 0, current is
    // 5 and the total is still 5. Popping an empty stack throws EmptyStackException.
    int popErrorCount = currentErrorCount;
    pushedErrorCount -= errorCountStack.peek();
    currentErrorCount += errorCountStack.pop();
    return popErrorCount;
  }

  /**
   * @see BuildContext#getCurrentErrorCount
   */
  public int getCurrentErrorCount()
  {
    return currentErrorCount;
  }

  /**
   * {@inheritDoc}
   * @see BuildContext#getErrorCount
   */
  public int getErrorCount()
  {
    return pushedErrorCount + currentErrorCount;
  }

  public int getWarningCount()
  {
    return warningCount;
  }

  public int getInfoCount()
  {
    return infoCount;
  }

  public int getDebugCount()
  {
    return debugCount;
  }

  /**
   * @see BuildContext#error(String,Object[])
   */
  public void error(String msg, Object ...args)
  {
    error(null, msg, args);
  }

  /**
   * @see BuildContext#error(Location,String,Object[])
   */
  public void error(Location location, String msg, Object ... args)
  {
    // Counters rise even when the message level filters the text out.
    ++currentErrorCount;
    log(location, 0, msg, args);
  }
    
  /**
   * @see BuildContext#warn(String,Object[])
   */
  public void warn(String msg, Object ...args)
  {
    warn(null, msg, args);
  }

  /**
   * @see BuildContext#warn(Location,String,Object[])
   */
  public void warn(Location location, String msg, Object ... args)
  {
    ++warningCount;
    log(location, 1, msg, args);
  }
    
  /**
   * @see BuildContext#info(String,Object[])
   */
  public void info(String msg, Object ...args)
  {
    info(null, msg, args);
  }

  /**
   * @see BuildContext#info(Location,String,Object[])
   */
  public void info(Location location, String msg, Object ... args)
  {
    ++infoCount;
    log(location, 2, msg, args);
  }
    
  /**
   * @see BuildContext#debug(String,Object[])
   */
  public void debug(String msg, Object ...args)
  {
    debug(null, msg, args);
  }

  /**
   * @see BuildContext#debug(Location,String,Object[])
   */
  public void debug(Location location, String msg, Object ... args)
  {
    ++debugCount;
    log(location, 3, msg, args);
  }
    
  /**
   * @see BuildContext#isDebug
   */
  public boolean isDebug()
  {
    return (messageLevel >= 3);
  }
    
  /**
   * When args is null, the message is printed raw. Variadic calls without arguments pass an empty
   * array, though, so the text still goes through MessageFormat, and single quotes and braces in
   * it are interpreted.
   */
  protected void log(
    Location location, int messageLevel, String message, Object ... args
  )
  {
    // Lower numbers are more severe. A message prints when its level is at or below the configured
    // one.
    if (messageLevel <= this.messageLevel)
      log(
        new StringBuffer(levelPrefix[messageLevel])
        .append(" ")
        .append((location != null) ? location.toString() : "")
        .append(": ")
        .append(
          (args != null) ? MessageFormat.format(message, args) : message
        )
        .toString()
      );
  }
  
  protected void log(String msg)
  {
    // The writer is never flushed here. An IOException is reported on standard error and not
    // rethrown.
    if (writer != null) {
      try {
        writer.write(msg);
        writer.write("\n");
      }
      catch (IOException ex) {
        System.err.println("IOException sending message to writer: " + msg);
      }
    }
    else
      System.out.println(msg);
  }
  
}
