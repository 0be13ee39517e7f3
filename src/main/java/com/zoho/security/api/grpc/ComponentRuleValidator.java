/*
 * Stateless checks that apply a ComponentRule's configured limits, each of which can be switched
 * off by its sentinel value.
 */
package com.zoho.security.api.grpc;

public class ComponentRuleValidator {

    protected boolean hasMinOccurrences(ComponentRule rule) {

        return rule.getMinOccurrences() > -1;
    }

    protected boolean isMinOccurrencesSatisfied(ComponentRule rule, int occurrences) {

        return occurrences >= rule.getMinOccurrences();
    }

    protected boolean exceedsMaxLen(ComponentRule rule, String value) {

        return rule.getMaxLen() > 0 && value.length() > rule.getMaxLen();
    }

    protected boolean exceedsMaxSize(ComponentRule rule, long size) {

        // maxSize is in KiB, so 4 allows up to 4096 bytes; -1 turns the check off.
        return rule.getMaxSize() != -1 && size > (rule.getMaxSize() * 1024);
    }
}
