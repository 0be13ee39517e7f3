package com.zoho.security.apisecurity.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a regular expression between Java's {@code java.util.regex} and
 * ECMA-262, the dialect of a JSON Schema {@code pattern}. A pattern is either
 * translated or checked to read the same in both, and every construct whose
 * meaning could differ between the two is refused with a description.
 */
public final class EcmaRegexTranslator {

    private static final String SURROGATE_PAIR = "[\\uD800-\\uDBFF][\\uDC00-\\uDFFF]";
    private static final String ABOVE_BMP = "[^\\x00-\\uFFFF]";
    private static final String SURROGATE_MEMBERS = "\\uD800-\\uDFFF";
    // an assertion that no low surrogate follows a lone high surrogate
    private static final String DANGLING_SURROGATES = "(?![\\uDC00-\\uDFFF])";
    private static final String JAVA_LINEBREAK = "(?:\\r\\n|[\\n\\x0B\\f\\r\\x85\\u2028\\u2029])";
    private static final String SYNTAX_CHARACTERS = "^$\\.*+?()[]{}|/";
    private static final int[][] JAVA_SPACE = { { 32, 32 }, { 9, 9 }, { 10, 10 }, { 11, 11 }, { 12, 12 },
            { 13, 13 } };
    private static final int[][] JAVA_HORIZONTAL_SPACE = { { 32, 32 }, { 9, 9 }, { 0xA0, 0xA0 },
            { 0x1680, 0x1680 }, { 0x180E, 0x180E }, { 0x2000, 0x200A }, { 0x202F, 0x202F }, { 0x205F, 0x205F },
            { 0x3000, 0x3000 } };
    private static final int[][] JAVA_VERTICAL_SPACE = { { 10, 10 }, { 11, 11 }, { 12, 12 }, { 13, 13 },
            { 0x85, 0x85 }, { 0x2028, 0x2028 }, { 0x2029, 0x2029 } };
    private static final int[][] JAVA_LINE_TERMINATORS = { { 10, 10 }, { 13, 13 }, { 0x85, 0x85 },
            { 0x2028, 0x2028 }, { 0x2029, 0x2029 } };
    private static final int[][] DIGIT = { { '0', '9' } };
    private static final int[][] WORD = { { 'a', 'z' }, { 'A', 'Z' }, { '0', '9' }, { '_', '_' } };
    private static final int[][] ECMA_SPACE = { { 9, 13 }, { 32, 32 }, { 0xA0, 0xA0 }, { 0x1680, 0x1680 },
            { 0x2000, 0x200A }, { 0x2028, 0x2029 }, { 0x202F, 0x202F }, { 0x205F, 0x205F }, { 0x3000, 0x3000 },
            { 0xFEFF, 0xFEFF } };

    private EcmaRegexTranslator() {
    }

    /**
     * Translates a {@code java.util.regex} pattern into an ECMA-262 pattern
     * anchored over each top-level branch.
     *
     * @param javaPattern the Java pattern; null is read as the empty pattern
     * @return the translated result, which is {@linkplain Result#isSupported() unsupported}
     * when the pattern uses a construct the translator does not model
     */
    public static Result translate(final String javaPattern) {
        return new Scanner(javaPattern, true).run();
    }

    /**
     * Checks that an ECMA-262 pattern reads the same way in java.util.regex and
     * ECMA-262 and returns it anchored over each top-level branch. Nothing is
     * translated; anything that cannot be shown to agree is unsupported.
     *
     * @param ecmaPattern the ECMA-262 pattern; null is read as the empty pattern
     * @return the validated pattern, or unsupported
     */
    public static Result validate(final String ecmaPattern) {
        return new Scanner(ecmaPattern, false).run();
    }

    /**
     * Translates a Java pattern into one that matches up to {@code maxSegments}
     * '/'-separated segments, each matching the pattern and none containing a '/'.
     *
     * @param javaPattern  the Java pattern; null is read as the empty pattern
     * @param maxSegments  the maximum number of segments
     * @return the translated form, or unsupported
     */
    public static Result translateRepeatedSegments(final String javaPattern, final int maxSegments) {
        return new Scanner(javaPattern, true).runRepeated(maxSegments);
    }

    /**
     * Validates an ECMA-262 pattern as {@link #validate(String)} does and
     * repeats it over up to {@code maxSegments} '/'-separated segments.
     *
     * @param ecmaPattern the ECMA-262 pattern; null is read as the empty pattern
     * @param maxSegments the maximum number of segments
     * @return the repeated form, or unsupported
     */
    public static Result validateRepeatedSegments(final String ecmaPattern, final int maxSegments) {
        return new Scanner(ecmaPattern, false).runRepeated(maxSegments);
    }

    /** A pattern, or a description of why it is unsupported. */
    public static final class Result {
        private final String pattern;
        private final String unsupported;

        private Result(final String pattern, final String unsupported) {
            this.pattern = pattern;
            this.unsupported = unsupported;
        }

        static Result supported(final String pattern) {
            return new Result(pattern, null);
        }

        static Result refused(final String description) {
            return new Result(null, description);
        }

        /** @return the resulting pattern, or null when unsupported */
        public String getPattern() {
            return pattern;
        }

        /** @return a description of the construct that made the pattern unsupported, or null */
        public String getUnsupported() {
            return unsupported;
        }

        public boolean isSupported() {
            return pattern != null;
        }

        @Override
        public String toString() {
            return isSupported() ? pattern : "refused: " + unsupported;
        }
    }

    /** One escape or character, or a predefined set, before rendering. */
    private static final class Item {
        private final int code; // -1 for a set
        private final boolean escaped;
        private final String hexText;
        private final int[][] ranges;
        private final String setText;
        private final boolean negated;

        private Item(final int code, final boolean escaped, final String hexText,
                     final int[][] ranges, final String setText, final boolean negated) {
            this.code = code;
            this.escaped = escaped;
            this.hexText = hexText;
            this.ranges = ranges;
            this.setText = setText;
            this.negated = negated;
        }

        static Item single(final int code, final boolean escaped, final String hexText) {
            return new Item(code, escaped, hexText, null, null, false);
        }

        static Item set(final int[][] ranges, final String setText, final boolean negated) {
            return new Item(-1, false, null, ranges, setText, negated);
        }

        boolean isSingle() {
            return ranges == null;
        }
    }

    /** Scans one pattern and accumulates its output. */
    private static final class Scanner {
        private final String source;
        private final boolean rewrite;
        private final List<Branch> branches = new ArrayList<>();
        private Branch branch = new Branch();
        private final Deque<Frame> frames = new ArrayDeque<>();
        private final List<Frame> captures = new ArrayList<>();
        private final Map<String, Frame> namedCaptures = new HashMap<>();
        private int index;
        // an atom was just completed, so a quantifier may follow
        private boolean quantifiable;
        // the group that just closed, while a quantifier may still apply to it
        private Frame justClosed;
        private int lookbehindDepth;
        private int classDepth;
        private boolean segmentMode;
        private int anchorCount;
        private boolean hasBackreference;
        private boolean hasLookaround;
        private boolean linebreakJustEmitted;
        private boolean numericReferenceJustEmitted;
        // checked against the group count once the whole pattern is read
        private int largestNumericReference;
        private final List<String> namedReferences = new ArrayList<>();
        private String unsupported;
        private boolean codeUnitAtomSeen;
        private boolean loneSurrogateSeen;

        Scanner(final String source, final boolean rewrite) {
            this.source = source == null ? "" : source;
            this.rewrite = rewrite;
            branches.add(branch);
            frames.push(new Frame(Frame.FrameKind.ROOT, null));
        }

        Result run() {
            Result refusal = scan();
            return refusal != null ? refusal : Result.supported(anchored());
        }

        Result runRepeated(final int maxSegments) {
            segmentMode = maxSegments > 1;
            Result refusal = scan();
            if (refusal == null && segmentMode) {
                refusal = segmentRefusal();
            }
            return refusal != null ? refusal : Result.supported(repeatedSegments(maxSegments));
        }

        private Result scan() {
            if (rewrite && hasEmptyQuote()) {
                return Result.refused("an empty '\\Q\\E'");
            }
            while (index < source.length() && unsupported == null) {
                step();
            }
            if (unsupported != null) {
                return Result.refused(unsupported);
            }
            if (groupDepth() != 0) {
                return Result.refused("an unbalanced '('");
            }
            if (!rewrite && codeUnitAtomSeen && loneSurrogateSeen) {
                return Result.refused("an unpaired-surrogate class together with a construct "
                        + "that matches one code unit without the 'u' flag");
            }
            if (!rewrite) {
                return referenceRefusal();
            }
            return null;
        }

        private Result referenceRefusal() {
            if (largestNumericReference > captures.size()) {
                return Result.refused("a backreference '\\" + largestNumericReference
                        + "' to a group that does not exist, which is an octal escape without "
                        + "the 'u' flag and an error with it");
            }
            for (String name : namedReferences) {
                if (!namedCaptures.containsKey(name)) {
                    return Result.refused("a backreference '\\k<" + name + ">' to a group "
                            + "that does not exist");
                }
            }
            return null;
        }

        private Result segmentRefusal() {
            if (hasBackreference) {
                return Result.refused("a backreference in a catch-all segment, which every "
                        + "repetition would share");
            }
            if (!namedCaptures.isEmpty()) {
                return Result.refused("a named group in a catch-all segment, which the "
                        + "repetition would declare twice");
            }
            if (hasLookaround) {
                return Result.refused("a lookaround in a catch-all segment, which would see "
                        + "past the '/'");
            }
            int stripped = 0;
            for (Branch each : branches) {
                stripped += (each.firstIsCaret ? 1 : 0) + (each.lastIsDollar ? 1 : 0);
            }
            if (anchorCount != stripped) {
                return Result.refused("an anchor in a catch-all segment that does not begin "
                        + "or end its top-level branch");
            }
            return null;
        }

