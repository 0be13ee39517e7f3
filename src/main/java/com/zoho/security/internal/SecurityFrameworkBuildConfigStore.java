/*
 * Produces the local portal and app configuration trees that the agent's configuration manager
 * loads. Portal data holds one fixed CONFIGURATION property. App data collects legacy URI prefix
 * properties under new names, the Java instrumentation and RASP sections supplied by the base
 * store, and gRPC sections merged from every security config file. A read or parse failure while
 * building app data is logged and rethrown as a single WAFConfigurationException.
 */
package com.zoho.security.internal;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityFrameworkBootConfiguration;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.security.agent.AgentBroker;
import com.zoho.security.agent.config.WAFBuildConfigStore;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.config.error.ConfigValidationException;
import com.zoho.security.util.error.GeneralException;
import com.zoho.security.util.format.DataFormat;
import com.zoho.security.util.format.XMLDataFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SecurityFrameworkBuildConfigStore extends WAFBuildConfigStore{
    
    private static final Logger LOGGER = Logger.getLogger(SecurityFrameworkBuildConfigStore.class.getName());
    
    private final SecurityFilterProperties secFilterProperties;
    public SecurityFrameworkBuildConfigStore(AgentBroker agentBroker) {
        super(agentBroker);
        // The broker's boot configuration must be a SecurityFrameworkBootConfiguration; otherwise
        // this cast throws during construction.
        this.secFilterProperties = ((SecurityFrameworkBootConfiguration)agentBroker.getAgentBootConfig()).getSecurityFilterProperties(); 
    }

    @Override
    public DataFormat getPortalData() throws WAFConfigurationException {
        DataFormat fullData = getFormatter().newInstance();
        // The result has the shape CONFIGURATION holding a list with one NAME/VALUE entry for
        // event.queue.transfer.apis.
        fullData.putChildViaFormat("CONFIGURATION", getPortalConfigProperty());
        return fullData;
    }

    @Override
    public DataFormat getAppData() throws WAFConfigurationException {
        try {
            DataFormat appData = getFormatter().newInstance();
            // A GeneralException, IOException or SAXException from any of these steps aborts the
            // whole build. The cause is wrapped with the AGENT_LOCAL_CONFIG_READ_FAILED code.
            putAppConfiguration(appData);
            putJavaInstrumentationConfig(appData);
            putRASPConfiguration(appData);
            putGRPCConfiguration(appData);
            return appData;
        } catch (GeneralException | IOException | SAXException e) {
            LOGGER.log(Level.SEVERE, "Security Framework local config read failed. Exception: {0}", new Object[]{e.getMessage()});
            throw new WAFConfigurationException(WAFConfigurationException.WAFConfigurationErrorCode.AGENT_LOCAL_CONFIG_READ_FAILED, e);
        }
    }

    private void putAppConfiguration(DataFormat appData) {
        Collection<DataFormat> configPropertyData = new ArrayList<>();
        addURIPrefixConfigProperties(configPropertyData);
        // If none of the legacy keys is set, the CONFIGURATION child is left out entirely instead
        // of being written as an empty list.
        if (!configPropertyData.isEmpty()) {
            appData.putChildViaFormat("CONFIGURATION", configPropertyData);
        }
    }

    private void addURIPrefixConfigProperties(Collection<DataFormat> configPropertyData) {
        // Each legacy filter property is copied under a new name. For example,
        // uri.ignore.prefix=/api becomes an entry with NAME uri.prefix.strip.list and VALUE /api.
        mapFromLegacy(configPropertyData, "uri.ignore.prefix",
                "uri.prefix.strip.list");
        mapFromLegacy(configPropertyData, "enable.uri.ignore.prefix.for.waf.url",
                "uri.prefix.strip.wafurl.only");
        mapFromLegacy(configPropertyData, "ignore.trailing.slash",
                "uri.trailing.slash.ignore");
    }

    private void mapFromLegacy(Collection<DataFormat> configPropertyData, String sourceKey, String targetKey) {
        String value = secFilterProperties.getSecurityProperties().getProperty(sourceKey);
        // Only a missing key is skipped; an empty string value is still copied.
        if (value != null) {
            configPropertyData.add(getProperty(targetKey, value));
        }
    }

    private void putGRPCConfiguration(DataFormat appData) throws IOException, ConfigValidationException, SAXException {
        // Every security config file is parsed, including files with no gRPC elements, and a parse
        // failure in any one file throws out of the whole method.
        List<File> grpcConfigFiles = secFilterProperties.getSecurityConfigFiles();
        Collection<DataFormat> grpcAPIList = new ArrayList<>();
        Collection<DataFormat> grpcTemplateList = new ArrayList<>();
        Collection<DataFormat> mapTemplateList = new ArrayList<>();
        Collection<DataFormat> grpcRequestMetadataList = new ArrayList<>();
        Collection<DataFormat> grpcResponseMetadataList = new ArrayList<>();
        for (File configFile : grpcConfigFiles) {
            Document document = SecurityUtil.getDocumentBuilder().parse(configFile);
            XMLDataFormat xmlData = new XMLDataFormat(document.getDocumentElement());
            LOGGER.log(Level.FINE, "Parsing gRPC security config file: {0}", configFile.getAbsolutePath());
            // Sections from all files are appended in file order, so if two files both declare
            // grpc-apis, both sets end up in one list without merging or deduplication.
            Collection<DataFormat> data = xmlData.getAllChildAsFormat("grpc-apis");
            if (data != null) {
                grpcAPIList.addAll(data);
            }
            data = xmlData.getAllChildAsFormat("grpc-templates");
            if (data != null) {
                grpcTemplateList.addAll(data);
            }
            data = xmlData.getAllChildAsFormat("map-templates");
            if (data != null) {
                mapTemplateList.addAll(data);
            }
            data = xmlData.getAllChildAsFormat("grpc-default-request-metadata");
            if (data != null) {
                grpcRequestMetadataList.addAll(data);
            }
            data = xmlData.getAllChildAsFormat("grpc-default-response-metadata");
            if (data != null) {
                grpcResponseMetadataList.addAll(data);
            }
        }
        // All five keys are always written under GRPC_SECURITY_CONFIGURATION, even when their
        // lists are empty.
        DataFormat data = getFormatter().newInstance();
        data.putChildViaFormat("GRPC_API", grpcAPIList);
        data.putChildViaFormat("GRPC_TEMPLATE", grpcTemplateList);
        data.putChildViaFormat("MAP_TEMPLATES", mapTemplateList);
        data.putChildViaFormat("GRPC_DEFAULT_REQUEST_METADATA", grpcRequestMetadataList);
        data.putChildViaFormat("GRPC_DEFAULT_RESPONSE_METADATA", grpcResponseMetadataList);
        appData.putChildViaFormat("GRPC_SECURITY_CONFIGURATION", data);
    }

    private Collection<DataFormat> getPortalConfigProperty() {
        Collection<DataFormat> configPropertyData = new ArrayList<>();
        configPropertyData.add(getProperty("event.queue.transfer.apis", "ZohoLogs"));
        return configPropertyData;
    }
    
    /**
     * Builds the NAME/VALUE entry shape used by both the portal and app CONFIGURATION lists.
     */
    private DataFormat getProperty(String name, String value) {
        DataFormat configProperty = getFormatter().newInstance();
        configProperty.put("NAME", name);
        configProperty.put("VALUE", value);
        return configProperty;
    }
    
}
