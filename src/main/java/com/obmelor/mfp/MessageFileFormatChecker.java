/*
 * Checks a UTF-8 message file line by line, printing the first format error with its line number
 * and returning false from check. The check loop asks nextToken to classify each non-blank,
 * non-comment line and then asks processToken to accept or reject it against the last structural
 * token seen. For message text, nextToken itself reads ahead: the argument count, continuation
 * argument lines and trailing quoted comments. MAIN/SUB/GROUP nesting is tracked two ways: a chain
 * of tree nodes for begin/end pairing, and a label list from which the regexes for data references
 * are rebuilt. Construct once and call check once, because check closes the reader.
 */
package com.obmelor.mfp;

import com.obmelor.util.JFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

public class MessageFileFormatChecker {

    /**
     * True until the first END_MAIN is processed; while true, a message number or SUBJECT is
     * accepted regardless of what came before it.
     */
    private boolean firstMessage = true;

    /**
     * Codes returned by nextToken for well-formed lines; processToken accepts or rejects them
     * depending on the previous structural token.
     */
    private final static int TOKEN_EOF = 1;
    private final static int TOKEN_COMMENT = 2;
    private final static int TOKEN_MODIFIER = 3;
    private final static int TOKEN_MESSAGE_NUMBER = 4;
    private final static int TOKEN_SUBJECT = 5;
    private final static int TOKEN_TEXT = 6;
    private final static int TOKEN_MAIN = 7;
    private final static int TOKEN_SUB = 8;
    private final static int TOKEN_END_SUB = 9;
    private final static int TOKEN_GROUP = 10;
    private final static int TOKEN_END_GROUP = 11;
    private final static int TOKEN_END_MAIN = 15;

    /**
     * Error codes produced while parsing text and argument lines; processToken prints a message
     * for each of them and stops the check.
     */
    private final static int TOKEN_BAD_QUOTES = 90;
    private final static int TOKEN_BAD_NBR_OF_ARGS = 91;
    private final static int TOKEN_MISMATCHED_ARGS = 92;
    private final static int TOKEN_MALFORMED_ARGUMENT = 93;
    private final static int TOKEN_UNMATCH_ARGUMENT = 94;
    private final static int TOKEN_WRONG_ORDER_DATA_ARG = 95;
    private final static int TOKEN_MISMATCHED_TREE_ARG = 96;
    private final static int TOKEN_UNKNOWN_ARG = 97;

    private final static int TOKEN_BAD_EOF = -1;

    /**
     * Owned by this checker; its line number is what error messages report, and that can be a
     * later line when a lookahead read has already happened.
     */
    private final LineNumberReader reader;
    /**
     * The last token that was not TEXT, so text lines between SUBJECT and MAIN, or between
     * sections, do not hide the structural token before them.
     */
    private int prev_token_type;
    private int token_type;
    /**
     * Root of the open-section tree: null outside a MAIN section, the MAIN node while one is open,
     * with open SUB/GROUP nodes below it.
     */
    private DefaultMutableTreeNode openMainSection = null;

    /**
     * Substrings that mark a placeholder in message text; checkQuotePercentString uses them to
     * count how many arguments a text expects.
     */
    private final static String percentStringToken = "%s";
    private final static String percentIntegerToken = "%d";
    private final static String percentFloatToken = "%f";
    private final static String percentToken = "%";
    private final static String sStringToken = "s";
    private final static String dStringToken = "d";
    private final static String fStringToken = "f";
    /**
     * The letter D followed by one or more digits, for example D1 or D10; it is used both alone
     * and as the last segment of a data reference.
     */
    private final static String D_DATA_PATTERN = "D([1-9]|[0-9][0-9]*)";

    File currentFile;
    /**
     * Regexes a data reference may fully match in the current section, rebuilt by
     * createAlternatePattern whenever a section opens or closes.
     */
    private ArrayList<String> alternateStructures;

    public MessageFileFormatChecker(File msgFile) throws
            FileNotFoundException, UnsupportedEncodingException {
        currentFile = msgFile;
        reader = new LineNumberReader(new InputStreamReader(new FileInputStream(msgFile.getAbsolutePath()), "UTF-8"));
        reader.setLineNumber(0);
    } // constructor

