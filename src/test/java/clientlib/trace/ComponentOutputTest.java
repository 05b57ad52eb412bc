/*
 * Tests what a trace component writes, reading it back from an in-memory buffer through a
 * StreamHandler that uses TraceFormatter. setUp runs before each test: it turns tracing on, strips
 * the component's handlers, attaches one new handler at Level.ALL and sets the component to FINE,
 * so only the component's own level filters records. Each test reads its output with written(),
 * which flushes first, then splits it on the platform line separator. Header lines are matched by
 * regex or suffix because they start with a time, while hex dump lines are compared exactly.
 */
package clientlib.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.junit.Before;
import org.junit.Test;

/**
 * What a component writes, read back through a handler in the TraceFormatter layout.
 */
public class ComponentOutputTest
{
    /**
     * Every record and every dump line ends with this separator, so splitting on it gives one
     * entry per line written.
     */
    private static final String LINE_SEPARATOR = System.lineSeparator();

    private final ByteArrayOutputStream m_Out = new ByteArrayOutputStream();

    private StreamHandler m_Handler;

    private TraceComponent m_Component;

    @Before
    public void setUp()
    {
        Trace.getTrace().setEnabled(true);
        // Every test asks for the same name, so the component from an earlier test can come back
        // here; removeAllHandlers drops that test's handler so its buffer gets no more output.
        m_Component = (TraceComponent) Trace.getTrace().getComponent("Output", "Output test", Trace.DEVMGR_LOGGER_NAME);
        m_Component.removeAllHandlers();
        m_Handler = new StreamHandler(m_Out, new Trace.TraceFormatter());
        // The handler lets everything through, which leaves the component's FINE level as the only
        // filter.
        m_Handler.setLevel(Level.ALL);
        m_Component.addHandler(m_Handler);
        m_Component.setLevel(Level.FINE);
    }

    private String written()
    {
        // StreamHandler buffers its output, so it must be flushed before m_Out holds the records.
        m_Handler.flush();
        return m_Out.toString();
    }

    @Test
    public void printlnWritesWhenEnabledAndTheLevelPasses()
    {
        Trace trace = Trace.getTrace();
        assertTrue(m_Component.isTracing(Level.FINE));
        assertFalse(m_Component.isTracing(Level.FINER));
        // The placeholders are filled from the arguments, which gives "device disk at 3".
        m_Component.println(Level.FINE, "device {0} at {1}", "disk", 3);
        m_Component.println(Level.FINER, "below the level");
        // Tracing that is switched off drops even SEVERE records, and disableAll leaves it off, so
        // "device disk at 3" is the only line written.
        trace.setEnabled(false);
        m_Component.println(Level.SEVERE, "tracing off");
        trace.setEnabled(true);
        trace.disableAll();
        assertFalse(trace.isEnabled());
        m_Component.println(Level.SEVERE, "all disabled");

        String[] lines = written().split(LINE_SEPARATOR);
        assertEquals(1, lines.length);
        // The header is the time, the caller as Class.method, the level, the thread name in
        // parentheses, then the component name and the message.
        assertTrue(lines[0], lines[0].matches(
            ".+ ComponentOutputTest\\.printlnWritesWhenEnabledAndTheLevelPasses FINE: \\(main\\) Output: device disk at 3"));
    }

