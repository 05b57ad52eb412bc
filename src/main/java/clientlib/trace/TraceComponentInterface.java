/*
 * Declares what a trace component offers: level checks, message, hex-dump and stack-trace output,
 * grouped output and a file handler, with components comparable to each other.
 */
package clientlib.trace;

import java.io.IOException;
import java.util.logging.Level;

/**
 * TraceComponentInterface implements printing ways.
 */
public interface TraceComponentInterface extends Comparable<TraceComponentInterface> {

    boolean isTracing(Level level);

    Level getLevel();

    void setLevel(Level level);

    void printBuffer(Level level, String text, byte[] data);

    void printBuffer(Level level, String text, byte[] data, int offset, int length);

    void println(Level level, String message, Object... parameters);

    void printStackTrace(Level level, Throwable throwable);

    /**
     * Records printed after this are held until endGroup logs them together; calls must not be
     * nested.
     */
    void startGroup();

    void endGroup();

    void setFileHandler(PreferenceFileHandler fileHandler) throws IOException;

    PreferenceFileHandler getFileHandler();
}
