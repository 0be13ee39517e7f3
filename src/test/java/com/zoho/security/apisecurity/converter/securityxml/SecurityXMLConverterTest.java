/*
 * Converts variants of the shipped example security XML: in lenient mode an operation the contract
 * cannot represent is dropped with a warning, in strict mode the same source fails; a source that
 * references an undeclared regex fails in every mode with a message naming the reference.
 */
package com.zoho.security.apisecurity.converter.securityxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticCode;
import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnosticSeverity;
import com.zoho.security.apisecurity.converter.APISecurityConversionException;
import com.zoho.security.apisecurity.converter.APISecurityConversionMode;
import com.zoho.security.apisecurity.converter.APISecurityConversionResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test writes an edited copy of the example XML into a JUnit temp directory and converts that
 * single file.
 */
class SecurityXMLConverterTest {

    @TempDir
    Path dir;

    /**
     * The assertTrue makes the test fail at once if the example no longer contains the text to
     * replace, instead of converting an unchanged source.
     */
    private List<File> exampleWith(String from, String to) throws Exception {
        String example = Files.readString(Paths.get("examples/security-example.xml"), StandardCharsets.UTF_8);
        assertTrue(example.contains(from), from);
        Path source = dir.resolve("security.xml");
        Files.writeString(source, example.replace(from, to), StandardCharsets.UTF_8);
        return List.of(source.toFile());
    }

    @Test
    void lenientDropsAnUnrepresentableOperationWhichStrictRefuses() throws Exception {
        // a parameter named by a regex has no representation as a named OpenAPI parameter
        List<File> source = exampleWith("<param name=\"query\"", "<param name=\"x-.*\" name-regex=\"true\" type=\"String\"/><param name=\"query\"");

        // Lenient conversion still succeeds with two APIs, and every diagnostic it reports must be
        // an UNREPRESENTABLE_SCHEMA warning.
        APISecurityConversionResult lenient = SecurityXMLConverter.convert(source, APISecurityConversionMode.LENIENT, true);
        assertEquals(2, lenient.getConfiguration().getApis().size());
        assertTrue(lenient.getDiagnostics().stream().allMatch(d -> d.getSeverity() == APISecurityConversionDiagnosticSeverity.WARNING
                && d.getCode() == APISecurityConversionDiagnosticCode.UNREPRESENTABLE_SCHEMA));

        // Strict mode turns the same source into an exception with an ERROR diagnostic that quotes
        // the parameter name.
        APISecurityConversionException strict = assertThrows(APISecurityConversionException.class,
                () -> SecurityXMLConverter.convert(source, APISecurityConversionMode.STRICT, true));
        assertTrue(strict.getDiagnostics().stream().anyMatch(d -> d.getSeverity() == APISecurityConversionDiagnosticSeverity.ERROR
                && d.getMessage().contains("parameter 'x-.*'")));
    }

    @Test
    void anUndeclaredRegexReferenceFailsTheConversion() throws Exception {
        // Points a regex-ref at a name that the example does not declare.
        List<File> source = exampleWith("regex-ref=\"user.id\"", "regex-ref=\"user.uid\"");
        // Even lenient mode fails here, and the message must name both the source file and the
        // unknown regex.
        APISecurityConversionException failure = assertThrows(APISecurityConversionException.class,
                () -> SecurityXMLConverter.convert(source, APISecurityConversionMode.LENIENT, true));
        assertTrue(failure.getMessage().contains("security.xml") && failure.getMessage().contains("unknown regex 'user.uid'"), failure.getMessage());
    }
}
