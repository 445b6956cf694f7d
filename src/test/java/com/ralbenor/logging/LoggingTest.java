/*
 * Checks that Logger passes messages to its listeners only between startListening and
 * stopListening, and that FileLogListener appends to its file until that file is set to null.
 */
package com.ralbenor.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.ralbenor.errors.ErrorReport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {

    @Test
    void loggerHandsEachMessageToItsListenersOnlyWhileListening() {
        StringBuffer first = new StringBuffer(), second = new StringBuffer(), removed = new StringBuffer();
        LogListener toFirst = first::append, toSecond = second::append, toRemoved = removed::append;
        Logger logger = new Logger();
        logger.addLogListener(toFirst);
        // The second add has no effect: first receives each message only once.
        logger.addLogListener(toFirst);
        logger.addLogListener(toSecond);
        logger.addLogListener(toRemoved);

        // Logged before listening starts, so no listener sees it.
        logger.log("before ");
        logger.startListening();
        assertTrue(logger.isListening());
        logger.log("one ");
        // Neither null nor an empty string adds anything to the listeners' output.
        logger.log(null);
        logger.log("");
        logger.stopListening();
        assertFalse(logger.isListening());
        assertEquals("one ", first.toString());
        assertEquals("one ", removed.toString());

        // Removal takes effect from the next listening period, so toRemoved keeps only its earlier
        // text.
        logger.removeLogListener(toRemoved);
        logger.startListening();
        // The checks right after stopListening expect all 100 messages already delivered, in
        // order.
        for (int i = 0; i < 100; i++) logger.log(i + " ");
        logger.stopListening();
        logger.log("after ");

        StringBuffer expected = new StringBuffer("one ");
        for (int i = 0; i < 100; i++) expected.append(i + " ");
        assertEquals(expected.toString(), first.toString());
        assertEquals(expected.toString(), second.toString());
        assertEquals("one ", removed.toString());
    }

    @Test
    void fileLogListenerAppendsToItsFileUntilItIsUnset(@TempDir Path dir) throws Throwable {
        File file = dir.resolve("payment.log").toFile();
        FileLogListener earlier = new FileLogListener();
        earlier.setFile(file);
        earlier.log("earlier\n");
        earlier.setFile(null);

        FileLogListener listener = new FileLogListener();
        // A new listener on the same file appends to it instead of truncating it.
        listener.setFile(file);
        listener.log("later\n");
        assertEquals("earlier\nlater\n", Files.readString(file.toPath()));

        listener.setFile(null);
        assertNull(listener.getFile());
        listener.log("discarded\n");
        assertEquals("earlier\nlater\n", Files.readString(file.toPath()));

        // The parent directory does not exist, so setting the file fails with a report that names
        // the absolute path.
        File unwritable = new File(dir.toFile(), "missing/payment.log");
        ErrorReport report = assertThrows(ErrorReport.class, () -> listener.setFile(unwritable));
        assertEquals("Unable to write logs to \"" + unwritable.getAbsolutePath() + "\"", report.getMessage());
    }
}
