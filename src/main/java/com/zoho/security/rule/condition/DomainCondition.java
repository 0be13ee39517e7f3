/*
 * Conditions on DOMAIN input compare a host name as a string, with the string operators. OPERATORS
 * lists the operators that domain conditions support on top of StringCondition.OPERATORS; the
 * domain schema builder merges the two sets. None are added so far.
 */
package com.zoho.security.rule.condition;

import java.util.EnumSet;

public final class DomainCondition {

  /**
   * The domain-only operators, merged with StringCondition.OPERATORS by DomainConditionSchema.
   */
  public final static EnumSet<Operator> OPERATORS = EnumSet.noneOf(Operator.class);

  private DomainCondition() {
  }
}
