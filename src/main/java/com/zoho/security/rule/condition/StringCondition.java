/*
 * Implements the string comparison conditions used in rules. newInstance asks the schema for the
 * operator, the ignore-case flag and the reference value, then builds one concrete class per
 * operator and case mode. Each condition stores its reference as a string, a set of strings or a
 * compiled Pattern, and evaluate unwraps the StringDefinition input and passes it to doCompare.
 * Shared bases supply the operator, expose the reference in getData and toString, and, for
 * equality and set membership, delegate isAllMatch to the checker. The regex variants match
 * through a timed matcher bounded by a timeout and an iteration limit and wrap any failure in a
 * ConditionEvaluationException.
 */
package com.zoho.security.rule.condition;

import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.StringDefinition;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.error.ConditionEvaluationErrorCode;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;
import com.zoho.security.rule.condition.schema.AllMatchChecker;
import com.zoho.security.rule.condition.schema.StringConditionSchema;
import com.zoho.security.rule.error.RuleErrorCode;
import com.zoho.security.rule.error.RuleException;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.wrapper.TimedPatternMatcherFactory;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class StringCondition extends CompareCondition<StringDefinition> {

  /**
   * The seven operators that newInstance builds a class for.
   */
  public final static EnumSet<Operator> OPERATORS = EnumSet.of(
          Operator.EQUAL_TO,
          Operator.IN,
          Operator.CONTAINS,
          Operator.STARTS_WITH,
          Operator.ENDS_WITH,
          Operator.REGEX_FIND,
          Operator.REGEX_MATCH
  );

  protected StringCondition(StringConditionSchema stringSchema) {
    super(stringSchema);
  }

  @Override
  public TypeDefinition.TYPE getInputType() {
    return TypeDefinition.TYPE.STRING;
  }

  @Override
  public boolean evaluate(StringDefinition inputDef) throws ConditionEvaluationException {
    // The raw string value goes straight to doCompare; EqualTo returns false for a null value,
    // while StartsWith, EndsWith and Contains call methods on the value itself.
    return doCompare(inputDef.getStringValue());
  }

  /**
   * Compares one input against the subclass's reference; only the regex variants throw.
   */
  protected abstract boolean doCompare(String input) throws ConditionEvaluationException;

  /**
   * Added to toString by every ignore-case variant, so "X" becomes "X with ignore_case".
   */
  private static String appendIgnoreCase(String str) {
    return str + " with ignore_case";
  }

  /**
   * Example: base "C", 200 and 10000 give "C timeout=200ms itrLimit=10000".
   */
  private static String appendBudget(String base, long timeoutInMillis, long maxIterationLimit) {
    return base + " timeout=" + timeoutInMillis + "ms itrLimit=" + maxIterationLimit;
  }

  /**
   * Holds the reference for all operator variants; a Set or Pattern reference is rendered through
   * its own toString in getData and toString.
   */
  private static abstract class StringReferenceCondition<R> extends StringCondition {
    protected final R reference;

    private StringReferenceCondition(StringConditionSchema stringSchema, R reference) {
      super(stringSchema);
      this.reference = reference;
    }

    @Override
    public DataFormat<?> getData(FormatFactory formatter) {
      DataFormat<?> data = super.getData(formatter);
      // Exposes the reference under the key REFERENCE alongside the data produced by the
      // superclass.
      data.put("REFERENCE", reference.toString());
      return data;
    }

    @Override
    public String toString() {
      return super.toString() + " \"" + reference + "\"";
    }
  }

  /**
   * Equality base; isAllMatch passes the reference string to the checker, a delegation that among
   * these classes only the equality and In bases provide.
   */
  public static abstract class AbstractEqualToCondition extends StringReferenceCondition<String> {
    private AbstractEqualToCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean isAllMatch(AllMatchChecker allMatchChecker) {
      return allMatchChecker.isAllMatch(reference);
    }

    @Override
    public Operator getOperator() {
      return Operator.EQUAL_TO;
    }
  }

  public static class EqualToCondition extends AbstractEqualToCondition {
    EqualToCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      return reference.equals(input);
    }
  }

  public static class EqualToIgnoreCaseCondition extends AbstractEqualToCondition {
    EqualToIgnoreCaseCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      // String.equalsIgnoreCase also returns false for a null input.
      return reference.equalsIgnoreCase(input);
    }

    @Override
    public String toString() {
      return appendIgnoreCase(super.toString());
    }
  }

  private static abstract class AbstractInCondition extends StringReferenceCondition<Set<String>> {
    private AbstractInCondition(StringConditionSchema stringSchema, Set<String> referenceString) {
      super(stringSchema, referenceString);
    }

    /**
     * Read-only view of the reference set, so callers cannot alter the set through it.
     */
    public Set<String> getReferences() {
      return Collections.unmodifiableSet(reference);
    }

    @Override
    protected boolean isAllMatch(AllMatchChecker allMatchChecker) {
      return allMatchChecker.isAllMatch(reference);
    }

    @Override
    public Operator getOperator() {
      return Operator.IN;
    }
  }

  public static class InCondition extends AbstractInCondition {
    InCondition(StringConditionSchema stringSchema, Set<String> referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      // Exact, case-sensitive membership of the whole input in the set.
      return reference.contains(input);
    }
  }

  public static class InIgnoreCaseCondition extends AbstractInCondition {
    InIgnoreCaseCondition(StringConditionSchema stringSchema, Set<String> referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      // Case-insensitive membership is left to StringUtil.ignoreCaseContains, called with the set
      // first and then the input.
      return StringUtil.ignoreCaseContains(reference, input);
    }

    @Override
    public String toString() {
      return appendIgnoreCase(super.toString());
    }
  }

  public static abstract class AbstractStartsWithCondition extends StringReferenceCondition<String> {
    private AbstractStartsWithCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    public Operator getOperator() {
      return Operator.STARTS_WITH;
    }
  }

  public static class StartsWithCondition extends AbstractStartsWithCondition {
    StartsWithCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      return input.startsWith(reference);
    }
  }

  public static class StartsWithIgnoreCaseCondition extends AbstractStartsWithCondition {
    StartsWithIgnoreCaseCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      return input.regionMatches(true, 0, reference, 0, reference.length());
    }

    @Override
    public String toString() {
      return appendIgnoreCase(super.toString());
    }
  }

  public static abstract class AbstractEndsWithCondition extends StringReferenceCondition<String> {
    private AbstractEndsWithCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    public Operator getOperator() {
      return Operator.ENDS_WITH;
    }
  }

  public static class EndsWithCondition extends AbstractEndsWithCondition {
    EndsWithCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      return input.endsWith(reference);
    }
  }

  public static class EndsWithIgnoreCaseCondition extends AbstractEndsWithCondition {
    EndsWithIgnoreCaseCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      // Compares the input's last reference.length() characters; for example, "Host.EXAMPLE.com"
      // (16 chars) against "example.com" (11) starts at offset 5 and matches. A shorter input
      // gives a negative offset, for which regionMatches returns false.
      return input.regionMatches(true, input.length() - reference.length(), reference, 0, reference.length());
    }

    @Override
    public String toString() {
      return appendIgnoreCase(super.toString());
    }
  }

  public static abstract class AbstractContainsCondition extends StringReferenceCondition<String> {
    private AbstractContainsCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    public Operator getOperator() {
      return Operator.CONTAINS;
    }
  }

  public static class ContainsCondition extends AbstractContainsCondition {
    ContainsCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      return input.contains(reference);
    }
  }

  public static class ContainsIgnoreCaseCondition extends AbstractContainsCondition {
    ContainsIgnoreCaseCondition(StringConditionSchema stringSchema, String referenceString) {
      super(stringSchema, referenceString);
    }

    @Override
    protected boolean doCompare(String input) {
      // The argument order here is input and then reference, the reverse of the set-and-input
      // order used by InIgnoreCaseCondition.
      return StringUtil.containsIgnoreCase(input, reference);
    }

    @Override
    public String toString() {
      return appendIgnoreCase(super.toString());
    }
  }

  /**
   * Whole-input regex condition; the timeout and iteration limit are passed to every match and
   * appear in toString.
   */
  public static class RegexMatchCondition extends StringReferenceCondition<Pattern> {

    private final long timeoutInMillis;
    private final long maxIterationLimit;

    RegexMatchCondition(StringConditionSchema stringSchema, Pattern pattern, long timeoutInMillis, long maxIterationLimit) {
      super(stringSchema, pattern);
      this.timeoutInMillis = timeoutInMillis;
      this.maxIterationLimit = maxIterationLimit;
    }

    @Override
    public String toString() {
      return appendBudget(super.toString(), timeoutInMillis, maxIterationLimit);
    }

    @Override
    public Operator getOperator() {
      return Operator.REGEX_MATCH;
    }

    @Override
    protected boolean doCompare(String input) throws ConditionEvaluationException {
      try {
        // matches() requires the entire input to match. Any exception from building or running the
        // timed matcher becomes COMPARE_FAILED with this condition attached.
        return TimedPatternMatcherFactory.matcher(reference, input, timeoutInMillis, maxIterationLimit).matches();
      } catch (Exception e) {
        throw new ConditionEvaluationException(ConditionEvaluationErrorCode.COMPARE_FAILED, e.getMessage(), e, this);
      }
    }
  }

  public static class RegexMatchIgnoreCaseCondition extends RegexMatchCondition {
    RegexMatchIgnoreCaseCondition(StringConditionSchema stringSchema, Pattern pattern, long timeoutInMillis, long maxIterationLimit) throws RuleException {
      // The pattern is recompiled from its source text with CASE_INSENSITIVE only, so any flags on
      // the configured Pattern are not carried over.
      super(stringSchema, compilePatternIgnoreCase(pattern), timeoutInMillis, maxIterationLimit);
    }

    @Override
    public String toString() {
      return appendIgnoreCase(super.toString());
    }
  }

  public static class RegexFindCondition extends StringReferenceCondition<Pattern> {

    private final long timeoutInMillis;
    private final long maxIterationLimit;

    RegexFindCondition(StringConditionSchema stringSchema, Pattern pattern, long timeoutInMillis, long maxIterationLimit) {
      super(stringSchema, pattern);
      this.timeoutInMillis = timeoutInMillis;
      this.maxIterationLimit = maxIterationLimit;
    }

    @Override
    public Operator getOperator() {
      return Operator.REGEX_FIND;
    }

    @Override
    public String toString() {
      return appendBudget(super.toString(), timeoutInMillis, maxIterationLimit);
    }

    protected boolean doCompare(String input) throws ConditionEvaluationException {
      try {
        // find() succeeds when any substring matches; for example, pattern "ab" is found in
        // "xaby", though matches() would fail on it.
        return TimedPatternMatcherFactory.matcher(reference, input, timeoutInMillis, maxIterationLimit).find();
      } catch (Exception e) {
        throw new ConditionEvaluationException(ConditionEvaluationErrorCode.COMPARE_FAILED, e.getMessage(), e, this);
      }
    }
  }

  public static class RegexFindIgnoreCaseCondition extends RegexFindCondition {
    RegexFindIgnoreCaseCondition(StringConditionSchema stringSchema, Pattern pattern, long timeoutInMillis, long maxIterationLimit) throws RuleException {
      // Recompiled case-insensitively, so a syntax error surfaces as a RuleException during
      // construction.
      super(stringSchema, compilePatternIgnoreCase(pattern), timeoutInMillis, maxIterationLimit);
    }

    @Override
    public String toString() {
      return appendIgnoreCase(super.toString());
    }
  }

  /**
   * Rebuilds the pattern from pattern() with only CASE_INSENSITIVE, and turns a
   * PatternSyntaxException into INVALID_STRING_CONDITION with the pattern text in the message.
   */
  private static Pattern compilePatternIgnoreCase(Pattern pattern) throws RuleException {
    try {
      return Pattern.compile(pattern.pattern(), Pattern.CASE_INSENSITIVE);
    } catch (PatternSyntaxException e) {
      throw new RuleException(RuleErrorCode.INVALID_STRING_CONDITION, "Invalid regex pattern. Regex Pattern: " + pattern);
    }
  }

  /**
   * Each operator reads its reference through its own schema getter: a single string for equality,
   * a set for IN, and a partial string for starts, ends and contains. The regex operators read a
   * Pattern plus a timeout and an iteration limit.
   */
  static StringCondition newInstance(StringConditionSchema stringSchema, DataFormat<?> data) throws ConfigValidationException, RuleException {
    Operator operator = stringSchema.getValidOperator(data);
    if (operator != null) {
      // The ignore-case flag is read only after a non-null operator is found, and it selects which
      // switch builds the condition.
      boolean ignoreCase = stringSchema.getValidIgnoreCaseFrom(data);
      if (ignoreCase) {
        switch (operator) {
          case EQUAL_TO:       return new EqualToIgnoreCaseCondition(stringSchema, stringSchema.getValidReference(data));
          case IN:             return new InIgnoreCaseCondition(stringSchema, stringSchema.getValidReferenceSet(data));
          case STARTS_WITH:    return new StartsWithIgnoreCaseCondition(stringSchema, stringSchema.getValidPartialReference(data));
          case ENDS_WITH:      return new EndsWithIgnoreCaseCondition(stringSchema, stringSchema.getValidPartialReference(data));
          case CONTAINS:       return new ContainsIgnoreCaseCondition(stringSchema, stringSchema.getValidPartialReference(data));
          case REGEX_MATCH:    return new RegexMatchIgnoreCaseCondition(stringSchema, stringSchema.getValidRegexReference(data), stringSchema.getValidRegexTimeoutFrom(data), stringSchema.getValidRegexMaxIterationFrom(data));
          case REGEX_FIND:     return new RegexFindIgnoreCaseCondition(stringSchema, stringSchema.getValidRegexReference(data), stringSchema.getValidRegexTimeoutFrom(data), stringSchema.getValidRegexMaxIterationFrom(data));
          // Any operator not listed falls out of the switch to the exception at the end.
          default:
        }
      } else {
        switch (operator) {
          case EQUAL_TO:       return new EqualToCondition(stringSchema, stringSchema.getValidReference(data));
          case IN:             return new InCondition(stringSchema, stringSchema.getValidReferenceSet(data));
          case STARTS_WITH:    return new StartsWithCondition(stringSchema, stringSchema.getValidPartialReference(data));
          case ENDS_WITH:      return new EndsWithCondition(stringSchema, stringSchema.getValidPartialReference(data));
          case CONTAINS:       return new ContainsCondition(stringSchema, stringSchema.getValidPartialReference(data));
          case REGEX_MATCH:    return new RegexMatchCondition(stringSchema, stringSchema.getValidRegexReference(data), stringSchema.getValidRegexTimeoutFrom(data), stringSchema.getValidRegexMaxIterationFrom(data));
          case REGEX_FIND:     return new RegexFindCondition(stringSchema, stringSchema.getValidRegexReference(data), stringSchema.getValidRegexTimeoutFrom(data), stringSchema.getValidRegexMaxIterationFrom(data));
          default:
        }
      }
    }
    // Reached for a null operator or an unhandled one; for a null operator the message reads
    // "Invalid operator: null".
    throw new RuleException(RuleErrorCode.INVALID_OPERATOR, "Invalid operator: " + operator);
  }
}
