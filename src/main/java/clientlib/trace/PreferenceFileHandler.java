package clientlib.trace;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 *  A <tt>FileHandler</tt> which uses properties from the 
 *  LogManager configuration for initialization.  If the 
 *  properties do not exist, then default values are used.
 */
public class PreferenceFileHandler extends FileHandler
{
    
    /**
     * These fields only record the settings; the setters below change them without reopening or
     * reconfiguring the file the FileHandler already writes to.
     */
    private boolean m_Append;
    private int m_Limit;
    private int m_Count;
    private String m_Pattern;
    
    
    /**
     * @throws IOException
     * @throws SecurityException
     */
    public PreferenceFileHandler() throws IOException, SecurityException
    {
        // super() configures the open file from FileHandler's own properties. processProperties
        // afterwards only fills these fields from this class's keys.
        super();
        processProperties();
    }
    
    /**
     * @param pattern
     * @param append
     * @throws IOException
     * @throws SecurityException
     */
    public PreferenceFileHandler(String pattern, boolean append) throws IOException, SecurityException
    {
        // A limit of 0 (no size cap) and a count of 1 match what this FileHandler constructor
        // uses.
        super(pattern, append);
        m_Pattern = pattern;
        m_Limit = 0;
        m_Count = 1;
        m_Append = append;
    }

    /**
     * @param pattern
     * @param limit
     * @param count
     * @param append
     * @throws IOException
     * @throws SecurityException
     */
    public PreferenceFileHandler(String pattern, int limit, int count, boolean append)
            throws IOException, SecurityException
    {
        super(pattern, limit, count, append);
        m_Pattern = pattern;
        m_Limit = limit;
        m_Count = count;
        m_Append = append;
    }

    /**
     * @param pattern
     * @param limit
     * @param count
     * @throws IOException
     * @throws SecurityException
     */
    public PreferenceFileHandler(String pattern, int limit, int count) throws IOException, SecurityException
    {
        // m_Append keeps its default false, and this super constructor does not append either.
        super(pattern, limit, count);
        m_Pattern = pattern;
        m_Limit = limit;
        m_Count = count;
    }

    /**
     * @param pattern
     * @throws IOException
     * @throws SecurityException
     */
    public PreferenceFileHandler(String pattern) throws IOException, SecurityException
    {
        super(pattern);
        // The pattern, limit and count read here are replaced below by the argument and the
        // defaults. Only append keeps the configured value.
        processProperties();
        m_Pattern = pattern;
        m_Limit = 0;
        m_Count = 1;
    }
    
    /**
     * Look for the properties in the configuration and use them.
     * If the properties do not exist, then use default values.
     */
    private void processProperties()
    {
        LogManager manager = LogManager.getLogManager();
        
        // /////////////////////////////////
        //  Set up  the file handler keys
        // /////////////////////////////////

        // The suffixes of the properties to use
        final String defaultTraceFile = Resource.getString("DEFAULT_TRACE_FILE");
        final String patternSuffix = Resource.getString("PATTERN_PROPERTY_SUFFIX");
        final String limitSuffix = Resource.getString("LIMIT_PROPERTY_SUFFIX");
        final String countSuffix = Resource.getString("COUNT_PROPERTY_SUFFIX");
        final String appendSuffix = Resource.getString("APPEND_PROPERTY_SUFFIX");
        // Keys are built from the runtime class name, so a subclass reads properties under its own
        // name plus each suffix.
        final String cname = this.getClass().getName();    
        
        // Get the property values, if they do not exist, set to default
        m_Pattern = getStringProperty(manager, cname + patternSuffix, defaultTraceFile);
        m_Limit = getIntProperty(manager, cname + limitSuffix, 0); // 0 == unbound
        // A negative limit is clamped to 0, meaning no size limit. A count of zero or less becomes
        // a single file.
        if (m_Limit < 0)
            m_Limit = 0;
        m_Count = getIntProperty(manager, cname + countSuffix, 1);
        if (m_Count <= 0)
            m_Count = 1;
        m_Append = getBooleanProperty(manager, cname + appendSuffix, false);
    }


