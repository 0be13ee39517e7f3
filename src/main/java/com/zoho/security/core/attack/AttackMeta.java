/*
 * The kinds of attack the agent classifies a blocked or suspected request under. A rule, an error
 * code or a RASP finding names one of these; events, stats and access records carry it by name
 * (valueOf reads the name back, e.g. from the comma list of WAFOrgEvent.getAttack()).
 */
package com.zoho.security.core.attack;

public enum AttackMeta {
    VULNERABILITY_SCAN,
    WEB_PARAMETER_TAMPERING,
    DOS,
    SERVER_SIDE_REQUEST_FORGERY,
    SQL_INJECTION,
    PATH_TRAVERSAL,
    CODE_INJECTION,
    INSECURE_DIRECT_OBJECT_REFERENCE,
    MALICIOUS_IP_ACCESS,
    ANONYMOUS_IP_ACCESS
}