    @Test
    public void printBufferDumpsSixteenBytesALine()
    {
        // The 19 bytes fill one 16-byte line, then 00 c8 7e at offset 0x10; the ASCII column shows
        // 0x00 and 0xC8 as dots and keeps '~'.
        byte[] data = "0123456789ABCDEF\0\u00c8~".getBytes(StandardCharsets.ISO_8859_1);
        m_Component.printBuffer(Level.FINE, "whole", data);
        // Offset 2 and length 4 select bytes 02 to 05, and the address column starts at 0002, not
        // at 0000.
        m_Component.printBuffer(Level.FINE, "slice", new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, 2, 4);
        m_Component.printBuffer(Level.FINE, "null", null);
        m_Component.printBuffer(Level.FINE, "empty", new byte[0]);

        String[] lines = written().split(LINE_SEPARATOR);
        // Five lines come from a header and two dump lines for "whole" plus a header and one for
        // "slice"; null and empty buffers write nothing, not even a header.
        assertEquals(5, lines.length);
        assertTrue(lines[0], lines[0].endsWith(" FINE: (main) Output: whole"));
        assertEquals("0000: 30 31 32 33 34 35 36 37-38 39 41 42 43 44 45 46  0123456789ABCDEF", lines[1]);
        // A short last line pads the hex column to 48 characters so its ASCII column lines up with
        // full lines.
        assertEquals(String.format("0010: %-48s ..~", "00 c8 7e"), lines[2]);
        assertTrue(lines[3], lines[3].endsWith(" FINE: (main) Output: slice"));
        assertEquals(String.format("0002: %-48s ....", "02 03 04 05"), lines[4]);
        // bytesToString puts the byte count in parentheses ahead of the hex bytes, which are
        // joined by dots; null gives the empty string.
        assertEquals("(2)0a.ff", Trace.bytesToString(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("", Trace.bytesToString(null));
    }

    @Test
    public void printStackTraceWritesTheThrowable()
    {
        m_Component.printStackTrace(Level.WARNING, new IllegalStateException("device lost"));

        // The message part is empty, and the throwable and its stack frames follow on the next
        // lines.
        assertTrue(written().contains(" WARNING: (main) Output: " + LINE_SEPARATOR
            + "java.lang.IllegalStateException: device lost" + LINE_SEPARATOR
            + "\tat clientlib.trace.ComponentOutputTest.printStackTraceWritesTheThrowable("));
    }

    @Test
    public void groupHoldsRecordsUntilEndGroup()
    {
        m_Component.startGroup();
        m_Component.println(Level.FINE, "first");
        m_Component.printBuffer(Level.FINE, "dump", "0123456789ABCDEF!".getBytes(StandardCharsets.US_ASCII));
        m_Component.println(Level.FINE, "last");
        // Nothing reaches the handler while the group is open, not even the buffer dump.
        assertEquals("", written());
        m_Component.endGroup();

        // endGroup writes the held records in order: the 17-byte dump gives two dump lines, so
        // there are five lines in all.
        String[] lines = written().split(LINE_SEPARATOR);
        assertEquals(5, lines.length);
        assertTrue(lines[0], lines[0].endsWith("Output: first"));
        assertTrue(lines[1], lines[1].endsWith("Output: dump"));
        assertTrue(lines[2], lines[2].startsWith("0000: 30 31 "));
        assertTrue(lines[3], lines[3].startsWith("0010: 21 "));
        assertTrue(lines[4], lines[4].endsWith("Output: last"));
    }

    @Test
    public void groupIsNotAppendedToByAnotherThreadWhileEndGroupWritesIt() throws Exception
    {
        // While endGroup is publishing, a second thread prints to the same component; the result
        // must show its record after the whole group and not inside it.
        final Thread other = new Thread(() -> m_Component.println(Level.FINE, "other"));
        m_Component.addHandler(new StreamHandler()
        {
            @Override
            public void publish(LogRecord record)
            {
                // Only the first publish starts the thread, because after start it is no longer
                // NEW.
                if (other.getState() == Thread.State.NEW)
                {
                    other.start();
                    try
                    {
                        // The wait is bounded, so if the other thread blocks until endGroup has
                        // finished, this publish still returns and the test does not hang.
                        other.join(500);
                    }
                    catch (InterruptedException e)
                    {
                        // Puts the interrupt flag back, since catching the exception clears it.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        m_Component.startGroup();
        m_Component.println(Level.FINE, "first");
        m_Component.println(Level.FINE, "last");
        m_Component.endGroup();
        // Waits until the other thread's record is written before the buffer is read.
        other.join();

        String[] lines = written().split(LINE_SEPARATOR);
        assertEquals(3, lines.length);
        assertTrue(lines[1], lines[1].endsWith("Output: last"));
        assertTrue(lines[2], lines[2].endsWith("Output: other"));
    }

    @Test
    public void hexPaddingAndFormatterWithoutHeaderOrLineEnd()
    {
        // toHex pads with leading zeros to the width and keeps only the low digits when there are
        // more: 0x12345 gives "2345".
        assertEquals("000a", Trace.toHex(10, 4));
        assertEquals("2345", Trace.toHex(0x12345, 4));
        // With both flags false, the formatter writes the filled-in message only, with no header
        // and no line end.
        LogRecord record = new Trace.TraceLogRecord(Level.INFO, "part {0}", false, false);
        record.setParameters(new Object[] {1});
        assertEquals("part 1", new Trace.TraceFormatter().format(record));
    }
}
