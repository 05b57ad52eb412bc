package clientlib.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs with devmgr.datadir naming a folder that already holds an edited logging.properties.
 */
public class DataDirConfigurationTest
{
    private static final File DATA_DIR = new File("target/datadir-edited");

    private static final List<String> EDITED = Arrays.asList(".level = FINE", "devmgr.Net.level = FINER");

    @BeforeClass
    public static void writeEditedCopy() throws IOException
    {
        DATA_DIR.mkdirs();
        Files.write(new File(DATA_DIR, Trace.LOGGING_PROPERTIES).toPath(), EDITED);
        System.setProperty("devmgr.datadir", DATA_DIR.getPath());
    }

    @Test
    public void keepsAndReadsTheEditedCopy() throws IOException
    {
        Trace trace = Trace.getTrace();
        // Switched on by the root's level: no component has one of its own yet.
        assertTrue(trace.isEnabled());
        assertEquals(EDITED, Files.readAllLines(new File(DATA_DIR, Trace.LOGGING_PROPERTIES).toPath()));
        assertEquals(Level.FINER, trace.getComponent("Net", "Network", Trace.DEVMGR_LOGGER_NAME).getLevel());
    }
}
