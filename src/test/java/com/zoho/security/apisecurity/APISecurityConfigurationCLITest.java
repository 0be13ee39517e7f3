/*
 * Runs the conversion command line as a user does, on the shipped example security XML: it writes
 * the catalog XML and the OpenAPI JSON, refuses bad arguments with exit code 1, and refuses an
 * invalid source with exit code 2 and a diagnostic that names the problem.
 */
package com.zoho.security.apisecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class APISecurityConfigurationCLITest {

    /**
     * A relative path, resolved against the working directory, so the test must run from the
     * project root.
     */
    private static final Path EXAMPLE = Paths.get("examples/security-example.xml");

    @TempDir
    Path dir;

    @Test
    void convertsTheExampleToCatalogXmlAndOpenApiJson() throws Exception {
        Path xml = dir.resolve("catalog.xml");
        // Without --format the output is the catalog XML.
        assertEquals(0, APISecurityConfigurationCLI.run(new String[] {"--output", xml.toString(), EXAMPLE.toString()}));
        Document catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
        assertEquals("api-security", catalog.getDocumentElement().getTagName());
        NodeList apis = catalog.getElementsByTagName("http-api");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apis.getLength(); i++) {
            names.add(((Element) apis.item(i)).getAttribute("api-name"));
        }
        // List equality is order-sensitive, so this also checks that the APIs keep the order the
        // source gives them.
        assertEquals(List.of("listUsers", "createUser", "getUser"), names);
        Element pathParam = (Element) catalog.getElementsByTagName("path-param").item(0);
        // The first path-param element must carry this exact pattern attribute.
        assertEquals("[0-9]{1,19}", pathParam.getAttribute("pattern"));

        Path json = dir.resolve("openapi.json");
        assertEquals(0, APISecurityConfigurationCLI.run(new String[] {"--format", "openapi-json", "--output", json.toString(), EXAMPLE.toString()}));
        JsonNode openapi = new ObjectMapper().readTree(json.toFile());
        // In a JSON Pointer "~1" stands for "/", so this addresses the get operation of
        // /api/v1/users/{userId}.
        assertEquals("getUser", openapi.at("/paths/~1api~1v1~1users~1{userId}/get/operationId").asText());
        assertEquals("#/components/schemas/user",
                openapi.at("/paths/~1api~1v1~1users/post/requestBody/content/application~1json/schema/$ref").asText());
        assertTrue(openapi.at("/components/schemas/user/properties/email").isObject());
    }

    @Test
    void argumentErrorsExitWithOne() throws Exception {
        String out = dir.resolve("out.xml").toString();
        // Exit code 1 for each of: no --output, --output with no value, an unknown option, an
        // unsupported format and a source file that does not exist.
        assertEquals(1, APISecurityConfigurationCLI.run(new String[] {EXAMPLE.toString()}));
        assertEquals(1, APISecurityConfigurationCLI.run(new String[] {"--output"}));
        assertEquals(1, APISecurityConfigurationCLI.run(new String[] {"--output", out, "--unknown", EXAMPLE.toString()}));
        assertEquals(1, APISecurityConfigurationCLI.run(new String[] {"--format", "yaml", "--output", out, EXAMPLE.toString()}));
        assertEquals(1, APISecurityConfigurationCLI.run(new String[] {"--output", out, dir.resolve("missing.xml").toString()}));
    }

    @Test
    void anInvalidSourceExitsWithTwoAndNamesTheProblem() throws Exception {
        String example = Files.readString(EXAMPLE, StandardCharsets.UTF_8);
        Path source = dir.resolve("security-duplicate.xml");
        // Renaming getUser to createUser gives two APIs the same name, which makes the source
        // invalid.
        Files.writeString(source, example.replace("api-name=\"getUser\"", "api-name=\"createUser\""), StandardCharsets.UTF_8);

        List<String> log = new ArrayList<>();
        Logger cliLogger = Logger.getLogger(APISecurityConfigurationCLI.class.getName());
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // formatMessage fills the record's parameters into its message, so the captured
                // text holds the actual code and API name.
                log.add(new SimpleFormatter().formatMessage(record));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        cliLogger.addHandler(capture);
        try {
            assertEquals(2, APISecurityConfigurationCLI.run(new String[] {"--output", dir.resolve("out.xml").toString(), source.toString()}));
        } finally {
            // Removed in finally so that the CLI logger stops feeding this list even when the
            // assertion fails.
            cliLogger.removeHandler(capture);
        }
        // The diagnostic must give both the error code and the duplicated name; the whole log is
        // the failure message.
        assertTrue(log.stream().anyMatch(line -> line.contains("DUPLICATE_API_NAME") && line.contains("Duplicate API name: createUser")), log.toString());
    }
}
