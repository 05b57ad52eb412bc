package clientlib.trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Main Trace class.
 * <p>
 * Trace relies upon the java.util.logging facilities which use
 * configuration files (logging.properties).
 */

public class Trace
{
    public static final String DEVMGR_LOGGER_NAME = "devmgr";

    public static final String DEVMGR_LOGGER_PATH = DEVMGR_LOGGER_NAME + ".";

    public static final String ROOT_LOGGER_NAME = "";

    /** Logger level property key suffix */
    protected static final String LEVEL_PROPERTY_KEY_SUFFIX = ".level";

    // Name of the logging properties.
    protected static final String LOGGING_PROPERTIES = "logging.properties";
    
    public static final String LOGGING_CONFIG_FILE = "java.util.logging.config.file";

    public static TraceComponentInterface TRACE_COMPONENT;

    protected static final int COPY_BUFFER_SIZE = 2048;
    
    protected static Trace m_Trace = null;
    
    // Don't respond to custom tracing mutators until a component enables
    // tracing. Normally default off.
    protected static boolean m_GlobalTracing = false;

    /**
     * Registered trace components, keyed by tag.
     */
    protected static Map<String, TraceComponent> m_TraceComponents =
                                                                           new LinkedHashMap<String, TraceComponent>();

    private static final String COMMON_COMPONENTS = "CommonComponents";

    /**
     * Order matters: the configuration must be loaded before logger levels are read from it.
     */
    static
    {
        setLoggingPropertiesLocation();
        updateComponentTracingFromProperties();
        // Trace's own components: the devmgr root, and the component that reports the library's
        // own faults.
        getTrace().getComponent(DEVMGR_LOGGER_NAME, DEVMGR_LOGGER_NAME, ROOT_LOGGER_NAME);
        getTrace().getComponent(COMMON_COMPONENTS, COMMON_COMPONENTS, DEVMGR_LOGGER_NAME);
        TRACE_COMPONENT = getTrace().getComponent("Trace Errors", "Trace Errors", COMMON_COMPONENTS);
    }

    /**
     * Set the logging configuration file location. Also, copy the
     * logging.properties file to the data directory if it does not exist and
     * read the logging configuration. If no data directory is set, the
     * logging.properties packaged as a resource is used.
     */
    private static void setLoggingPropertiesLocation()
    {
        BufferedInputStream logStreamFromURL = null;
        // An explicitly set config file is left alone and is read as-is by readConfiguration()
        // below.
        if(System.getProperty(LOGGING_CONFIG_FILE) == null){
            String datadirPath = System.getProperty("devmgr.datadir");
            
            if(datadirPath != null){
                File loggingPropertiesFile = new File(datadirPath, Trace.LOGGING_PROPERTIES);
                try{
                    // An existing copy is never overwritten, so edits made to it in the data
                    // directory are kept.
                    if ( ! loggingPropertiesFile.exists() )
                    {
                        copyLoggingProperties(loggingPropertiesFile);
                    }
                    System.setProperty(LOGGING_CONFIG_FILE, loggingPropertiesFile.getPath());
                } catch(Exception e){
                    System.err.println("The logging.properties could not be copied from the jar file to the data directory. The properties in the jar file will be used.");
                    // If the resource is inside a jar, getFile() yields a path the LogManager
                    // cannot open, so the stream opened next is what actually gets read.
                    System.setProperty(LOGGING_CONFIG_FILE, Trace.class.getResource(Trace.LOGGING_PROPERTIES).getFile());
                   
                    try
                    {
                        logStreamFromURL = new BufferedInputStream(Trace.class.getResource(Trace.LOGGING_PROPERTIES).openStream());
                    }
                    catch(java.io.IOException ioException)
                    {
                        System.err.println("The logging.properties could not be opened from the jar file.");
                    }
                }
            }
            else{
                System.setProperty(LOGGING_CONFIG_FILE, Trace.class.getResource(Trace.LOGGING_PROPERTIES).getFile());
                
                try
                {
                    logStreamFromURL = new BufferedInputStream(Trace.class.getResource(Trace.LOGGING_PROPERTIES).openStream());
                }
                catch(IOException ioException)
                {
                    System.err.println("The logging.properties could not be opened from the jar file.");
                }
            }
        }
        
        try{
            LogManager logManager = LogManager.getLogManager();
            
            // A stream from the packaged resource takes precedence. Otherwise the LogManager reads
            // the file named by java.util.logging.config.file.
            if(logStreamFromURL != null)
                logManager.readConfiguration(logStreamFromURL);
            else
                logManager.readConfiguration();
        }
        catch(Exception e){
            System.err.println("The logging.properties could not be read.  Defaulting to XML output for files and SimpleFormat for the console.");
        }
        finally
        {
            if(logStreamFromURL != null)
            {
                try
                {
                    logStreamFromURL.close();
                }
                catch(IOException ioException)
                {
                    System.err.println("The logging.properties stream from the jar file could not be closed.");
                }
            }
        }
    }
    
