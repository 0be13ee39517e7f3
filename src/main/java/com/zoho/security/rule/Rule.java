/*
 * Base of the firewall rules: a named rule of a policy (ids -1 when not known) that classifies what
 * it catches under an AttackMeta and carries the actions to take when it matches. evaluate runs the
 * rule's conditions against an input and gives a RuleResult when they match, null otherwise; the
 * conditions themselves, and how they read the input, are the concrete rule's.
 *
 * @param <T> the kind of input the rule inspects, e.g. an HTTP request
 */
package com.zoho.security.rule;

import com.zoho.security.core.attack.AttackMeta;
import com.zoho.security.core.rule.action.Action;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;

import java.util.Collections;
import java.util.List;

public abstract class Rule<T extends TypeDefinition> {

  private final String name;

  private final long ruleAutoId;

  private final long policyAutoId;

  private final AttackMeta attackMeta;

  private final List<Action> actions;

  protected Rule(String name, long ruleAutoId, long policyAutoId, AttackMeta attackMeta, List<Action> actions) {
    this.name = name;
    this.ruleAutoId = ruleAutoId;
    this.policyAutoId = policyAutoId;
    this.attackMeta = attackMeta;
    this.actions = actions == null ? Collections.<Action>emptyList() : Collections.unmodifiableList(actions);
  }

  public String getName() {
    return name;
  }

  public long getRuleAutoId() {
    return ruleAutoId;
  }

  public long getPolicyAutoId() {
    return policyAutoId;
  }

  public AttackMeta getAttackMeta() {
    return attackMeta;
  }

  /**
   * The actions in configured order.
   */
  public List<Action> getActions() {
    return actions;
  }

  /**
   * @return the result of a match, or null when the input does not match
   * @throws ConditionEvaluationException when a condition cannot be decided for the input
   */
  public RuleResult evaluate(T input) throws ConditionEvaluationException {
    ConditionResult conditionResult = evaluateConditions(input);
    return conditionResult != null && conditionResult.isMatched() ? new RuleResult(this, conditionResult) : null;
  }

  /**
   * Evaluates the rule's conditions, recording each one that matched.
   */
  protected abstract ConditionResult evaluateConditions(T input) throws ConditionEvaluationException;

  @Override
  public String toString() {
    return name + " (" + ruleAutoId + ")";
  }
}
