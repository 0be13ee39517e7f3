/*
 * Names of the agent's on-disk configuration spaces and of the files and folders inside them. The
 * two directory constants are appended to a home path, so they start and end with a separator; the
 * other names are folder names (which then hold config_property.json) or file base names (to which
 * ".json" is appended). The same code writes and reads them, so only their distinctness matters.
 */
package com.zoho.security.agent.config;

import com.zoho.security.util.constant.AppConstant;

import java.io.File;

public final class WAFStoreConstant {

	private static final String AGENT_SPACE = File.separator + "Zoho_Sec" + File.separator;

	public static final String REMOTE_CONFIG_DIR = AGENT_SPACE + AppConstant.REMOTE_CONFIG + File.separator;
	public static final String BUILD_CONFIG_DIR = AGENT_SPACE + AppConstant.BUILD_CONFIG + File.separator;

	// Module folders
	public static final String TIP = "tip";
	public static final String AMW = "amw";
	public static final String HTTP_FIREWALL = "http_firewall";
	public static final String HTTP_API_FIREWALL = "http_api_firewall";
	public static final String RASP = "rasp";

	// File base names
	public static final String POLICY = "policy";
	public static final String APP = "app";
	public static final String JAVA_INSTRUMENTATION = "java_instrumentation";
	public static final String CAPTCHA_CONFIG = "captcha_config";
	public static final String LOCATION = "location";
	public static final String USER_THREAT_ACTOR = "user_threat_actor";
	public static final String IP_GROUP = "ip_group";
	public static final String HTTP_FW_REGEX = "http_fw_regex";
	public static final String INBOUND_LOADBALANCER_IP_LIST = "inbound_loadbalancer_ip_list";
	public static final String PII_CATEGORY = "pii_category";
	public static final String HTTP_PROTECTION_POLICY = "http_protection_policy";
	public static final String APP_PROTECTION = "app_protection";
	public static final String API_PROTECTION = "api_protection";
	public static final String DEFAULT_COOKIE = "default_cookie";
	public static final String DEFAULT_REQ_HEADER = "default_req_header";
	public static final String DEFAULT_PARAM = "default_param";
	public static final String SCHEMA_REGEX = "schema_regex";
	public static final String TEMPLATE = "template";
	public static final String HTTP_API_ROLE = "http_api_role";
	public static final String HTTP_API_PROTECTION_POLICY = "http_api_protection_policy";
	public static final String API = "api";

	private WAFStoreConstant() {
	}
}
