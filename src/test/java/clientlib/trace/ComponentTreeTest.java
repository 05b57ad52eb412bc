/*
 * Checks how components are registered as a tree, using a configuration that writeConfiguration
 * writes and names before any test touches Trace. The test expects tracing to be off until a
 * component with a configured level is registered. It then checks trace paths, levels taken from
 * the configuration, lookup of existing components and the full registry, which includes the
 * library's own components.
 */
package clientlib.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs with java.util.logging.config.file naming a file that gives only devmgr.Net a level.
 */
public class ComponentTreeTest
{
    @BeforeClass
    public static void writeConfiguration() throws IOException
    {
        File file = new File("target/component-tree/logging.properties");
        file.getParentFile().mkdirs();
        // The only line in the configuration, so devmgr.Net is the only logger with a level of its
        // own.
        Files.write(file.toPath(), Collections.singletonList("devmgr.Net.level = FINE"));
        // Must be set before Trace is first used in this JVM, since the test expects Trace to read
        // this file.
        System.setProperty(Trace.LOGGING_CONFIG_FILE, file.getPath());
    }

    @Test
    public void registersComponentsInATree()
    {
        Trace trace = Trace.getTrace();
        assertFalse(trace.isEnabled());
        TraceComponent net = (TraceComponent) trace.getComponent("Net", "Network", Trace.DEVMGR_LOGGER_NAME);
        // The first component with a configured level switches tracing on.
        assertTrue(trace.isEnabled());
        // The parent is given by component name, and the space in "Http Client" becomes an
        // underscore in the path.
        TraceComponent http = (TraceComponent) trace.getComponent("Http Client", "HTTP", "Net");
        TraceComponent solo = (TraceComponent) trace.getComponent("Solo", "Alone", Trace.ROOT_LOGGER_NAME);

        assertEquals("devmgr.Net.Http_Client", http.getTracePath());
        assertEquals(Level.FINE, net.getLevel());
        // devmgr.Net.Http_Client has no level in the file, yet it reports FINE, the level of
        // devmgr.Net.
        assertEquals(Level.FINE, http.getLevel());
        // A component with no configured level, and no parent that has one, reports OFF.
        assertEquals(Level.OFF, solo.getLevel());
        // A name that is already registered returns the existing component, and the new
        // description and parent are ignored.
        assertSame(net, trace.getComponent("Net", "Other", "Solo"));
        assertSame(http, trace.getComponent("Http Client"));

        List<TraceComponentInterface> sorted = new ArrayList<TraceComponentInterface>(trace.getTraceComponents().values());
        Collections.sort(sorted);
        // Each entry prints as "name - description", and lowercase "devmgr" sorts after the
        // capitalized names.
        assertEquals("[CommonComponents - CommonComponents, Http Client - HTTP, Net - Network, Solo - Alone, "
                     + "Trace Errors - Trace Errors, devmgr - devmgr]", sorted.toString());
    }
}
