/*
 * Drives LicenseFilter through Spring mock requests, configured with url / and casLogin /login,
 * and checks which requests reach the chain and where the others are redirected. Each test shares
 * one session across its requests. run() replaces the chain for every request, so passed()
 * reflects only the latest call. Uploaded files land in the test classpath root, and tearDown
 * removes them so license state does not carry over between tests.
 */
package com.mirario.framework.Filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.mirario.lin.utils.consumer.NetworkUtil;

/**
 * LicenseFilter的各项工作，按web.xml的init-param启动
 */
public class LicenseFilterTest {

	/**
	 * A browser user agent. javaClientPasses shows that a Java agent is handled differently.
	 */
	private static final String BROWSER = "Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0";

	private LicenseFilter filter;
	private MockHttpSession session;
	private MockFilterChain chain;
	private File root;

	@Before
	public void setUp() throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("url", "/");
		config.addInitParameter("casLogin", "/login");
		filter = new LicenseFilter();
		filter.init(config);
		session = new MockHttpSession();
		// getPath() percent-encodes characters such as spaces, so the path is decoded before File
		// uses it.
		root = new File(URLDecoder.decode(LicenseFilter.class.getResource("/").getPath(), "UTF-8"));
	}

	@After
	public void tearDown() {
		// Both upload targets are deleted even if the test never created them. Deleting a missing
		// file just returns false.
		new File(root, "license.properties").delete();
		new File(root, "other.properties").delete();
	}

	private MockHttpServletResponse get(String uri, String userAgent) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
		request.setSession(session);
		request.addHeader("user-agent", userAgent);
		return run(request);
	}

	private MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// A fresh chain per request keeps a request that passed earlier from making passed() true
		// later.
		chain = new MockFilterChain();
		filter.doFilter(request, response, chain);
		return response;
	}

	private MockHttpServletResponse upload(String fileName) throws Exception {
		String boundary = "----license";
		// A multipart body with a single part named file. Its content is fixed, so only the file
		// name varies between uploads.
		String body = "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n"
				+ "ip=abc\r\n"
				+ "--" + boundary + "--\r\n";
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/license/upload.html");
		request.setSession(session);
		request.addHeader("user-agent", BROWSER);
		request.setContentType("multipart/form-data; boundary=" + boundary);
		request.setContent(body.getBytes("UTF-8"));
		return run(request);
	}

	private boolean passed() {
		// MockFilterChain records the request only when the filter calls it, so null means the
		// filter stopped the request.
		return chain.getRequest() != null;
	}

	@Test
	public void staticResourcesPassUnchecked() throws Exception {
		for (String uri : new String[] { "/a.css", "/a.js", "/a.png", "/a.jpg" }) {
			assertNull(get(uri, BROWSER).getRedirectedUrl());
			assertTrue(uri, passed());
		}
	}

	@Test
	public void casLoginPassesAndClearsSkip() throws Exception {
		// A skip mark set beforehand must be gone after a request to the casLogin path.
		session.setAttribute("isSkip", true);
		get("/login", BROWSER);
		assertTrue(passed());
		assertNull(session.getAttribute("isSkip"));
	}

	@Test
	public void skipMarksSessionAndRedirects() throws Exception {
		assertEquals("/", get("/license/skip.html", BROWSER).getRedirectedUrl());
		assertFalse(passed());
		// Skip stores the session id as its marker, and a later page in the same session then
		// passes without a redirect.
		assertEquals(session.getId(), session.getAttribute("isSkip"));
		assertNull(get("/index.html", BROWSER).getRedirectedUrl());
		assertTrue(passed());
	}

	@Test
	public void backRedirectsToUrl() throws Exception {
		assertEquals("/", get("/license/back.html", BROWSER).getRedirectedUrl());
		assertFalse(passed());
	}

	@Test
	public void javaClientPasses() throws Exception {
		// A Java client passes even though no license file is present.
		assertNull(get("/index.html", "Java/17").getRedirectedUrl());
		assertTrue(passed());
	}

	@Test
	public void uploadSavesOnlyLicenseProperties() throws Exception {
		assertEquals("/", upload("license.properties").getRedirectedUrl());
		assertTrue(new File(root, "license.properties").isFile());
		String redirect = upload("other.properties").getRedirectedUrl();
		// Any other file name is rejected with an error query parameter, and nothing is written.
		assertTrue(redirect, redirect.startsWith("/license/license_error.html?error="));
		assertFalse(new File(root, "other.properties").exists());
	}

	@Test
	public void checkWantsLicenseThenKey() throws Exception {
		// With no license file, the browser is sent to the add page. After an upload, the same
		// request goes to the error page instead.
		assertEquals("/license/license_add.html", get("/index.html", BROWSER).getRedirectedUrl());
		assertFalse(passed());
		upload("license.properties");
		assertEquals("/license/license_error.html", get("/index.html", BROWSER).getRedirectedUrl());
		assertFalse(passed());
	}

	@Test
	public void licensePagesPass() throws Exception {
		assertNull(get("/license/license_add.html", BROWSER).getRedirectedUrl());
		assertTrue(passed());
	}

	@Test
	public void networkValuesHaveTheLicenseForm() throws Exception {
		assertTrue(NetworkUtil.getIpAddress().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
		// The pattern also accepts the empty string that getMacAddress returns when no hardware
		// address is found.
		assertTrue(NetworkUtil.getMacAddress().matches("([0-9A-F]{2}(-[0-9A-F]{2})*)?"));
		assertNotNull(NetworkUtil.getHostName());
	}

}