    protected Trace()
    {
        // Every construction replaces the shared instance, so a subclass constructed first becomes
        // what getTrace returns.
        m_Trace = this;
    }
    
    /**
     * Method to get the Trace instance for TraceComponent,
     * @return
     */
    public static Trace getTrace()
    {
        // Created here only if no instance has been constructed yet.
        if (m_Trace == null) m_Trace = new Trace();
        
        return m_Trace;
    }

    /**
     * Method to display a byte array in the format x.x.x.x where x = hex value
     * of a byte value.
     * 
     * @param data
     *            byte[] to display.
     * @return String displaying the byte array in form xx.xx.xx like a mac
     *         address.
     */
    public static String bytesToString(byte[] data)
    {
        StringBuilder stringBuffer = new StringBuilder();
        // Null or empty input gives "". Otherwise the output is the length in parentheses, then
        // dotted hex bytes, e.g. {0x0A, (byte)0xFF} gives "(2)0a.ff".
        if (data != null && data.length >= 1)
        {
            stringBuffer.append('(');
            stringBuffer.append(data.length);
            stringBuffer.append(')');
            int i;
            for (i = 0; i < data.length - 1; i++)
            {
                // The byte is sign-extended to int, so (byte)0xFF becomes "ffffffff" and width 2
                // keeps "ff".
                stringBuffer.append(toHex(data[i], 2));
                stringBuffer.append('.');
            }
            // The last byte is written after the loop so no trailing dot is added.
            stringBuffer.append(toHex(data[i], 2));
            return stringBuffer.toString();
        }
        else
        {
            return "";
        }
    }

    public void disableAll()
    {
        // Only clears the flag. Registered components and their levels are untouched.
        m_GlobalTracing = false;
    }

    /**
     * Add or remove a console handler on the devmgr trace component.
     * 
     * @param enabled
     */
    public void enableConsole(boolean enabled)
    {
        // Acts only on the component registered under the devmgr tag.
        TraceComponent component = m_TraceComponents.get(DEVMGR_LOGGER_NAME);
        if (enabled)
        {
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(Level.ALL);
            component.addHandler(handler);
        }
        else
        {
            component.removeHandler(component.getHandler(ConsoleHandler.class));
        }
    }

    /**
     * Get the component Logger associated with the specified tag, or
     * <code>null</code> if none.
     * 
     * @param componentTag
     *            The tag of the component's logger.
     * @return the component's logger, or null.
     */
    public TraceComponentInterface getComponent(String componentTag)
    {
        return m_TraceComponents.get(componentTag);
    }

    /**
     * Package private implementation for friendly classes.
     */
    static TraceComponent getComponentImp(String componentTag)
    {
        return m_TraceComponents.get(componentTag);
    }

