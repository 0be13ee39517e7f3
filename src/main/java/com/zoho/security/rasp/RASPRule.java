/*
 * A named pattern of a RASP policy (for example an SSRF URL rule). The rule matches a value when
 * its regular expression finds a match anywhere in it.
 */
package com.zoho.security.rasp;

import com.zoho.security.config.ConfigData;

import java.util.regex.Pattern;

public class RASPRule {

    public final String name;

    private final Pattern pattern;

    public RASPRule(ConfigData ruleData) {
        this.name = ruleData.get(RASPConfigurationSchema.RULE_NAME);
        this.pattern = ruleData.get(RASPConfigurationSchema.RULE_REGEX);
    }

    boolean matches(String value) {
        return value != null && pattern.matcher(value).find();
    }

    @Override
    public String toString() {
        return name + ": " + pattern;
    }
}
