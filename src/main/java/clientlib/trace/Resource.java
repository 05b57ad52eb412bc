package clientlib.trace;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 *  Resource class provides convenient access to strings.
 */
final class Resource
{
    
    private static final String BUNDLE_NAME = "clientlib/trace/TraceStrings";

    /**
     * Loaded once when the class initializes. A missing bundle makes that initialization fail.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	
    
    // Prevent instantiation of this class
	private Resource()
	{
	    super();
	}

    /**
     * Simple method to get a resource string.
     * 
     * @param key
     * @return
     */
	public static String getString(String key)
	{
	    // A missing key or failed lookup is logged at WARNING and yields this empty string instead
	    // of throwing.
	    String outString = "";
	    
	    try
	    {
	        outString = BUNDLE.getString(key);
        }
	    catch (MissingResourceException e)
        {
	        Trace.TRACE_COMPONENT.println(Level.WARNING, "Missing Resource - {0}", key);
	        Trace.TRACE_COMPONENT.printStackTrace(Level.WARNING, e);
        }
	    catch (Exception e)
	    {
            Trace.TRACE_COMPONENT.println(Level.WARNING, "Exception for key - {0}", key);
            Trace.TRACE_COMPONENT.printStackTrace(Level.WARNING, e);
	    }
        return outString;
	}
}
