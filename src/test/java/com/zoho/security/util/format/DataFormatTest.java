/*
 * Checks the DataFormat rules that configuration reading rests on: canonical keys spelled
 * lower-kebab in XML, literal XML names passing through, null for absent keys, children in each
 * format, and XML children carried into a JSON tree, going through the first-commit classes that
 * write and read configuration.
 */
package com.zoho.security.util.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.security.agent.config.WAFConfigProperty;
import com.zoho.security.agent.config.error.WAFConfigurationException;
import com.zoho.security.apisecurity.core.Description;
import com.zoho.security.apisecurity.core.config.DescriptionConfigSchema;
import com.zoho.security.apisecurity.util.APIContractDataUtil;
import com.zoho.security.apisecurity.util.CustomAttributeUtil;
import com.zoho.security.config.ConfigData;
import com.zoho.security.config.ConfigSchema;
import com.zoho.security.util.JSONUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class DataFormatTest {

	private static final String SECURITY_XML = "<security>"
			+ "<grpc-apis service-name=\"demo.v1.Users\">"
			+ "<grpc-api method=\"Create\" stream-limit=\"1\"><field name=\"name\" type=\"string\" max-len=\"64\"/></grpc-api>"
			+ "<grpc-api method=\"Delete\"/>"
			+ "</grpc-apis>"
			+ "<grpc-apis service-name=\"demo.v1.Orders\"><grpc-api method=\"List\"/></grpc-apis>"
			+ "</security>";

	@Test
	void descriptionWrittenInEachFormatReadsBackThroughItsSchema() throws Exception {
		Description description = Description.builder().name("greeting").value("Hello, world").build();
		for (FormatFactory format : FormatFactory.values()) {
			DataFormat<?> data = description.getData(format);
			if (format == FormatFactory.XML) {
				// XML: NAME is the attribute "name" and the literal is the element's text.
				Element element = ((XMLDataFormat) data).getOriginal();
				assertEquals("description", element.getTagName());
				assertEquals("greeting", element.getAttribute("name"));
				assertEquals("Hello, world", element.getTextContent());
				assertFalse(element.hasAttribute("value"));
			} else {
				assertEquals("Hello, world", data.getString("VALUE"));
			}
			ConfigData read = ConfigData.from(data, DescriptionConfigSchema.CONFIG_SCHEMA);
			assertEquals("greeting", read.get(DescriptionConfigSchema.NAME), format.name());
			assertEquals("Hello, world", new Description("greeting", read).getValue(), format.name());
		}

		// Wrappers and entries get their tags from canonical keys; custom attributes keep their C_
		// keys through the XML spelling.
		DataFormat<?> root = FormatFactory.XML.newInstance("api-security");
		DataFormat<?> api = FormatFactory.XML.newInstance("HTTP_API");
		api.put("ACTION_PARAM_NAME", "op");
		CustomAttributeUtil.write(api, Collections.singletonMap("owner-team", "core"));
		APIContractDataUtil.putWrapper(root, "APIS", "HTTP_API", new ArrayList<>(List.of(api)), FormatFactory.XML);
		Element apiElement = (Element) ((XMLDataFormat) root).getOriginal().getFirstChild().getFirstChild();
		assertEquals("apis", apiElement.getParentNode().getNodeName());
		assertEquals("http-api", apiElement.getTagName());
		assertEquals("op", apiElement.getAttribute("action-param-name"));
		assertEquals("core", apiElement.getAttribute("c-owner-team"));
		DataFormat<?> readApi = root.getFirstChildAsFormat("APIS").getAllChildAsFormat("HTTP_API").iterator().next();
		assertEquals("op", readApi.getString("ACTION_PARAM_NAME"));
		assertEquals(Collections.singletonMap("owner-team", "core"),
				CustomAttributeUtil.read(ConfigData.from(readApi, new ConfigSchema())));
	}

	@Test
	void securityXmlReadsByLiteralAndCanonicalKeysAndCarriesIntoJson() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element root = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(SECURITY_XML.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		XMLDataFormat xml = new XMLDataFormat(root);

		@SuppressWarnings("rawtypes")
		Collection<DataFormat> groups = xml.getAllChildAsFormat("grpc-apis");
		assertEquals(2, groups.size());
		DataFormat<?> users = groups.iterator().next();
		assertEquals("demo.v1.Users", users.get("service-name"));
		assertEquals("demo.v1.Users", users.getString("SERVICE_NAME"));
		DataFormat<?> create = users.getFirstChildAsFormat("GRPC_API");
		assertEquals("64", create.getFirstChildAsFormat("field").get("max-len"));
		assertEquals("64", create.getFirstChildAsFormat("FIELD").get("MAX_LEN"));
		assertEquals(List.of("METHOD", "STREAM_LIMIT", "FIELD"), toList(create.keys()));

		// Absent keys, and a child asked for as a scalar, read as null.
		assertNull(create.get("template"));
		assertNull(create.getString("TEMPLATE"));
		assertNull(create.getString("field"));
		assertNull(create.getFirstChildAsFormat("oneof-field"));
		assertNull(xml.getAllChildAsFormat("grpc-templates"));

		// put writes the XML spelling; null removes.
		create.put("STREAM_LIMIT", 2);
		create.put("RESPONSE_TYPE", Thread.State.NEW);
		assertEquals("2", ((Element) create.getOriginal()).getAttribute("stream-limit"));
		assertEquals("NEW", create.get("response-type"));
		create.put("stream-limit", null);
		assertFalse(((Element) create.getOriginal()).hasAttribute("stream-limit"));

		// Carried into a JSON tree (as the build config store does), the groups keep their content
		// under canonical keys, answer the literal XML names, and stay in the source document.
		DataFormat<?> grpc = FormatFactory.JSON.newInstance();
		grpc.putChildViaFormat("GRPC_API", groups);
		JSONObject json = (JSONObject) grpc.getOriginal();
		assertEquals("demo.v1.Orders", json.getJSONArray("GRPC_API").getJSONObject(1).getString("SERVICE_NAME"));
		DataFormat<?> jsonUsers = grpc.getFirstChildAsFormat("GRPC_API");
		assertEquals("demo.v1.Users", jsonUsers.get("service-name"));
		assertEquals(2, jsonUsers.getAllChildAsFormat("grpc-api").size());
		assertEquals("64", jsonUsers.getFirstChildAsFormat("grpc-api").getFirstChildAsFormat("field").get("max-len"));
		assertEquals(2, xml.getAllChildAsFormat("grpc-apis").size());
	}

	@Test
	void jsonAndMapKeepTypedValuesAndChildren() throws Exception {
		JSONObject response = new JSONObject("{\"CONFIG_VERSION\":{\"APP_CONFIG_VERSION\":\"6\"},"
				+ "\"CONFIGURATION\":[{\"NAME\":\"a\",\"VALUE\":\"1\"},{\"NAME\":\"b\",\"VALUE\":2}],"
				+ "\"APP_AUTO_ID\":42,\"GONE\":null}");
		DataFormat<?> data = new JSONDataFormat(response);

		assertEquals(42, data.get("APP_AUTO_ID"));
		assertNull(data.getString("APP_AUTO_ID"));
		assertNull(data.get("GONE"));
		assertNull(data.getAllChildAsFormat("POLICY"));
		assertNull(data.getAllChildAsFormat("APP_AUTO_ID"));
		assertEquals(1, data.getAllChildAsFormat("CONFIG_VERSION").size());
		assertInstanceOf(List.class, data.get("CONFIGURATION"));

		// Children share the parent's object, so a write through one shows in the other.
		data.getFirstChildAsFormat("CONFIG_VERSION").put("PORTAL_CONFIG_VERSION", "3");
		assertEquals("3", response.getJSONObject("CONFIG_VERSION").getString("PORTAL_CONFIG_VERSION"));

		// A config property needs String name and value: a numeric VALUE reads as null and fails.
		Iterator<DataFormat> properties = data.getAllChildAsFormat("CONFIGURATION").iterator();
		WAFConfigProperty property = new WAFConfigProperty(properties.next());
		assertThrows(WAFConfigurationException.class, () -> new WAFConfigProperty(properties.next()));

		// A property written as MAP holds plain entries; written as JSON and put as a list, it
		// becomes an array even with one entry.
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) property.getData(FormatFactory.MAP).getOriginal();
		assertEquals(Map.of("NAME", "a", "VALUE", "1"), map);
		DataFormat<?> portal = FormatFactory.JSON.newInstance();
		portal.putChildViaFormat("CONFIGURATION", List.of(property.getData(FormatFactory.JSON)));
		assertEquals("1", ((JSONObject) portal.getOriginal()).getJSONArray("CONFIGURATION").getJSONObject(0).getString("VALUE"));

		// MAP keeps children as they were put and reads them under either spelling.
		DataFormat<?> holder = FormatFactory.MAP.newInstance();
		DataFormat<?> xmlChild = property.getData(FormatFactory.XML);
		holder.putChildViaFormat("CONDITION", xmlChild);
		assertTrue(holder.getFirstChildAsFormat("condition") == xmlChild);
		assertEquals("a", new WAFConfigProperty(holder.getFirstChildAsFormat("CONDITION")).getName());

		JSONArray packages = new JSONArray("[{\"NAME\":\"x.jar\"},\"skip\",{\"NAME\":\"y.jar\"}]");
		List<String> names = new ArrayList<>();
		JSONUtil.toDataFormat(packages).forEach(p -> names.add(p.getString("NAME")));
		assertEquals(List.of("x.jar", "y.jar"), names);
	}

	private static List<String> toList(Iterator<String> keys) {
		List<String> list = new ArrayList<>();
		keys.forEachRemaining(list::add);
		return list;
	}
}
