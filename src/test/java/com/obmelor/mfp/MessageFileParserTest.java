/*
 * Runs MessageFileParser.main in a child process on files laid out under a temporary $JGAME tree.
 * Each test then checks the XML written to data/messages/work/<locale>.xml, along with the exit
 * code and the printed output. parse places common.mdf and the named message or header-footer file
 * in <base>/messages/format/<locale>, then passes the file name and the locale as arguments. Tests
 * assert fragments of the serialized XML, so the expected strings must match its newlines and
 * attribute order exactly. A format error stops the run with exit code 1 and no XML.
 */
package com.obmelor.mfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MessageFileParser.main on message files written into a temporary $JGAME tree and reads
 * the XML that it writes to data/messages/work/<locale>.xml.
 */
class MessageFileParserTest {

    @TempDir
    Path jgame;

    /**
     * Holds the last run, so tests can read its exit code and output after parse returns.
     */
    MainRunner run;

    /**
     * A common.mdf with one modifier, which gives <modifiers> a known content to assert.
     */
    private static final String COMMON = ".CHARACTER_CASE(UPPER)\n";

    /**
     * The start of a message, up to its open MAIN section.
     */
    private static final String MSG = "1\nSUBJECT\n\"Report\" 0\nMAIN\n";

    /**
     * Writes common.mdf and the message file into the locale's folder under base, runs the parser
     * and returns the written XML, or null when none was written.
     */
    private String parse(String base, String locale, String common, String id, String text) throws Exception {
        Path dir = Files.createDirectories(jgame.resolve(base + "/messages/format/" + locale));
        // The work folder is created before the run, so the return value depends only on whether
        // the run wrote <locale>.xml.
        Path xml = Files.createDirectories(jgame.resolve("data/messages/work")).resolve(locale + ".xml");
        Files.writeString(dir.resolve("common.mdf"), common);
        Files.writeString(dir.resolve(id), text);
        run = new MainRunner(jgame, MessageFileParser.class, id, locale);
        return Files.exists(xml) ? Files.readString(xml) : null;
    } // parse

    /**
     * Parses one english message whose MAIN holds the given lines.
     */
    private String parseMain(String lines) throws Exception {
        String xml = parse("data", "english", COMMON, "1.mdf", MSG + lines + "END_MAIN\n*\n");
        // The run's output is passed as the failure message, so a parser error shows up in the
        // test report.
        assertEquals(0, run.exitCode, run.output);
        return xml;
    } // parseMain

    private static void assertHas(String xml, String... parts) {
        for (String part : parts) {
            assertTrue(xml.contains(part), part + " not in " + xml);
        }
    } // assertHas

    @Test
    void messageFileBecomesXml() throws Exception {
        String xml = parse("data", "english", COMMON, "1050.mdf",
                "1\nSUBJECT\n\"Contact %s\" 1 D1\nMAIN\n\"Seen %s\" 1 D2\nSUB 1\n\"Unit %s\" 1 S1.D1\n"
                + "GROUP 2\n\"Member %s\" 1 S1.G2.D1\nEND_GROUP\nEND_SUB\nEND_MAIN\n*\n");
        assertEquals(0, run.exitCode, run.output);
        // Quoted text becomes <line> content, with each '%s' replaced by an element named after
        // its data argument. SUB and GROUP become <sub n> and <group n>, nested as in the file,
        // and the common.mdf modifier lands in <modifiers>.
        assertHas(xml, "<modifiers><character-case value=\"UPPER\"/></modifiers>", "<msg index=\"1\">",
                "<subject>\n<line>Contact <D1/></line>", "<main>\n<line>Seen <D2/></line>",
                "<sub n=\"1\">\n<line>Unit <S1.D1/></line>",
                "<group n=\"2\">\n<line>Member <S1.G2.D1/></line>\n</group></sub></main>");
    } // messageFileBecomesXml

    @Test
    void formatErrorExitsWithoutXml() throws Exception {
        String xml = parse("data", "english", COMMON, "1050.mdf", "1\nSUBJECT\n\"Contact %s\" 2 D1 D2\n");
        assertEquals(1, run.exitCode);
        assertHas(run.output, "1050.mdf", "Line   3 : The number of '%' do not match");
        assertEquals(null, xml);
    } // formatErrorExitsWithoutXml