    /**
     * Returns true once the end marker or the end of the stream is reached with no error, and
     * false at the first rejected token; in both cases the reader is closed first.
     */
    public boolean check() throws IOException {
        // Seeding with END_MAIN makes the first prev_token_type END_MAIN, so a leading message
        // number is accepted.
        token_type = TOKEN_END_MAIN;

        while (token_type != TOKEN_EOF) {
            // Text lines do not overwrite the previous token, so ordering checks compare against
            // the last structural line.
            if (token_type != TOKEN_TEXT) {
                prev_token_type = token_type;
            }
            token_type = nextToken();
            if (!processToken(token_type)) {
                reader.close();
                return false;
            }
        }

        reader.close();
        return true;
    } // check

    /**
     * Classifies the next meaningful line by its exact text or prefix. Text lines are fully parsed
     * here and may consume further lines; section keywords also update the label list through
     * createPattern before the code is returned.
     */
    private int nextToken() throws IOException {
        String line = readNextLine();

        // ---------- number of the message ----------
        try {
            // A line holding nothing but an integer, after trimming, is a message number; any
            // other character makes it fall through to the later tests.
            Integer.parseInt(line.trim());
            return TOKEN_MESSAGE_NUMBER;
        } catch (NumberFormatException nfe) {
            // numeric value only - no other chars
        }

        // ---------- COMMENT ----------
        if (line.startsWith(FormatComment)) {
            return TOKEN_COMMENT;
        }

        // ---------- MODIFIER ----------
        if (line.startsWith(FormatModifier)) {
            return TOKEN_MODIFIER;
        }

        // ---------- SUBJECT ----------
        if (line.equals(FormatSubject)) {
            int type = TOKEN_SUBJECT;
            createPattern(type, line);
            return type;
        }

        // ---------- TEXT ----------
        if (line.startsWith(FormatQuote)) {
            return readQuotedStringAndArguments(line, 0);
        }

        // ---------- MAIN ----------
        if (line.equals(FormatMain)) {
            int type = TOKEN_MAIN;
            createPattern(type, line);
            return type;
        }

        // ---------- SUB ----------
        if (line.startsWith(FormatSub)) {
            // SUBJECT was already matched exactly above, so only other lines starting with SUB
            // reach this test; the label comes from the text after the keyword.
            int type = TOKEN_SUB;
            createPattern(type, line);
            return type;
        }

        // ---------- GROUP ----------
        if (line.startsWith(FormatGroup)) {
            int type = TOKEN_GROUP;
            createPattern(type, line);
            return type;
        }

        //---------- END_SUB ----------
        if (line.equals(FormatEndSub)) {
            int type = TOKEN_END_SUB;
            createPattern(type, line);
            return type;
        }

        // ---------- END_GROUP ----------
        if (line.equals(FormatEndGroup)) {
            int type = TOKEN_END_GROUP;
            createPattern(type, line);
            return type;
        }

        // ---------- END_MAIN ----------
        if (line.equals(FormatEndMain)) {
            int type = TOKEN_END_MAIN;
            createPattern(type, line);
            return type;
        }

        // ---------- EOF ----------
        if (line.equals(FormatEof)) {
            // Also reached when the stream ends without the marker, because readNextLine
            // substitutes the marker at end of stream.
            token_type = TOKEN_EOF;
            return token_type;
        }

        // ---------- Unknown token ----------
        return TOKEN_UNKNOWN_ARG;
    } // nextToken

    /**
     * For SUBJECT or MAIN the only choice is a bare D reference. Inside sections, one regex is
     * built for each prefix of the open labels, from the full path down to none. Example: labels
     * S1, G2 give S1.G2.D…, S1.D… and D…, so S1.G2.D4 and D4 pass but G2.D4 does not.
     */
    void createAlternatePattern(String section) {

        alternateStructures = new ArrayList<String>();

        String treeStructure = "";

        if (section.equalsIgnoreCase("subject") || section.equalsIgnoreCase("main")) {
            alternateStructures.add(D_DATA_PATTERN);
        } else {
            // For i from size+1 down to 1, the first i-1 labels are joined with dots in front of
            // the D pattern, giving size+1 alternatives.
            for (int i = dataList.size() + 1; i > 0; i--) {
                for (int j = 0; j < i; j++) {
                    if (j < i - 1) {
                        treeStructure += dataList.get(j) + ".";
                    }
                } // for j
                treeStructure += D_DATA_PATTERN;
                alternateStructures.add(treeStructure);
                treeStructure = "";
            } // for i
        } // else
    } // createAlternatePattern