    /**
     * Get the component Logger associated with the specified tag, or
     * if none create a new instance.
     * 
     * @param tag
     *            Tag of the component's Logger.
     * @param name
     *            Name of the component's Logger.
     * @param parentName
     *            Name of the parent Logger.
     * @return the named logger
     */
    public TraceComponentInterface getComponent(String tag, String name,
                                                String parentName)
    {
        TraceComponent traceComponent = m_TraceComponents
            .get(tag);
        
        if (traceComponent == null)
        {
            traceComponent = new TraceComponent(tag, name, parentName);
        }
        
        return traceComponent;
    }

    /**
     * Return the map of registered components.
     * 
     * @return the components.
     */
    public Map<String, TraceComponent> getTraceComponents()
    {
        // A read-only view backed by the live map, so later registrations show through it.
        return Collections.unmodifiableMap(m_TraceComponents);
    }

    /**
     * Is tracing enabled?
     * 
     * @return true if tracing is enabled, else false.
     */
    public boolean isEnabled()
    {
        return m_GlobalTracing;
    }

    /**
     * Set the global tracing flag.
     * 
     * @param enabled
     *            Yes, or no to enable/disable tracing...
     */
    public void setEnabled(boolean enabled)
    {
        m_GlobalTracing = enabled;
    }
    
