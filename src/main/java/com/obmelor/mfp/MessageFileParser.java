/*
 * Turns message definition files and header/footer files into a DOM tree, which main writes out as
 * UTF-8 XML. parseMessageFile and parseHeaderFooterFile each build a fresh document, set up a
 * StreamTokenizer over the input and read top-level statements. Message numbers lead through
 * parseMessage and parseMessageTokens down to parseLine, which reads a format string and its
 * argument list through parseFunction, parseArgument and their helpers. All the helpers share the
 * tokenizer, its line reader and the ttype field, so one of the two public parse methods must run
 * first. Callers read ttype right after each nextToken, and pushBack hands one token back for the
 * next read.
 */
package com.obmelor.mfp;

import com.obmelor.util.DomHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one parse at a time: each public parse call replaces the document and reader fields, while
 * the alias map, the literal names and the data-token keys persist for the life of the instance.
 */
public class MessageFileParser {

    /**
     * Shared DomHelper used to create elements and text nodes; main also writes the finished
     * document through it.
     */
    private final DomHelper dh = DomHelper.get();

    private BufferedReader br;
    /**
     * Sits between the buffered reader and the tokenizer so that error messages can report the
     * line number of the input consumed so far.
     */
    private LineNumberReader lnr;
    private StreamTokenizer st;

    /**
     * Type code of the last token read by nextToken, such as StreamTokenizer.TT_WORD, TT_EOF or a
     * quote or punctuation character; callers test it right after a read, for example to tell end
     * of input from an empty string.
     */
    private int ttype;

    /**
     * Tree built by the most recent parse call; main reads it directly to write the XML.
     */
    private Document doc;

    private boolean debug = false;

    public MessageFileParser() {
        // Registers D1 to D1999, S1 to S1999 and G1 to G1999 as keys, 5997 entries in all; only
        // the keys matter, since parseArgument uses the map to decide whether a token becomes an
        // element of its own name.
        for (int i = 1; i < 2000; i += 1) {
            dataTokHash.put("D" + i, "");
            dataTokHash.put("S" + i, "");
            dataTokHash.put("G" + i, "");
        }

        alias_map = new HashMap<String, String>();
    }

    /**
     * Swaps in the new setting and returns the previous one, so a caller can restore it
     * afterwards.
     */
    public boolean setDebug(boolean debug) {
        boolean oldDebug = this.debug;
        this.debug = debug;
        return oldDebug;
    }

    private String nextToken() {
        return nextToken(st);
    }