    /**
     * Labels of the open SUB/GROUP sections, outermost first, for example S1 then G2.
     */
    ArrayList<String> dataList = new ArrayList<String>();
    /**
     * Nesting depth, kept equal to dataList.size() so that the element at level-1 is the innermost
     * label.
     */
    int level = 0;

    /**
     * Keeps the label list in step with section keywords and rebuilds the allowed reference
     * patterns. SUBJECT and END_MAIN reset the list; SUB and GROUP push a label; their end
     * keywords pop one.
     */
    private void createPattern(int type, String line) {
        if (type == TOKEN_SUBJECT) {
            level = 0;
            dataList.clear();
            createAlternatePattern("subject");
        } else if (type == TOKEN_MAIN) {
            createAlternatePattern("main");
        } else if (type == TOKEN_SUB) {
            // The label is the keyword's first letter plus every non-space character from index 4
            // on: "SUB 3" gives S3 and "SUB 12" gives S12. GROUP below does the same from index 6,
            // so "GROUP 2" gives G2.
            String sub = line.substring(0, 1);
            for (int i = 4; i < line.length(); i++) {
                String subNum = line.substring(i, (i + 1));
                if (!subNum.equals(" ")) {
                    sub += subNum;
                }
            }
            dataList.add(sub);
            level++;
            createAlternatePattern("sub");
        } else if (type == TOKEN_END_SUB) {
            // Pops the innermost label so that level keeps equal to dataList.size(), and rebuilds
            // the alternatives without the closed section. END_GROUP does the same.
            if (level == 1) {
                dataList.clear();
                level = 0;
            } else if (level > 1) {
                dataList.remove(level - 1);
                level--;
            }
            createAlternatePattern("sub");
        } else if (type == TOKEN_GROUP) {
            String group = line.substring(0, 1);
            for (int i = 6; i < line.length(); i++) {
                String groupNum = line.substring(i, (i + 1));
                if (!groupNum.equals(" ")) {
                    group += groupNum;
                }
            }
            dataList.add(group);
            level++;
            createAlternatePattern("group");
        } else if (type == TOKEN_END_GROUP) {
            if (level == 1) {
                dataList.clear();
                level = 0;
            } else if (level > 1) {
                dataList.remove(level - 1);
                level--;
            }
            createAlternatePattern("group");
        }

        // END_MAIN leaves alternateStructures untouched; the next SUBJECT or MAIN rebuilds it.
        if (type == TOKEN_END_MAIN) {
            dataList.clear();
            level = 0;
        }

    } // createPattern

    /**
     * Decides whether a token may appear after prev_token_type. Message numbers must follow
     * END_MAIN once the first message is done, SUBJECT must follow a number, and MAIN must follow
     * SUBJECT. Section tokens go to the tree checks, and every error code prints its message and
     * yields false.
     */
    private boolean processToken(int token_type) {
        switch (token_type) {
            case TOKEN_EOF:
                return true;

            case TOKEN_COMMENT:
                return true;

            case TOKEN_MODIFIER:
                return true;

            case TOKEN_END_MAIN:
                // Cleared before the section check, so even the first END_MAIN ends the lenient
                // ordering for message numbers and SUBJECT.
                firstMessage = false;
                return processSectionEnd(TOKEN_END_MAIN, FormatEndMain);

            case TOKEN_MESSAGE_NUMBER:
                // Because text lines never become prev_token_type, a number is accepted after
                // END_MAIN even if text lines come in between.
                if (prev_token_type != TOKEN_END_MAIN && !firstMessage) {
                    printErrorMessage("Cannot start a new message - no " + FormatEndMain + " detected for the previous message.");
                    return false;
                }
                return true;

            case TOKEN_SUBJECT:
                if (firstMessage || prev_token_type == TOKEN_MESSAGE_NUMBER) {
                    return true;
                } else {
                    printErrorMessage("SUBJECT token out of place - it must follow message number.");
                    return false;
                }

            case TOKEN_MAIN:
                // MAIN is accepted only when the last structural token was SUBJECT; the subject's
                // text lines in between do not count.
                if (prev_token_type == TOKEN_SUBJECT) {
                    return processSectionBegin(TOKEN_MAIN, FormatMain);
                } else {
                    printErrorMessage("MAIN token out of place - it must follow subject line.");
                    return false;
                }

            case TOKEN_SUB:
                return processSectionBegin(TOKEN_SUB, FormatSub);

            case TOKEN_END_SUB:
                return processSectionEnd(TOKEN_END_SUB, FormatEndSub);

            case TOKEN_GROUP:
                return processSectionBegin(TOKEN_GROUP, FormatGroup);

            case TOKEN_END_GROUP:
                return processSectionEnd(TOKEN_END_GROUP, FormatEndGroup);

            case TOKEN_TEXT:
                token_type = prev_token_type;
                return true;

            case TOKEN_BAD_QUOTES:
                printErrorMessage("Illegal qouted text.");
                return false;

            case TOKEN_BAD_NBR_OF_ARGS:
                printErrorMessage("Number of arguments expected after the quoted text.");
                return false;

            case TOKEN_MISMATCHED_ARGS:
                printErrorMessage("Mismatched arguments - too many or lack of.");
                return false;

            case TOKEN_MALFORMED_ARGUMENT:
                printErrorMessage("Malformed data argument");
                return false;

            case TOKEN_UNMATCH_ARGUMENT:
                printErrorMessage("The number of '%' do not match to the argument number.");
                return false;

            case TOKEN_WRONG_ORDER_DATA_ARG:
                printErrorMessage("The data segment 'D' is in a wrong order or has an extra or missing.");
                return false;

            case TOKEN_MISMATCHED_TREE_ARG:
                printErrorMessage("The data argument does not follow the data tree.");
                return false;

            case TOKEN_UNKNOWN_ARG:
                printErrorMessage("The message line does not start with a quotation. " + "\nOr there is wrong spelling in the keyword.");
                return false;

            case TOKEN_BAD_EOF:
                printErrorMessage("Unexpected end of file - no * terminator.");
                return false;

            default:
                return true;
        } // switch

    } // processToken

