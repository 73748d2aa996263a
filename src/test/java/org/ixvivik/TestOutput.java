package org.ixvivik;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs code with System.out captured, as a user reads a main's output, and returns what it printed. */
public class TestOutput {

    public interface Code {
        void run() throws Exception;
    }

    /**
     * Swaps the global System.out, so other threads' printing in the meantime is captured too. It
     * is restored even when code throws.
     */
    public static String printedBy(Code code) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            code.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }
}
