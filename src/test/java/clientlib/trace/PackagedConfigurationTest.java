/*
 * Checks Trace with only its packaged logging.properties: the system property it sets, the levels
 * that file gives, console output switched on and off, and how the library reports its own faults.
 * Group misuse and missing resource keys do not throw; each one becomes a WARNING on the Trace
 * Errors component, and the caller goes on.
 */
package clientlib.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.StreamHandler;

import org.junit.Test;

/**
 * Runs with no system property set: Trace reads its packaged logging.properties.
 */
public class PackagedConfigurationTest
{
    @Test
    public void readsThePackagedConfiguration()
    {
        Trace trace = Trace.getTrace();
        // Trace sets this property itself, to the packaged file.
        assertTrue(System.getProperty(Trace.LOGGING_CONFIG_FILE).endsWith("clientlib/trace/logging.properties"));
        TraceComponent errors = (TraceComponent) Trace.TRACE_COMPONENT;
        assertEquals("devmgr.CommonComponents.Trace_Errors", errors.getTracePath());
        assertEquals(Level.WARNING, errors.getLevel());
        // The Trace Errors level switches tracing on; devmgr itself has none.
        assertTrue(trace.isEnabled());
        // Nothing in the packaged file gives devmgr a level, so it reports OFF.
        assertEquals(Level.OFF, trace.getComponent(Trace.DEVMGR_LOGGER_NAME).getLevel());
    }

    @Test
    public void consoleShowsRecordsOnceUntilDisabled()
    {
        Trace trace = Trace.getTrace();
        TraceComponentInterface console = trace.getComponent("Console", "Console test", Trace.DEVMGR_LOGGER_NAME);
        console.setLevel(Level.INFO);
        // Console records go to System.err, so it is swapped for a buffer and restored in the
        // finally block for the tests that follow.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try
        {
            trace.enableConsole(true);
            console.println(Level.INFO, "shown {0}", 1);
            trace.enableConsole(false);
            console.println(Level.INFO, "hidden");
        }
        finally
        {
            System.setErr(err);
        }
        String[] lines = out.toString().split(System.lineSeparator());
        // Exactly one line: the record is not repeated while the console is on, and the record
        // after enableConsole(false) is not shown.
        assertEquals(1, lines.length);
        assertTrue(lines[0], lines[0].matches(
            ".+ PackagedConfigurationTest\\.consoleShowsRecordsOnceUntilDisabled INFO: \\(main\\) Console: shown 1"));
    }

    @Test
    public void reportsTheLibrarysOwnFaultsAndGoesOn()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new Trace.TraceFormatter());
        ((TraceComponent) Trace.TRACE_COMPONENT).addHandler(handler);
        TraceComponentInterface group = Trace.getTrace().getComponent("Group", "Group faults", Trace.DEVMGR_LOGGER_NAME);
        group.setLevel(Level.FINE);

        // endGroup without an open group, then a second startGroup while one is open, each give a
        // warning; the last endGroup closes the group normally.
        group.endGroup();
        group.startGroup();
        group.startGroup();
        group.endGroup();
        // A missing key gives the empty string and a warning that names the key.
        assertEquals("", Resource.getString("NO_SUCH_KEY"));

        handler.flush();
        String text = out.toString();
        assertTrue(text, text.contains(
            " TraceComponent.endGroup WARNING: (main) Trace Errors: endGroup for devmgr.Group, was called without startGroup."));
        assertTrue(text, text.contains(
            " TraceComponent.startGroup WARNING: (main) Trace Errors: startGroup for devmgr.Group, was called before endGroup."));
        assertTrue(text, text.contains("WARNING: (main) Trace Errors: Missing Resource - NO_SUCH_KEY"));
        // Counts "endGroup for" warnings: only the first endGroup is reported.
        assertEquals(1, text.split("endGroup for").length - 1);
    }
}