        /** True when a '\Q' is directly followed by its '\E'. */
        private boolean hasEmptyQuote() {
            for (int at = 0; at < source.length(); at++) {
                if (source.charAt(at) != '\\') {
                    continue;
                } else if (!source.startsWith("\\Q", at)) {
                    at++; // the escaped character cannot start a new quote
                    continue;
                }
                int end = source.indexOf("\\E", at + 2);
                if (end == at + 2) {
                    return true;
                } else if (end < 0) {
                    return false;
                }
                at = end + 1; // the '\' of the closing quote opens nothing
            }
            return false;
        }

        private int groupDepth() {
            return frames.size() - 1;
        }

        private Frame current() {
            return frames.peek();
        }

        private void step() {
            switch (source.charAt(index)) {
                case '\\':
                    if (rewrite) {
                        readEscape();
                    } else {
                        readEcmaEscape();
                    }
                    break;
                case '[':
                    readCharacterClass();
                    break;
                case '(':
                    readGroupOpen();
                    break;
                case ')':
                    readGroupClose();
                    break;
                case '|':
                    readAlternation();
                    break;
                case '.':
                    index++;
                    if (rewrite) {
                        emitAtom(withinSegment(dot(), true));
                    } else if (requireEcmaRun("'.'", true)) {
                        emitAtom(".");
                    }
                    break;
                case '*':
                case '+':
                case '?':
                    readQuantifier();
                    break;
                case '{':
                    readBoundedQuantifier();
                    break;
                case '^':
                    index++;
                    emitCaret();
                    break;
                case '$':
                    index++;
                    emitDollar("$", rewrite);
                    break;
                default:
                    readLiteral();
                    break;
            }
        }

        private void emitCaret() {
            if (isQuantifierAt(index)) {
                refuse("a quantified anchor '^'");
                return;
            }
            emit('^');
            anchorCount++;
            current().containsAssertion = true;
            assertionEmitted();
            if (groupDepth() == 0) {
                markTopLevelToken(true, false);
            }
        }

        /**
         * Emits an end anchor. When {@code lastOnly} is set it must end its
         * branch, and inside a group the group must end its branch in turn.
         */
        private void emitDollar(final String spelling, final boolean lastOnly) {
            if (lastOnly) {
                if (!endsBranchAt(index)) {
                    refuse("a '" + spelling + "' that is not the last element of its branch");
                    return;
                } else if (groupDepth() > 0) {
                    if (!current().isQuantifiable()) {
                        refuse("a '" + spelling + "' inside a lookaround, which Java also lets"
                                + " match before a final line terminator");
                        return;
                    }
                    // checked again when the group closes
                    current().dollarPending = true;
                }
            }
            emit('$');
            anchorCount++;
            current().containsAssertion = true;
            assertionEmitted();
            if (groupDepth() == 0) {
                markTopLevelToken(false, true);
            }
        }

        private boolean endsBranchAt(final int at) {
            if (at >= source.length()) {
                return true;
            }
            char next = source.charAt(at);
            return next == '|' || next == ')';
        }

        private boolean refusesQuantifiedLinebreak() {
            if (rewrite && (linebreakJustEmitted
                    || justClosed != null && justClosed.containsLinebreak)) {
                refuse("a quantified '\\R', which Java never backtracks into");
                return true;
            }
            return false;
        }

        private void readQuantifier() {
            char quantifier = source.charAt(index);
            if (!quantifiable) {
                refuse("a quantifier '" + quantifier + "' with nothing quantifiable before it");
                return;
            } else if (refusesQuantifiedLinebreak()) {
                return;
            }
            emit(quantifier);
            index++;
            finishQuantifier(quantifier == '+' ? 1L : 0L, quantifier != '?');
        }

        private void readBoundedQuantifier() {
            int close = source.indexOf('}', index);
            if (close < 0 || !isBoundedQuantifierBody(source.substring(index + 1, close))) {
                refuse("a '{' that does not open a quantifier");
                return;
            } else if (!quantifiable) {
                refuse("a quantifier '" + source.substring(index, close + 1)
                        + "' with nothing quantifiable before it");
                return;
            }
            String body = source.substring(index + 1, close);
            int comma = body.indexOf(',');
            String lowText = comma < 0 ? body : body.substring(0, comma);
            String highText = comma < 0 ? lowText
                    : body.substring(comma + 1);
            long low = parseBound(lowText);
            long high = highText.isEmpty() ? -1L
                    : parseBound(highText);
            if (low > Integer.MAX_VALUE || high > Integer.MAX_VALUE) {
                refuse("a quantifier bound above 2147483647");
                return;
            } else if (high >= 0 && high < low) {
                refuse("a quantifier whose maximum is below its minimum");
                return;
            } else if (refusesQuantifiedLinebreak()) {
                return;
            } else if (rewrite && low >= 2 && justClosed != null
                    && justClosed.containsAssertion) {
                refuse("a quantifier with a minimum of two or more on a group holding"
                        + " an anchor or lookaround");
                return;
            }
            emit(source.substring(index, close + 1));
            index = close + 1;
            finishQuantifier(low, high < 0);
        }

        private void finishQuantifier(final long minimum, final boolean unbounded) {
            if (index < source.length() && source.charAt(index) == '+') {
                refuse("a possessive quantifier");
                return;
            } else if (index < source.length() && source.charAt(index) == '?') {
                emit('?');
                index++;
            }
            if (rewrite && unbounded && lookbehindDepth > 0) {
                refuse("an unbounded quantifier inside a lookbehind");
                return;
            }
            if (minimum == 0 && justClosed != null) {
                // the group may match zero times
                justClosed.optional = true;
            }
            quantifiable = false;
            justClosed = null;
            if (groupDepth() == 0) {
                markTopLevelToken(false, false);
            }
        }

        private void readGroupOpen() {
            boolean topLevel = groupDepth() == 0;
            if (!rewrite && source.startsWith("(?:" + EcmaRegexTranslator.SURROGATE_PAIR, index)) {
                readEcmaCodePointGroup();
                return;
            }
            String open;
            Frame.FrameKind kind;
            String name = null;
            if (!source.startsWith("(?", index)) {
                open = "(";
                kind = Frame.FrameKind.CAPTURE;
            } else if (source.startsWith("(?:", index)) {
                open = "(?:";
                kind = Frame.FrameKind.GROUP;
            } else if (source.startsWith("(?=", index)) {
                open = "(?=";
                kind = Frame.FrameKind.LOOKAHEAD;
            } else if (source.startsWith("(?!", index)) {
                open = "(?!";
                kind = Frame.FrameKind.NEGATIVE_LOOKAHEAD;
            } else if (source.startsWith("(?<=", index)) {
                open = "(?<=";
                kind = Frame.FrameKind.LOOKBEHIND;
            } else if (source.startsWith("(?<!", index)) {
                open = "(?<!";
                kind = Frame.FrameKind.NEGATIVE_LOOKBEHIND;
            } else if (source.startsWith("(?<", index)) {
                int close = source.indexOf('>', index);
                name = close < 0 ? null : source.substring(index + 3, close);
                boolean named = name != null
                        && (rewrite ? isJavaGroupName(name) : isGroupName(name));
                if (!named) {
                    refuse("a malformed named group");
                    return;
                } else if (namedCaptures.containsKey(name)) {
                    refuse("a duplicate group name '" + name + "'");
                    return;
                } else {
                    open = source.substring(index, close + 1);
                    kind = Frame.FrameKind.CAPTURE;
                }
            } else if (source.startsWith("(?>", index)) {
                refuse("an atomic group '(?>'");
                return;
            } else {
                readInlineFlags(topLevel);
                return;
            }
            if (kind == Frame.FrameKind.CAPTURE && rewrite && lookbehindDepth > 0) {
                refuse("a capturing group inside a lookbehind");
                return;
            }
            index += open.length();
            emit(open);
            Frame frame = new Frame(kind, current());
            frames.push(frame);
            if (kind == Frame.FrameKind.CAPTURE) {
                captures.add(frame);
                if (name != null) {
                    namedCaptures.put(name, frame);
                }
            }
            if (frame.isLookbehind()) {
                lookbehindDepth++;
            }
            if (!frame.isQuantifiable()) {
                hasLookaround = true;
            }
            quantifiable = false;
            justClosed = null;
            if (topLevel) {
                markTopLevelToken(false, false);
            }
        }

        /**
         * Handles the inline flag forms "(?is)" and "(?is:". Only 'i' and 's'
         * are modelled; other known flags may only be turned off.
         */
        private void readInlineFlags(final boolean topLevel) {
            int at = index + 2;
            boolean on = true;
            boolean caseInsensitive = current().caseInsensitive;
            boolean dotAll = current().dotAll;
            while (rewrite && at < source.length()) {
                char flag = source.charAt(at);
                if (flag == '-' && on) {
                    on = false;
                } else if (flag == 'i') {
                    caseInsensitive = on;
                } else if (flag == 's') {
                    dotAll = on;
                } else if (!isAsciiLetter(flag)) {
                    break;
                } else if (on) {
                    refuse("the inline flag '" + flag + "', which has no ECMA-262 equivalent");
                    return;
                } else if ("dmuxUc".indexOf(flag) < 0) {
                    refuse("an unknown inline flag '" + flag + "'");
                    return;
                }
                at++;
            }
            char terminator = rewrite && at < source.length() ? source.charAt(at) : 0;
            if (terminator != ')' && terminator != ':') {
                refuse("an inline group modifier '" + source.substring(index,
                        Math.min(source.length(), index + 3)) + "'");
                return;
            }
            index = at + 1;
            if (terminator == ')') {
                current().caseInsensitive = caseInsensitive;
                current().dotAll = dotAll;
                quantifiable = false;
                justClosed = null;
                return;
            }
            emit("(?:");
            Frame frame = new Frame(Frame.FrameKind.GROUP, current());
            frame.caseInsensitive = caseInsensitive;
            frame.dotAll = dotAll;
            frames.push(frame);
            quantifiable = false;
            justClosed = null;
            if (topLevel) {
                markTopLevelToken(false, false);
            }
        }

