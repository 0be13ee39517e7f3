/*
 * Turns an API security configuration into an indented UTF-8 XML document, written either to a
 * file or to a caller's stream. The path variant opens the file and hands off to the stream
 * variant. The stream variant builds a new DOM by deep-importing the element the configuration
 * holds as its XML original, optionally validates it, and serializes it. Validation serializes the
 * same document to an in-memory buffer first, so with validation on the transform runs twice. The
 * validation flag and schema override are fixed at construction, so one writer can be reused for
 * many configurations.
 */
package com.zoho.security.apisecurity;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.apisecurity.converter.APISecurityConversionErrorCode;
import com.zoho.security.apisecurity.converter.APISecurityConversionException;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.XMLDataFormat;
import com.zoho.security.util.xml.DOMParserAPI;
import com.zoho.security.util.xml.TransformerAPI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serializes an {@link APISecurityConfiguration} back to an {@code apisecurity.xml}
 * document.
 * <p>
 * The configuration object carries its source XML tree, so the writer imports that preserved
 * root element into a new document and serializes it.
 * <p>
 * The generated document is validated against the bundled {@code apisecurity.xsd} by default,
 * so a configuration that does not conform fails here rather than producing an invalid file.
 * Serialization goes through the TransformerAPI/DOMParserAPI utilities.
 */
public final class APISecurityConfigurationXMLWriter {

    /**
     * Package-visible; used both as the classpath resource name in loadSchema and in the
     * validation error message, even when an override schema is the one actually used.
     */
    static final String BUNDLED_SCHEMA_RESOURCE = "apisecurity.xsd";
    private static final Logger LOGGER = Logger.getLogger(APISecurityConfigurationXMLWriter.class.getName());
    private static final String XML_ENCODING = "UTF-8";

    private final boolean validateOutput;
    /**
     * Null means the bundled schema is looked up on the classpath; it is read only when
     * validateOutput is true.
     */
    private final Path schemaOverridePath;

    public APISecurityConfigurationXMLWriter() {
        // Default: validate every document against the bundled schema.
        this(true, null);
    }

    /**
     * @param validateOutput      validate generated XML against the schema before writing
     * @param schemaOverridePath  if non-null, validate against this schema file instead of the
     *                            bundled {@code apisecurity.xsd}
     */
    public APISecurityConfigurationXMLWriter(boolean validateOutput, Path schemaOverridePath) {
        this.validateOutput = validateOutput;
        this.schemaOverridePath = schemaOverridePath;
    }

    public void write(APISecurityConfiguration configuration, Path outputPath)
            throws APISecurityConversionException {
        // The document is built, validated and serialized into memory before the file is opened,
        // so a build or validation failure leaves an existing file untouched.
        // Try-with-resources closes the stream on both paths.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        write(configuration, buffer);
        try (OutputStream os = Files.newOutputStream(outputPath,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            buffer.writeTo(os);
        } catch (IOException e) {
            // Only IOExceptions from opening, writing or closing the file are wrapped here; an
            // APISecurityConversionException thrown by the inner write propagates unchanged.
            throw new APISecurityConversionException(APISecurityConversionErrorCode.SERIALIZATION_FAILED,
                    "Failed to write configuration to path: " + outputPath, e);
        }
    }

    public void write(APISecurityConfiguration configuration, OutputStream out)
            throws APISecurityConversionException {
        // Rejected up front so that nothing is built, validated or written for a null
        // configuration.
        if (configuration == null) {
            throw new APISecurityConversionException(APISecurityConversionErrorCode.INVALID_ARGUMENT,
                    "Configuration must not be null");
        }
        // Order matters: the document is built, then validated, and only then streamed, so a
        // schema failure writes nothing to out.
        Document doc = buildDocument(configuration);
        if (validateOutput) {
            validateDocument(doc);
        }
        writeDocument(doc, out);
    }

    private Document buildDocument(APISecurityConfiguration configuration) throws APISecurityConversionException {
        try {
            Document doc = DOMParserAPI.getDocumentBuilder().newDocument();
            // The cast assumes the XML format yields an XMLDataFormat. A ClassCastException, or a
            // null root failing in importNode, is caught below and reported as
            // SERIALIZATION_FAILED.
            XMLDataFormat rootFormat = (XMLDataFormat) configuration.getData(FormatFactory.XML);
            Element root = rootFormat.getOriginal();
            // A DOM node cannot be appended to a document other than its owner, so it is
            // deep-imported (true copies the whole subtree). The configuration's own tree is left
            // untouched.
            doc.appendChild(doc.importNode(root, true));
            return doc;
        } catch (Exception e) {
            throw new APISecurityConversionException(APISecurityConversionErrorCode.SERIALIZATION_FAILED,
                    "Failed to build configuration DOM: " + e.getMessage(), e);
        }
    }

    private void writeDocument(Document doc, OutputStream out) throws APISecurityConversionException {
        try {
            Transformer transformer = TransformerAPI.createTransformerFactory(false).newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, XML_ENCODING);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Indent width used by the JDK's built-in Xalan-derived transformer; OutputKeys has no
            // standard key for it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // The charset matches the declared ENCODING. The writer is flushed but not closed, so
            // the caller's stream stays open and its owner must close it.
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            // Without this flush, characters buffered inside OutputStreamWriter would never reach
            // out, because the writer is not closed.
            writer.flush();
        } catch (TransformerException | IOException e) {
            throw new APISecurityConversionException(APISecurityConversionErrorCode.SERIALIZATION_FAILED,
                    "Failed to serialize configuration XML: " + e.getMessage(), e);
        }
    }

    private void validateDocument(Document doc) throws APISecurityConversionException {
        try {
            // Validating the serialized bytes, rather than the DOM, checks exactly what
            // writeDocument will emit.
            ByteArrayOutputStream serialized = new ByteArrayOutputStream();
            writeDocument(doc, serialized);
            Schema schema = loadSchema();
            Validator validator = schema.newValidator();
            validator.validate(new StreamSource(new ByteArrayInputStream(serialized.toByteArray())));
        } catch (Exception e) {
            // Every failure, including one from writeDocument or from loading the schema, is
            // reported as non-conformance under SERIALIZATION_FAILED.
            throw new APISecurityConversionException(APISecurityConversionErrorCode.SERIALIZATION_FAILED,
                    "Generated configuration XML does not conform to " + BUNDLED_SCHEMA_RESOURCE + ": "
                            + e.getMessage(), e);
        }
    }

    private Schema loadSchema() throws Exception {
        SchemaFactory sf = SecurityUtil.createXMLSchemaFactory(false, true);
        if (sf == null) {
            // A null factory is treated as fatal; it surfaces through validateDocument's catch as
            // a validation failure.
            throw new IllegalStateException("Unable to initialize secure XML schema factory");
        }
        if (schemaOverridePath != null) {
            // An override path takes precedence; the bundled resource is not consulted at all.
            return sf.newSchema(schemaOverridePath.toFile());
        }
        // The class loader resolves the name from the classpath root, so the file must sit at the
        // top level of a jar or directory.
        URL resource = getClass().getClassLoader().getResource(BUNDLED_SCHEMA_RESOURCE);
        if (resource == null) {
            LOGGER.log(Level.WARNING, "Bundled {0} not found on classpath; skipping XSD validation",
                    BUNDLED_SCHEMA_RESOURCE);
            // The no-argument newSchema validates only against schemas the instance document
            // itself points to through schema-location hints.
            return sf.newSchema();
        }
        return sf.newSchema(resource);
    }
}
