/*
 * Checks that when devmgr.datadir names a folder with no logging.properties, the first
 * Trace.getTrace copies the packaged file there byte for byte and takes levels from it, such as
 * WARNING for Trace Errors.
 */
package clientlib.trace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs with devmgr.datadir naming a folder without logging.properties.
 */
public class DataDirCopyTest
{
    private static final File DATA_DIR = new File("target/datadir-empty");

    @BeforeClass
    public static void emptyDataDir()
    {
        DATA_DIR.mkdirs();
        // Deletes any copy left by an earlier run, so the test sees a fresh copy.
        new File(DATA_DIR, Trace.LOGGING_PROPERTIES).delete();
        System.setProperty("devmgr.datadir", DATA_DIR.getPath());
    }

    @Test
    public void copiesThePackagedFileAndReadsIt() throws Exception
    {
        // The copy is made here, on first use of Trace.
        Trace.getTrace();
        byte[] packaged = Files.readAllBytes(Paths.get(Trace.class.getResource(Trace.LOGGING_PROPERTIES).toURI()));
        assertArrayEquals(packaged, Files.readAllBytes(new File(DATA_DIR, Trace.LOGGING_PROPERTIES).toPath()));
        assertEquals(Level.WARNING, Trace.TRACE_COMPONENT.getLevel());
    }
}
