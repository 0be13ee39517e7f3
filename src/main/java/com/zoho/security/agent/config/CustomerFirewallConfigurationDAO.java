/*
 * Customer-level firewall configuration of the configuration manager. The control server delivers
 * no customer-level section to this agent (only PORTAL and APP), so the type holds no data and the
 * manager's field of this type stays unset.
 */
package com.zoho.security.agent.config;

public class CustomerFirewallConfigurationDAO {
}