        private void readGroupClose() {
            if (groupDepth() == 0) {
                refuse("an unbalanced ')'");
                return;
            }
            Frame frame = frames.pop();
            frame.closed = true;
            if (frame.isLookbehind()) {
                lookbehindDepth--;
            }
            emit(')');
            index++;
            Frame parent = current();
            parent.containsLinebreak |= frame.containsLinebreak;
            parent.containsAssertion |= frame.containsAssertion || !frame.isQuantifiable();
            // an end anchor inside the group must still end the enclosing branch
            if (frame.dollarPending) {
                if (!endsBranchAt(index)) {
                    refuse("a '$' or '\\Z' inside a group that more pattern follows");
                    return;
                } else if (groupDepth() > 0) {
                    if (!parent.isQuantifiable()) {
                        refuse("a '$' or '\\Z' inside a lookaround, which Java also lets"
                                + " match before a final line terminator");
                        return;
                    }
                    parent.dollarPending = true;
                }
            }
            quantifiable = frame.isQuantifiable();
            justClosed = quantifiable ? frame : null;
            linebreakJustEmitted = false;
            if (groupDepth() == 0) {
                markTopLevelToken(false, false);
            }
        }

        private void readAlternation() {
            index++;
            current().alternatives++;
            if (groupDepth() == 0) {
                branch = new Branch();
                branches.add(branch);
                numericReferenceJustEmitted = false;
            } else {
                emit('|');
            }
            quantifiable = false;
            justClosed = null;
            linebreakJustEmitted = false;
        }

        private void readLiteral() {
            char current = source.charAt(index);
            if (!rewrite) {
                readEcmaLiteral(current);
                return;
            }
            int code = source.codePointAt(index);
            if (Character.isSurrogate(current) && Character.charCount(code) == 1) {
                refuse("an unpaired surrogate");
                return;
            }
            index += Character.charCount(code);
            emitAtom(singleOutsideClass(Item.single(code, false, null)));
        }

        private String dot() {
            refusesSupplementaryInLookbehind();
            String excluded = current().dotAll ? ""
                    : renderRanges(JAVA_LINE_TERMINATORS);
            return "(?:" + SURROGATE_PAIR + "|[^" + excluded
                    + SURROGATE_MEMBERS + "]" + loneSurrogateBranches(
                            complementSurrogates(new BitSet())) + ")";
        }

        private void readEscape() {
            index++; // escape
            if (index >= source.length()) {
                refuse("a trailing backslash");
                return;
            }
            char escaped = source.charAt(index);
            switch (escaped) {
                case 'R':
                    index++;
                    emitAtom(JAVA_LINEBREAK);
                    linebreakJustEmitted = true;
                    current().containsLinebreak = true;
                    return;
                case 'A':
                case 'G':
                    index++;
                    emitCaret();
                    return;
                case 'Z':
                    index++;
                    emitDollar("\\Z", true);
                    return;
                case 'z':
                    index++;
                    emitDollar("\\z", false);
                    return;
                case 'b':
                case 'B':
                    refuse("'\\" + escaped
                            + "', whose word definition is Unicode in Java 11 and ASCII in ECMA-262");
                    return;
                case 'Q':
                    readQuotedLiteral();
                    return;
                case 'k':
                    readNamedBackreference();
                    return;
                default:
                    if (escaped >= '1' && escaped <= '9') {
                        readBackreference();
                        return;
                    }
                    Item item = readEscapeItem();
                    if (item == null) {
                        return; // readEscapeItem has refused
                    }
                    emitAtom(item.isSingle() ? singleOutsideClass(item)
                            : withinSegment(setOutsideClass(item), covers(item.ranges, '/') != item.negated));
                    return;
            }
        }

        private Item readEscapeItem() {
            char escaped = source.charAt(index);
            switch (escaped) {
                case 'n':
                    index++;
                    return Item.single('\n', true, null);
                case 't':
                    index++;
                    return Item.single('\t', true, null);
                case 'r':
                    index++;
                    return Item.single('\r', true, null);
                case 'f':
                    index++;
                    return Item.single('\f', true, null);
                case 'a':
                    index++;
                    return Item.single(7, true, null);
                case 'e':
                    index++;
                    return Item.single(27, true, null);
                case 'd':
                case 'D':
                    index++;
                    return Item.set(DIGIT, "\\d", escaped == 'D');
                case 'w':
                case 'W':
                    index++;
                    return Item.set(WORD, "\\w", escaped == 'W');
                case 's':
                case 'S':
                    index++;
                    return Item.set(JAVA_SPACE, null, escaped == 'S');
                case 'h':
                case 'H':
                    index++;
                    return Item.set(JAVA_HORIZONTAL_SPACE, null, escaped == 'H');
                case 'v':
                case 'V':
                    index++;
                    return Item.set(JAVA_VERTICAL_SPACE, null, escaped == 'V');
                case 'p':
                case 'P':
                    return readProperty(escaped == 'P');
                case 'c':
                    return readControlEscape();
                case 'x':
                    return readHexEscape();
                case 'u':
                    return readUnicodeEscape();
                case '0':
                    return readOctalEscape();
                default:
                    if (isAsciiLetter(escaped) || isDigit(escaped)) {
                        refuse("'\\" + escaped + "'");
                        return null;
                    }
                    // an identity escape of a non-alphanumeric character
                    int code = source.codePointAt(index);
                    if (Character.isSurrogate(escaped) && Character.charCount(code) == 1) {
                        refuse("an unpaired surrogate");
                        return null;
                    }
                    index += Character.charCount(code);
                    return Item.single(code, true, null);
            }
        }

        /** \0 takes one to three octal digits; three only when the first is at most 3. */
        private Item readOctalEscape() {
            int at = index + 1;
            if (at >= source.length() || !isOctal(source.charAt(at))) {
                refuse("a '\\0' without an octal digit");
                return null;
            }
            char first = source.charAt(at++);
            int value = first - '0';
            if (at < source.length() && isOctal(source.charAt(at))) {
                value = value * 8 + (source.charAt(at++) - '0');
                if (first <= '3' && at < source.length() && isOctal(source.charAt(at))) {
                    value = value * 8 + (source.charAt(at++) - '0');
                }
            }
            index = at;
            return Item.single(value, true, null);
        }

        private Item readHexEscape() {
            if (index + 1 < source.length() && source.charAt(index + 1) == '{') {
                int close = source.indexOf('}', index);
                String digits = close < 0 ? "" : source.substring(index + 2, close);
                if (digits.isEmpty() || !isHex(digits, 0, digits.length())) {
                    refuse("a malformed '\\x{\u2026}' escape");
                    return null;
                }
                int code = 0;
                for (int i = 0; i < digits.length() && code <= 0x10FFFF; i++) {
                    code = code * 16 + Character.digit(digits.charAt(i), 16);
                }
                if (code > 0x10FFFF || code >= 0xD800 && code <= 0xDFFF) {
                    refuse("a '\\x{\u2026}' escape that is not a Unicode scalar value");
                    return null;
                }
                index = close + 1;
                return Item.single(code, true, null);
            } else if (!isHex(source, index + 1, 2)) {
                refuse("a malformed '\\x' escape");
                return null;
            }
            String text = source.substring(index - 1, index + 3);
            int code = Integer.parseInt(source.substring(index + 1, index + 3), 16);
            index += 3;
            return Item.single(code, true, text);
        }

        private Item readUnicodeEscape() {
            if (!isHex(source, index + 1, 4)) {
                refuse("a malformed '\\u' escape");
                return null;
            }
            int code = Integer.parseInt(source.substring(index + 1, index + 5), 16);
            String text = source.substring(index - 1, index + 5);
            index += 5;
            if (Character.isHighSurrogate((char) code)
                    && source.startsWith("\\u", index)
                    && index + 6 <= source.length()
                    && isHex(source, index + 2, 4)) {
                char low = (char) Integer.parseInt(source.substring(index + 2, index + 6), 16);
                if (Character.isLowSurrogate(low)) {
                    index += 6;
                    return Item.single(Character.toCodePoint((char) code, low), true, null);
                }
            }
            if (code >= 0xD800 && code <= 0xDFFF) {
                refuse("an unpaired surrogate escape '" + text + "'");
                return null;
            }
            return Item.single(code, true, text);
        }

        private Item readControlEscape() {
            if (index + 1 >= source.length() || source.charAt(index + 1) == '\\') {
                refuse("a malformed '\\c' escape");
                return null;
            }
            int code = source.charAt(index + 1) ^ 0x40;
            index += 2;
            return Item.single(code, true, null);
        }

