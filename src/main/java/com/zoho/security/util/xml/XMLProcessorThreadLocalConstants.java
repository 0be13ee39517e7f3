/*
 * Holds one DocumentBuilder, TransformerFactory, XMLReader and SchemaFactory per thread, so code
 * on the same thread can reuse a processor without sharing it with other threads. Each getter
 * returns what this thread last set, or null if nothing was set or after clearThreadLocal.
 */
package com.zoho.security.util.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.XMLReader;

/**
 * Per-thread holders for XML processing objects
 */
public class XMLProcessorThreadLocalConstants {

    private static final ThreadLocal<DocumentBuilder> DOCUMENT_BUILDER = new ThreadLocal<>();

    private static final ThreadLocal<TransformerFactory> TRANSFORMER_FACTORY = new ThreadLocal<>();

    private static final ThreadLocal<XMLReader> XML_READER = new ThreadLocal<>();

    private static final ThreadLocal<SchemaFactory> SCHEMAFACTORY = new ThreadLocal<>();

    protected static DocumentBuilder getDocumentBuilder() {
        return DOCUMENT_BUILDER.get();
    }

    /**
     * Passing null stores null rather than removing the entry; only clearThreadLocal removes it.
     */
    protected static void setDocumentBuilder(DocumentBuilder documentBuilder) {
        XMLProcessorThreadLocalConstants.DOCUMENT_BUILDER.set(documentBuilder);
    }

    protected static TransformerFactory getTransformerFactory() {
        return TRANSFORMER_FACTORY.get();
    }

    protected static void setTransformerFactory(TransformerFactory transformerFactory) {
        XMLProcessorThreadLocalConstants.TRANSFORMER_FACTORY.set(transformerFactory);
    }

    protected static XMLReader getXMLReader() {
        return XML_READER.get();
    }

    protected static void setXMLReader(XMLReader xmlReader) {
        XMLProcessorThreadLocalConstants.XML_READER.set(xmlReader);
    }

    protected static SchemaFactory getSchemaFactory() {
        return SCHEMAFACTORY.get();
    }

    protected static void setSchemaFactory(SchemaFactory schemaFactory) {
        XMLProcessorThreadLocalConstants.SCHEMAFACTORY.set(schemaFactory);
    }

    /**
     * Affects only the calling thread, so values set on other threads stay. On pooled threads,
     * calling this when work ends keeps processors from carrying over into later tasks and lets
     * them be garbage-collected.
     */
    public static void clearThreadLocal() {
        DOCUMENT_BUILDER.remove();
        TRANSFORMER_FACTORY.remove();
        XML_READER.remove();
        SCHEMAFACTORY.remove();
    }
}
