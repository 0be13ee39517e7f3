/*
 * The RASP module's configuration as validated against RASPConfigurationSchema. It keeps the
 * validated data so that the master configuration can lay remote RASP configuration over it
 * (RemoteConfigData.from) and build a new RASPConfiguration from the result. The policies of each
 * runtime check are read once here; a check whose policy list is absent has null policies, and
 * the lib wrappers then run no validator for it. No check runs unless the property rasp.enable is
 * "true".
 */
package com.zoho.security.rasp;

import com.zoho.security.config.ConfigAttributeSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.rasp.codeinjection.CodeInjectionPolicy;
import com.zoho.security.rasp.idor.IDORPolicy;
import com.zoho.security.rasp.pathtraversal.FilePathTraversalPolicy;
import com.zoho.security.rasp.sqlinjection.SQLInjectionPolicy;
import com.zoho.security.rasp.ssrf.SSRFPolicy;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.function.FunctionWithException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class RASPConfiguration {

	public static final String RASP_ENABLE = "rasp.enable";

	private final ConfigData configData;

	private final boolean raspEnabled;

	private final Collection<SSRFPolicy> ssrfPolicies;

	private final Collection<SQLInjectionPolicy> sqlInjectionPolicies;

	private final Collection<FilePathTraversalPolicy> filePathTraversalPolicies;

	private final Collection<CodeInjectionPolicy> codeInjectionPolicies;

	private final Collection<IDORPolicy> idorPolicies;

	/**
	 * @throws IllegalArgumentException when a policy entry cannot be read
	 */
	public RASPConfiguration(ConfigData configData) {
		this.configData = Objects.requireNonNull(configData, "RASP configuration data");
		try {
			Map<String, String> properties = configData.get(RASPConfigurationSchema.CONFIGURATION,
					(String name, ConfigData property) -> property.get(RASPConfigurationSchema.PROPERTY_VALUE));
			this.raspEnabled = Boolean.parseBoolean(properties.get(RASP_ENABLE));
			this.ssrfPolicies = policies(RASPConfigurationSchema.SSRF_POLICY, SSRFPolicy::new);
			this.sqlInjectionPolicies = policies(RASPConfigurationSchema.SQL_INJECTION_POLICY, SQLInjectionPolicy::new);
			this.filePathTraversalPolicies = policies(RASPConfigurationSchema.FILE_PATH_TRAVERSAL_POLICY, FilePathTraversalPolicy::new);
			this.codeInjectionPolicies = policies(RASPConfigurationSchema.CODE_INJECTION_POLICY, CodeInjectionPolicy::new);
			this.idorPolicies = policies(RASPConfigurationSchema.IDOR_POLICY, IDORPolicy::new);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid RASP policy configuration: " + e.getMessage(), e);
		}
	}

	private <P> Collection<P> policies(ConfigAttributeSchema<Collection<DataFormat<?>>> attribute, FunctionWithException<ConfigData, P, ? extends Exception> factory) throws Exception {
		if (configData.get(attribute) == null) {
			return null;
		}
		Map<String, P> policies = configData.get(attribute, (String name, ConfigData policyData) -> factory.apply(policyData));
		return Collections.unmodifiableList(new ArrayList<>(policies.values()));
	}

	public ConfigData getConfigData() {
		return configData;
	}

	public boolean isRASPEnabled() {
		return raspEnabled;
	}

	public Collection<SSRFPolicy> getSsrfPolicies() {
		return ssrfPolicies;
	}

	public Collection<SQLInjectionPolicy> getSqlInjectionPolicies() {
		return sqlInjectionPolicies;
	}

	public Collection<FilePathTraversalPolicy> getFilePathTraversalPolicies() {
		return filePathTraversalPolicies;
	}

	public Collection<CodeInjectionPolicy> getCodeInjectionPolicies() {
		return codeInjectionPolicies;
	}

	public Collection<IDORPolicy> getIDORPolicies() {
		return idorPolicies;
	}
}
