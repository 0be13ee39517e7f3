/*
 * The comparison operators a condition can apply between an input and its reference. Which
 * operators a condition type supports, and which a schema allows, is decided by the condition
 * classes and their schema builders.
 */
package com.zoho.security.rule.condition;

public enum Operator {
  /** The input equals the reference. */
  EQUAL_TO,
  /** The input equals one of the references. */
  IN,
  /** The input contains the reference. */
  CONTAINS,
  /** The input starts with the reference. */
  STARTS_WITH,
  /** The input ends with the reference. */
  ENDS_WITH,
  /** Some part of the input matches the reference pattern. */
  REGEX_FIND,
  /** The whole input matches the reference pattern. */
  REGEX_MATCH
}