        private Item readProperty(final boolean negated) {
            index++;
            if (index >= source.length() || source.charAt(index) != '{') {
                refuse("a '\\p' without a name");
                return null;
            }
            int close = source.indexOf('}', index);
            if (close < 0) {
                refuse("a '\\p' without a closing brace");
                return null;
            }
            String name = source.substring(index + 1, close);
            int[][] ranges = UNICODE_BLOCKS.get(name);
            if (ranges == null) {
                ranges = POSIX_CLASSES.get(name);
                if (ranges != null && current().caseInsensitive
                        && ("Lower".equals(name) || "Upper".equals(name))) {
                    refuse("'\\" + (negated ? 'P' : 'p') + "{" + name
                            + "}' under (?i), whose meaning changed in JDK 16");
                    return null;
                }
            }
            if (ranges == null) {
                refuse("'\\" + (negated ? 'P' : 'p') + "{" + name
                        + "}', which ECMA-262 reads only under the 'u' flag a JSON Schema "
                        + "pattern cannot supply");
                return null;
            }
            index = close + 1;
            return Item.set(ranges, null, negated);
        }

        private void readQuotedLiteral() {
            index++;
            int end = source.indexOf("\\E", index);
            String quoted = end < 0 ? source.substring(index) : source.substring(index, end);
            for (int at = 0; at < quoted.length(); ) {
                int code = quoted.codePointAt(at);
                if (Character.isSurrogate(quoted.charAt(at)) && Character.charCount(code) == 1) {
                    refuse("an unpaired surrogate");
                    return;
                }
                at += Character.charCount(code);
                emitAtom(singleOutsideClass(Item.single(code, false, null)));
            }
            index = end < 0 ? source.length() : end + 2;
        }

        /**
         * Reads a numeric backreference the way java.util.regex does: further
         * digits join the number only while it still names an existing group.
         */
        private void readBackreference() {
            int number = source.charAt(index) - '0';
            int at = index + 1;
            for (; at < source.length() && isDigit(source.charAt(at)); at++) {
                int next = number * 10 + (source.charAt(at) - '0');
                if (next > captures.size()) {
                    break;
                }
                number = next;
            }
            index = at;
            String spelling = "\\" + number;
            if (number > captures.size()) {
                refuse("a backreference '" + spelling + "' to a group that does not exist");
                return;
            }
            hasBackreference = true;
            if (!isPortableReference(captures.get(number - 1), spelling)) {
                return;
            }
            boolean digitFollows = index < source.length() && isDigit(source.charAt(index));
            // a following digit must not join the reference's number
            emitAtom(digitFollows ? "(?:" + spelling + ")" : spelling);
            numericReferenceJustEmitted = !digitFollows;
        }

        private void readNamedBackreference() {
            int close = source.indexOf('>', index);
            boolean wellFormed = index + 1 < source.length() && source.charAt(index + 1) == '<' && close >= 0;
            Frame target = wellFormed ? namedCaptures.get(source.substring(index + 2, close)) : null;
            if (target == null) {
                refuse("a malformed '\\k' backreference");
                return;
            }
            String spelling = source.substring(index - 1, close + 1);
            index = close + 1;
            hasBackreference = true;
            if (isPortableReference(target, spelling)) {
                emitAtom(spelling);
            }
        }

        /**
         * Refuses a backreference that could read differently in the two
         * engines: under (?i), inside a lookbehind, to a group not yet closed,
         * or to a group that may not have participated in the match.
         */
        private boolean isPortableReference(final Frame target, final String spelling) {
            if (current().caseInsensitive) {
                refuse("a backreference '" + spelling
                        + "' under (?i), which Java compares case-insensitively");
                return false;
            } else if (lookbehindDepth > 0) {
                refuse("a backreference '" + spelling + "' inside a lookbehind");
                return false;
            } else if (!target.closed) {
                refuse("a backreference '" + spelling + "' to a group that has not closed yet");
                return false;
            }
            Frame frame = target;
            while (true) {
                Frame parent = frame.parent;
                boolean mayBeSkipped = frame.optional
                        || parent.closed && (parent.alternatives > 1 || parent.isNegative())
                        || !parent.closed && frame.alternativeInParent
                            != parent.alternatives - 1;
                if (mayBeSkipped) {
                    refuse("a backreference '" + spelling
                            + "' to a group that may not have participated");
                    return false;
                } else if (!parent.closed) {
                    return true; // the reference is inside this still open parent
                }
                frame = parent;
            }
        }

        private String singleOutsideClass(final Item item) {
            int code = item.code;
            if (segmentMode && code == '/') {
                refuse("a '/' in a catch-all segment, which never contains one");
            } else if (code > 0xFFFF) {
                refusesSupplementaryInLookbehind();
                return "(?:" + utf16(code) + ")";
            }
            String text = renderCode(code, item.escaped, false, item.hexText);
            int other = asciiCaseCounterpart(code);
            if (current().caseInsensitive && other >= 0) {
                return "[" + renderCode(code, item.escaped, true, item.hexText)
                        + renderCode(other, false, true, null) + "]";
            }
            return text;
        }

        private String setOutsideClass(final Item item) {
            String members = item.setText != null
                    ? item.setText : renderRanges(item.ranges);
            if (item.negated) {
                refusesSupplementaryInLookbehind();
                return "(?:" + SURROGATE_PAIR + "|[^" + members + SURROGATE_MEMBERS
                        + "]" + loneSurrogateBranches(complementSurrogates(
                                surrogatesIn(item.ranges))) + ")";
            }
            return item.setText != null ? item.setText
                    : "[" + members + "]";
        }

        private boolean refusesSupplementaryInLookbehind() {
            if (lookbehindDepth > 0) {
                refuse("a construct inside a lookbehind that can match a supplementary "
                        + "character, whose length Java measures in UTF-16 units");
                return true;
            }
            return false;
        }

        private String withinSegment(final String atom, final boolean matchesSeparator) {
            return segmentMode && matchesSeparator ? "(?:(?!/)" + atom + ")" : atom;
        }

        private void readCharacterClass() {
            if (!rewrite) {
                readEcmaCharacterClass();
                return;
            }
            CharClass parsed = parseClass();
            if (parsed == null) {
                return; // parseClass reported the refusal
            } else if (parsed.negatedSimple || parsed.coversSupplementary()
                    || !parsed.supplementary.isEmpty()) {
                if (refusesSupplementaryInLookbehind()) {
                    return;
                }
            }
            String rendered = renderClass(parsed);
            if (rendered != null) {
                boolean separator = parsed.negatedSimple
                        ? !covers(ranges(parsed.members), '/') : covers(bmpRanges(parsed), '/');
                emitAtom(withinSegment(rendered, separator));
            }
        }

        /** Parses the class starting at a '[', limiting how deep classes nest. */
        private CharClass parseClass() {
            if (classDepth >= 64) {
                refuse("character classes nested more than 64 deep");
                return null;
            }
            classDepth++;
            try {
                return parseClassBody();
            } finally {
                classDepth--;
            }
        }

        private CharClass parseClassBody() {
            index++; // the '['
            CharClass parsed = new CharClass();
            boolean negated = false;
            if (index < source.length() && source.charAt(index) == '^') {
                negated = true;
                index++;
            }
            boolean first = true;
            while (true) {
                if (index >= source.length()) {
                    refuse("an unterminated character class");
                    return null;
                }
                char current = source.charAt(index);
                if (current == ']' && !first) {
                    index++;
                    break;
                }
                first = false;
                if (current == '[') {
                    CharClass nested = parseClass();
                    if (nested == null) {
                        return null;
                    }
                    merge(parsed, nested);
                } else if (current == '&' && index + 1 < source.length()
                        && source.charAt(index + 1) == '&') {
                    refuse("a character class intersection '&&'");
                    return null;
                } else if (source.startsWith("\\Q", index)) {
                    if (!readQuotedClassMembers(parsed)) {
                        return null;
                    }
                } else {
                    Item item = readClassItem();
                    if (item == null) {
                        return null;
                    } else if (item.isSingle() && isRangeDashAt(index)) {
                        index++;
                        if (source.charAt(index) == '[') {
                            // a '-' before a nested class is a literal member
                            addSingle(parsed, item);
                            addSingle(parsed, Item.single('-', false, null));
                            continue;
                        }
                        Item end = readClassItem();
                        if (end == null) {
                            return null;
                        } else if (!end.isSingle()) {
                            refuse("a character range whose end is not a single character");
                            return null;
                        } else if (!addRange(parsed, item, end)) {
                            return null;
                        }
                    } else if (!add(parsed, item)) {
                        return null;
                    }
                }
            }
            if (negated && !negate(parsed)) {
                return null;
            }
            return parsed;
        }

        private Item readClassItem() {
            char current = source.charAt(index);
            if (current == '\\') {
                index++;
                if (index >= source.length()) {
                    refuse("a trailing backslash");
                    return null;
                }
                char escaped = source.charAt(index);
                if ("AzZGbBRk".indexOf(escaped) >= 0
                        || isDigit(escaped) && escaped != '0') {
                    refuse("'\\" + escaped + "' inside a character class");
                    return null;
                } else if (escaped == 'v' && index + 1 < source.length()
                        && source.charAt(index + 1) == '-') {
                    // a '\v' that starts a range is the vertical tab
                    index++;
                    return Item.single('\u000b', true, null);
                }
                return readEscapeItem();
            }
            int code = source.codePointAt(index);
            if (Character.isSurrogate(current) && Character.charCount(code) == 1) {
                refuse("an unpaired surrogate");
                return null;
            }
            index += Character.charCount(code);
            return Item.single(code, false, null);
        }