    @Test
    void headerFooterFileBecomesXml() throws Exception {
        // common.mdf is empty here. The .hf file carries its own .REPLACE, with '=' between the
        // two values, and the name ORIGIN declared on HEADER is written as D1.
        String xml = parse("data", "english", "", "english.hf", ".REPLACE(\"AM\" = \"am\")\nHEADER ORIGIN\n"
                + "\"FROM: %s\" 1 ORIGIN\nEND_HEADER\nFOOTER\n\"END\" 0\nEND_FOOTER\n*\n");
        assertEquals(0, run.exitCode, run.output);
        assertHas(xml, "<header-footer>", "<replace value1=\"AM\" value2=\"am\"/>",
                "<header>\n<line>FROM: <D1/></line>", "<footer>\n<line>END</line>");
    } // headerFooterFileBecomesXml

    @Test
    void formatSpecsKeepWidthPrecisionJustifySignAndType() throws Exception {
        // Flags map to attributes: '-' gives j="left", '+' gives s, the width gives w, the
        // precision gives p, and a type other than s gives t. A plain %s gets no attributes, and
        // %.3s gets only p="3". The expected text lists the attributes alphabetically.
        String xml = parseMain("\"%-10s|%7d|%+6d|%-5.2f|%.3s|%+-6d\" 6 D1 D2 D3 D4 D5 D6\n");
        assertHas(xml, "<D1 j=\"left\" w=\"10\"/>|<D2 t=\"d\" w=\"7\"/>|<D3 s=\"+\" t=\"d\" w=\"6\"/>|"
                + "<D4 j=\"left\" p=\"2\" t=\"f\" w=\"5\"/>|<D5 p=\"3\"/>|<D6 j=\"left\" s=\"+\" t=\"d\" w=\"6\"/>");
    } // formatSpecsKeepWidthPrecisionJustifySignAndType

    @Test
    void percentSigns() throws Exception {
        // '%x' with no argument stays as text, and '%%' is written as a single '%'.
        String xml = parseMain("\"Load 100%x done\" 0\n\"%s at 50%% of %d\" 2 D1 D2\n");
        assertHas(xml, "<line>Load 100%x done</line>", "<line><D1/> at 50% of <D2 t=\"d\"/></line>");
    } // percentSigns

    @Test
    void emptyTextAndTrailingComments() throws Exception {
        // An empty quoted text gives an empty <line/>, and a quoted note after the arguments is
        // left out of the output.
        String xml = parseMain("\"Unit %s\" 1 D1\n\"\" 0\n\"Seen\" 0 \"note\"\n\"Unit %s\" 1 D2 \"note\"\n");
        assertHas(xml, "<main>\n<line>Unit <D1/></line>\n<line/>\n<line>Seen</line>\n<line>Unit <D2/></line>\n</main>");
    } // emptyTextAndTrailingComments

    @Test
    void fileEndingInsideASectionStillEnds() throws Exception {
        // The file stops inside MAIN with no END_MAIN and no '*', yet the run exits 0 and the XML
        // closes the section.
        String xml = parse("data", "english", COMMON, "1.mdf", MSG + "\"Seen\" 0\n");
        assertEquals(0, run.exitCode, run.output);
        assertHas(xml, "<main>\n<line>Seen</line>\n</main>");
        // This run uses the same locale as the first one, so its XML replaces the first file. The
        // header fragment, which the first file lacks, shows that the new file was written.
        xml = parse("data", "english", "", "english.hf", "HEADER ORIGIN\n\"FROM: %s\" 1 ORIGIN\n");
        assertEquals(0, run.exitCode, run.output);
        assertHas(xml, "<header>\n<line>FROM: <D1/></line>");
    } // fileEndingInsideASectionStillEnds

