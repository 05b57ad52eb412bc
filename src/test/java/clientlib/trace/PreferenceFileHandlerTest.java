/*
 * Checks PreferenceFileHandler against a configuration that writeConfiguration writes under
 * target/ and names before Trace is first used. The handler's default constructor reads pattern,
 * limit, count and append from keys that start with its class name, and a value that cannot be
 * used is replaced by a fixed one. A component's handlers key attaches handlers when the component
 * is created. A class that cannot be loaded is reported on Trace Errors, and the component is
 * still created. The test.* keys feed the static parsers, which fall back to the given default
 * when a value is missing or unreadable.
 */
package clientlib.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.StreamHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs with java.util.logging.config.file naming a file with trace file settings under target/.
 */
public class PreferenceFileHandlerTest
{
    private static final File DIR = new File("target/preference-file-handler");

    /**
     * %u is the unique-number placeholder of java.util.logging's FileHandler; getPattern returns
     * it as written.
     */
    private static final String PATTERN = DIR.getPath() + "/keys%u.log";

    @BeforeClass
    public static void writeConfiguration() throws IOException
    {
        DIR.mkdirs();
        File file = new File(DIR, Trace.LOGGING_PROPERTIES);
        // limit -1 and count 0 test how unusable values are handled, "7 " has a trailing space,
        // "seven" cannot be parsed as a number, a boolean or a level, and devmgr.Bad.handlers
        // names a class that does not exist.
        Files.write(file.toPath(), Arrays.asList(
            "clientlib.trace.PreferenceFileHandler.formatter = clientlib.trace.Trace$TraceFormatter",
            "clientlib.trace.PreferenceFileHandler.pattern = " + PATTERN,
            "clientlib.trace.PreferenceFileHandler.limit = -1",
            "clientlib.trace.PreferenceFileHandler.count = 0",
            "clientlib.trace.PreferenceFileHandler.append = true",
            "devmgr.CommonComponents.Trace_Errors.level = WARNING",
            "devmgr.Disk.handlers = clientlib.trace.PreferenceFileHandler",
            "devmgr.Bad.handlers = java.util.logging.FileHandlerMissing",
            "test.number = 7 ",
            "test.bad = seven",
            "test.flag = TRUE",
            "test.zero = 0",
            "test.level = 500"));
        System.setProperty(Trace.LOGGING_CONFIG_FILE, file.getPath());
    }

    @Test
    public void takesItsSettingsFromTheKeys() throws IOException
    {
        // Loads the configuration first, so the handler finds its keys.
        Trace.getTrace();
        PreferenceFileHandler handler = new PreferenceFileHandler();
        handler.close();
        assertEquals(PATTERN, handler.getPattern());
        // A limit of -1 is read as 0, which for FileHandler means no size limit.
        assertEquals(0, handler.getLimit());
        // A count of 0 is read as 1.
        assertEquals(1, handler.getCount());
        assertTrue(handler.isAppend());
    }

    @Test
    public void writesAComponentsRecordsToItsFile() throws IOException
    {
        // Creating Disk attaches the handler named by devmgr.Disk.handlers.
        TraceComponent disk = (TraceComponent) Trace.getTrace().getComponent("Disk", "Disk", Trace.DEVMGR_LOGGER_NAME);
        disk.setLevel(Level.FINE);
        // devmgr.Disk.handlers attached one to the component's logger.
        assertNotNull(disk.getHandler(PreferenceFileHandler.class));

        File file = new File(DIR, "records.log");
        // append false truncates the file, so a run leaves only this test's one line.
        PreferenceFileHandler handler = new PreferenceFileHandler(file.getPath(), false);
        disk.setFileHandler(handler);
        assertSame(handler, disk.getFileHandler());
        disk.println(Level.FINE, "sector {0}", 7);
        // Flushes so the record is in the file before it is read.
        handler.flush();
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches(
            ".+ PreferenceFileHandlerTest\\.writesAComponentsRecordsToItsFile FINE: \\(main\\) Disk: sector 7"));

        // getFileHandler follows addHandler and removeHandler, not only setFileHandler.
        disk.removeHandler(handler);
        assertNull(disk.getFileHandler());
        disk.addHandler(handler);
        assertSame(handler, disk.getFileHandler());
        // removeAllHandlers clears both the file handler and every attached handler.
        disk.removeAllHandlers();
        assertNull(disk.getFileHandler());
        assertNull(disk.getHandler(PreferenceFileHandler.class));
    }

    @Test
    public void reportsAHandlerThatCannotBeMade()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(out, new Trace.TraceFormatter());
        Trace.getTrace();
        ((TraceComponent) Trace.TRACE_COMPONENT).addHandler(handler);

        // The component is still created; the ClassNotFoundException is written on Trace Errors,
        // with an empty message and the exception on the next line.
        assertNotNull(Trace.getTrace().getComponent("Bad", "Bad handler", Trace.DEVMGR_LOGGER_NAME));
        handler.flush();
        assertTrue(out.toString(), out.toString().contains(
            "Trace Errors: " + System.lineSeparator() + "java.lang.ClassNotFoundException: java.util.logging.FileHandlerMissing"));
    }

    @Test
    public void parsesPropertiesOrFallsBackToTheDefault()
    {
        LogManager manager = LogManager.getLogManager();
        Trace.getTrace();
        // The trailing space in "7 " is ignored, while "seven" and a missing key give the default
        // 1.
        assertEquals(7, PreferenceFileHandler.getIntProperty(manager, "test.number", 1));
        assertEquals(1, PreferenceFileHandler.getIntProperty(manager, "test.bad", 1));
        assertEquals(1, PreferenceFileHandler.getIntProperty(manager, "test.missing", 1));
        // "TRUE" is accepted whatever its case, "0" reads as false, and an unreadable or missing
        // value gives the default.
        assertTrue(PreferenceFileHandler.getBooleanProperty(manager, "test.flag", false));
        assertFalse(PreferenceFileHandler.getBooleanProperty(manager, "test.zero", true));
        assertTrue(PreferenceFileHandler.getBooleanProperty(manager, "test.bad", true));
        assertTrue(PreferenceFileHandler.getBooleanProperty(manager, "test.missing", true));
        // A number is taken as a level value, and 500 is Level.FINE's value.
        assertEquals(Level.FINE, PreferenceFileHandler.getLevelProperty(manager, "test.level", Level.INFO));
        assertEquals(Level.INFO, PreferenceFileHandler.getLevelProperty(manager, "test.bad", Level.INFO));
        assertEquals(Level.INFO, PreferenceFileHandler.getLevelProperty(manager, "test.missing", Level.INFO));
    }
}