        private boolean readQuotedClassMembers(final CharClass parsed) {
            index += 2;
            int end = source.indexOf("\\E", index);
            String quoted = end < 0 ? source.substring(index) : source.substring(index, end);
            index = end < 0 ? source.length() : end + 2;
            for (int at = 0; at < quoted.length();) {
                int code = quoted.codePointAt(at);
                if (Character.isSurrogate(quoted.charAt(at)) && Character.charCount(code) == 1) {
                    refuse("an unpaired surrogate");
                    return false;
                }
                at += Character.charCount(code);
                addSingle(parsed, Item.single(code, false, null));
            }
            if (isRangeDashAt(index)) {
                refuse("a character range that starts inside '\\Q\u2026\\E'");
                return false;
            }
            return true;
        }

        /** A '-' joins two members only when something other than ']' follows it. */
        private boolean isRangeDashAt(final int at) {
            return at + 1 < source.length() && source.charAt(at) == '-'
                    && source.charAt(at + 1) != ']';
        }

        private boolean add(final CharClass parsed, final Item item) {
            if (item.isSingle()) {
                addSingle(parsed, item);
                return true;
            }
            Member member = new Member(item.setText != null ? item.setText : renderRanges(item.ranges), item.ranges);
            BitSet surrogates = surrogatesIn(item.ranges);
            parsed.loneSurrogates.or(item.negated ? complementSurrogates(surrogates) : surrogates);
            if (item.negated) {
                parsed.negatedParts.add(java.util.Collections.singletonList(member));
            } else {
                parsed.members.add(member);
            }
            return true;
        }

        private void addSingle(final CharClass parsed, final Item item) {
            if (item.code > 0xFFFF) {
                parsed.supplementary.add(item.code);
                return;
            }
            parsed.members.add(new Member(renderCode(item.code, item.escaped, true, item.hexText),
                    new int[][] { { item.code, item.code } }));
            int other = asciiCaseCounterpart(item.code);
            if (current().caseInsensitive && other >= 0) {
                parsed.members.add(generic(other, other));
            }
        }

        private boolean addRange(final CharClass parsed, final Item low, final Item high) {
            if (high.code < low.code) {
                refuse("an inverted character range");
                return false;
            } else if (high.code > 0xFFFF) {
                refuse("a character range that reaches a supplementary character");
                return false;
            }
            int lo = low.code;
            int hi = high.code;
            if (hi >= 0xD800 && lo <= 0xDFFF) {
                if (refusesSupplementaryInLookbehind()) {
                    return false;
                }
                // the surrogates of the range become lone-surrogate branches
                parsed.loneSurrogates.set(Math.max(lo, 0xD800) - 0xD800, Math.min(hi, 0xDFFF) - 0xD800 + 1);
                if (lo < 0xD800) {
                    parsed.members.add(generic(lo, 0xD7FF));
                }
                if (hi > 0xDFFF) {
                    parsed.members.add(generic(0xE000, hi));
                }
            } else {
                parsed.members.add(new Member(renderCode(lo, low.escaped, true, low.hexText)
                        + "-" + renderCode(hi, high.escaped, true, high.hexText),
                        new int[][] {{ lo, hi }}));
            }
            if (current().caseInsensitive) {
                foldRange(parsed, lo, hi, 'A', 'Z', 32);
                foldRange(parsed, lo, hi, 'a', 'z', -32);
            }
            return true;
        }

        private void foldRange(final CharClass parsed, final int lo, final int hi,
                               final int caseLow, final int caseHigh, final int shift) {
            int from = Math.max(lo, caseLow);
            int to = Math.min(hi, caseHigh);
            if (from <= to) {
                parsed.members.add(generic(from + shift, to + shift));
            }
        }

        private void merge(final CharClass parsed, final CharClass nested) {
            parsed.loneSurrogates.or(nested.loneSurrogates);
            if (nested.negatedSimple) {
                parsed.negatedParts.add(nested.members);
            } else {
                parsed.members.addAll(nested.members);
                parsed.negatedParts.addAll(nested.negatedParts);
                parsed.supplementary.addAll(nested.supplementary);
                parsed.allSupplementary |= nested.allSupplementary;
            }
        }

        /**
         * Complements the class. A class with only BMP members is kept as a
         * simple negation; otherwise its BMP ranges are complemented directly.
         *
         * @return false when the class names a single supplementary character
         */
        private boolean negate(final CharClass parsed) {
            parsed.loneSurrogates.flip(0, 0x800);
            if (parsed.negatedParts.isEmpty() && parsed.supplementary.isEmpty() && !parsed.allSupplementary) {
                parsed.negatedSimple = true;
                return true;
            }
            boolean coveredSupplementary = parsed.coversSupplementary();
            if (!coveredSupplementary && !parsed.supplementary.isEmpty()) {
                refuse("a negated character class that names a supplementary character");
                return false;
            }
            List<int[]> complement = complement(bmpRanges(parsed));
            parsed.members.clear();
            parsed.negatedParts.clear();
            parsed.supplementary.clear();
            for (int[] range : complement) {
                parsed.members.add(generic(range[0], range[1]));
            }
            parsed.allSupplementary = !coveredSupplementary;
            return true;
        }

        private String renderClass(final CharClass parsed) {
            String lone = loneSurrogateBranches(parsed.loneSurrogates);
            if (parsed.negatedSimple) {
                return "(?:" + SURROGATE_PAIR + "|[^" + joinMembers(parsed.members, false)
                        + SURROGATE_MEMBERS + "]" + lone + ")";
            } else if (parsed.members.isEmpty() && !parsed.allSupplementary
                    && parsed.negatedParts.size() == 1) {
                // a single negated operand renders as a negated class of its own
                return "(?:" + SURROGATE_PAIR + "|[^" + joinMembers(parsed.negatedParts.get(0), false)
                        + SURROGATE_MEMBERS + "]" + lone + ")";
            }
            List<Member> all = new ArrayList<>(parsed.members);
            for (List<Member> part : parsed.negatedParts) {
                for (int[] range : complement(ranges(part))) {
                    all.add(generic(range[0], range[1]));
                }
            }
            boolean supplementary = parsed.coversSupplementary();
            List<String> alternatives = new ArrayList<>();
            if (supplementary) {
                alternatives.add(SURROGATE_PAIR);
                alternatives.add(ABOVE_BMP);
            } else {
                for (int code : parsed.supplementary) {
                    alternatives.add(utf16(code));
                }
            }
            if (!all.isEmpty()) {
                alternatives.add("[" + joinMembers(all, true) + "]");
            }
            if (alternatives.isEmpty()) {
                refuse("a character class that matches only unpaired surrogates");
                return null;
            }
            if (alternatives.size() == 1 && !supplementary && parsed.supplementary.isEmpty()
                    && lone.isEmpty()) {
                return alternatives.get(0);
            }
            return "(?:" + String.join("|", alternatives) + lone + ")";
        }

        /** The BMP ranges the class matches. */
        private List<int[]> bmpRanges(final CharClass parsed) {
            List<int[]> covered = ranges(parsed.members);
            for (List<Member> part : parsed.negatedParts) {
                covered.addAll(complement(ranges(part)));
            }
            return covered;
        }

        private void readEcmaLiteral(final char current) {
            if (current == ']' || current == '}') {
                refuse("a lone '" + current + "', which the 'u' flag rejects");
            } else if (segmentMode && current == '/') {
                refuse("a '/' in a catch-all segment, which never contains one");
            } else if (Character.isSurrogate(current)) {
                boolean paired = Character.isHighSurrogate(current)
                        && index + 1 < source.length()
                        && Character.isLowSurrogate(source.charAt(index + 1));
                if (!paired) {
                    refuse("an unpaired surrogate");
                    return;
                }
                emit(source.substring(index, index + 2));
                index += 2;
                atomEmitted();
                refuseQuantifiedPair();
            } else {
                emit(current);
                index++;
                atomEmitted();
            }
        }

        private void refuseQuantifiedPair() {
            if (isQuantifierAt(index)) {
                refuse("a quantified supplementary character, whose quantifier takes"
                        + " the whole character only under the 'u' flag");
            }
        }

        /**
         * Accepts an atom that may match one code unit only when it is repeated
         * with '*' or '+', and never one that matches the segment separator.
         */
        private boolean requireEcmaRun(final String construct, final boolean matchesSeparator) {
            if (segmentMode && matchesSeparator) {
                refuse(construct + " in a catch-all segment, where it would match the '/' between segments");
                return false;
            }
            if (isUnboundedRunAt(index)) {
                codeUnitAtomSeen = true;
                return true;
            }
            refuse(construct + " not repeated with '*' or '+', which matches a"
                    + " supplementary character as one unit with the 'u' flag and as"
                    + " two without it");
            return false;
        }

        private boolean isUnboundedRunAt(final int at) {
            if (at >= source.length()) {
                return false;
            }
            char next = source.charAt(at);
            return next == '*' || next == '+'
                    || source.startsWith("{0,}", at)
                    || source.startsWith("{1,}", at);
        }

        /**
         * Reads a class in ECMA-262 syntax. Nothing is translated: the
         * escapes that differ are refused, the rest copied.
         */
        private void readEcmaCharacterClass() {
            int start = index;
            EcmaClass parsed = decodeEcmaClass();
            if (parsed == null) {
                return;
            } else if (touchesSurrogatesOrAbove(parsed.ranges)) {
                if (readLoneSurrogateClass(parsed)) {
                    emitAtom(source.substring(start, index));
                }
                return;
            }
            boolean separator = covers(parsed.ranges, '/') != parsed.negated;
            if (parsed.negated) {
                if (!requireEcmaRun("a negated character class", separator)) {
                    return;
                }
            } else if (segmentMode && separator) {
                refuse("a character class matching '/' in a catch-all segment, where it"
                        + " would match the '/' between segments");
                return;
            }
            emitAtom(source.substring(start, index));
        }