    @Test
    void functionForms() throws Exception {
        String xml = parseMain("\"%s %s %s\" 3 NAME[D1] UNIT(D2) LIST{D3 UPPER(D4)}\n"
                + "\"%s %s\" 2 LOCATION(D1, D2) LOCATION(D3, D4, \"%N\")\n"
                + "\"%s %s\" 2 MLOCATION(D1, D2) REPLACE(UPPER(D3), \"AM\", \"am\")\n");
        // Square, round and curly brackets all become <f n=...> elements, nested calls nest, and
        // quoted arguments become <d> text. MLOCATION is written as LOCATION with an extra format
        // literal appended.
        assertHas(xml, "<f n=\"NAME\"><D1/></f> <f n=\"UNIT\"><D2/></f> <f n=\"LIST\"><D3/><f n=\"UPPER\"><D4/></f></f>",
                "<f n=\"LOCATION\"><D1/><D2/></f> <f n=\"LOCATION\"><D3/><D4/><d>%N</d></f>",
                "<f n=\"LOCATION\"><D1/><D2/><d>%-2.2D%-2.2M%N%-3.3d%-2.2m%E</d></f> "
                + "<f n=\"REPLACE\"><f n=\"UPPER\"><D3/></f><d>AM</d><d>am</d></f>");
    } // functionForms

    @Test
    void literalsBecomeTextAndDataReferencesElements() throws Exception {
        // The checker reads only the message file and refuses D5.2, so the line stands in common.mdf.
        String xml = parse("data", "english", "1\nSUBJECT\n\"%s %s %s %s\" 4 SIDE D5 UNIT(SPEED, S1.G2.D3, D5.2) KNOTS\n"
                + "MAIN\nEND_MAIN\n", "2.mdf", "2\nSUBJECT\n\"R\" 0\nMAIN\nEND_MAIN\n*\n");
        // The bare words SIDE and SPEED become <d> text, while D5, S1.G2.D3, D5.2 and KNOTS become
        // elements named after themselves.
        assertHas(xml, "<line><d>SIDE</d> <D5/> <f n=\"UNIT\"><d>SPEED</d><S1.G2.D3/><D5.2/></f> <KNOTS/></line>");
    } // literalsBecomeTextAndDataReferencesElements

    @Test
    void commonModifiersAndTranslate() throws Exception {
        String common = COMMON + ".REPLACE(\"AM\", \"am\")\n.TIME_FORMAT(\"%H:%M\")\n"
                + ".LOCATION_FORMAT(\"%N %E\")\n.DURATION_FORMAT(\"%h\")\n"
                + ".TRANSLATE(SIDE, english, BLUE, \"Blue\")\n.NUMBER_STREAM(SERIAL, 1, 999, \"%03d\")\n";
        String xml = parse("data", "english", common, "1.mdf", MSG + "END_MAIN\n*\n");
        // Each dot modifier in common.mdf becomes one element in <modifiers>, in file order,
        // except .TRANSLATE, which adds none. The message itself still comes out as
        // <line>Report</line>.
        assertHas(xml, "<modifiers><character-case value=\"UPPER\"/><replace value1=\"AM\" value2=\"am\"/>"
                + "<time-format value=\"%H:%M\"/><location-format value=\"%N %E\"/><duration-format value=\"%h\"/>"
                + "<number-stream first-value=\"1\" int-format=\"%03d\" max-value=\"999\" name=\"SERIAL\"/></modifiers>",
                "<line>Report</line>");
    } // commonModifiersAndTranslate

    @Test
    void otherLocalesAreReadFromDataSite() throws Exception {
        // A locale other than english is read from data_site, and the printed output names that
        // path. The XML still goes to data/messages/work.
        String xml = parse("data_site", "pl_PL", COMMON, "1.mdf", "1\nSUBJECT\n\"Raport\" 0\nMAIN\nEND_MAIN\n*\n");
        assertHas(run.output, "data_site/messages/format/pl_PL/1.mdf");
        assertHas(xml, "<line>Raport</line>");
        // parse created only the data_site folder for pl_PL, so this shows the run made no folder
        // for the locale under data.
        assertFalse(Files.exists(jgame.resolve("data/messages/format/pl_PL")));
    } // otherLocalesAreReadFromDataSite
} // class
