/*
 * The certificate authorities the agent's JVM trusts, as a package ("CACerts"): the SHA-256
 * fingerprints of the default trust store's certificates, sorted, so a changed trust store shows
 * as a changed package.
 */
package com.zoho.security.agent;

import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.agent.config.error.WAFConfigurationException.WAFConfigurationErrorCode;
import com.zoho.security.agent.error.WAFAgentException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each instance holds the fingerprint list fixed at construction, either read from the running JVM
 * or restored from stored data, and getData reports it under CERTS.
 */
public class WAFAgentCACerts extends WAFPackage {

    public static final String PACKAGE_NAME = "CACerts";
    public static final String CERTS = "CERTS";

    private final List<String> certificates;

    public WAFAgentCACerts() throws WAFAgentException {
        try {
            // Passing a null KeyStore to init makes the factory use the JVM's default trust store,
            // so the list reflects whatever the JVM trusts when the agent starts.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            List<String> fingerprints = new ArrayList<>();
            // One digest is reused for every certificate; digest() resets it after each call, so
            // each fingerprint covers only its own certificate's encoded bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                        // HexFormat.of() writes lowercase hex, so each SHA-256 fingerprint is a
                        // 64-character string.
                        fingerprints.add(HexFormat.of().formatHex(digest.digest(certificate.getEncoded())));
                    }
                }
            }
            // Sorting makes the list independent of the order the trust managers return
            // certificates in, so the same store always produces the same list and compares equal.
            Collections.sort(fingerprints);
            this.certificates = fingerprints;
        } catch (GeneralSecurityException e) {
            // Any security failure, such as a missing algorithm or a certificate that cannot be
            // encoded, is reported as a failure to initialise the agent packages.
            throw new WAFConfigurationException(WAFConfigurationErrorCode.AGENT_PACKAGES_INITIALISATION_FAILED, e);
        }
    }

    /**
     * Restores a stored description; a missing or non-iterable CERTS value gives an empty list,
     * and the stored order is kept without sorting again.
     */
    public WAFAgentCACerts(DataFormat data) {
        List<String> stored = new ArrayList<>();
        Object value = data.get(CERTS);
        if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                // String.valueOf turns a null item into the string "null" rather than skipping it.
                stored.add(String.valueOf(item));
            }
        }
        this.certificates = stored;
    }

    @Override
    public String getName() {
        return PACKAGE_NAME;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.put(NAME, PACKAGE_NAME);
        // A copy is put, so changes to the returned data do not reach this package's list.
        data.put(CERTS, new ArrayList<>(certificates));
        return data;
    }
}
