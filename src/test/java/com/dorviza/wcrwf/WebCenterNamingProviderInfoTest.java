package com.dorviza.wcrwf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class WebCenterNamingProviderInfoTest {

    @ClassRule
    public static final TestSupport.StandIn STAND_IN = new TestSupport.StandIn();
    /** Answers of the small server for the error paths: path to body; a path not in it answers 404. */
    private static final Map<String, String> sAnswers = new HashMap<String, String>();
    private static HttpServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Bound to a free localhost port and started once for the class; stopped without delay
        // afterwards.
        sServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sServer.createContext("/", exchange -> {
            String body = sAnswers.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // An unknown path answers 404 with length -1, which means no body; a known one answers
            // 200 with the exact byte length of its UTF-8 body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        sServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop(0);
    }

    private static String url() {
        return "http://localhost:" + sServer.getAddress().getPort() + "/WebCenter";
    }

    private static void answer(String aSystemAdmin, String aUploadDocument) {
        sAnswers.clear();
        if (aSystemAdmin != null) {
            // The given elements are wrapped in a SystemAdmin root; for example
            // "<host>wc.example:7000</host>" becomes
            // "<SystemAdmin><host>wc.example:7000</host></SystemAdmin>".
            sAnswers.put("/WebCenter/SystemAdminServlet", "<SystemAdmin>" + aSystemAdmin + "</SystemAdmin>");
        }
        if (aUploadDocument != null) {
            sAnswers.put("/WebCenter/UploadDocumentServlet", aUploadDocument);
        }
    }

    @Test
    public void findsTheNamingProviderAndVersion() throws Exception {
        // a localhost host element becomes the host of the URL that was asked
        String url = STAND_IN.get().getURL().replace("localhost", "127.0.0.1");
        WebCenterNamingProviderInfo info = WebCenterNamingProviderInfo.create(url);
        assertEquals("127.0.0.1", info.getHost());
        // The port is the JMS port from the host element, as set in the system property by
        // TestSupport, not the HTTP port of the URL.
        assertEquals((int) Integer.getInteger("webcenter.jms.port"), info.getPort());
        assertEquals("16.0", info.getWebCenterVersionInfo());
        // The version text "16.0" must also come back as the number 16.0f, compared with tolerance
        // 0.
        assertEquals(16.0f, info.getWebCenterVersion(), 0);
        assertEquals(url, info.getWebCenterURL());
    }

    @Test
    public void buildsConnectionConfigsForSameAndDifferentLan() throws Exception {
        String url = STAND_IN.get().getURL();
        WCRSameLanConfig same = (WCRSameLanConfig) new WebCenterConfigBuilder(url, "id", "name", true).createConnectionConfig();
        assertEquals("localhost", same.getHost());
        assertEquals("16.0", same.getWebCenterVersion());
        assertEquals("id", same.getID());

        WCRNotSameLanConfig different = (WCRNotSameLanConfig) new WebCenterConfigBuilder(url, "id", "name", "user", "pw", false)
                .createConnectionConfig();
        assertEquals(url, different.getWebCenterURL());
        assertEquals("user", different.getUserName());
        assertEquals("pw", different.getPassword());
        assertEquals("16.0", different.getWebCenterVersion());
    }

    @Test
    public void takesVersion61WhenNoneIsGiven() throws Exception {
        // Without a WebCenterVersion element the version is taken as "6.1", and "wc.example:7000"
        // is split at the colon into host wc.example and port 7000.
        answer("<host>wc.example:7000</host>", null);
        WebCenterNamingProviderInfo info = WebCenterNamingProviderInfo.create(url());
        assertEquals("wc.example", info.getHost());
        assertEquals(7000, info.getPort());
        assertEquals("6.1", info.getWebCenterVersionInfo());
    }

    @Test
    public void rejectsUnsupportedVersions() throws Exception {
        // 6.0.9 and 5.12 must both be rejected; each answer is set and checked before the next
        // replaces it.
        answer("<host>localhost:7000</host><WebCenterVersion>6.0.9</WebCenterVersion>", "OK");
        expect(WebCenterNamingProviderInfo.UnsupportedWebCenterVersionException.class);
        answer("<host>localhost:7000</host><WebCenterVersion>5.12</WebCenterVersion>", "OK");
        expect(WebCenterNamingProviderInfo.UnsupportedWebCenterVersionException.class);
        // no SystemAdminServlet, but WebCenter is there: an older version
        answer(null, "OK");
        expect(WebCenterNamingProviderInfo.UnsupportedWebCenterVersionException.class);
    }

    @Test
    public void rejectsAUrlWithoutWebCenter() throws Exception {
        // With neither servlet answering, the URL counts as having no WebCenter at all, unlike
        // answer(null, "OK") above, which counts as an older version.
        answer(null, null);
        expect(WebCenterNamingProviderInfo.WebCenterIsNotDeployedException.class);
    }

    @Test
    public void rejectsAnswersWithoutOneHostAndPort() throws Exception {
        // A missing host element, or one without a port, must give a plain RuntimeException;
        // expect compares exact classes, so a subclass would fail.
        answer("<WebCenterVersion>16.0</WebCenterVersion>", null);
        expect(RuntimeException.class);
        answer("<host>localhost</host>", null);
        expect(RuntimeException.class);
    }

    /**
     * The catch takes only Exception, so the AssertionError from fail passes through and a call
     * that does not throw fails the test.
     */
    private static void expect(Class<? extends Exception> aExpected) throws Exception {
        try {
            WebCenterNamingProviderInfo.create(url());
            fail("expected " + aExpected.getSimpleName());
        } catch (Exception e) {
            // getClass equality rather than instanceof makes the check exact.
            assertEquals(aExpected, e.getClass());
        }
    }
}
