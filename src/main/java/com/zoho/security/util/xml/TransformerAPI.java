/*
 * Creates TransformerFactories with secure processing on and no access to external DTDs or
 * stylesheets, so a transformation can read nothing outside the given source. A factory can be
 * kept per thread through XMLProcessorThreadLocalConstants and reused by later calls.
 */
package com.zoho.security.util.xml;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public final class TransformerAPI {

    private TransformerAPI() {
    }

    /**
     * @param reuseThreadFactory true to return this thread's factory, creating and keeping it on
     *        first use; false for a new factory that is not kept
     * @throws IllegalStateException when the platform's factory refuses a security setting
     */
    public static TransformerFactory createTransformerFactory(boolean reuseThreadFactory) {
        if (reuseThreadFactory) {
            TransformerFactory factory = XMLProcessorThreadLocalConstants.getTransformerFactory();
            if (factory == null) {
                factory = newSecureFactory();
                XMLProcessorThreadLocalConstants.setTransformerFactory(factory);
            }
            return factory;
        }
        return newSecureFactory();
    }

    private static TransformerFactory newSecureFactory() {
        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (TransformerConfigurationException e) {
            throw new IllegalStateException("The XML transformer does not support secure processing", e);
        }
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }
}
