package com.ralbenor.logging;

import com.ralbenor.errors.ErrorReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * An implementation of {@link LogListener LogListener} which can listen to an {@link ExternalLogger ExternalLogger}
 * and print out logs in a file.
 * By default, the log file is <TT>null</TT>.  Once the log file has been set to a non-<TT>null</TT> object,
 * log messages will be appended to the file.
 */
public class FileLogListener implements LogListener {
    private File file = null;
    private PrintWriter printWriter = null;


    /**
     * Sets the file to save logs.
     * A <TT>null</TT> log file means that the listener will discard all logs.
     * If the new file is different from the old one, the old file is closed and logs are appended
     * to the new file from then on.
     * Moreover, if the new file is the same as the old one, nothing will be changed.
     * @param file  <TT>File</TT> to save logs.  <TT>null</TT> file means that it doesn't like to save logs.
     * @exception ErrorReport  cannot log to the given file.
     */
    public synchronized void setFile(File file) throws ErrorReport {

        if (file != null) {
            // an actual file is given
            if (!file.equals(this.file)) {
                // a new file is attempted to be set, otherwise nothing need to be done
                try {
                    // Opening in append mode keeps earlier logs in the file instead of truncating
                    // it.
                    FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath(), true);

                    // create a side object ready to be used
                    PrintWriter printWriter =
                        new PrintWriter(
                            new OutputStreamWriter(
                                // retry writes interrupted part-way and restore the thread's interrupt status afterwards
                                        new FilterOutputStream(fileOutputStream) {
                                            // Retries the single byte until it is written, because
                                            // an interrupted write would otherwise lose it.
                                            public void write(int b) throws IOException {
                                                boolean done = false;
                                                boolean interrupted = false;
                                                while (!done) {
                                                    try {
                                                        super.write(b);
                                                        done = true;
                                                    }
                                                    catch (InterruptedIOException e) {
                                                        // Remember the interruption, but keep retrying
                                                        // rather than give up on the byte.
                                                        interrupted = true;
                                                    }
                                                }
                                                // Re-assert the interrupt once the write is done, so
                                                // callers still see that the thread was interrupted.
                                                if (interrupted)
                                                    Thread.currentThread().interrupt();
                                            }
                                            public void write(byte b[]) throws IOException {
                                                write(b, 0, b.length);
                                            }
                                            // On a partial write, only the bytes not yet sent are
                                            // retried. For example, with len 100 and 40
                                            // transferred, the next try writes 60 bytes starting
                                            // at off + 40.
                                            public void write(byte b[], int off, int len) throws IOException {
                                                boolean interrupted = false;
                                                do {
                                                    int n;
                                                    try {
                                                        super.write(b, off, len);
                                                        n = len;
                                                    }
                                                    catch (InterruptedIOException e) {
                                                        // bytesTransferred may be 0, in which case the same
                                                        // range is simply retried.
                                                        n = e.bytesTransferred;
                                                        interrupted = true;
                                                    }
                                                    off += n;
                                                    len -= n;
                                                } while (len > 0);
                                                if (interrupted)
                                                    Thread.currentThread().interrupt();
                                            }
                                        }
                            )
                        );

                    // the old file must be closed
                    closeFile();

                    // update the file and print writer
                    this.file = file;
                    // The new writer is fully built before the old file is closed. If opening
                    // fails, the IOException is thrown before closeFile runs, so the old file
                    // keeps receiving logs.
                    this.printWriter = printWriter;

                }
                catch (IOException e) {
                    // The IOException is replaced by an ErrorReport that names the absolute path.
                    throw new ErrorReport("Unable to write logs to \"" + file.getAbsolutePath() + "\"");
                }

            }

        }
        else {
            // a file reference of null means throwing away all logs
            closeFile();
        }
    }


    /**
     * Gets the file to which logs will be appended.
     * @return  <TT>File</TT> to which logs are appended.  <TT>null</TT> will be returned if no file is defined.
     */
    public File getFile() {

        // Returns a new File built from the absolute path rather than the stored instance, so a
        // relative name comes back absolute.
        if (file == null)
            return null;
        else
            return new File(file.getAbsolutePath());

    }


    /**
     * Appends the given log to the file.
     * @param log  log message to be appended.
     */
    public synchronized void log(String log) {

        // With no file set, the writer is null and the log is discarded.
        if (printWriter != null) {
            printWriter.write(log);
            // Flushing after every log puts each message in the file before log returns.
            printWriter.flush();
        }

    }


    /**
     * Closes the file and throws away all logs.
     */
    private void closeFile() {

        // printWriter is set and cleared together with file, so it is non-null whenever file is
        // non-null.
        if (file != null)
            printWriter.close();

        file = null;
        printWriter = null;

    }


    /**
     * Closes the file if the listener is collected without a setFile(null).
     */
    public void finalize() {

        closeFile();

    }


}