        /**
         * Accepts a class of lone surrogates: one of low surrogates only, or one
         * of high surrogates followed by an assertion that no low surrogate
         * comes next.
         */
        private boolean readLoneSurrogateClass(final EcmaClass parsed) {
            boolean high = within(parsed, 0xD800, 0xDBFF)
                    && source.startsWith(DANGLING_SURROGATES, index);
            if (!high && !within(parsed, 0xDC00, 0xDFFF)) {
                refuse("a character class naming a surrogate or supplementary character,"
                        + " which is two members without the 'u' flag and one with it");
                return false;
            }
            if (high) {
                index += DANGLING_SURROGATES.length();
                if (isQuantifierAt(index)) {
                    refuse("a quantified assertion");
                    return false;
                }
            }
            loneSurrogateSeen = true;
            return true;
        }

        /**
         * Reads a group that starts with a surrogate pair, as this class renders
         * a dot or class: the pair, optionally the above-BMP class, optionally one
         * class, then lone-surrogate classes.
         */
        private void readEcmaCodePointGroup() {
            int start = index;
            index += "(?:".length() + SURROGATE_PAIR.length();
            boolean aboveBmp = false;
            if (source.startsWith("|" + ABOVE_BMP, index)) {
                aboveBmp = true;
                index += 1 + ABOVE_BMP.length();
            }
            EcmaClass member = null;
            if (index < source.length() && source.charAt(index) == '|') {
                index++;
                if (index >= source.length() || source.charAt(index) != '[') {
                    refuse("a group mixing a surrogate pair with something other than one class,"
                            + " which matches differently with and without the 'u' flag");
                    return;
                }
                member = decodeEcmaClass();
                if (member == null) {
                    return;
                } else if (within(member, 0xD800, 0xDFFF)) {
                    if (!readLoneSurrogateClass(member)) {
                        return;
                    }
                    member = null;
                }
            }
            while (source.startsWith("|[", index)) {
                index++;
                EcmaClass lone = decodeEcmaClass();
                if (lone == null || !readLoneSurrogateClass(lone)) {
                    return;
                }
            }
            if (index >= source.length() || source.charAt(index) != ')') {
                refuse("a group mixing a surrogate pair with something other than one class,"
                        + " which matches differently with and without the 'u' flag");
                return;
            }
            index++;
            boolean exact;
            if (member == null) {
                exact = aboveBmp;
            } else if (member.negated) {
                exact = coversRange(member.ranges, 0xD800, 0xDFFF) && !touchesAbove(member.ranges);
            } else {
                exact = aboveBmp && !touchesSurrogatesOrAbove(member.ranges);
            }
            if (!exact) {
                refuse("a group of a surrogate pair and a class that covers supplementary characters"
                        + " in one mode only");
                return;
            } else if (segmentMode && member != null && covers(member.ranges, '/') != member.negated) {
                refuse("a character class matching '/' in a catch-all segment, where it"
                        + " would match the '/' between segments");
                return;
            }
            emitAtom(source.substring(start, index));
        }

        private boolean touchesAbove(final List<int[]> ranges) {
            for (int[] range : ranges) {
                if (range[1] > 0xFFFF) {
                    return true;
                }
            }
            return false;
        }

        /** The surrogates, as offsets from 0xD800, that are not in {@code surrogates}. */
        private BitSet complementSurrogates(final BitSet surrogates) {
            BitSet rest = (BitSet) surrogates.clone();
            rest.flip(0, 0x800);
            return rest;
        }

        private String loneSurrogateBranches(final BitSet lone) {
            StringBuilder branches = new StringBuilder();
            String high = renderSurrogates(lone, 0x000, 0x400);
            if (!high.isEmpty()) {
                branches.append("|[").append(high).append(']').append(DANGLING_SURROGATES);
            }
            String low = renderSurrogates(lone, 0x400, 0x800);
            if (!low.isEmpty()) {
                branches.append("|[").append(low).append(']');
            }
            return branches.toString();
        }

        /** Renders the set surrogates of [{@code from}, {@code to}) as one bracket body. */
        private String renderSurrogates(final BitSet lone, final int from, final int to) {
            StringBuilder rendered = new StringBuilder();
            int lo = lone.nextSetBit(from);
            while (lo >= 0 && lo < to) {
                int hi = Math.min(lone.nextClearBit(lo), to);
                rendered.append(renderRange(0xD800 + lo, 0xD800 + hi - 1));
                lo = lone.nextSetBit(hi);
            }
            return rendered.toString();
        }

        /** True when a range reaches the surrogate block or beyond the BMP. */
        private boolean touchesSurrogatesOrAbove(final List<int[]> ranges) {
            for (int[] range : ranges) {
                if (range[1] > 0xFFFF || range[0] <= 0xDFFF && range[1] >= 0xD800) {
                    return true;
                }
            }
            return false;
        }

        /** True iff the class is non-negated, non-empty and lies inside [{@code lo}, {@code hi}]. */
        private boolean within(final EcmaClass parsed, final int lo, final int hi) {
            if (parsed.negated || parsed.ranges.isEmpty()) {
                return false;
            }
            for (int[] range : parsed.ranges) {
                if (range[0] < lo || range[1] > hi) {
                    return false;
                }
            }
            return true;
        }

        private List<int[]> ranges(final List<Member> members) {
            List<int[]> collected = new ArrayList<>();
            for (Member member : members) {
                java.util.Collections.addAll(collected, member.ranges);
            }
            return collected;
        }

        /** Reads an ECMA-262 class into ranges without rendering it. */
        private EcmaClass decodeEcmaClass() {
            EcmaClass parsed = new EcmaClass();
            index++; // the '['
            if (index < source.length() && source.charAt(index) == '^') {
                parsed.negated = true;
                index++;
            }
            while (true) {
                if (index >= source.length()) {
                    refuse("an unterminated character class");
                    return null;
                }
                char current = source.charAt(index);
                if (current == ']') {
                    index++;
                    return parsed;
                } else if (current == '[') {
                    refuse("a nested character class");
                    return null;
                } else if (current == '&' && index + 1 < source.length()
                        && source.charAt(index + 1) == '&') {
                    refuse("a character class intersection '&&'");
                    return null;
                }
                Item low = readEcmaClassAtom();
                if (low == null) {
                    return null;
                } else if (isRangeDashAt(index)) {
                    index++;
                    Item high = readEcmaClassAtom();
                    if (high == null) {
                        return null;
                    } else if (!low.isSingle() || !high.isSingle()) {
                        refuse("a character range with a class escape at one end, which the"
                                + " 'u' flag rejects");
                        return null;
                    } else if (high.code < low.code) {
                        refuse("an inverted character range");
                        return null;
                    }
                    parsed.ranges.add(new int[] { low.code, high.code });
                } else if (low.isSingle()) {
                    parsed.ranges.add(new int[] { low.code, low.code });
                } else {
                    java.util.Collections.addAll(parsed.ranges, low.ranges);
                }
            }
        }

        /** Reads one ECMA-262 class atom, refusing what would not match the same way everywhere. */
        private Item readEcmaClassAtom() {
            char current = source.charAt(index);
            if (current != '\\') {
                int code = source.codePointAt(index);
                index += Character.charCount(code);
                return Item.single(code, false, null);
            }
            index++;
            if (index >= source.length()) {
                refuse("a trailing backslash");
                return null;
            }
            char escaped = source.charAt(index);
            switch (escaped) {
                case 'd':
                    index++;
                    return Item.set(DIGIT, null, false);
                case 'w':
                    index++;
                    return Item.set(WORD, null, false);
                case 's':
                    index++;
                    return Item.set(ECMA_SPACE, null, false);
                case 'D':
                case 'W':
                case 'S':
                    refuse("'\\" + escaped + "' inside a character class, which matches"
                            + " a supplementary character as one member with the 'u' flag"
                            + " and as two without it");
                    return null;
                case 'n':
                    index++;
                    return Item.single('\n', true, null);
                case 't':
                    index++;
                    return Item.single('\t', true, null);
                case 'r':
                    index++;
                    return Item.single('\r', true, null);
                case 'f':
                    index++;
                    return Item.single('\f', true, null);
                case 'v':
                    index++;
                    return Item.single(11, true, null);
                case 'c':
                    if (index + 1 < source.length() && isAsciiLetter(source.charAt(index + 1))) {
                        index += 2;
                        return Item.single(source.charAt(index - 1) % 32, true, null);
                    }
                    refuse("a malformed '\\c' escape");
                    return null;
                case 'x':
                case 'u':
                    return readEcmaHexEscape();
                case 'b':
                case 'B':
                case 'k':
                    refuse("'\\" + escaped + "' inside a character class");
                    return null;
                default:
                    if ("^$\\.*+?()[]{}|/".indexOf(escaped) >= 0
                            || escaped == '-') {
                        index++;
                        return Item.single(escaped, true, null);
                    }
                    refuse(identityEscapeRefusal(escaped));
                    return null;
            }
        }

        private Item readEcmaHexEscape() {
            char kind = source.charAt(index);
            if (source.startsWith("x{", index) || source.startsWith("u{", index)) {
                refuse("'\\" + kind + "{\u2026}', which ECMA-262 reads only under the 'u' flag");
                return null;
            } else if (!consumeHex(kind == 'x' ? 2 : 4)) {
                return null;
            }
            int code = Integer.parseInt(source.substring(
                    index - (kind == 'x' ? 2 : 4), index), 16);
            if (kind == 'u' && Character.isHighSurrogate((char) code)
                    && source.startsWith("\\u", index)
                    && isHex(source, index + 2, 4)) {
                char low = (char) Integer.parseInt(source.substring(index + 2, index + 6), 16);
                if (Character.isLowSurrogate(low)) {
                    index += 6;
                    return Item.single(Character.toCodePoint((char) code, low), true, null);
                }
            }
            return Item.single(code, true, null);
        }