    /**
     * Opens a section. Only MAIN may start a tree, and only when no MAIN is open; SUB or GROUP is
     * appended beneath the innermost open section.
     */
    private boolean processSectionBegin(int type, String token) {
        DefaultMutableTreeNode newSectionBegin = new DefaultMutableTreeNode(token);
        if (openMainSection == null) { // tree is empty - only one root
            if (type == TOKEN_MAIN) { // only the first node could be the root
                openMainSection = newSectionBegin;
            } else {
                printErrorMessage(token + " out of place - it need to be inside the MAIN section.");
                return false;
            }
        } else {
            if (type == TOKEN_MAIN) {
                printErrorMessage(token + " out of place - cannot start a main section if previous section is not closed.");
                return false;
            }

            //get the bottom child
            DefaultMutableTreeNode parentOfNewSection = new DefaultMutableTreeNode();
            // Each begin appends one child under the last breadth-first node, and each end removes
            // that same node, so the tree stays a single chain; the last node in breadth-first
            // order is therefore always the innermost open section.
            Enumeration<?> enums = openMainSection.breadthFirstEnumeration();
            while (enums.hasMoreElements()) {
                parentOfNewSection = (DefaultMutableTreeNode) enums.nextElement();
            } // while
            parentOfNewSection.add(newSectionBegin);
        }
        return true;
    } // processSectionBegin

    /**
     * Closes the innermost open section, which must be of the same kind; closing MAIN empties the
     * tree.
     */
    private boolean processSectionEnd(int type, String token) {
        if (openMainSection == null) {
            printErrorMessage(token + " out of place.");
            return false;
        }

        //get the bottom child
        DefaultMutableTreeNode section = new DefaultMutableTreeNode();
        Enumeration<?> enums = openMainSection.breadthFirstEnumeration();
        while (enums.hasMoreElements()) {
            section = (DefaultMutableTreeNode) enums.nextElement();
        } // while

        // Node text is the begin keyword (MAIN, SUB or GROUP), so END_SUB only matches an
        // innermost SUB, and END_MAIN only matches when no SUB or GROUP is still open below MAIN.
        if (!token.endsWith(section.toString())) {
            printErrorMessage("Cannot " + token + " - previous " + section.toString() + " has not been closed yet.");
            return false;
        }

        // Only the MAIN root has no parent, so its removal resets the tree to empty.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode) section.getParent();
        if (parent == null) {
            openMainSection = null;
        } else {
            parent.remove(section);
        }
        return true;
    } // processSectionEnd

