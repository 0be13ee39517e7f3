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
import java.util.stream.Stream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultipartParserTest {

	private static final String XML = "<security><urls>\n"
			+ " <url path='/upload' method='post'><file name='doc' max-size='1' max-occurrences='1'/></url>\n"
			+ "</urls></security>\n";

	@TempDir
	static Path dir;
	private static ActionRule rule;

	@BeforeAll
	static void init() throws Exception {
		Files.writeString(dir.resolve("security.xml"), XML);
		System.setProperty(SecurityUtil.FILE_UPLOAD_DIR_PROPERTY, dir.resolve("uploads").toString());
		SecurityFilterProperties sfp = new SecurityFilterProperties();
		sfp.init("security.xml", dir.toString(), "upload-test");
		SecurityFilterProperties.addFilterInstance("upload-test", sfp);
		rule = sfp.getAllURLRule().iterator().next().getAllActionRule().iterator().next();
	}

	@AfterAll
	static void clear() {
		System.clearProperty(SecurityUtil.FILE_UPLOAD_DIR_PROPERTY);
	}

	@Test
	void parsesUploadsWithinTheirRuleAndRefusesTheRest() throws Exception {
		SecurityRequestWrapper ok = request(part("title", null, "Q3") + part("doc", "c:\\tmp\\a.txt", "hello"));
		ok.initMultipartParams();
		assertEquals("Q3", ok.getParameterForValidation("title"));
		UploadedFileItem item = ok.getUploadedFileItems().get(0);
		assertEquals("a.txt", item.getFileName());
		assertEquals(5, item.getFileSize());
		assertEquals("hello", Files.readString(item.getUploadedFileForValidation().toPath()));
		ok.cleanupTrackedResources();
		assertFalse(item.getUploadedFileForValidation().exists());

		assertRefused("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", part("doc", "big.txt", "x".repeat(1500)));
		assertRefused("UPLOAD_RULE_NOT_CONFIGURED", part("other", "a.txt", "hi"));
		assertRefused("MORE_THAN_MAX_OCCURANCE", part("doc", "a.txt", "1") + part("doc", "b.txt", "2"));
	}

	private static void assertRefused(String code, String parts) throws Exception {
		IAMSecurityException e = assertThrows(IAMSecurityException.class, () -> request(parts).initMultipartParams());
		assertEquals(code, e.getErrorCode());
		try (Stream<Path> left = Files.list(dir.resolve("uploads"))) {
			assertTrue(left.findAny().isEmpty(), "temp files left after " + code);
		}
	}

	private static String part(String name, String fileName, String content) {
		return "--BND\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: text/plain")
				+ "\r\n\r\n" + content + "\r\n";
	}

	private static SecurityRequestWrapper request(String parts) {
		byte[] body = (parts + "--BND--\r\n").getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream() {
			public int read() { return in.read(); }
			public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		HttpServletRequest raw = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getContentType": return "multipart/form-data; boundary=BND";
			case "getContentLengthLong": return (long) body.length;
			case "getContentLength": return body.length;
			case "getInputStream": return stream;
			case "getContextPath": return "/upload-test";
			case "getRequestURI": return "/upload-test/upload";
			case "getMethod": return "POST";
			default: return m.getReturnType() == boolean.class ? false : null;
			}
		});
		SecurityRequestWrapper wrapper = new SecurityRequestWrapper(raw);
		wrapper.setURLActionRule(rule);
		return wrapper;
	}
}
