import java.util.logging.Level;

import clientlib.trace.PreferenceFileHandler;
import clientlib.trace.Trace;
import clientlib.trace.TraceComponentInterface;

/**
 * Example of a calling program: a device scan that traces to the console and to a trace file.
 * Its name must not contain "Trace", or the record headers would show no caller.
 */
public class DeviceScan
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("usage: java -cp target/classes example/DeviceScan.java <trace file pattern, e.g. target/devicescan%g.log>");
            System.exit(2);
        }
        Trace trace = Trace.getTrace();
        TraceComponentInterface scan = trace.getComponent("Scan", "Device scan", Trace.DEVMGR_LOGGER_NAME);
        trace.setEnabled(true);
        trace.enableConsole(true);
        scan.setLevel(Level.FINE);
        scan.setFileHandler(new PreferenceFileHandler(args[0], false));

        scan.println(Level.INFO, "Scanning {0} for {1} devices", "bus 0", 2);
        scan.printBuffer(Level.FINE, "Pattern bytes", args[0].getBytes("UTF-8"));
        scan.startGroup();
        scan.println(Level.FINE, "Device {0}: {1}", 1, "disk");
        scan.println(Level.FINE, "Device {0}: {1}", 2, "network");
        scan.endGroup();
        try
        {
            Integer.parseInt("no device");
        }
        catch (NumberFormatException e)
        {
            scan.printStackTrace(Level.WARNING, e);
        }
        scan.getFileHandler().close();
    }
}