    /**
     * Counts placeholders in the quoted text and compares the count with the first number after
     * the text. Example: "Hello %s you have %d followed by 2 counts two placeholders and passes;
     * followed by 1, it fails.
     */
    private boolean checkQuotePercentString(String trimedLine, String remainder) {
        // check token.
        StringTokenizer st = new StringTokenizer(trimedLine);
        int percentStringCount = 0;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int formatterCount = 0;
            int percentCount = 0;
            boolean moreString = false;

            // check if token has %.
            char[] tokenChars = token.toCharArray();
            // Counts the letters s, d and f and the percent signs in each whitespace-separated
            // word, to detect several placeholders packed into one word.
            for (int i = 0; i < tokenChars.length; i++) {
                if (tokenChars[i] == 's' || tokenChars[i] == 'd' || tokenChars[i] == 'f') {
                    formatterCount++;
                } else if (tokenChars[i] == '%') {
                    percentCount++;
                }
            } // for

            // Example: %s%d has two letters and two percent signs, so it adds 1 below and then 2-1
            // more, giving 2 in total.
            if (formatterCount > 1 && percentCount > 1 && formatterCount == percentCount) {
                moreString = true;
            }
            if (!(token.equalsIgnoreCase("%%") || token.equalsIgnoreCase("%"))) {
                // A word counts once if it holds %s, %d or %f, or a percent sign together with any
                // of the letters s, d or f anywhere in it; a lone % or %% word never counts.
                if (token.contains(percentStringToken) || token.contains(percentIntegerToken) || token.contains(percentFloatToken) || (token.contains(percentToken) && token.contains(sStringToken)) || (token.contains(percentToken) && token.contains(dStringToken)) || (token.contains(percentToken) && token.contains(fStringToken))) {
                    percentStringCount++;
                }
                if (moreString) {
                    percentStringCount = percentStringCount + percentCount - 1;
                }
            } // if
        } // while

