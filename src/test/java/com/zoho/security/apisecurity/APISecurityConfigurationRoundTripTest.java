/*
 * One API security configuration read from catalog XML data, written back through getData as
 * JSON and as XML, and read again: the same APIs, schemas and regexes come back.
 */
package com.zoho.security.apisecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.security.apisecurity.config.APISecurityConfigurationSchema;
import com.zoho.security.config.ConfigData;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.FormatFactory;
import com.zoho.security.util.format.XMLDataFormat;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;

class APISecurityConfigurationRoundTripTest {

    /**
     * Reads the data through the configuration schema before building the configuration, so XML
     * and JSON input take the same path.
     */
    private static APISecurityConfiguration read(DataFormat<?> data) throws Exception {
        return new APISecurityConfiguration(ConfigData.from(data, APISecurityConfigurationSchema.CONFIG_SCHEMA));
    }

    @Test
    void catalogReadFromXmlIsWrittenBackAsJsonAndXml() throws Exception {
        // The root element of the example catalog becomes the XML data source.
        XMLDataFormat source = new XMLDataFormat(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("examples/tomcat/build-config/apisecurity.xml")).getDocumentElement());
        APISecurityConfiguration original = read(source);
        // Guards against an empty catalog, for which the key-set comparisons below would pass
        // trivially.
        assertFalse(original.getApis().isEmpty());

        // Each format is written from the original and read back independently; format.name() in
        // each message says which format failed.
        for (FormatFactory format : new FormatFactory[] {FormatFactory.JSON, FormatFactory.XML}) {
            APISecurityConfiguration again = read(original.getData(format));
            // Only the keys of the APIs, schemas and regex registry are compared, together with
            // the MCP flag, not their full contents.
            assertEquals(original.getApis().keySet(), again.getApis().keySet(), format.name());
            assertEquals(original.getSchemas().keySet(), again.getSchemas().keySet(), format.name());
            assertEquals(original.getRegexRegistry().keySet(), again.getRegexRegistry().keySet(), format.name());
            assertEquals(original.isMcpEnabled(), again.isMcpEnabled(), format.name());
        }
    }
}
