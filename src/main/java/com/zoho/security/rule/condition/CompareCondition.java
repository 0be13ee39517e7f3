/*
 * Base of the conditions that compare one typed input with a configured reference through an
 * operator. A condition is built once from configuration data by newInstance: the provider
 * validates the TYPE attribute against the condition types it has schemas for, and the concrete
 * condition class of that type reads its operator and reference through the schema. evaluate then
 * answers whether an input satisfies the condition. getData gives the condition back as data
 * (TYPE and OPERATOR here, subclasses add their reference), and toString describes it for logs
 * and error messages, e.g. "STRING REGEX_MATCH \"[0-9]+\"".
 */
package com.zoho.security.rule.condition;

import com.zoho.security.config.error.ConfigValidationErrorCode;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.core.type.def.TypeDefinition;
import com.zoho.security.rule.condition.error.ConditionEvaluationException;
import com.zoho.security.rule.condition.schema.AllMatchChecker;
import com.zoho.security.rule.condition.schema.CompareConditionSchema;
import com.zoho.security.rule.condition.schema.CompareConditionSchemaProvider;
import com.zoho.security.rule.condition.schema.StringConditionSchema;
import com.zoho.security.rule.error.RuleException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

/**
 * @param <T> The type of the input the condition evaluates
 */
public abstract class CompareCondition<T extends TypeDefinition> {

  /**
   * The schema the condition was built with; it supplies the all-match strategy.
   */
  private final CompareConditionSchema<?> schema;

  protected CompareCondition(CompareConditionSchema<?> schema) {
    this.schema = schema;
  }

  /**
   * The type of input this condition compares.
   */
  public abstract TypeDefinition.TYPE getInputType();

  public abstract Operator getOperator();

  /**
   * Whether the input satisfies this condition.
   *
   * @throws ConditionEvaluationException when the comparison cannot be decided, e.g. a regex
   *         match that exceeds its time or iteration budget
   */
  public abstract boolean evaluate(T input) throws ConditionEvaluationException;

  /**
   * Whether this condition matches every input, as judged by the schema's all-match strategy.
   * False when the schema has no strategy.
   */
  public boolean isAllMatch() {
    AllMatchChecker allMatchChecker = schema.getAllMatchChecker();
    return allMatchChecker != null && isAllMatch(allMatchChecker);
  }

  /**
   * Asks the checker about this condition's references. Only conditions whose operator can match
   * everything through its reference (equality, set membership) override this; the rest never
   * match all.
   */
  protected boolean isAllMatch(AllMatchChecker allMatchChecker) {
    return false;
  }

  /**
   * The condition as data: its TYPE and OPERATOR, under the schema's attribute names.
   */
  public DataFormat<?> getData(FormatFactory formatter) {
    DataFormat<?> data = formatter.newInstance();
    data.put(CompareConditionSchema.TYPE_2.getAttributeName(), getInputType().name());
    data.put(CompareConditionSchema.OPERATOR.getAttributeName(), getOperator().name());
    return data;
  }

  @Override
  public String toString() {
    return getInputType() + " " + getOperator();
  }

  /**
   * Builds the condition that the data describes.
   *
   * @param schemaProvider The schemas of the condition types that may be built
   * @param data Condition data with TYPE, OPERATOR, REFERENCE and the type's own attributes
   * @throws ConfigValidationException when an attribute is missing or invalid, including a TYPE
   *         the provider has no schema for
   * @throws RuleException when the operator or reference cannot make a condition of the type
   */
  @SuppressWarnings("unchecked")
  public static <T extends TypeDefinition> CompareCondition<T> newInstance(CompareConditionSchemaProvider schemaProvider,
      DataFormat<?> data) throws ConfigValidationException, RuleException {
    TypeDefinition.TYPE type = schemaProvider.getValidType(data);
    switch (type) {
      case STRING:
        return (CompareCondition<T>) StringCondition.newInstance((StringConditionSchema) schemaProvider.getSchema(type), data);
      default:
        throw new ConfigValidationException(ConfigValidationErrorCode.INVALID_CONFIG_VALUE,
            CompareConditionSchema.TYPE_2.getAttributeName(), type, "No condition can be built for type " + type);
    }
  }
}
