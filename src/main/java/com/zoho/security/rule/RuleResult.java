/*
 * The outcome of a rule that matched: the rule and the conditions that matched. A block carries it
 * in its ValidationException, and the block log prints the matched conditions.
 */
package com.zoho.security.rule;

public class RuleResult {

  private final Rule<?> rule;

  private final ConditionResult conditionResult;

  public RuleResult(Rule<?> rule, ConditionResult conditionResult) {
    this.rule = rule;
    this.conditionResult = conditionResult;
  }

  public Rule<?> getRule() {
    return rule;
  }

  public ConditionResult getConditionResult() {
    return conditionResult;
  }

  @Override
  public String toString() {
    return rule + ": " + conditionResult.getMatchedConditionsAsPrintableFormat();
  }
}
