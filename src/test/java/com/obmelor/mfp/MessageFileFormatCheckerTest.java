package com.obmelor.mfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks message files written to a temporary folder, through main as a user runs it and
 * through check() for the rules that it rests on.
 */
class MessageFileFormatCheckerTest {

    @TempDir
    Path dir;

    /**
     * The start of a message, up to its open MAIN section.
     */
    private static final String MSG = "1\nSUBJECT\n\"Report\" 0\nMAIN\n";

    /**
     * Checks the text and returns what check() printed, or null when the text passed.
     */
    private String check(String text) throws Exception {
        Path file = Files.writeString(dir.resolve("test.mdf"), text);
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer because the failure reasons reach the test only
        // through what check() prints. The finally block puts the real stream back even when
        // check() throws, so later tests print normally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            return new MessageFileFormatChecker(file.toFile()).check() ? null : printed.toString("UTF-8");
        } finally {
            System.setOut(stdout);
        }
    } // check

    private void assertFails(String line, String reason, String text) throws Exception {
        String printed = check(text);
        // The line number comes in already padded, so "  6" matches "Line   6 : " and " 10"
        // matches "Line  10 : ".
        assertTrue(printed != null && printed.contains("Line " + line + " : " + reason), text + " printed " + printed);
    } // assertFails

    @Test
    void mainChecksTheTestMessageFile() throws Exception {
        Files.createDirectories(dir.resolve("data"));
        Files.writeString(dir.resolve("data/english_test.msg"), MSG + "\"%s\" 2 D1 D2\nEND_MAIN\n*\n");
        MainRunner run = new MainRunner(dir, MessageFileFormatChecker.class);
        assertEquals("format checker start\nFile " + dir.resolve("data/english_test.msg") + "\n"
                + "   Line   5 : The number of '%' do not match to the argument number.\n"
                + "Message file " + dir.resolve("data/english_test.msg") + " format check failed!\n"
                + "format checker end\n", run.output);
    } // mainChecksTheTestMessageFile

    @Test
    void messageOrder() throws Exception {
        String first = MSG + "END_MAIN\n";
        assertFails(" 10", "Cannot start a new message - no END_MAIN", first + "2\nSUBJECT\n\"R\" 0\nMAIN\n3\n");
        assertFails("  6", "SUBJECT token out of place", first + "SUBJECT\n");
        assertFails("  2", "MAIN token out of place", "1\nMAIN\n");
    } // messageOrder

    @Test
    void sectionNesting() throws Exception {
        assertFails("  6", "Cannot END_MAIN - previous SUB has not been closed yet.", MSG + "SUB 1\nEND_MAIN\n");
        assertFails("  6", "Cannot END_MAIN - previous GROUP has not been closed yet.", MSG + "GROUP 1\nEND_MAIN\n");
        assertFails("  1", "SUB out of place - it need to be inside the MAIN section.", "SUB 1\n");
        assertFails("  6", "END_SUB out of place.", MSG + "END_MAIN\nEND_SUB\n");
    } // sectionNesting

    @Test
    void quotedText() throws Exception {
        assertFails("  5", "The number of '%' do not match", MSG + "\"%s and %d\" 1 D1\n");
        // Passes: '%%' is not counted as an argument, and the argument count and list may stand on
        // the line after the quoted text.
        assertEquals(null, check(MSG + "\"%s at 100%% of %d\" 2 D1 D2\n\"%s\"\n1 D1\nEND_MAIN\n*\n"));
        // Passes: a quoted note may follow the arguments, and a second message may reuse index 1.
        assertEquals(null, check(MSG + "\"Seen\" 0 \"note\"\nEND_MAIN\n" + MSG + "END_MAIN\n*\n"));
    } // quotedText

    @Test
    void dataArguments() throws Exception {
        assertFails("  6", "The data argument does not follow the data tree.", MSG + "SUB 1\n\"%s\" 1 S2.D1\n");
        assertFails("  5", "The data segment 'D' is in a wrong order", MSG + "\"%s\" 1 S1.D2.G3\n");
        assertFails("  5", "Malformed data argument", MSG + "\"%s\" 1 f(D1\n");
    } // dataArguments

    @Test
    void unknownLine() throws Exception {
        assertFails("  5", "The message line does not start with a quotation.", MSG + "Report 0\n");
        // HEADER, which header-footer files use, is refused here in the same way as an unquoted
        // line.
        assertFails("  5", "The message line does not start with a quotation.", MSG + "HEADER\n");
    } // unknownLine
} // class