    /**
     * Reads one token and returns it as a string, skipping any commas first so that arguments may
     * be separated by commas or spaces alike. Numbers with no fractional part are printed as
     * integers, so 1050 gives "1050" rather than "1050.0", while 2.5 stays "2.5". Quoted strings
     * give their content, end of input gives an empty string, and any other single character, such
     * as a bracket, is returned as that character.
     */
    private String nextToken(StreamTokenizer strmTok) {
        try {
            ttype = strmTok.nextToken();
            while (ttype == ',') {
                ttype = strmTok.nextToken();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String token;
        if (ttype == StreamTokenizer.TT_WORD) {
            token = strmTok.sval;
        } else if (ttype == StreamTokenizer.TT_NUMBER) {
            if (strmTok.nval - (int) strmTok.nval > 0) {
                token = "" + strmTok.nval;
            } else {
                token = "" + (int) strmTok.nval;
            }
        } else if (ttype == '\"') {
            token = strmTok.sval;
        } else if (ttype == StreamTokenizer.TT_EOF) {
            token = "";
        } else if (ttype == '\n') { // TT_EOL
            token = "";
        } else {
            token = "" + (char) ttype;
        }
        return token;
    }

    /**
     * Makes the next nextToken return the token just read; the tokenizer holds only one
     * pushed-back token, so a second call before the next read has no further effect.
     */
    private void pushBack() {
        st.pushBack();
    }

    // Skip over the TRANSLATE statement and its arguments
    private void parseTranslate() {
        // The caller pushes TRANSLATE back first, so this read consumes the keyword itself and the
        // six reads that follow consume its arguments; commas are not counted because nextToken
        // skips them.
        nextToken();
        nextToken();
        nextToken();
        nextToken();
        nextToken();
        nextToken();
        nextToken();
    }

    /**
     * Characters that may follow a percent sign for it to open a format specifier; any other
     * follower, or a percent sign at the very end, is kept as literal text.
     */
    private final String validFormatChars = "0123456789-+.sdf%";

    /**
     * Built on first use by isLiteral and used only as a set of names.
     */
    private HashMap<String, String> literals;

    /**
     * Parses one output line: a format string, an argument count, then that many arguments, which
     * parseFunction builds into a detached args element. The format string is then split into
     * text, line breaks and specifiers, and each specifier takes the next argument element in
     * order, so arguments and specifiers pair by position. For "Speed %5.1f knots" 1 SPEED, the
     * line gets the text "Speed ", then the d element holding SPEED with w=5, p=1 and t=f, then "
     * knots".
     */
    private void parseLine(Element parent, Document doc) {
        try {
            String formatString = nextToken();
            Element args = doc.createElement("args");
            String argcount = nextToken();
            // Line of the count; it is compared below so that a quoted string on a later line,
            // which begins the next line entry, is pushed back rather than skipped.
            int countLine = st.lineno();
            try {
                // A count that is not an integer is reported and rethrown; the outer catch then
                // prints it too, so this entry produces no line element and control returns to the
                // caller.
                int count = Integer.valueOf(argcount).intValue();
                for (int i = 0; i < count; i += 1) {
                    parseFunction(args, doc);
                }
            } catch (NumberFormatException e) {
                System.err.println("   Line " + lnr.getLineNumber() + ":\n" + e);
                throw new RuntimeException(e);
            }
            // A quoted text after the arguments, on the line of the count, is a trailing comment
            // and is skipped.
            nextToken();
            if (ttype != '\"' || st.lineno() != countLine) {
                pushBack();
            }
            // text collects plain characters and is flushed as a TEXT token at each line break, at
            // each percent sign and at the end, so empty TEXT tokens can appear between adjacent
            // specifiers.
            String text = "";
            int len = formatString.length();
            char[] farr = formatString.toCharArray();
            ArrayList<LineToken> lineTokenList = new ArrayList<LineToken>();
            for (int pos = 0; pos < len; pos += 1) {
                char fc = farr[pos];
                switch (fc) {
                    // A newline here comes from a \n escape inside the quoted format string, which
                    // the tokenizer turns into a real newline character; it becomes a br element.
                    case '\n':
                        lineTokenList.add(new LineToken(text, LineToken.TEXT));
                        lineTokenList.add(new LineToken()); // Add new line
                        text = "";
                        break;
                    case '%':
                        lineTokenList.add(new LineToken(text, LineToken.TEXT));
                        // A doubled percent sign becomes one literal percent sign, and pos skips
                        // the second one.
                        if (pos + 1 < len && farr[pos + 1] == '%') {
                            lineTokenList.add(new LineToken("%", LineToken.TEXT));
                            pos += 1;
                            text = "";
                            break;
                        } else if (pos + 1 == len || validFormatChars.indexOf(farr[pos + 1]) < 0) {
                            text = "" + fc;
                            lineTokenList.add(new LineToken(text, LineToken.TEXT));
                            text = "";
                            break;
                        }
                        // Grab the format
                        String tfmt = "";
                        // Copies from the percent sign up to, but not including, the first s, d or
                        // f; for "%-8.2f" this collects "%-8.2" and leaves pos on the f, which is
                        // appended just below, and the for loop then steps past it.
                        while (pos < len) {
                            if (farr[pos] == 's' || farr[pos] == 'd' || farr[pos] == 'f') {
                                break;
                            }
                            tfmt += farr[pos];
                            pos += 1;
                        }
                        if (farr[pos] == 's' || farr[pos] == 'd' || farr[pos] == 'f') {
                            tfmt += farr[pos];
                        }
                        lineTokenList.add(new LineToken(tfmt, LineToken.FORMAT));
                        text = "";
                        break;
                    default:
                        text += fc;
                        break;
                }
            }
            lineTokenList.add(new LineToken(text, LineToken.TEXT));

            // The line element is attached before its children are built, so an exception partway
            // through leaves a partial line in the tree.
            Element line = dh.addElement("line", parent);
            for (int i = 0; i < lineTokenList.size(); i += 1) {
                LineToken lt = lineTokenList.get(i);
                if (lt.isNewLine()) {
                    dh.addElement("br", line);
                } else if (lt.isText()) {
                    dh.addText(lt.text, line);
                } else if (lt.isFormat()) {
                    // Moves the next argument out of args, so the arguments are used up in order,
                    // one per specifier.
                    Element child = (Element) args.removeChild(args.getFirstChild());
                    if (lt.width != null) {
                        child.setAttribute("w", lt.width);
                    }
                    if (lt.precision != null) {
                        child.setAttribute("p", lt.precision);
                    }
                    if (lt.justify != null) {
                        child.setAttribute("j", lt.justify);
                    }
                    // Only d and f conversions get a t attribute; string conversions, the default,
                    // get none.
                    if (lt.outputFormat != "s") {
                        child.setAttribute("t", lt.outputFormat);
                    }
                    if (lt.sign != null) {
                        child.setAttribute("s", lt.sign);
                    }
                    line.appendChild(child);
                }
            }
            // A newline text node after each line keeps the lines apart in the written XML.
            dh.addText("\n", parent);
        } catch (Exception e) {
            System.err.println("At line number: " + lnr.getLineNumber());
            System.err.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Test to see if the given string is a literal.
     *
     * @param text the text to test as a literal.
     * @return true if the text is a literal.
     */
    boolean isLiteral(String text) {
        // Names listed here are emitted by parseFunction as text inside a d element rather than as
        // an element of their own name; the map is filled once and only its keys are consulted.
        if (literals == null) {
            literals = new HashMap<String, String>();
            literals.put("SIDE", "SIDE");
            literals.put("MPP", "MPP");
            literals.put("ROUTING", "ROUTING");
            literals.put("RHOME", "RHOME");
            literals.put("RSIZE", "RSIZE");
            literals.put("AREA", "AREA");
            literals.put("DISTANCE", "DISTANCE");
            literals.put("AIRDISTANCE", "AIRDISTANCE");
            literals.put("SPEED", "SPEED");
            literals.put("NAVAL_SPEED", "NAVAL_SPEED");
            literals.put("TEMPERATURE", "TEMPERATURE");
            literals.put("VOLUME", "VOLUME");
            literals.put("WET_WEIGHT", "WET_WEIGHT");
            literals.put("DRY_WEIGHT", "DRY_WEIGHT");
        }
        return literals.containsKey(text);
    }

    /**
     * Keys set up by the constructor; parseArgument checks a token, minus any part from its first
     * dot, against them.
     */
    private final HashMap<String, String> dataTokHash = new HashMap<String, String>();
    /**
     * Maps an alias to the name it stands for; filled by addAlias when a header file names its
     * HEADER, and consulted by replaceAlias for function names and argument tokens.
     */
    private final HashMap<String, String> alias_map;

    /**
     * Parses one argument, choosing its shape from the token after its name. A bracket,
     * parenthesis or brace opens a function, written as an f element with the name in its n
     * attribute; anything else means the name is plain data, and the extra token is pushed back.
     * Functions nest, since braces hold further calls to this method and REPLACE starts with one;
     * a name followed by [ D1 D2 ] yields an f element holding D1 and D2 elements.
     */
    private void parseFunction(Element parent, Document doc) {
        String possibleFunction = replaceAlias(nextToken());
        String possibleParen = nextToken();

        if (possibleParen.equals("[")) { // Must be some function with [ ... ]
            Element child = doc.createElement("f");
            parent.appendChild(child);
            child.setAttribute("n", possibleFunction);
            parseArgument(child, doc, "]");
        } else if (possibleParen.equals("(")) { // Must be some function with ( ... )
            Element child = doc.createElement("f");
            parent.appendChild(child);
            child.setAttribute("n", possibleFunction);
            // LOCATION takes two data references, each read as an element name, then either the
            // closing parenthesis or one extra token kept as d text, after which one more token,
            // the closing parenthesis, is dropped.
            if (possibleFunction.equalsIgnoreCase("LOCATION")) {
                // Handle LOCATION
                parseDataReference(child, doc);
                parseDataReference(child, doc);
                possibleParen = nextToken();
                if (!possibleParen.equals(")")) {
                    Element data = doc.createElement("d");
                    child.appendChild(data);
                    data.appendChild(doc.createTextNode(possibleParen));
                    nextToken();  // Eat next
                }
            } else if (possibleFunction.equalsIgnoreCase("REPLACE")) {
                // Handle REPLACE(f(..), data, data)
                parseFunction(child, doc);
                // After the nested first argument of REPLACE, the rest are read as plain d text up
                // to the closing parenthesis, with no alias or data-reference lookup.
                parseRemainingArguments(child, doc, ")");
            } else {
                parseArgument(child, doc, ")");
            }
            // MLOCATION is parsed like any other call, then renamed LOCATION, with a fixed pattern
            // appended as its last d child.
            if (possibleFunction.equalsIgnoreCase("MLOCATION")) {
                child.setAttribute("n", "LOCATION");
                Element format = doc.createElement("d");
                child.appendChild(format);
                format.appendChild(doc.createTextNode("%-2.2D%-2.2M%N%-3.3d%-2.2m%E"));
            }
        } else if (possibleParen.equals("{")) { // Must be a function with { ... }, a special case
            Element child = doc.createElement("f");
            parent.appendChild(child);
            child.setAttribute("n", possibleFunction);
            String token = nextToken();
            // Loops until "}" or end of input: indexOf returns 0 both for "}" and for the empty
            // string that nextToken gives at end of input, and -1 for anything else, such as "D1".
            while ("}".indexOf(token) < 0) {
                pushBack();
                parseFunction(child, doc);
                token = nextToken();
            }
        } else { // possibleFunction is data
            pushBack(); // put back nuisance token - possibleParen
            try {
                if (isLiteral(possibleFunction)) {
                    Element data = doc.createElement("d");
                    parent.appendChild(data);
                    data.appendChild(doc.createTextNode(possibleFunction));
                } else {
                    // A token that is not a valid XML name, such as a number or a quoted text with
                    // spaces, makes createElement throw a DOMException, which is a
                    // RuntimeException; the catch below then stores it as d text instead.
                    Element data = doc.createElement(possibleFunction);
                    parent.appendChild(data);
                }
            } catch (RuntimeException e) {
                Element data = doc.createElement("d");
                parent.appendChild(data);
                data.appendChild(doc.createTextNode(possibleFunction));
            }
        }
    }

    /**
     * Reads tokens up to endtok with one recursive call per argument, so the recursion depth
     * equals the number of arguments. Each token is alias-replaced; one whose part before its
     * first dot is a data key becomes an element of its full name, so D12.3 gives a D12.3 element,
     * while anything else, such as 500 or SPEED, becomes d text.
     */
    private void parseArgument(Element parent, Document doc, String endtok) {
        String tok = replaceAlias(nextToken());
        if (tok.equals(endtok)) {
            return;
        }
        String ttok = tok; // Required else when we reassign tok, we lose the original value
        int pos;
        if ((pos = tok.indexOf(".")) > -1) {
            ttok = ttok.substring(0, pos); // Remove the numeric qualifier from tok
        }
        if (dataTokHash.containsKey(ttok)) {
            Element data = doc.createElement(tok); // Use the original token value
            parent.appendChild(data);
        } else {
            Element data = doc.createElement("d");
            parent.appendChild(data);
            data.appendChild(doc.createTextNode(tok));
        }

        parseArgument(parent, doc, endtok);
    }

    // Parse the rest of the arguments until we get to the end
    // token, adding each one as a plain data element.
    private void parseRemainingArguments(Element parent, Document doc, String endtok) {
        // Unlike parseArgument, every token here, even a data key such as D1, becomes d text.
        String tok = nextToken();
        if (tok.equals(endtok)) {
            return;
        }

        Element data = doc.createElement("d");
        parent.appendChild(data);
        data.appendChild(doc.createTextNode(tok));

        parseRemainingArguments(parent, doc, endtok);
    }


    /**
     * Reads exactly one token and uses it as an element name, with no alias replacement and no
     * fallback to d text.
     */
    private void parseDataReference(Element parent, Document doc) {
        String tok = nextToken();
        Element data = doc.createElement(tok);
        parent.appendChild(data);
    }

    /**
     * Parses one construct of a message and returns: SUBJECT followed by one line, a MAIN block, a
     * SUB or GROUP block with its index in the n attribute, or otherwise a single line. Blocks
     * call this method for each construct inside them, so SUB and GROUP blocks can sit within
     * MAIN.
     */
    private void parseMessageTokens(Element parent, Document doc) {
        String index = "";
        String token = nextToken();
        if (token.equals("SUBJECT")) {
            Element subject = doc.createElement("subject");
            parent.appendChild(subject);
            dh.addText("\n", subject);
            parseLine(subject, doc);
            return;
        }
        if (token.equals("MAIN")) {
            token = token.toLowerCase();
            dh.addText("\n", parent);
            Element ele = doc.createElement(token);
            parent.appendChild(ele);
            dh.addText("\n", ele);
            // Process until we get to the end
            token = nextToken();
            // The closing END_MAIN word is consumed, not pushed back; startsWith lets any word
            // beginning with END_MAIN close the block, and end of input ends it too.
            while (!token.startsWith("END_MAIN") && ttype != StreamTokenizer.TT_EOF) {
                pushBack();
                parseMessageTokens(ele, doc);
                token = nextToken();
            }
            return;
        }
        if (token.equals("SUB") || token.equals("GROUP")) {
            token = token.toLowerCase();
            index = nextToken();
            dh.addText("\n", parent);
            Element ele = doc.createElement(token);
            parent.appendChild(ele);
            dh.addText("\n", ele);
            ele.setAttribute("n", index);
            // Process until we get to an END_SUB or END_GROUP, or to the end of the file
            token = nextToken();
            // Either END_SUB or END_GROUP closes a block of either kind, so a SUB may be ended by
            // END_GROUP and the other way round.
            while (!token.startsWith("END_SUB") && !token.startsWith("END_GROUP") && ttype != StreamTokenizer.TT_EOF) {
                pushBack();
                parseMessageTokens(ele, doc);
                token = nextToken();
            }
            return;
        }

        // Any other token is the format string of a plain line, so it is handed back for parseLine
        // to read.
        pushBack();
        parseLine(parent, doc);
    }

    /**
     * Reads the message number, pushed back by parseMessageFile, and stores its text as the index
     * attribute; a whole number such as 1050 is stored as "1050".
     */
    private void parseMessage(Element parent, Document doc) {
        String messageNumber = nextToken();
        dh.addText("\n", parent);
        Element msg = doc.createElement("msg");
        msg.setAttribute("index", messageNumber);
        parent.appendChild(msg);
        dh.addText("\n", msg);
        parseMessageTokens(msg, doc); // Do this twice to deal with
        parseMessageTokens(msg, doc); // subject and then main
        dh.addText("\n", msg);
    }

    /**
     * Returns the mapped name when text is a known alias, and text itself otherwise.
     */
    private String replaceAlias(String text) {
        String alias;
        return (alias = alias_map.get(text)) != null ? alias : text;
    }

    /**
     * A later alias with the same name replaces the earlier mapping.
     */
    private void addAlias(String alias, String text) {
        alias_map.put(alias, text);
    }

    // Parse common first in the list of files
    public void parseMessageFile(File common, File filename) {
        // Builds a new document rooted at msgs whose first child is modifiers, then reads
        // statements until end of input or an unknown token. Modifier statements add elements to
        // modifiers, TRANSLATE is skipped, a zero or a * is ignored, and any other number starts a
        // message.
        this.doc = dh.newDocument();

        Element msgs = dh.addElement("msgs", doc);
        dh.addText("\n", msgs);
        dh.addText("\n", msgs);

        Element modifiers = doc.createElement("modifiers"); // Add the modifiers for this mdf set
        msgs.appendChild(modifiers);
        dh.addText("\n", msgs);
        dh.addText("\n", msgs);

        Reader fr;
        try {
            Vector<InputStream> messageStreams = new Vector<InputStream>();
            // The common file is read first and the message file straight after it as one stream,
            // so the common definitions come before the message's own, and line numbers in error
            // reports count through both files together.
            messageStreams.add(new FileInputStream(common));
            messageStreams.add(new FileInputStream(filename));
            fr = new InputStreamReader(new SequenceInputStream(messageStreams.elements()), "UTF-8");
        } catch (FileNotFoundException e) {
            System.err.println("Could not open file: " + filename);
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        br = new BufferedReader(fr);
        lnr = new LineNumberReader(br);
        lnr.setLineNumber(1);
        st = new StreamTokenizer(lnr);
        // # starts a comment to the end of the line, and _ . - count as word characters, so names
        // such as END_MAIN or D12.3 stay one token.
        st.commentChar('#');
        st.wordChars('_', '_');
        st.wordChars('.', '.');
        st.wordChars('-', '-');
        String token;
        while (true) {
            token = nextToken();

            if (ttype == StreamTokenizer.TT_EOF) {
                return;
            }
            if (ttype == StreamTokenizer.TT_EOL) {
                continue;
            }
            if (ttype == StreamTokenizer.TT_NUMBER && st.nval == 0.0) {
                // ignore line labels
                continue;
            }
            if (token.equals("*")) {
                continue;
            }

            // Get any modifiers we find
            if (token.equals("CHARACTER_CASE")) {
                // Each one-value modifier reads three tokens and keeps only the middle one, so
                // CHARACTER_CASE ( value ) stores value; TIME_FORMAT, LOCATION_FORMAT and
                // DURATION_FORMAT follow the same pattern.
                nextToken();
                String value = nextToken();
                nextToken();
                Element modifier = doc.createElement("character-case");
                modifier.setAttribute("value", value);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("REPLACE")) {
                // Here REPLACE reads its two values back to back between a dropped opening token
                // and a dropped closing token; the header file version drops one extra token
                // between them.
                nextToken();
                String value1 = nextToken();
                String value2 = nextToken();
                nextToken();
                Element modifier = doc.createElement("replace");
                modifier.setAttribute("value1", value1);
                modifier.setAttribute("value2", value2);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("TIME_FORMAT")) {
                nextToken();
                String value = nextToken();
                nextToken();
                Element modifier = doc.createElement("time-format");
                modifier.setAttribute("value", value);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("LOCATION_FORMAT")) {
                nextToken();
                String value = nextToken();
                nextToken();
                Element modifier = doc.createElement("location-format");
                modifier.setAttribute("value", value);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("DURATION_FORMAT")) {
                nextToken();
                String value = nextToken();
                nextToken();
                Element modifier = doc.createElement("duration-format");
                modifier.setAttribute("value", value);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("NUMBER_STREAM")) {
                // Reads a name, first value, maximum value and integer format between a dropped
                // opening token and a dropped closing token.
                nextToken();
                String name = nextToken();
                String start = nextToken();
                String end = nextToken();
                String format = nextToken();
                nextToken();
                Element modifier = doc.createElement("number-stream");
                modifier.setAttribute("name", name);
                modifier.setAttribute("first-value", start);
                modifier.setAttribute("max-value", end);
                modifier.setAttribute("int-format", format);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("TRANSLATE")) {
                // The keyword is pushed back because parseTranslate counts it among the tokens it
                // skips.
                pushBack();
                parseTranslate();
                continue;
            }

            if (ttype == StreamTokenizer.TT_NUMBER) {
                // Any nonzero number starts a message; it is pushed back so parseMessage can read
                // it as the index.
                pushBack();
                dh.addText("\n", msgs);
                parseMessage(msgs, doc);
                dh.addText("\n", msgs);
                continue;
            }

            // Any other token stops parsing here and is reported with the line number; the
            // document keeps what was built so far.
            break;
        }
        System.err.println("In parse()");
        System.err.println("   Line " + lnr.getLineNumber() + ": Don't understand: \"" + token + "\"");
    }

    // Parse MTF message format header/footer files (.hf)
    public void parseHeaderFooterFile(String filename) {
        // Builds a header-footer root holding modifiers, header and footer, then reads one file
        // statement by statement. Lines between HEADER and END_HEADER go into header, and lines
        // between FOOTER and END_FOOTER into footer, each through parseLine; end of input also
        // closes either block.
        this.doc = dh.newDocument();

        Element message = dh.addElement("header-footer", doc);
        dh.addText("\n\n", message);

        // Add the modifiers for this mdf set
        Element modifiers = doc.createElement("modifiers");
        message.appendChild(modifiers);

        // Add the <header> portion
        Element header = dh.addElement("header", message);
        dh.addText("\n", header);
        dh.addText("\n\n", message);

        // Add the <footer> portion
        Element footer = dh.addElement("footer", message);
        dh.addText("\n", footer);

        Reader fr;
        try {
            fr = new InputStreamReader(new FileInputStream(filename), "UTF-8");
        } catch (FileNotFoundException e) {
            System.err.println("Could not open file: " + filename);
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        br = new BufferedReader(fr);
        lnr = new LineNumberReader(br);
        lnr.setLineNumber(1);
        st = new StreamTokenizer(lnr);
        st.commentChar('#');
        st.wordChars('_', '_');
        st.wordChars('.', '.');
        st.wordChars('-', '-');
        String token;
        while (true) {
            token = nextToken();

            if (ttype == StreamTokenizer.TT_EOF) {
                return;
            }
            if (ttype == StreamTokenizer.TT_EOL) {
                continue;
            }
            if (ttype == StreamTokenizer.TT_NUMBER && st.nval == 0.0) {
                // ignore line labels
                continue;
            }
            if (token.equals("*")) {
                continue;
            }

            // Get any modifiers we find
            if (token.equals("CHARACTER_CASE")) {
                nextToken();
                String value = nextToken();
                nextToken();
                Element modifier = doc.createElement("character-case");
                modifier.setAttribute("value", value);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("REPLACE")) {
                // This REPLACE drops a token between its two values as well as the ones before and
                // after them.
                nextToken();
                String value1 = nextToken();
                nextToken();
                String value2 = nextToken();
                nextToken();
                Element modifier = doc.createElement("replace");
                modifier.setAttribute("value1", value1);
                modifier.setAttribute("value2", value2);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("TIME_FORMAT")) {
                nextToken();
                String value = nextToken();
                nextToken();
                Element modifier = doc.createElement("time-format");
                modifier.setAttribute("value", value);
                modifiers.appendChild(modifier);
                continue;
            }

            if (token.equals("HEADER")) {
                // The token after HEADER becomes an alias for D1
                addAlias(nextToken(), "D1");
                // The alias lasts for the life of this instance, and replaceAlias applies it to
                // later function names and argument tokens in header and footer lines alike.
                while (true) {
                    token = nextToken();

                    // The end word is matched ignoring case and consumed; any other token is
                    // pushed back so parseLine reads it as the format string.
                    if (token.equalsIgnoreCase("END_HEADER") || ttype == StreamTokenizer.TT_EOF) {
                        dh.addText("\n", message);
                        break;
                    }

                    pushBack();
                    parseLine(header, doc); // Add the <line> elements
                    dh.addText("\n", header);
                }
                continue;
            }

            if (token.equals("FOOTER")) {
                dh.addText("\n", message);

                while (true) {
                    token = nextToken();
                    if (token.equalsIgnoreCase("END_FOOTER") || ttype == StreamTokenizer.TT_EOF) {
                        break;
                    }
                    pushBack();
                    parseLine(footer, doc); // Add the <line> elements
                    dh.addText("\n", footer);
                }
                continue;
            }
            // Any other statement, including an unknown word, stops parsing and is reported below.
            break;
        }
        System.err.println("In parse()");
        System.err.println("   Line " + lnr.getLineNumber() + ": Don't understand: \"" + token + "\"");
    }


    /**
     * Takes a message file name and a locale, finds the file under the directory named by the
     * JGAME environment variable, parses it and writes the tree to data/messages/work/<locale>.xml
     * under that same directory. Exits with 1 on bad arguments, or when the format checker fails
     * or cannot read the file, and with 0 otherwise, even when writing the output fails.
     */
    public static void main(String[] args) {
        String path = System.getenv("JGAME");
        File msgFile = null;
        File common = null;

        if (args.length != 2) {
            System.out.println("\nmfp Usage: java -cp $JJAVA/mfp.jar:$JTLSHOME/lib/java/lib/util.jar com.obmelor.mfp.MessageFileParser <message_ID> <locale>");
            System.out.println("where:");
            System.out.println("   <message_ID> is the identifier of the message like 1050.mdf or pl_PL.hf, and");
            System.out.println("   <locale> is the Locale of the message like zh_TW, english, or mtf");
            System.exit(1);
        }

        String msgIdentifier = args[0];
        String locale = args[1];

        // Locales whose name contains english or mtf are read from data/messages/format, and all
        // others from data_site/messages/format.
        if (locale.contains("english") || locale.contains("mtf")) {
            path += "/data/messages/format/";
        } else {
            path += "/data_site/messages/format/";
        }

        msgFile = new File(path + locale + "/" + msgIdentifier);
        // common.mdf from the same locale directory is read ahead of the message file, but only
        // for message files, not for .hf files.
        common = new File(path + locale + "/common.mdf");

        System.out.println("MFP processing: " + path + locale + "/" + msgIdentifier);
        MessageFileParser mfp = new MessageFileParser();

        // .hf files skip the format check and go through parseHeaderFooterFile; both branches
        // write to the same file name for a locale, so one run overwrites the other's output.
        if (msgIdentifier.endsWith(".hf")) {
            // Process the message file
            mfp.parseHeaderFooterFile(msgFile.getAbsolutePath());

            // Prepare to dump the parse tree
            File file = new File(System.getenv("JGAME") + "/data/messages/work/" + locale + ".xml");
            try {
                PrintStream os = new PrintStream(new FileOutputStream(file), true, "UTF-8");
                DomHelper.get().setIndent(false);
                DomHelper.get().transform(mfp.doc, os);
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            boolean hadError = false;
            try {
                // Perform format checking on file
                MessageFileFormatChecker checker = new MessageFileFormatChecker(msgFile);
                // The checker runs before parsing, and a failed check exits before any output is
                // written.
                if (checker.check() == false) {
                    hadError = true;
                }
            } catch (FileNotFoundException fnf) {
                System.err.println(fnf.getMessage());
                System.exit(1);
            } catch (IOException ioe) {
                System.err.println(ioe.getMessage());
                System.exit(1);
            }

            if (hadError == true) {
                // fatal error encountered
                System.exit(1);
            }

            // Process the message file
            mfp.parseMessageFile(common, msgFile);

            // Prepare to dump the parse tree
            File file = new File(System.getenv("JGAME") + "/data/messages/work/" + locale + ".xml");
            try {
                OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                DomHelper.get().setIndent(false);
                DomHelper.get().transform(mfp.doc, os);
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.exit(0);
    }

    /**
     * One piece of a parsed format string: a line break, a run of literal text, or a format
     * specifier whose parts setFormat splits into the fields that parseLine reads.
     */
    class LineToken {
        public static final int NEWLINE = 1;
        public static final int TEXT = 2;
        public static final int FORMAT = 3;

        /**
         * One of the three constants; a constructor call with any other type leaves it at 0, so no
         * is-method returns true.
         */
        int type;
        String text;
        /**
         * The whole specifier, such as "%-8.2f"; width, precision, justify and sign stay null when
         * the specifier has no such part.
         */
        String format;
        String width;
        String precision;
        String justify;
        String outputFormat = "s"; // Default is %s (string)
        String sign;

        public LineToken() {
            type = NEWLINE;
        }

        public LineToken(String text, int type) {
            if (type == TEXT) {
                this.text = text;
                this.type = type;
            } else if (type == FORMAT) {
                setFormat(text);
                this.type = type;
            }
        }

        public boolean isNewLine() {
            return type == NEWLINE;
        }

        public boolean isText() {
            return type == TEXT;
        }

        public boolean isFormat() {
            return type == FORMAT;
        }

        /**
         * Debug form listing only the fields that are set; for "%-8.2f" it gives {format(%-8.2f)
         * width(8) precision(2) justify(left) outputFormat(f)}.
         */
        @Override
        public String toString() {
            String retval = "";
            if (text != null) {
                retval += "text(" + text + ")";
            }
            if (format != null) {
                retval += (retval.length() > 0 ? " " : "") + "format(" + format + ")";
            }
            if (width != null) {
                retval += (retval.length() > 0 ? " " : "") + "width(" + width + ")";
            }
            if (precision != null) {
                retval += (retval.length() > 0 ? " " : "") + "precision(" + precision + ")";
            }
            if (justify != null) {
                retval += (retval.length() > 0 ? " " : "") + "justify(" + justify + ")";
            }
            if (outputFormat != null) {
                retval += (retval.length() > 0 ? " " : "") + "outputFormat(" + outputFormat + ")";
            }
            if (sign != null) {
                retval += (retval.length() > 0 ? " " : "") + "sign(" + sign + ")";
            }

            return "{" + retval + "}";
        }

        /**
         * Drops the leading percent sign and a trailing s, d or f, which sets outputFormat, then
         * strips a leading minus (justify left) and a leading plus (sign +) in that order. For
         * "%-8.2f", tf is "-8.2", outputFormat is f, and justify left leaves "8.2", so width is 8
         * and precision 2; "%+-5d" loses its minus first, then its plus, giving width 5.
         */
        void setFormat(String f) {
            format = f;
            int start = (format.charAt(0) == '%' ? 1 : 0);
            int len = (format.endsWith("s") || format.endsWith("d") || format.endsWith("f") ? format.length() - 1
                    : format.length());
            String tf = format.substring(start, len);
            if (format.endsWith("d")) {
                outputFormat = "d";
            } else if (format.endsWith("f")) {
                outputFormat = "f";
            }
            if ((tf.length() > 0 && tf.charAt(0) == '-') || (tf.length() > 1 && tf.charAt(0) == '+' && tf.charAt(1) == '-')) {
                justify = "left";
                tf = tf.replaceFirst("-", "");
            }

            if ((tf.length() > 0 && tf.charAt(0) == '+') || (tf.length() > 1 && tf.charAt(0) == '-' && tf.charAt(1) == '+')) {
                sign = "+";
                tf = tf.substring(1);
            }
            // Width is the text before any dot, and precision the text after it. "7" gives width
            // 7 and no precision.
            String[] toks = tf.split("[\\.]");
            // A specifier such as ".2" splits into an empty width and "2", so only precision is
            // set; "5." splits to just "5", since split drops trailing empty strings.
            if (toks.length > 0 && toks[0].length() > 0) {
                width = toks[0];
            }
            if (toks.length >= 2 && toks[1].length() > 0) {
                precision = toks[1];
            }
        }
    }
}