        private static String identityEscapeRefusal(final char escaped) {
            return "the escape '\\" + escaped + "', which the 'u' flag rejects";
        }

        /** Reads an escape in ECMA-262 syntax, copying it when it reads the same everywhere. */
        private void readEcmaEscape() {
            int start = index;
            index++; // the backslash
            if (index >= source.length()) {
                refuse("a trailing backslash");
                return;
            }
            char escaped = source.charAt(index);
            switch (escaped) {
                case 'D':
                case 'W':
                case 'S':
                    index++;
                    if (requireEcmaRun("'\\" + escaped + "'", true)) {
                        emitAtom(source.substring(start, index));
                    }
                    return;
                case 'd':
                case 'w':
                case 's':
                case 'n':
                case 't':
                case 'r':
                case 'f':
                case 'v':
                    index++; // copied
                    emitAtom(source.substring(start, index));
                    return;
                case 'b':
                case 'B':
                    index++;
                    emit(source.substring(start, index));
                    current().containsAssertion = true;
                    assertionEmitted();
                    if (groupDepth() == 0) {
                        markTopLevelToken(false, false);
                    }
                    return;
                case 'x':
                case 'u':
                    readEcmaHexAtom(start);
                    return;
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    int number = 0;
                    while (index < source.length() && isDigit(source.charAt(index))) {
                        number = Math.min(number * 10 + (source.charAt(index) - '0'), Integer.MAX_VALUE / 10);
                        index++;
                    }
                    largestNumericReference = Math.max(largestNumericReference, number);
                    hasBackreference = true;
                    emitAtom(source.substring(start, index));
                    return;
                case 'k':
                    readEcmaNamedBackreference(start);
                    return;
                case 'c':
                    if (index + 1 < source.length() && isAsciiLetter(source.charAt(index + 1))) {
                        index += 2;
                        emitAtom(source.substring(start, index));
                        return;
                    }
                    refuse("a malformed '\\c' escape");
                    return;
                case 'p':
                case 'P':
                    refuse("'\\" + escaped + "{\u2026}', which ECMA-262 reads only under the 'u' flag"
                            + " a JSON Schema pattern cannot supply");
                    return;
                case 'Q':
                case 'A':
                case 'z':
                    refuse("'\\" + escaped + "', which ECMA-262 does not define");
                    return;
                default:
                    if (!isWordCharacter(escaped) && SYNTAX_CHARACTERS.indexOf(escaped) >= 0) {
                        if (segmentMode && escaped == '/') {
                            refuse("a '/' in a catch-all segment, which never contains one");
                            return;
                        }
                        index++;
                        emitAtom(source.substring(start, index));
                    } else {
                        refuse(isWordCharacter(escaped) ? "'\\" + escaped + "'"
                                : identityEscapeRefusal(escaped));
                    }
                    return;
            }
        }

        private void readEcmaHexAtom(final int start) {
            Item item = readEcmaHexEscape();
            if (item == null) {
                return;
            } else if (item.code >= 0xD800 && item.code <= 0xDFFF) {
                refuse("an unpaired surrogate escape");
                return;
            } else if (segmentMode && item.code == '/') {
                refuse("a '/' in a catch-all segment, which never contains one");
                return;
            }
            emitAtom(source.substring(start, index));
            if (item.code > 0xFFFF) {
                refuseQuantifiedPair();
            }
        }

        private void readEcmaNamedBackreference(final int start) {
            int close = source.indexOf('>', index);
            boolean named = index + 1 < source.length() && source.charAt(index + 1) == '<'
                    && close >= 0 && isGroupName(source.substring(index + 2, close));
            if (!named) {
                refuse("a malformed '\\k' backreference");
                return;
            }
            // checked against the declared names once the whole pattern is read
            namedReferences.add(source.substring(index + 2, close));
            hasBackreference = true;
            index = close + 1;
            emitAtom(source.substring(start, index));
        }

        private boolean consumeHex(final int digits) {
            char kind = source.charAt(index);
            if (!isHex(source, index + 1, digits)) {
                refuse("a malformed '\\" + kind + "' escape");
                return false;
            }
            index += 1 + digits;
            return true;
        }

        private void emit(final char text) {
            separateFromReference(text);
            branch.text.append(text);
        }

        private void emit(final String text) {
            if (!text.isEmpty()) {
                separateFromReference(text.charAt(0));
            }
            branch.text.append(text);
        }

        /**
         * A digit emitted right after a numeric backreference would extend its
         * number, so an empty group separates the two.
         */
        private void separateFromReference(final char next) {
            if (numericReferenceJustEmitted) {
                numericReferenceJustEmitted = false;
                if (isDigit(next)) {
                    branch.text.append("(?:)");
                }
            }
        }

        private void emitAtom(final String text) {
            emit(text);
            atomEmitted();
        }

        private void atomEmitted() {
            quantifiable = true;
            justClosed = null;
            linebreakJustEmitted = false;
            if (groupDepth() == 0) {
                markTopLevelToken(false, false);
            }
        }

        private void assertionEmitted() {
            quantifiable = false;
            justClosed = null;
            linebreakJustEmitted = false;
        }

        private void markTopLevelToken(final boolean caret, final boolean dollar) {
            if (branch.topLevelTokens == 0 && caret) {
                branch.firstIsCaret = true;
            }
            branch.topLevelTokens++;
            branch.lastIsDollar = dollar;
        }

        /**
         * Returns the pattern with every top-level branch anchored at both
         * ends, reusing an anchor the branch already has.
         */
        private String anchored() {
            StringBuilder assembled = new StringBuilder();
            for (int i = 0; i < branches.size(); i++) {
                if (i > 0) {
                    assembled.append('|');
                }
                Branch current = branches.get(i);
                if (!current.firstIsCaret) {
                    assembled.append('^');
                }
                assembled.append(current.text);
                if (!current.lastIsDollar) {
                    assembled.append('$');
                }
            }
            return assembled.toString();
        }