    /**
     * Get the String. If there is no property by that name, the specified
     * defaultValue is returned.
     * 
     * @param manager    The LogManager
     * @param name       The property name
     * @param defaultValue 
     * @return 
     */
    static String getStringProperty(LogManager manager, String name, String defaultValue)
    {
        String propertyValue = manager.getProperty(name);
        if (propertyValue == null)
        {
            return defaultValue;
        }

        // Only an absent property yields the default. A present value is returned trimmed.
        return propertyValue.trim();
    }

    /**
     * Get a Formatter instance. Name of the property is assumed to be that of the
     * Formatter class.  defaultValue is returned if the instance cannot be
     * instantiated.
     *
     * @param manager
     * @param name
     * @param defaultValue
     * @return 
     */
    static Formatter getFormatterProperty(LogManager manager, String name, Formatter defaultValue)
    {
        String className = manager.getProperty(name);
        
        try
        {
            if (className == null)
            {
                return defaultValue;
            }
            // The property value, not its name, is the class name. It is loaded through the system
            // class loader and needs a public no-argument constructor. Any failure is logged at
            // WARNING and the default is returned.
            Class formatterClass = ClassLoader.getSystemClassLoader().loadClass(className);
            return (Formatter) formatterClass.newInstance();
        }
        catch (Exception ex)
        {
            Trace.TRACE_COMPONENT.printStackTrace(Level.WARNING, ex);
        }
        return defaultValue;
    }

    /**
     * Get an int.  If there is no property by that name, the specified
     * defaultValue is returned.
     * 
     * @param manager   The LogManager
     * @param name      The property name 
     * @param defaultValue
     * @return int 
     */
    static int getIntProperty(LogManager manager, String name, int defaultValue)
    {
        String val = manager.getProperty(name);
        if (val == null)
        {
            return defaultValue;
        }
        try
        {
            // Surrounding spaces are allowed. A non-numeric or out-of-range value yields the
            // default.
            return Integer.parseInt(val.trim());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }

    /**
     * Get a boolean.  If there is no property by that name, the specified
     * defaultValue is returned.
     * 
     * @param manager   The LogManager
     * @param name      The property name 
     * @param defaultValue
     * @return boolean 
     */
    static boolean getBooleanProperty(LogManager manager, String name, boolean defaultValue)
    {
        String val = manager.getProperty(name);
        if (val == null)
        {
            return defaultValue;
        }
        // Matching ignores case but not surrounding spaces, so " TRUE " gives the default.
        val = val.toLowerCase();
        if (val.equals("true") || val.equals("1"))
        {
            return true;
        }
        else if (val.equals("false") || val.equals("0"))
        {
            return false;
        }
        else
        {
            return defaultValue;
        }
    }


    /**
     * Method to retrieve the level from the properties' file. 
     * 
     * @param manager  The LogManager
     * @param name     Name to use in call to manager.getProperty
     * @param defaultValue
     * @return
     */
    static Level getLevelProperty(LogManager manager, String name, Level defaultValue)
    {
        String val = manager.getProperty(name);
        if (val == null)
        {
            return defaultValue;
        }
        try
        {
            // Level.parse accepts a level name or an integer value, e.g. "FINE" or "500". Anything
            // else yields the default.
            return Level.parse(val.trim());
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }


    
    //
    // PROPERTY GETTERS AND SETTERS
    //
    
    public String getPattern()
    {
        return m_Pattern;
    }


    public void setPattern(String pattern)
    {
        m_Pattern = pattern;
    }
    
    /**
     * Report the just the filename from the overloaded pattern.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {   // Return the file name with the file handler.
        String pattern = this.getPattern();
        if (pattern != null) 
        {
            // Only '\' counts as a separator, e.g. C:\logs\trace%g.log gives trace%g.log. With no
            // '\', lastIndexOf gives -1 and the whole pattern is returned.
            return pattern.substring(pattern.lastIndexOf('\\') + 1, pattern.length());
        }
        else
        {
            return "";
        }
    }
    

    public boolean isAppend()
    {
        return m_Append;
    }

    public void setAppend(boolean append)
    {
        m_Append = append;
    }

    public int getLimit()
    {
        return m_Limit;
    }

    public void setLimit(int limit)
    {
        m_Limit = limit;
    }


    public int getCount()
    {
        return m_Count;
    }

    public void setCount(int count)
    {
        m_Count = count;
    }
    

}
