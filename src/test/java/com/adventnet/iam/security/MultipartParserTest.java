/*
 * Drives SecurityRequestWrapper's multipart parsing against URL rules loaded from an inline
 * security XML. Each test builds a raw body with boundary BND, wraps it in a proxied servlet
 * request, attaches the chosen URL's action rule and calls initMultipartParams. Accepted uploads
 * are read back from temp files in the uploads directory named by a system property, and
 * cleanupTrackedResources deletes them. Refused uploads must throw IAMSecurityException with the
 * expected code and leave that directory empty. The rule map is static and filled once before all
 * tests.
 */
package com.adventnet.iam.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartParserTest {

	/**
	 * The programs set denies exe and extends scripts, which adds sh. /upload takes one doc, which
	 * a 1500-byte file exceeds in size, and /parts reads the container's parts. /typed checks
	 * extensions, content type and file name, and /optional adds a file marked continue-onerror.
	 */
	private static final String XML = "<security>\n"
			+ "<file-extensions><file-extension name='scripts' value='sh'/><file-extension name='programs' value='exe' extends='scripts' action='deny'/></file-extensions>\n"
			+ "<urls>\n"
			+ " <url path='/upload' method='post'><file name='doc' max-size='1' max-occurrences='1'/></url>\n"
			+ " <url path='/parts' method='post' parts-configured-for-mutlipart='true'><file name='doc'/></url>\n"
			+ " <url path='/typed' method='post'><file name='doc' allowed-extensions='txt' allowed-content-types='text/plain'><filename regex='[a-z.]+'/></file>\n"
			+ "  <file name='pic' file-extension-name='programs' disallowed-extensions='bat'/></url>\n"
			+ " <url path='/optional' method='post'><file name='doc' allowed-extensions='txt'><filename regex='[a-z.]+'/></file>\n"
			+ "  <file name='extra' allowed-extensions='txt' continue-onerror='true'/></url>\n"
			+ "</urls></security>\n";

	@TempDir
	static Path dir;
	/**
	 * Maps each URL path to the first action rule of its URL rule; request() looks a rule up here
	 * by path.
	 */
	private static final Map<String, ActionRule> rules = new HashMap<>();

	@BeforeAll
	static void init() throws Exception {
		Files.writeString(dir.resolve("security.xml"), XML);
		// Set before init and cleared after all tests. assertRefused lists this uploads directory
		// to check that no temp file was left behind.
		System.setProperty(SecurityUtil.FILE_UPLOAD_DIR_PROPERTY, dir.resolve("uploads").toString());
		SecurityFilterProperties sfp = new SecurityFilterProperties();
		sfp.init("security.xml", dir.toString(), "upload-test");
		// Registers the properties under "upload-test", the same name the proxied request returns
		// as its context path.
		SecurityFilterProperties.addFilterInstance("upload-test", sfp);
		for (URLRule urlRule : sfp.getAllURLRule()) {
			rules.put(urlRule.getUrl(), urlRule.getAllActionRule().iterator().next());
		}
	}

	@AfterAll
	static void clear() {
		System.clearProperty(SecurityUtil.FILE_UPLOAD_DIR_PROPERTY);
	}

	@Test
	void parsesUploadsWithinTheirRuleAndRefusesTheRest() throws Exception {
		// The file name is a Windows-style path, and only its last part, "a.txt", is expected as
		// the item's name.
		SecurityRequestWrapper ok = request("/upload", part("title", null, "Q3") + part("doc", "c:\\tmp\\a.txt", "hello"));
		ok.initMultipartParams();
		assertEquals("Q3", ok.getParameterForValidation("title"));
		UploadedFileItem item = ok.getUploadedFileItems().get(0);
		assertEquals("a.txt", item.getFileName());
		assertEquals(5, item.getFileSize());
		assertEquals("hello", Files.readString(item.getUploadedFileForValidation().toPath()));
		// Cleanup must delete the temp file that held the upload.
		ok.cleanupTrackedResources();
		assertFalse(item.getUploadedFileForValidation().exists());

		assertRefused("/upload", "FILE_SIZE_MORE_THAN_ALLOWED_SIZE", part("doc", "big.txt", "x".repeat(1500)));
		assertRefused("/upload", "UPLOAD_RULE_NOT_CONFIGURED", part("other", "a.txt", "hi"));
		assertRefused("/upload", "MORE_THAN_MAX_OCCURANCE", part("doc", "a.txt", "1") + part("doc", "b.txt", "2"));
	}

	@Test
	void partsConfiguredForMutlipartReadsTheContainersParts() throws Exception {
		// A container Part named doc with file name p.txt whose stream yields "part"; other
		// methods return null.
		Part part = (Part) Proxy.newProxyInstance(Part.class.getClassLoader(), new Class<?>[] { Part.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getName": return "doc";
			case "getSubmittedFileName": return "p.txt";
			case "getInputStream": return new ByteArrayInputStream("part".getBytes(StandardCharsets.UTF_8));
			default: return null;
			}
		});
		// The body holds only the closing boundary, so the file item can come only from getParts.
		SecurityRequestWrapper request = request("/parts", "", part);
		request.initMultipartParams();
		assertEquals("p.txt", request.getUploadedFileItems().get(0).getFileName());
		request.cleanupTrackedResources();
	}

	@Test
	void uploadedFileMeetsItsNameExtensionAndContentTypeRules() throws Exception {
		// pic accepts cat.png, since png is neither in the programs set, in the scripts set it
		// extends, nor in bat.
		SecurityRequestWrapper ok = request("/typed", part("doc", "a.txt", "hello") + part("pic", "cat.png", "png"));
		ok.initMultipartParams();
		assertEquals(2, ok.getUploadedFileItems().size());
		ok.cleanupTrackedResources();

		assertRefused("/typed", "FILE_EXTENSION_NOT_ALLOWED", part("doc", "evil.exe", "MZ"));
		// The declared Content-Type is text/plain, as it was for the accepted "hello", so this
		// refusal comes from the HTML bytes.
		assertRefused("/typed", "FILE_CONTENT_TYPE_NOT_ALLOWED", part("doc", "page.txt", "<html><body>hi</body></html>"));
		// The space and the capital letter fall outside the filename regex [a-z.]+.
		assertRefused("/typed", "PATTERN_NOT_MATCHED", part("doc", "A B.txt", "hello"));
		// the named set forbids exe and, through extends, sh
		assertRefused("/typed", "FILE_EXTENSION_NOT_ALLOWED", part("pic", "run.sh", "echo"));
		// bat is refused through pic's own disallowed-extensions, not the named set.
		assertRefused("/typed", "FILE_EXTENSION_NOT_ALLOWED", part("pic", "run.bat", "echo"));
	}

	@Test
	void fileInputLeftEmptyIsNoFileAndContinueOnerrorKeepsTheFailingFile() throws Exception {
		// A doc part with an empty file name and no content counts as no file, so the extension
		// rule never runs.
		SecurityRequestWrapper empty = request("/optional", part("title", null, "Q3") + part("doc", "", ""));
		empty.initMultipartParams();
		empty.cleanupTrackedResources();
		// The same URL with a real exe is refused, which shows the doc rule is active there.
		assertRefused("/optional", "FILE_EXTENSION_NOT_ALLOWED", part("doc", "evil.exe", "MZ"));

		// With continue-onerror, the failing file is kept as an item, and its error is recorded on
		// it instead of thrown.
		SecurityRequestWrapper kept = request("/optional", part("extra", "evil.exe", "MZ"));
		kept.initMultipartParams();
		assertEquals("FILE_EXTENSION_NOT_ALLOWED", kept.getUploadedFileItems().get(0).getSecurityExceptions().get(0).getErrorCode());
		kept.cleanupTrackedResources();
	}

	private static void assertRefused(String path, String code, String parts) throws Exception {
		IAMSecurityException e = assertThrows(IAMSecurityException.class, () -> request(path, parts).initMultipartParams());
		assertEquals(code, e.getErrorCode());
		// Files.list must be closed, hence try-with-resources; any entry left means a refused
		// upload leaked a temp file.
		try (Stream<Path> left = Files.list(dir.resolve("uploads"))) {
			assertTrue(left.findAny().isEmpty(), "temp files left after " + code);
		}
	}

	/**
	 * A null fileName gives a plain form field; otherwise the part gets a filename and a
	 * text/plain Content-Type header.
	 */
	private static String part(String name, String fileName, String content) {
		return "--BND\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain")
				+ "\r\n\r\n" + content + "\r\n";
	}

	private static SecurityRequestWrapper request(String path, String parts, Part... containerParts) {
		// Adds the closing boundary, so every body ends as a complete multipart message.
		byte[] body = (parts + "--BND--\r\n").getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		// Reads from the byte array; isFinished reports true once no bytes are left.
		ServletInputStream stream = new ServletInputStream() {
			public int read() { return in.read(); }
			public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		// The URI is the same for every test, so the rule comes from setURLActionRule and not from
		// the path. Unlisted boolean methods return false, because a proxy returning null for a
		// primitive type throws NullPointerException.
		HttpServletRequest raw = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getContentType": return "multipart/form-data; boundary=BND";
			case "getContentLengthLong": return (long) body.length;
			case "getContentLength": return body.length;
			case "getInputStream": return stream;
			case "getContextPath": return "/upload-test";
			case "getRequestURI": return "/upload-test/upload";
			case "getMethod": return "POST";
			case "getParts": return List.of(containerParts);
			default: return m.getReturnType() == boolean.class ? false : null;
			}
		});
		SecurityRequestWrapper wrapper = new SecurityRequestWrapper(raw);
		wrapper.setURLActionRule(rules.get(path));
		return wrapper;
	}
}
