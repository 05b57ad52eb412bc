package clientlib.trace;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class TraceComponent implements TraceComponentInterface, Serializable {
    /**
     * One step below OFF, so this level passes every threshold except OFF itself; startGroup uses
     * it to ask whether this component traces at any level.
     */
    private static final Level HIGHEST_TRACE_LEVEL = new Trace.OldTraceLevel(Level.OFF.intValue() - 1);
    private static final int OFF_VALUE = Level.OFF.intValue();
    private final static String HANDLERS_PROPERTY_KEY_SUFFIX = ".handlers";
    private final static int BYTES_PER_LINE = 16;

    private String m_Tag = null;
    private String m_Name = null;
    private String m_TracePath;
    private Level m_Level;
    private List<LogRecord> m_GroupCache;

    private PreferenceFileHandler m_FileHandler;
    private TraceComponent m_Parent;

    public TraceComponent(String tag, String name, String parentTag) {
        m_Tag = tag;
        m_Name = name;
        // The parent must already be registered, since the path and the inherited level are taken
        // from it here.
        m_Parent = Trace.getComponentImp(parentTag);
        m_TracePath = calculatePath();
        // If "<path>.level" is absent, m_Level stays null and the level is inherited from the
        // parent.
        String propertyValue = LogManager.getLogManager().getProperty(m_TracePath + Trace.LEVEL_PROPERTY_KEY_SUFFIX);
        if (propertyValue != null) {
            m_Level = Level.parse(propertyValue);
        }
        propertyValue = LogManager.getLogManager().getProperty(m_TracePath + HANDLERS_PROPERTY_KEY_SUFFIX);

        // A configured file handler is instantiated by its class name
        if (propertyValue != null && propertyValue.indexOf(FileHandler.class.getName()) != -1) {
            try {
                Class<?> clz = ClassLoader.getSystemClassLoader().loadClass(propertyValue);
                Object object = clz.newInstance();
                // A handler of any other type is created and then dropped.
                if (object instanceof PreferenceFileHandler)
                    m_FileHandler = (PreferenceFileHandler) object;
            } catch (Exception e) {
                Trace.TRACE_COMPONENT.printStackTrace(Level.WARNING, e);
            }
        }

        // Registration comes last, after the path and level are set.
        Trace.addComponent(this);
    }

    public void addHandler(Handler handler) {
        Logger logger = Logger.getLogger(m_TracePath);
        logger.addHandler(handler);

        if (handler instanceof PreferenceFileHandler) {
            m_FileHandler = (PreferenceFileHandler) handler;
        }
    }

    public <E extends Handler> E getHandler(Class<E> type) {
        Logger logger = LogManager.getLogManager().getLogger(m_TracePath);
        if (logger != null) {
            for (Handler h : logger.getHandlers()) {
                if (type.isInstance(h)) {
                    return (E) h;
                }
            }
        }
        // Returns null when the logger does not exist or no handler matches the type.
        return null;
    }

    public void removeHandler(Handler handler) {
        Logger logger = LogManager.getLogManager().getLogger(m_TracePath);
        if (logger != null && handler != null) {
            logger.removeHandler(handler);
        }
        // This is an identity comparison, so only the exact handler instance clears the field.
        if (handler == m_FileHandler) {
            m_FileHandler = null;
        }
    }

    /**
     * Overrides the default implementation of this method.
     */
    @Override
    public String toString() {
        return m_Tag + " - " + m_Name;
    }

    /**
     * Compares this component with otherComponent.
     * 
     * @param otherComponent
     *            the other component
     * @return the same as comparing the toString values of the two components.
     */
    @Override
    public int compareTo(TraceComponentInterface otherComponent) {
        return toString().compareTo(otherComponent.toString());
    }

    public String getTracePath() {
        return m_TracePath;
    }

    public String getParentTag() {
        // Returns an empty string, not null, for a root component.
        return m_Parent != null ? m_Parent.getTag() : "";
    }

    /*
     * Returns the parent component, or null if there is none.
     */
    public TraceComponentInterface getParent() {
        return m_Parent;
    }

    /**
     * Gets the logging threshold for this component. If the emitted message's
     * level is less than the threshold, it won't actually be logged.
     * 
     * @return this component's trace level
     */
    @Override
    public Level getLevel() {
        // The level is inherited from the nearest ancestor with an explicit level. A root with no
        // level of its own yields OFF, which disables all output below it.
        if (m_Level == null && m_Parent == null) {
            return Level.OFF;
        }
        return m_Level != null ? m_Level : m_Parent.getLevel();
    }

    public Level getLevelValue() {
        return m_Level;
    }

    /**
     * The name of this trace component.
     * 
     */
    public String getName() {
        return m_Name;
    }

    /**
     * The tag for this trace component.
     * 
     * @return the tag for this component.
     */
    public String getTag() {
        return m_Tag;
    }

    @Override
    public boolean isTracing(Level level) {
        return Trace.getTrace().isEnabled() && isLoggable(level);
    }

    @Override
    public void printBuffer(Level level, String text, byte[] data) {
        // Null or empty data prints nothing, not even the summary line.
        if (data != null && data.length > 0) {
            printBuffer(level, text, data, 0, data.length);
        }
    }

    @Override
    public void printBuffer(Level level, String text, byte[] data, int offset, int length) {
        if (isTracing(level)) {
            // Display a summary line then prepare the buffer if enabled.
            printToOutput(level, true, true, null, text);
            printBufferToOutput(level, data, offset, length);
        }
    }

    @Override
    public void println(Level level, String message, Object... parameters) {
        if (isTracing(level)) {
            printToOutput(level, true, true, null, message, parameters);
        }
    }

    @Override
    public void setLevel(Level level) {
        m_Level = level;
        // m_Level drives isTracing. The logger level is set as well so that handlers see the same
        // threshold.
        Logger.getLogger(getTracePath()).setLevel(level);
    }

    @Override
    public PreferenceFileHandler getFileHandler() {
        return m_FileHandler;
    }

    @Override
    public void setFileHandler(PreferenceFileHandler fileHandler) throws IOException {
        Logger logger = Logger.getLogger(m_TracePath);
        // The previous file handler is detached, so at most one file handler set here is attached
        // at a time.
        if (m_FileHandler != null) {
            logger.removeHandler(m_FileHandler);
        }
        m_FileHandler = fileHandler;
        logger.addHandler(m_FileHandler);
    }

    /**
     * Allows the trace to be written out as a group instead of interleaved with
     * other threads. Not to be nested. <strong>Always</strong> must call
     * {@link #endGroup()}.
     */
    @Override
    public void startGroup() {
        if (isTracing(HIGHEST_TRACE_LEVEL)) {
            if (m_GroupCache == null) {
                m_GroupCache = new ArrayList<LogRecord>();
            } else {
                Trace.TRACE_COMPONENT.println(Level.WARNING, "startGroup for {0}, was called before endGroup.", getTracePath());
            }
        }
    }

    /**
     * Closes the group started with {@link #startGroup()}. This must always be
     * called even if tracing is turned off since the the tracing could have
     * changed between the call to startGroup.
     */
    @Override
    public synchronized void endGroup() {
        String componentPath = getTracePath();
        if (m_GroupCache != null) {
            for (LogRecord logRecord : m_GroupCache) {
                Logger.getLogger(componentPath).log(logRecord);
            }
            // Clearing the cache reopens normal logging, so the next startGroup does not warn.
            m_GroupCache = null;
        } else {
            Trace.TRACE_COMPONENT.println(Level.WARNING, "endGroup for {0}, was called without startGroup.", getTracePath());
        }
    }

    @Override
    public void printStackTrace(Level level, Throwable throwable) {
        if (isTracing(level)) {
            printToOutput(level, true, true, throwable, "");
        }
    }

    protected synchronized void printToOutput(Level level, boolean doEndLine, boolean doAddHeader,
                                            Throwable throwable, String message, Object... parameters) {
        LogRecord logRecord = new Trace.TraceLogRecord(level, message, doEndLine, doAddHeader);
        logRecord.setThrown(throwable);
        logRecord.setParameters(parameters);
        inferCaller(logRecord);
        logRecord.setLoggerName(getTag());

        // While a group is open, records are held back and replayed in order by endGroup. Because
        // this method is synchronized, the cache is not appended to concurrently.
        if (m_GroupCache == null) {
            Logger.getLogger(getTracePath()).log(logRecord);
        } else {
            m_GroupCache.add(logRecord);
        }
    }

    public void removeAllHandlers() {
        Logger logger = LogManager.getLogManager().getLogger(m_TracePath);
        m_FileHandler = null;
        if (logger == null) {
            return;
        }

        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            // A handler that fails to close is reported, and the loop goes on with the rest.
            logger.removeHandler(handler);
            try {
                // Flush and close the stream managed by this Handler.
                handler.close();
            } catch (Exception ex) {
                Trace.TRACE_COMPONENT.printStackTrace(Level.WARNING, ex);
            }
        }
    }

    /*------------------------------- private methods -----------------------*/

    private String calculatePath() {
        TraceComponent parent = m_Parent;
        StringBuilder path = new StringBuilder();
        List<String> parentTagsList = new ArrayList<String>(3);
        while (parent != null) {
            parentTagsList.add(0, parent.m_Tag);
            parent = parent.m_Parent;
        }
        for (String parentTag : parentTagsList) {
            path.append(parentTag);
            path.append('.');
        }
        path.append(m_Tag);
        // Tags of the ancestors come first, joined by dots, and spaces become underscores. For
        // example, parent "Net" and tag "Http Client" give "Net.Http_Client". This path names the
        // logger and prefixes its configuration keys.
        return path.toString().replace(' ', '_');
    }

    /**
     * Determine the caller.
     */
    private void inferCaller(LogRecord logRecord) {
        // Get the stack trace.
        StackTraceElement stack[] = (new Throwable()).getStackTrace();
        int ix = 0;
        while (ix < stack.length) {
            StackTraceElement frame = stack[ix];
            String cname = frame.getClassName();
            // Every frame whose class name contains "Trace" is skipped, so the first frame outside
            // the trace classes is reported as the caller.
            if (cname.indexOf("Trace") == -1) {
                // We've found the relevant frame.
                String className = frame.getClassName();
                // For the error component, the frame just before the first non-trace one is
                // reported instead.
                if (getTag().equals("Trace Errors")) {
                    frame = stack[ix - 1];
                    className = frame.getClassName();
                }
                logRecord.setSourceClassName(className);
                logRecord.setSourceMethodName(frame.getMethodName());
                return;
            }
            ix++;
        }
        // We haven't found a suitable frame
    }

    private boolean isLoggable(Level level) {
        int levelIntValue = getLevel().intValue();
        // The OFF check is needed because a record logged at OFF would otherwise pass an OFF
        // threshold.
        return (level.intValue() >= levelIntValue) && (levelIntValue != OFF_VALUE);
    }

    private synchronized void printBufferToOutput(Level level, byte[] data, int offset, int length) {
        // Dump the buffer 16 bytes per line.
        StringBuffer hex = new StringBuffer();
        StringBuffer text = new StringBuffer();
        String addr = null;
        for (int i, pos = offset; pos < offset + length;) {
            hex.setLength(0);
            text.setLength(0);
            // The address is the byte position, shown as 4 hex digits.
            addr = Trace.toHex(pos, 4);
            // 16 bytes gives even number of chars per line.
            for (i = 0; i < BYTES_PER_LINE && pos < offset + length; i++, pos++) {
                hex.append(Trace.toHex(data[pos], 2)); // 2 char hex value.
                // A dash after the eighth byte splits each line into two halves of eight.
                if (i == 7) {
                    hex.append('-');
                } else {
                    hex.append(' ');
                }
                // Displays printable characters; otherwise insert a '.'.
                if ((data[pos] >= 0x20) && (data[pos] <= 0x7E)) {
                    // Only printable ASCII 0x20 to 0x7E is shown. Bytes are signed, so values of
                    // 0x80 and above are negative and become '.'.
                    text.append((char) data[pos]);
                } else {
                    text.append('.');
                }
            }
            // Pad with blanks if short last line.
            for (i = hex.length(); i < 48; i++) {
                // A full line is 16 bytes of three chars each, which is 48. Padding a short last
                // line to that width keeps the text column aligned.
                hex.append(' ');
            }
            // Dump lines omit the header, which was printed once with the summary line. The record
            // takes copies of the buffers, which the next line reuses, since a group formats it later.
            printToOutput(level, true, false, null, "{0}: {1} {2}", addr, hex.toString(), text.toString());
        }
    }
}