    /**
     * Copy the logging properties file from the JAR file to the 
     * devmgr.datadir.
     * 
     * @param destinationFile
     * @throws IOException
     */
    private static void copyLoggingProperties(File destinationFile) throws IOException
    {
        InputStream inputStream = Trace.class.getResource(Trace.LOGGING_PROPERTIES).openStream();
        OutputStream outputStream = null;
        
        byte[] buffer = new byte[COPY_BUFFER_SIZE];
        
        try
        {      
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
            int length = inputStream.read(buffer);
            // read returns -1 at end of stream, which ends the loop.
            while ( length > 0 )
            {    
                outputStream.write(buffer, 0, length);
                length = inputStream.read(buffer);
            }
        }
        finally
        {
            inputStream.close();
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
    }
    
    /**
     * Add the component.
     * 
     * @param component
     *            A TraceComponent to register.
     */
    static void addComponent(TraceComponent component)
    {
        // The first component with a set level other than OFF switches global tracing on. Nothing
        // here switches it back off.
        if (!m_GlobalTracing)
        {
            Level level = component.getLevelValue();
            if (level != null && ! level.equals(Level.OFF))
            {
                m_GlobalTracing = true;
                // Logged at FINER to a fixed devmgr child logger, so it appears only where that
                // logger allows FINER.
                Logger.getLogger(DEVMGR_LOGGER_NAME + ".CommonComponentsTrace_Errors").log(Level.FINER,
                                 "+++init logger: {0}, {1}",
                                 new Object[] {component.getName(), level.getName()});
            }
        }
        // A duplicate tag replaces the earlier component but keeps its original position in
        // iteration order.
        m_TraceComponents.put(component.getTag(), component);
    }


    /**
     * Turn the value into a hex string of a certain width.
     * 
     * @param value
     *            The value to convert.
     * @param width
     *            The width of the returned string.
     * @return The hex string.
     */
    static String toHex(int value, int width)
    {
        String hexString = Integer.toHexString(value);
        int hexStringLength = hexString.length();
        // Shorter strings are left-padded with zeros, e.g. toHex(10, 4) gives "000a". Longer ones
        // keep only the low-order digits, e.g. toHex(-1, 2) gives "ff".
        if (width > hexStringLength)
        {
            StringBuffer buffer = new StringBuffer(width);
            for(int i = width - hexStringLength; i > 0; i--)
            {
                buffer.append('0');
            }
            hexString = new String(buffer.append(hexString));
        }
        else if (width < hexStringLength)
        {
            hexString = hexString.substring(hexStringLength - width);
        }
        return hexString;
    }

    /**
     * Enable/Disable tracing based upon the preferences file.
     */
    private static void updateComponentTracingFromProperties()
    {
        LogManager logManager = LogManager.getLogManager();
        // The root logger is checked first. If it turns tracing on, the devmgr logger is then
        // evaluated even without its own .level key.
        initLoggerFromPropertiesFile(logManager, "");
        initLoggerFromPropertiesFile(logManager, DEVMGR_LOGGER_NAME);
    }

    /**
     * Initialize the level of a logger from the properties file.
     * 
     * @param logManager
     * @param loggerName
     */
    private static Level initLoggerFromPropertiesFile(LogManager logManager, String loggerName)
    {
        Level level = Level.OFF;
        String propertyValue = logManager.getProperty(loggerName + LEVEL_PROPERTY_KEY_SUFFIX);
        // Without a .level key, the logger is examined only once tracing is already on. Otherwise
        // OFF is returned.
        if (m_GlobalTracing || propertyValue != null)
        {
            // The level is inherited, so a logger with no level takes that of its nearest ancestor
            // that has one.
            level = getDeepLevel(Logger.getLogger(loggerName));
            if (!level.equals(Level.OFF))
            {
                m_GlobalTracing = true;
                Logger.getLogger(DEVMGR_LOGGER_NAME + ".CommonComponentsTrace_Errors").log(Level.FINER,
                                 "+++init logger: {0}, {1}",
                                 new Object[] {loggerName, level.getName()});
            }
        }
        return level;
    }

    private static Level getDeepLevel(Logger logger)
    {
        if (logger == null)
        {
            // Reached past the root with no level set anywhere, which counts as OFF.
            return Level.OFF;
        }
        if (logger.getLevel() == null)
        {
            return getDeepLevel(logger.getParent());
        }
        return logger.getLevel();
    }

    /**
     * This class will format the message to make it look like a message from
     * the TraceComponent, even if the source was from the Sun Logger.
     */
    public static class TraceFormatter extends SimpleFormatter
    {
        private static final String LINE_SEPARATOR =
                                                    System
                                                        .getProperty("line.separator");

        /**
         * Short date style, then default time style, both in the default locale.
         */
        private static final String FORMAT = "{0,date,short} {0,time}";

        /**
         * The date, formatter and argument array are reused across calls. mi_Arguments holds this
         * same Date, so setTime below changes what gets formatted. This shared state is why format
         * is synchronized.
         */
        private Date mi_CurrentDate = new Date();

        private MessageFormat mi_Formatter;

        private Object[] mi_Arguments = new Object[] {mi_CurrentDate};

        /*
         * (non-Javadoc)
         * 
         * @see java.util.logging.SimpleFormatter#format(java.util.logging.LogRecord) 
         */
        @Override
        public synchronized String format(LogRecord record)
        {
            // With a header the output is "<date> <time> Class.method LEVEL: (thread) logger:
            // message", followed by any stack trace and, if enabled, a line separator.
            PrintWriter printWriter = null;

            StringBuffer formattedLogRecord = new StringBuffer();
            boolean doAddRecordHeader = true;
            boolean doInsertNewLine = true;
            String threadName;
            if (record instanceof TraceLogRecord)
            {
                doAddRecordHeader =
                                    ((TraceLogRecord) record).getDoAddRecordHeader();
                doInsertNewLine =
                                  ((TraceLogRecord) record).getDoInsertNewLine();
                threadName =
                             ((TraceLogRecord) record).getThreadName();
            }
            else
            {
                // Plain records take the formatting thread's name, which can differ from the
                // thread that logged. TraceLogRecord captures the name at creation instead.
                threadName = Thread.currentThread().getName();
            }
            if (doAddRecordHeader)
            {
                // Get the date string as per the format.
                mi_CurrentDate.setTime(record.getMillis());

                StringBuffer dateText = new StringBuffer();

                // If formatter is not instantiated then create it.
                if (mi_Formatter == null)
                {
                    mi_Formatter = new MessageFormat(FORMAT);
                }
                mi_Formatter.format(mi_Arguments, dateText, null);
                formattedLogRecord.append(dateText);

                // Get the class name
                if (record.getSourceClassName() != null)
                {
                    // With no package dot the index is 0, which keeps the whole name.
                    String className = record.getSourceClassName();
                    // Substring from last package delimeter
                    className =
                                className
                                    .substring(className.lastIndexOf('.') + 1);
                    formattedLogRecord.append(" ");
                    formattedLogRecord.append(className);
                }

                // Append method name. Then a space
                if (record.getSourceMethodName() != null)
                {
                    formattedLogRecord.append('.');
                    formattedLogRecord.append(record.getSourceMethodName());

                    formattedLogRecord.append(" ");
                }

                // Append the level name
                formattedLogRecord.append(record.getLevel()
                    .getLocalizedName());
                formattedLogRecord.append(": ");
                //
                // Append the (thread name), the logger name, and the message
                formattedLogRecord.append("(");
                formattedLogRecord.append(threadName);
                formattedLogRecord.append(") ");
                formattedLogRecord.append(record.getLoggerName());
                formattedLogRecord.append(": ");
            }
            // The message is always added, even when the header is suppressed.
            formattedLogRecord.append(formatMessage(record));

            // If an exception was thrown earlier then it is present in the
            // LogRecord.
            if (record.getThrown() != null)
            {
                try
                {
                    // The stack trace starts on its own line after the message.
                    formattedLogRecord.append(LINE_SEPARATOR);

                    StringWriter stringWriter = new StringWriter();
                    printWriter = new PrintWriter(stringWriter);

                    record.getThrown().printStackTrace(printWriter);

                    // Append the string of the PrintStream
                    formattedLogRecord.append(stringWriter.toString());
                }
                catch (Exception ex)
                {
                    Trace.TRACE_COMPONENT.printStackTrace(Level.WARNING, ex);
                }
                finally
                {
                    if (printWriter != null)
                    {
                        printWriter.close();
                    }
                }
            }
	          //only add the new line character if flag is set to true.
            if(doInsertNewLine)
              formattedLogRecord.append(LINE_SEPARATOR);

            // With doInsertNewLine false, no separator ends the record, so the next record
            // continues on the same line.
            return formattedLogRecord.toString();
        }

    }


    static class OldTraceLevel extends Level
    {
        public OldTraceLevel()
        {
            // One below FINEST (299), so a logger passes it only at ALL or at a custom level of
            // 299 or lower.
            this(FINEST.intValue() - 1);
        }

        public OldTraceLevel(int level)
        {
            // The level name is empty.
            super("", level);
        }
    }

    static class TraceLogRecord extends LogRecord
    {
        private final boolean mi_DoInsertNewLine;
        
        private final boolean mi_DoAddRecordHeader;
        
        private final String mi_ThreadName;

        /**
         * Create the same way the LogRecord is created except set the flag that
         * tells whether to add a new line character to the end of the trace
         *  message. If the doInsertNewLine flag is false then the new_line
         * character will not be inserted in the message.
         * 
         * @param level
         * @param message
         * @param doInsertNewLine
         * @param doAddRecordHeader
         */
        public TraceLogRecord(Level level, String message,
                              boolean doInsertNewLine, boolean doAddRecordHeader)
        {
            super(level, message);

            mi_DoInsertNewLine = doInsertNewLine;

            mi_DoAddRecordHeader = doAddRecordHeader;
            
            // Captured at creation, so the name reflects the creating thread whichever thread
            // later formats the record.
            mi_ThreadName = Thread.currentThread().getName();
        }

        public boolean getDoAddRecordHeader()
        {
            return mi_DoAddRecordHeader;
        }

        public boolean getDoInsertNewLine()
        {
            return mi_DoInsertNewLine;
        }

        public String getThreadName()
        {
            return mi_ThreadName;
        }

    }

}
