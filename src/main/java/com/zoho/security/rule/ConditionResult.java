/*
 * The conditions of a rule that matched an input, each with the input field it was checked on,
 * e.g. "HEADER x-test: STRING EQUALS \"block\"". A result with no matched condition is no match.
 */
package com.zoho.security.rule;

import com.zoho.security.rule.condition.CompareCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConditionResult {

  private final List<String> matchedConditions = new ArrayList<>();

  /**
   * @param field the input field the condition was checked on, may be null
   */
  public void addMatchedCondition(String field, CompareCondition<?> condition) {
    matchedConditions.add(field == null ? String.valueOf(condition) : field + ": " + condition);
  }

  public boolean isMatched() {
    return !matchedConditions.isEmpty();
  }

  public List<String> getMatchedConditions() {
    return Collections.unmodifiableList(matchedConditions);
  }

  /**
   * The matched conditions joined with "; ", e.g. "HEADER x-a: STRING EQUALS \"1\"; QUERY_PARAM q:
   * STRING CONTAINS \"<\"".
   */
  public String getMatchedConditionsAsPrintableFormat() {
    return String.join("; ", matchedConditions);
  }
}
