/*
 * A rule on the client address of a request. Besides the common rule data it holds the address
 * categories it matches (TOR, MALICIOUS, PROXY, BOT, ANONYMOUS, INTERNAL; false when absent) and
 * at most one address criterion, tried in this order by the policy validator: IP_GROUP_ID (an IP
 * group of the configuration), IP (one IPv4 address) or OPERATOR with REFERENCE (EQUAL_TO an
 * address, IN a list of addresses and CIDR blocks, or STARTS_WITH a text prefix such as "10.1.").
 * REFERENCE is a list or a comma-separated text.
 */
package com.zoho.security.core.rule;

import com.zoho.security.core.type.IPStore;
import com.zoho.security.rule.condition.Operator;
import com.zoho.security.util.IPUtil;
import com.zoho.security.util.WAFCommonUtil;
import com.zoho.security.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IPRule extends Rule {

    public static final String TOR = "TOR";
    public static final String MALICIOUS = "MALICIOUS";
    public static final String PROXY = "PROXY";
    public static final String BOT = "BOT";
    public static final String ANONYMOUS = "ANONYMOUS";
    public static final String INTERNAL = "INTERNAL";
    public static final String IP_GROUP_ID = "IP_GROUP_ID";
    public static final String IP = "IP";
    public static final String OPERATOR = "OPERATOR";
    public static final String REFERENCE = "REFERENCE";

    private final boolean tor;

    private final boolean malicious;

    private final boolean proxy;

    private final boolean bot;

    private final boolean anonymous;

    private final boolean internal;

    private final long ipGroupId;

    private final long ip;

    private final Operator operator;

    private final List<String> references;

    private final IPStore referenceStore;

    /**
     * @throws IllegalArgumentException when a criterion is invalid: IP not an IPv4 address, an
     *         operator other than EQUAL_TO, IN or STARTS_WITH, an operator without REFERENCE, or an
     *         IN reference that is not an address or CIDR block
     */
    public IPRule(DataFormat<?> data) {
        super(data);
        this.tor = WAFCommonUtil.toBoolean(data.get(TOR));
        this.malicious = WAFCommonUtil.toBoolean(data.get(MALICIOUS));
        this.proxy = WAFCommonUtil.toBoolean(data.get(PROXY));
        this.bot = WAFCommonUtil.toBoolean(data.get(BOT));
        this.anonymous = WAFCommonUtil.toBoolean(data.get(ANONYMOUS));
        this.internal = WAFCommonUtil.toBoolean(data.get(INTERNAL));
        this.ipGroupId = data.get(IP_GROUP_ID) == null ? -1 : WAFCommonUtil.toLong(data.get(IP_GROUP_ID));
        String address = data.getString(IP);
        this.ip = WAFCommonUtil.isValid(address) ? IPUtil.ipToLong(address.trim()) : -1;
        String operatorName = data.getString(OPERATOR);
        if (WAFCommonUtil.isValid(operatorName)) {
            this.operator = Operator.valueOf(operatorName.trim().toUpperCase(Locale.ROOT));
            if (operator != Operator.EQUAL_TO && operator != Operator.IN && operator != Operator.STARTS_WITH) {
                throw new IllegalArgumentException("Operator " + operator + " cannot compare addresses in rule " + getName());
            }
            this.references = readReferences(data.get(REFERENCE));
            if (references.isEmpty()) {
                throw new IllegalArgumentException("Rule " + getName() + " has an operator without REFERENCE");
            }
            this.referenceStore = operator == Operator.IN ? new IPStore(references) : null;
        } else {
            this.operator = null;
            this.references = Collections.emptyList();
            this.referenceStore = null;
        }
    }

    private static List<String> readReferences(Object value) {
        List<String> values = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                if (WAFCommonUtil.isValid(item)) {
                    values.add(item.toString().trim());
                }
            }
        } else if (value != null) {
            for (String item : value.toString().split(",")) {
                if (WAFCommonUtil.isValid(item)) {
                    values.add(item.trim());
                }
            }
        }
        return Collections.unmodifiableList(values);
    }

    public boolean isTOR() {
        return tor;
    }

    public boolean isMalicious() {
        return malicious;
    }

    public boolean isProxy() {
        return proxy;
    }

    public boolean isBot() {
        return bot;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isInternal() {
        return internal;
    }

    /**
     * @return the IP group's id, or -1 when the rule names none
     */
    public long getIPGroupID() {
        return ipGroupId;
    }

    /**
     * @return the IPv4 address as a number, or -1 when the rule names none
     */
    public long getIP() {
        return ip;
    }

    /**
     * @return the operator, or null when the rule has none
     */
    public Operator getOperator() {
        return operator;
    }

    public List<String> getReferences() {
        return references;
    }

    /**
     * The addresses and CIDR blocks of an IN reference; null for other operators.
     */
    public IPStore getReferenceStore() {
        return referenceStore;
    }
}
