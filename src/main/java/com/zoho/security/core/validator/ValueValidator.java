/*
 * Checks a request's IP against the operator and reference of an IP rule: EQUAL_TO compares with
 * each reference address (as addresses, so "::1" equals "0:0:0:0:0:0:0:1"), IN looks the address
 * up among the reference addresses and CIDR blocks, and STARTS_WITH compares the address text with
 * each reference prefix.
 */
package com.zoho.security.core.validator;

import com.google.common.net.InetAddresses;
import com.zoho.security.core.parser.error.ParseErrorCode;
import com.zoho.security.core.parser.error.ParseException;
import com.zoho.security.core.rule.IPRule;
import com.zoho.security.core.rule.RuleException;
import com.zoho.security.core.type.IP;
import com.zoho.security.core.validator.error.ValidationException;
import com.zoho.security.core.validator.error.ValidatorErrorCode;
import com.zoho.security.rule.error.RuleErrorCode;
import com.zoho.security.util.IPUtil;
import com.zoho.security.util.error.ErrorCode;

public class ValueValidator {

    private final IPRule rule;

    private final IP ip;

    public ValueValidator(IPRule rule, IP ip) {
        this.rule = rule;
        this.ip = ip;
    }

    /**
     * @return whether the IP satisfies the rule's operator
     * @throws ParseException when the request's address is not an IP address
     * @throws RuleException when the rule has no operator or one that cannot compare addresses
     * @throws ValidationException when a reference address cannot be compared
     */
    public boolean validateInput() throws ValidationException, ParseException, RuleException {
        String address = (String) ip.getValue();
        if (!IPUtil.isValidIPv4(address) && !IPUtil.isValidIPv6(address)) {
            throw new ParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, "Not an IP address: " + address);
        }
        if (rule.getOperator() == null) {
            throw new RuleException(RuleErrorCode.INVALID_OPERATOR, "Rule " + rule.getName() + " has no operator");
        }
        switch (rule.getOperator()) {
            case EQUAL_TO:
                for (String reference : rule.getReferences()) {
                    if (sameAddress(address, reference)) {
                        return true;
                    }
                }
                return false;
            case IN:
                return rule.getReferenceStore().contains(ip);
            case STARTS_WITH:
                for (String reference : rule.getReferences()) {
                    if (address.startsWith(reference)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new RuleException(RuleErrorCode.INVALID_OPERATOR, "Operator " + rule.getOperator() + " cannot compare addresses");
        }
    }

    private static boolean sameAddress(String address, String reference) throws ValidationException {
        if (!IPUtil.isValidIPv4(reference) && !IPUtil.isValidIPv6(reference)) {
            throw new ValidationException((ErrorCode) ValidatorErrorCode.ERROR_INVALID_INPUT, "Not an IP address in the rule reference: " + reference);
        }
        return InetAddresses.forString(address).equals(InetAddresses.forString(reference));
    }
}
