/*
 * Binds an anti-malware configuration to the service that scans with it. Without vendor settings
 * the scanner is the ClamAV daemon at the configuration's host and port. A vendor setting (ICAP
 * first, then REST API) names the class of the vendor's AntiMalwareClientProvider; init loads it
 * and checks that it can be built, and every newAntiMalwareClientProvider call builds a provider
 * through its public (ZohoAMWConfiguration) constructor.
 */
package com.zoho.security.amw;

import com.zoho.security.agent.amw.config.ZohoAMWConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class AMWConfigurationProvider {

	private final ZohoAMWConfiguration configuration;

	/**
	 * Null for the built-in ClamAV scanner.
	 */
	private final Constructor<? extends AntiMalwareClientProvider> vendorProvider;

	private AMWConfigurationProvider(ZohoAMWConfiguration configuration, Constructor<? extends AntiMalwareClientProvider> vendorProvider) {
		this.configuration = configuration;
		this.vendorProvider = vendorProvider;
	}

	/**
	 * @param icapConfig class name of an ICAP vendor's client provider, or null
	 * @param restApiConfig class name of a REST API vendor's client provider, or null; ignored when
	 *        an ICAP vendor is given
	 * @throws ClassNotFoundException when the vendor class cannot be loaded
	 * @throws InstantiationException when it is not a concrete AntiMalwareClientProvider
	 * @throws NoSuchMethodException when it has no (ZohoAMWConfiguration) constructor
	 * @throws IllegalAccessException when that constructor is not accessible
	 * @throws InvocationTargetException when building a provider with the configuration fails
	 */
	public static AMWConfigurationProvider init(ZohoAMWConfiguration configuration, String icapConfig, String restApiConfig)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {
		String vendorClassName = icapConfig != null ? icapConfig : restApiConfig;
		if (vendorClassName == null || vendorClassName.trim().isEmpty()) {
			return new AMWConfigurationProvider(configuration, null);
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> vendorClass = Class.forName(vendorClassName.trim(), true, loader != null ? loader : AMWConfigurationProvider.class.getClassLoader());
		if (!AntiMalwareClientProvider.class.isAssignableFrom(vendorClass) || java.lang.reflect.Modifier.isAbstract(vendorClass.getModifiers())) {
			throw new InstantiationException(vendorClassName + " is not a concrete " + AntiMalwareClientProvider.class.getName());
		}
		Constructor<? extends AntiMalwareClientProvider> constructor = vendorClass.asSubclass(AntiMalwareClientProvider.class).getConstructor(ZohoAMWConfiguration.class);
		AMWConfigurationProvider provider = new AMWConfigurationProvider(configuration, constructor);
		provider.newAntiMalwareClientProvider();
		return provider;
	}

	public ZohoAMWConfiguration getZohoAMWConfiguration() {
		return configuration;
	}

	public AntiMalwareClientProvider newAntiMalwareClientProvider() throws InstantiationException, IllegalAccessException, InvocationTargetException {
		if (vendorProvider == null) {
			return new ClamAVClientProvider(configuration);
		}
		return vendorProvider.newInstance(configuration);
	}
}