        // compare with the number of arguments given after the text
        // Only the first token after the text must equal the placeholder count. An empty or
        // non-numeric first token fails the check.
        String toks[] = remainder.split("\\s+");
        try {
            if (toks[0].equals("")) {
                return false;
            }

            int nbrArgs = Integer.parseInt(toks[0]);
            if (percentStringCount == nbrArgs) {
                return true;
            } else {
                return false;
            }

        } catch (NumberFormatException nfe) {
        }
        return false;
    } // checkQuotePercentString

    /**
     * Type 0 is message text and type 2 is a quoted trailing comment. The text between the first
     * quote and the next quote at index 1 or later is taken, and whatever follows the closing
     * quote is parsed as arguments. Both quotes are needed, or BAD_QUOTES is returned.
     */
    private int readQuotedStringAndArguments(String trimedLine, int type) throws IOException {

        int startQuoteIndex = trimedLine.indexOf('"');
        int endQuoteIndex = trimedLine.indexOf('"', 1);
        int quotecount = 0;
        char[] chars = trimedLine.toCharArray();
        for (char c : chars) {
            if (c == '"') {
                quotecount++;
            }
        }

        if ((startQuoteIndex != endQuoteIndex) && (startQuoteIndex != -1) && (endQuoteIndex != -1)) {
            // The slice keeps the opening quote and drops the closing one; the placeholder count
            // is unaffected because it only looks at percent signs and format letters.
            String line = trimedLine.substring(startQuoteIndex, endQuoteIndex);
            String remainder = trimedLine.substring(endQuoteIndex + 1).trim();

            if (remainder.length() > 0) {
                // Only message text has its placeholders checked against the count; for a trailing
                // comment, the rest of the line is only parsed as arguments.
                if (type == 0) {
                    boolean quote = checkQuotePercentString(line, remainder);
                    if (quote == false) {
                        return TOKEN_UNMATCH_ARGUMENT;
                    }
                }

                return parseArguments(remainder);
            } else {
                // A trailing comment ends its line. When nothing follows the closing quote of
                // message text, the argument count is expected on the next non-blank, non-comment
                // line.
                if (type == 2) {
                    return TOKEN_TEXT;
                }
                // This lookahead consumes the line, so the count line never reaches nextToken; if
                // that line starts with no number, the placeholder check fails with
                // UNMATCH_ARGUMENT.
                String nextLine = readNextLine();
                if (type == 0) {
                    boolean quote = checkQuotePercentString(line, nextLine);
                    if (quote == false) {
                        return TOKEN_UNMATCH_ARGUMENT;
                    }
                }
                return parseArguments(nextLine);
            }
        } else {
            return TOKEN_BAD_QUOTES;
        }
    } // readQuotedStringAndArguments

    /**
     * Parses "count args…": the first word is the count, and the argument words follow on this
     * line and, if needed, on following lines. The result is TEXT when they agree, an error code
     * otherwise, or the result of a trailing quoted comment.
     */
    private int parseArguments(String line) throws IOException {

        String toks[] = line.split("\\s+");

        try {
            int nbrArgs = Integer.parseInt(toks[0]);

            // cut leading spaces
            String remainder = line.substring(String.valueOf(nbrArgs).length()).trim();

            // there are no normal arguments but there might be a comment
            if ((nbrArgs == 0) && (remainder.length() > 0)) {
                if (!remainder.startsWith("\"")) {
                    return TOKEN_MISMATCHED_ARGS;
                }
                // have to check single line comment
                return readQuotedStringAndArguments(remainder, 2);
            }

            // Each argument line is checked for bracket spacing and data references before its
            // words are counted.
            if (nbrArgs > 0) {
                int verifyData = checkData(remainder);
                if (verifyData != TOKEN_TEXT) {
                    return verifyData;
                }

                ArrayList<String> argList = getArgumentList(remainder);
                if (argList == null) {
                    return TOKEN_MALFORMED_ARGUMENT;
                }

                // Missing arguments are taken from the next meaningful lines, each validated the
                // same way, until at least the count is reached.
                while (argList.size() < nbrArgs) {
                    String nextLine = readNextLine();
                    verifyData = checkData(nextLine);
                    if (verifyData != TOKEN_TEXT) {
                        return verifyData;
                    }

                    ArrayList<String> moreArgs = getArgumentList(nextLine);
                    if (moreArgs == null) {
                        return TOKEN_MALFORMED_ARGUMENT;
                    }

                    argList.addAll(moreArgs);
                } // while

                // Surplus words are allowed only as a quoted comment: they are joined again with
                // single spaces and parsed as type 2, while any other surplus is a mismatch.
                if (argList.size() > nbrArgs) {
                    String extraArg = argList.get(nbrArgs);
                    if (extraArg.startsWith("\"")) {
                        // there is a quoted comment
                        String anotherLine = "";
                        for (int x = nbrArgs; x < argList.size(); x++) {
                            anotherLine += argList.get(x) + " ";
                        } // for
                        anotherLine = anotherLine.trim();
                        return readQuotedStringAndArguments(anotherLine, 2);
                    } else {
                        return TOKEN_MISMATCHED_ARGS;
                    }
                }
            }
            return TOKEN_TEXT;

        } catch (NumberFormatException nfe) {
            // not a number => must be comment
            return TOKEN_TEXT;
        }
    } // parseArguments

    /**
     * True if the reference fully matches one of the current section's alternatives; partial
     * matches do not count.
     */
    private boolean verifyDataStructure(String data) {
        for (int i = 0; i < alternateStructures.size(); i++) {
            Pattern structurePattern = Pattern.compile(alternateStructures.get(i));
            Matcher structureMatcher = structurePattern.matcher(data);
            boolean verify = structureMatcher.matches();
            if (verify) {
                return true;
            }
        } // for

        return false;
    } // verifyDataStructure

    /**
     * Checks a reference's shape: every dot-separated segment is S, D or G followed by digits, and
     * only the last segment is a D. Example: S1.G2.D3 passes, while D1.S2 and S1.G2 fail.
     */
    private boolean verifyDataPosition(String data) {
        Pattern segmentPattern = Pattern.compile("[SDG]([1-9]|[0-9][0-9]*)");
        Pattern D_Pattern = Pattern.compile(D_DATA_PATTERN);
        String seg[] = data.split("\\.");
        for (int i = 0; i < seg.length; i++) {
            Matcher segmentMatch = segmentPattern.matcher(seg[i]);
            boolean match = segmentMatch.matches();
            if (!match) {
                return false;
            }

            // found a 'D' in the string which is not the last chunk
            Matcher segmentDMatch = D_Pattern.matcher(seg[i]);
            boolean matchD = segmentDMatch.matches();
            if (i != seg.length - 1) {
                if (matchD) {
                    return false;
                }
            } // found no 'D' in the last chunk
            else if (!matchD) {
                return false;
            }

        } // for

        return true;
    } // verifyDataPosition

    /**
     * Runs three checks in a fixed order: bracket spacing, then the shape of every reference, then
     * every reference against the section tree. Shape errors are therefore reported before tree
     * errors.
     */
    private int checkData(String argtext) {

        int result = checkParenthesis(argtext);
        if (result != TOKEN_TEXT) {
            return result;
        }

        ArrayList<String> data = checkDataFormat(argtext);
        for (String reference : data) {
            boolean verify = verifyDataPosition(reference);
            if (!verify) {
                return TOKEN_WRONG_ORDER_DATA_ARG;
            }
        }
        for (String reference : data) {
            boolean verify = verifyDataStructure(reference);
            if (!verify) {
                return TOKEN_MISMATCHED_TREE_ARG;
            }
        }

        return TOKEN_TEXT;
    } // checkData

    /**
     * Rejects whitespace just inside a bracket, such as "( S1.D1", because getArgumentList would
     * otherwise treat the bracket as a separate word.
     */
    private int checkParenthesis(String argtext) {
        argtext = argtext.trim();
        if (argtext.contains("( ") || argtext.contains(" )") || // spaces just inside brackets are not allowed
                argtext.contains("[ ") || argtext.contains(" ]") || argtext.contains("{ ") || argtext.contains(" }")) {
            return TOKEN_MALFORMED_ARGUMENT;
        }
        return TOKEN_TEXT;
    } // checkParenthesis

    /**
     * Pulls data references out of one argument line. Each word is stripped of its bracket layers,
     * commas become word breaks, and words that start with S, G or D followed by a digit are kept.
     * Example: (S1.D2,G3.D1) yields S1.D2 and G3.D1.
     */
    private ArrayList<String> checkDataFormat(String argtext) {
        ArrayList<String> data = new ArrayList<String>();
        String args[] = argtext.split("\\s+");
        for (int k = 0; k < args.length; k++) {
            String argument = args[k];
            // Each pass removes one bracket layer, taking round brackets first, then square, then
            // curly, until no bracket character is left in the word.
            while (argument.contains("(") || argument.contains(")") || argument.contains("[") || argument.contains("]") || argument.contains("{") || argument.contains("}")) {

                int open = 0;
                int close = 0;
                if (argument.contains("(") || argument.contains(")")) {
                    open = argument.indexOf("(");
                    close = argument.indexOf(")");
                } else if (argument.contains("[") || argument.contains("]")) {
                    open = argument.indexOf("[");
                    close = argument.indexOf("]");
                } else if (argument.contains("{") || argument.contains("}")) {
                    open = argument.indexOf("{");
                    close = argument.indexOf("}");
                }

                // With both brackets present the inside is kept; with only a closing bracket the
                // part before it is kept; with only an opening bracket the part after it is kept,
                // or nothing if the bracket is last.
                if (open > 0 && close > 0) {
                    argument = argument.substring(open + 1, close);
                } else if (open == 0 && close == 0) {
                    // do nothing
                } else if (open == -1 && close > 0) {
                    argument = argument.substring(0, close);
                } else if (open >= 0 && close == -1) {
                    if (open != (argument.length() - 1)) {
                        argument = argument.substring(open + 1, argument.length());
                    } else {
                        argument = "";
                    } // else
                } else if (open == 0 && close > 0) {
                    argument = argument.substring(open + 1, close);
                }
            }

            Pattern number = Pattern.compile("[0-9]");
            String simpleArgument = argument.replace(',', ' ');
            String toks[] = simpleArgument.split("\\s+");
            for (int i = 0; i < toks.length; i++) {
                if (!toks[i].contains("\"") && toks[i].length() > 1) {
                    Matcher match = number.matcher(toks[i].substring(1, 2));
                    boolean segmentNumber = match.matches();
                    // Words holding a quote, or only one character long, are skipped, so quoted
                    // comment words and a bare D are never treated as references.
                    if (toks[i].startsWith("S") && segmentNumber || toks[i].startsWith("G") && segmentNumber || toks[i].startsWith("D") && segmentNumber) {
                        data.add(toks[i]);
                    }
                }
            } // for
        } // for

        return data;
    } // checkDataFormat

    /**
     * Splits an argument line into words, but a word with an opening bracket absorbs the words
     * after it, without spaces, until the matching closer appears. Example: (S1.D1, S1.D2) 5 gives
     * (S1.D1,S1.D2) and 5. Returns null when the closer is missing from the line.
     */
    private ArrayList<String> getArgumentList(String argtext) {

        ArrayList<String> args = new ArrayList<String>();
        String toks[] = argtext.split("\\s+");
        String argument = "";
        for (int i = 0; i < toks.length; i++) {
            argument = "";
            argument += toks[i];
            if (argument.contains("(")) {
                while (!argument.contains(")") && i < toks.length - 1) {
                    i++;
                    argument += toks[i];
                } // while
                if (!argument.contains(")")) {
                    return null;    // malformed data
                }
            } // if
            else if (argument.contains("[")) {
                while (!argument.contains("]") && i < toks.length - 1) {
                    i++;
                    argument += toks[i];
                }
                if (!argument.contains("]")) {
                    return null;    // malformed data 
                }
            } // else if
            else if (argument.contains("{")) {
                while (!argument.contains("}") && i < toks.length - 1) {
                    i++;
                    argument += toks[i];
                }
                if (!argument.contains("}")) {
                    return null;    // malformed data
                }
            } // else if

            // Leading whitespace yields an empty first word from split, and it is skipped here so
            // it is not counted as an argument.
            if (!argument.equals("")) {
                args.add(argument);
            }

        } // for
        return args;
    } // getArgumentList

    /**
     * Returns the next trimmed line that is neither blank nor starting with #, or the end marker
     * at end of stream, so callers never receive null.
     */
    private String readNextLine() throws IOException {

        // ignore blank lines and comment lines
        String nextLine = reader.readLine();
        if (nextLine != null) {
            nextLine = nextLine.trim();
        } // if
        else {
            nextLine = FormatEof; // "*" - the file could miss EOF => return EOF
        } // else

        // Because comment lines are consumed here, the lines that nextToken tests are never
        // comment lines.
        while (nextLine.equals("") || nextLine.startsWith(FormatComment)) {
            nextLine = reader.readLine();
            if (nextLine == null) {
                nextLine = FormatEof; // "*" - the file could miss EOF => return EOF
                break; // EOF reached 
            }

            nextLine = nextLine.trim();
        } // while

        return nextLine;
    } // readNextLine

    /**
     * When true, each error message is preceded by the file path.
     */
    boolean printFileName = true;

    /**
     * Keywords and markers of the message file format; the section tokens are matched by exact
     * text or by prefix in nextToken.
     */
    private static final String FormatEof = "*";
    private static final String FormatComment = "#";
    private static final String FormatModifier = ".";
    private static final String FormatQuote = "\"";
    private static final String FormatSubject = "SUBJECT";
    private static final String FormatMain = "MAIN";
    private static final String FormatEndMain = "END_MAIN";
    private static final String FormatSub = "SUB";
    private static final String FormatEndSub = "END_SUB";
    private static final String FormatGroup = "GROUP";
    private static final String FormatEndGroup = "END_GROUP";
    private static final String FormatOpenParen = "(";
    private static final String FormatCloseParen = ")";
    private static final String FormatOpenBracket = "[";
    private static final String FormatCloseBracket = "]";
    private static final String FormatOpenCurly = "{";
    private static final String FormatCloseCurly = "}";

    /**
     * Reports the reader's current line number, which is the last line read, including any line
     * consumed by a lookahead.
     */
    private void printErrorMessage(String msg) {
        if (printFileName) {
            System.out.printf("File %s\n", currentFile);
        }
        System.out.printf("   Line %3d : %s\n", reader.getLineNumber(), msg);
    } // printErrorMessage

    /**
     * Runs the checker on english_test.msg in the data directory under the path held in the JGAME
     * environment variable, and prints failure or exception messages to standard output.
     */
    public static void main(String[] args) {
        JFile gdataDir = new JFile(System.getenv("JGAME"), "data");

        // provide a message file name for testing
        JFile inFile = new JFile(gdataDir, "english_test.msg");
        System.out.println("format checker start");
        try {
            MessageFileFormatChecker checker = new MessageFileFormatChecker(inFile);
            if (!checker.check()) {
                System.out.println("Message file " + inFile.getAbsolutePath() + " format check failed!");
            }
        } catch (FileNotFoundException fnf) {
            System.out.println(fnf.getMessage());
        } catch (IOException ioe) {
            System.out.println(ioe.getMessage());
        }
        System.out.println("format checker end");
    } // main
} // class
