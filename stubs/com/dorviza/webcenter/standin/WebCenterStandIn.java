// Stand-in for the WebCenter server, a host program that is not rebuilt here. It serves only what
// wcrwf uses: SystemAdminServlet and UploadDocumentServlet over HTTP, and an embedded ActiveMQ
// broker for the approval topic.
package com.dorviza.webcenter.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.security.AuthenticationUser;
import org.apache.activemq.security.SimpleAuthenticationPlugin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Settings (system properties): webcenter.http.port (8080), webcenter.jms.port (61616),
 * webcenter.version (16.0), webcenter.user and webcenter.password (unset: no credentials checked).
 */
public class WebCenterStandIn {

    private final int iHttpPort;
    private final int iJmsPort;
    private final String iVersion;
    private final String iUser;
    private final String iPassword;
    private HttpServer iHttpServer;
    private BrokerService iBroker;

    public WebCenterStandIn(int aHttpPort, int aJmsPort, String aVersion, String aUser, String aPassword) {
        iHttpPort = aHttpPort;
        iJmsPort = aJmsPort;
        iVersion = aVersion;
        iUser = aUser;
        iPassword = aPassword;
    }

    public void start() throws Exception {
        startBroker();
        iHttpServer = HttpServer.create(new InetSocketAddress("localhost", iHttpPort), 0);
        iHttpServer.createContext("/", this::handle);
        iHttpServer.start();
    }

    /**
     * Starts a new broker on the JMS port; it is not persistent, so it starts empty.
     */
    public void startBroker() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        if (iUser != null) {
            // connections without credentials (same LAN) are let in as anonymous
            SimpleAuthenticationPlugin authentication = new SimpleAuthenticationPlugin(
                    Collections.singletonList(new AuthenticationUser(iUser, iPassword, "users")));
            authentication.setAnonymousAccessAllowed(true);
            broker.setPlugins(new BrokerPlugin[] { authentication });
        }
        broker.addConnector("tcp://localhost:" + iJmsPort);
        broker.start();
        broker.waitUntilStarted();
        iBroker = broker;
    }

    public void stopBroker() throws Exception {
        iBroker.stop();
        iBroker.waitUntilStopped();
    }

    public void stop() throws Exception {
        iHttpServer.stop(0);
        stopBroker();
    }

    public String getURL() {
        return "http://localhost:" + iHttpServer.getAddress().getPort() + "/WebCenter/";
    }

    private void handle(HttpExchange aExchange) throws IOException {
        String path = aExchange.getRequestURI().getPath();
        byte[] body = new byte[0];
        int status = 404;
        if (path.equals("/WebCenter/SystemAdminServlet")) {
            status = 200;
            body = ("<?xml version=\"1.0\"?><SystemAdmin><host>localhost:" + iJmsPort + "</host><WebCenterVersion>"
                    + iVersion + "</WebCenterVersion></SystemAdmin>").getBytes(StandardCharsets.UTF_8);
            aExchange.getResponseHeaders().set("Content-Type", "text/xml");
        } else if (path.equals("/WebCenter/UploadDocumentServlet")) {
            status = 200;
            body = "OK".getBytes(StandardCharsets.UTF_8);
        }
        aExchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = aExchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        WebCenterStandIn standIn = new WebCenterStandIn(Integer.getInteger("webcenter.http.port", 8080),
                Integer.getInteger("webcenter.jms.port", 61616), System.getProperty("webcenter.version", "16.0"),
                System.getProperty("webcenter.user"), System.getProperty("webcenter.password"));
        standIn.start();
        System.out.println("WebCenter stand-in serving " + standIn.getURL());
        Thread.currentThread().join();
    }
}