        /** The branches, stripped of their anchors, repeated over a '/'-separated run. */
        private String repeatedSegments(final int maxSegments) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < branches.size(); i++) {
                if (i > 0) {
                    body.append('|');
                }
                body.append(unanchored(branches.get(i)));
            }
            String segment = "(?:" + body + ")";
            StringBuilder assembled = new StringBuilder();
            assembled.append('^').append(segment);
            if (maxSegments > 1) {
                assembled.append("(?:/").append(segment).append("){0,")
                        .append(maxSegments - 1).append('}');
            }
            assembled.append('$');
            return assembled.toString();
        }

        private static String unanchored(final Branch branch) {
            String text = branch.text.toString();
            int from = branch.firstIsCaret ? 1 : 0;
            int to = branch.lastIsDollar ? text.length() - 1 : text.length();
            return from <= to ? text.substring(from, to) : "";
        }

        private void refuse(final String construct) {
            if (unsupported == null) {
                unsupported = construct;
            }
        }

        private boolean isQuantifierAt(final int at) {
            if (at >= source.length()) {
                return false;
            }
            char current = source.charAt(at);
            return current == '*' || current == '+' || current == '?' || current == '{';
        }
    }

    /**
     * One member of a character class, carrying the rendering to emit and the
     * code points it matches.
     */
    private static final class Member {
        private final String text;
        private final int[][] ranges;

        Member(final String text, final int[][] ranges) {
            this.text = text;
            this.ranges = ranges;
        }
    }

    /** An ECMA-262 character class read as ranges. */
    private static final class EcmaClass {
        private final List<int[]> ranges = new ArrayList<>();
        private boolean negated;
    }

    /**
     * A character class in progress: {@code members} render under one '[',
     * {@code negatedParts} are negated operands whose complements it also matches.
     */
    private static final class CharClass {
        private final List<Member> members = new ArrayList<>();
        private final List<List<Member>> negatedParts = new ArrayList<>();
        private final List<Integer> supplementary = new ArrayList<>();
        private boolean allSupplementary;
        private boolean negatedSimple;
        // surrogates, as offsets from 0xD800, matched on their own
        private final BitSet loneSurrogates = new BitSet(0x800);

        /** @return true when the class matches every character above the BMP */
        boolean coversSupplementary() {
            return allSupplementary || !negatedParts.isEmpty();
        }
    }

    /** An open or closed group, and what it contains. */
    private static final class Frame {
        private enum FrameKind { ROOT, CAPTURE, GROUP, LOOKAHEAD, NEGATIVE_LOOKAHEAD,
            LOOKBEHIND, NEGATIVE_LOOKBEHIND }

        private final FrameKind kind;
        private final Frame parent;
        // the parent's alternative this group opened in
        private final int alternativeInParent;
        private int alternatives = 1;
        private boolean optional; // quantified with a minimum of zero
        private boolean closed;
        private boolean caseInsensitive;
        private boolean dotAll;
        private boolean containsLinebreak;
        private boolean containsAssertion;
        // an end anchor inside that the rest of the pattern must not follow
        private boolean dollarPending;

        Frame(final FrameKind kind, final Frame parent) {
            this.kind = kind;
            this.parent = parent;
            this.alternativeInParent = parent == null ? 0 : parent.alternatives - 1;
            this.caseInsensitive = parent != null && parent.caseInsensitive;
            this.dotAll = parent != null && parent.dotAll;
        }

        boolean isQuantifiable() {
            return kind == FrameKind.CAPTURE || kind == FrameKind.GROUP;
        }

        boolean isLookbehind() {
            return kind == FrameKind.LOOKBEHIND || kind == FrameKind.NEGATIVE_LOOKBEHIND;
        }

        boolean isNegative() {
            return kind == FrameKind.NEGATIVE_LOOKAHEAD || kind == FrameKind.NEGATIVE_LOOKBEHIND;
        }
    }

    /** A top-level alternative in progress, and whether it begins or ends with an anchor. */
    private static final class Branch {
        private final StringBuilder text = new StringBuilder();
        private int topLevelTokens;
        private boolean firstIsCaret;
        private boolean lastIsDollar;
    }

    /** The POSIX classes of java.util.regex and the ranges they match. */
    private static final Map<String, int[][]> POSIX_CLASSES;
    static {
        Map<String, int[][]> posix = new LinkedHashMap<String, int[][]>();
        posix.put("Lower", new int[][] { { 'a', 'z' } });
        posix.put("Upper", new int[][] { { 'A', 'Z' } });
        posix.put("ASCII", new int[][] { { 0, 0x7F } });
        posix.put("Alpha", new int[][] { { 'a', 'z' }, { 'A', 'Z' } });
        posix.put("Digit", DIGIT);
        posix.put("Alnum", new int[][] { { 'a', 'z' }, { 'A', 'Z' }, { '0', '9' } });
        posix.put("Punct", new int[][] { { '!', '/' }, { ':', '@' }, { '[', '`' }, { '{', '~' } });
        posix.put("Graph", new int[][] { { '!', '~' } });
        posix.put("Print", new int[][] { { ' ', '~' } });
        posix.put("Blank", new int[][] { { ' ', ' ' }, { '\t', '\t' } });
        posix.put("Cntrl", new int[][] { { 0, 0x1F }, { 0x7F, 0x7F } });
        posix.put("XDigit", new int[][] { { '0', '9' }, { 'a', 'f' }, { 'A', 'F' } });
        posix.put("Space", JAVA_SPACE);
        POSIX_CLASSES = Collections.unmodifiableMap(posix);
    }
    /** The Unicode blocks that are supported, mapped to their code ranges. */
    private static final Map<String, int[][]> UNICODE_BLOCKS;
    static {
        Map<String, int[][]> blocks = new LinkedHashMap<String, int[][]>();
        blocks.put("InBasicLatin", new int[][] { { 0, 0x7F } });
        UNICODE_BLOCKS = Collections.unmodifiableMap(blocks);
    }

    private static Member generic(final int lo, final int hi) {
        return new Member(renderRange(lo, hi), new int[][] { { lo, hi } });
    }

    private static boolean covers(final int[][] ranges, final int code) {
        for (int[] range : ranges) {
            if (range[0] <= code && code <= range[1]) {
                return true;
            }
        }
        return false;
    }

    private static boolean covers(final List<int[]> ranges, final int code) {
        return covers(ranges.toArray(new int[0][]), code);
    }

    /** True when the ranges together cover every code of [{@code lo}, {@code hi}]. */
    private static boolean coversRange(final List<int[]> ranges, final int lo, final int hi) {
        List<int[]> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparingInt(range -> range[0]));
        int next = lo;
        for (int[] range : sorted) {
            if (range[0] > next) {
                break;
            }
            next = Math.max(next, range[1] + 1);
        }
        return next > hi;
    }

    /** The surrogates, as offsets from 0xD800, that the ranges cover. */
    private static BitSet surrogatesIn(final int[][] ranges) {
        BitSet surrogates = new BitSet(0x800);
        if (ranges == null) {
            return surrogates;
        }
        for (int[] range : ranges) {
            int lo = Math.max(range[0], 0xD800);
            int hi = Math.min(range[1], 0xDFFF);
            if (lo <= hi) {
                surrogates.set(lo - 0xD800, hi - 0xD800 + 1);
            }
        }
        return surrogates;
    }

    /** The BMP ranges outside {@code ranges}, leaving out the surrogate block. */
    private static List<int[]> complement(final List<int[]> ranges) {
        List<int[]> sorted = new ArrayList<>(ranges);
        sorted.sort(Comparator.comparingInt(range -> range[0]));
        List<int[]> gaps = new ArrayList<>();
        int next = 0;
        for (int[] range : sorted) {
            if (range[0] > next) {
                gaps.add(new int[] { next, range[0] - 1 });
            }
            next = Math.max(next, range[1] + 1);
        }
        if (next <= 0xFFFF) {
            gaps.add(new int[] { next, 0xFFFF });
        }
        List<int[]> result = new ArrayList<>();
        for (int[] gap : gaps) {
            if (gap[1] >= 0xD800 && gap[0] <= 0xDFFF) {
                if (gap[0] < 0xD800) {
                    result.add(new int[] { gap[0], 0xD7FF });
                }
                if (gap[1] > 0xDFFF) {
                    result.add(new int[] { 0xE000, gap[1] });
                }
            } else {
                result.add(gap);
            }
        }
        return result;
    }

    private static String joinMembers(final List<Member> members, final boolean closesClass) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < members.size(); i++) {
            String text = members.get(i).text;
            if (closesClass && i == members.size() - 1 && "\\-".equals(text)) {
                joined.append('-');
            } else if (text.startsWith("&") && joined.length() > 0 && joined.charAt(joined.length() - 1) == '&') {
                // two adjacent '&' would read as an intersection in Java
                joined.append("\\x26").append(text, 1, text.length());
            } else {
                joined.append(text);
            }
        }
        return joined.toString();
    }

    private static String renderRanges(final int[][] ranges) {
        StringBuilder rendered = new StringBuilder();
        for (int[] range : ranges) {
            rendered.append(renderRange(range[0], range[1]));
        }
        return rendered.toString();
    }

    private static String renderRange(final int lo, final int hi) {
        String low = renderCode(lo, true, true, null);
        return lo == hi ? low : low + "-" + renderCode(hi, true, true, null);
    }

    private static String renderCode(final int code, final boolean escaped, final boolean inClass,
                                     final String hexText) {
        if (hexText != null) {
            return hexText;
        }
        switch (code) {
            case '\t':
                return "\\t";
            case '\n':
                return "\\n";
            case '\f':
                return "\\f";
            case '\r':
                return "\\r";
            default:
                break;
        }
        if (code < 0x20 || code == 0x7F) {
            return hex2(code);
        }
        if (code < 0x80) {
            char character = (char) code;
            boolean syntax = SYNTAX_CHARACTERS.indexOf(character) >= 0;
            if (inClass) {
                boolean special = character == '\\' || character == ']' || character == '['
                        || character == '^' || character == '-';
                return !special && (!escaped || !syntax) ? String.valueOf(character) : "\\" + character;
            }
            return syntax && (escaped || character != '/') ? "\\" + character : String.valueOf(character);
        }
        if (!escaped) {
            return String.valueOf((char) code);
        }
        return code <= 0xFF ? hex2(code) : hex4(code);
    }

    private static String hex2(final int code) {
        String digits = Integer.toHexString(code).toUpperCase();
        return "\\x" + (digits.length() < 2 ? "0" : "") + digits;
    }

    private static String hex4(final int code) {
        StringBuilder digits = new StringBuilder(Integer.toHexString(code).toUpperCase());
        while (digits.length() < 4) {
            digits.insert(0, '0');
        }
        return "\\u" + digits;
    }

    private static String utf16(final int code) {
        char[] units = Character.toChars(code);
        return hex4(units[0]) + hex4(units[1]);
    }

    private static int asciiCaseCounterpart(final int code) {
        if (code >= 'a' && code <= 'z') {
            return code - 32;
        }
        if (code >= 'A' && code <= 'Z') {
            return code + 32;
        }
        return -1;
    }

    private static boolean isBoundedQuantifierBody(final String body) {
        if (body.isEmpty()) {
            return false;
        }
        int comma = body.indexOf(',');
        String low = comma < 0 ? body : body.substring(0, comma);
        String high = comma < 0 ? "" : body.substring(comma + 1);
        return isDigits(low) && (comma < 0 || high.isEmpty() || isDigits(high));
    }

    /** Parses a bound, saturating at {@link Long#MAX_VALUE} once it exceeds the int range. */
    private static long parseBound(final String digits) {
        long value = 0L;
        for (int i = 0; i < digits.length(); i++) {
            value = value * 10L + (digits.charAt(i) - '0');
            if (value > Integer.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
        }
        return value;
    }

    private static boolean isDigits(final String text) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isGroupName(final String name) {
        if (name.isEmpty() || !isAsciiLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!isWordCharacter(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isJavaGroupName(final String name) {
        if (name.isEmpty() || !isAsciiLetter(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!isAsciiLetter(name.charAt(i)) && !isDigit(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isHex(final String text, final int from, final int count) {
        if (from + count > text.length()) {
            return false;
        }
        for (int i = from; i < from + count; i++) {
            char current = text.charAt(i);
            boolean hex = isDigit(current) || current >= 'a' && current <= 'f' || current >= 'A' && current <= 'F';
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDigit(final char current) {
        return current >= '0' && current <= '9';
    }

    private static boolean isOctal(final char current) {
        return current >= '0' && current <= '7';
    }

    private static boolean isAsciiLetter(final char current) {
        return current >= 'a' && current <= 'z' || current >= 'A' && current <= 'Z';
    }

    private static boolean isWordCharacter(final char current) {
        return isAsciiLetter(current) || isDigit(current) || current == '_';
    }
}
