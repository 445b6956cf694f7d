package com.ralbenor.client;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.ralbenor.client.errors.AbortedErrorReport;
import com.ralbenor.client.errors.BadAgent;
import com.ralbenor.client.errors.BadHost;
import com.ralbenor.client.errors.BadRequest;
import com.ralbenor.client.errors.BadTimeout;
import com.ralbenor.client.errors.BadXMLDocument;
import com.ralbenor.client.errors.NetworkErrorReport;
import com.ralbenor.client.errors.TimeoutErrorReport;
import com.ralbenor.client.errors.VerifyErrorReport;
import com.ralbenor.client.errors.XMLErrorReport;
import com.ralbenor.errors.BugReport;
import com.ralbenor.errors.ErrorReport;
import com.ralbenor.errors.FailureReport;
import com.ralbenor.util.CardInfo;
import com.ralbenor.util.XMLDocument;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentTest {

    private static final String REPLY = "<Response><status>declined</status></Response>";

    private HttpServer server;
    /**
     * Vector, because the server's handler thread adds to it while the test thread reads it; each
     * entry is one request body.
     */
    private final List<String> received = new Vector<>();
    /**
     * Handlers started with hang wait on this latch, and only stopGateway releases it, so a held
     * reply never arrives within the test.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /** Starts a gateway on a free port of 127.0.0.1 that answers code and reply, after the test ends if hang. */
    private String gateway(int code, String reply, boolean hang) throws Exception {
        // Port 0 lets the system pick a free port; the return line reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char, so sent() can recover the exact bytes
            // whatever encoding the request used.
            received.add(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
            if (hang) {
                try { release.await(); } catch (InterruptedException e) { }
            }
            byte[] body = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopGateway() {
        // Counting down before the stop lets any handler still held by hang finish instead of
        // staying parked.
        release.countDown();
        if (server != null) server.stop(0);
    }

    private static Agent agent(String host, Integer timeout) {
        Agent agent = new Agent();
        agent.setHost(host);
        agent.setTimeout(timeout);
        return agent;
    }

    /**
     * Sets only the fields these tests read or expect masked; no client number is set.
     */
    private static XMLDocument payment(String pan) throws Exception {
        XMLDocument doc = new XMLDocument();
        doc.set("Request.Authentication.password", "secret");
        doc.set(new Amount("10.00", "GBP"));
        doc.set("Request.Transaction.CardTxn.Card.pan", pan);
        doc.set("Request.Transaction.CardTxn.Card.expirydate", "12/99");
        return doc;
    }

    /** The document the gateway was sent, read in the encoding it declares. */
    private XMLDocument sent(int i) throws Exception {
        // Turning the string back into its original bytes lets the parser honour the encoding
        // declared in the XML header.
        return new XMLDocument(new java.io.ByteArrayInputStream(received.get(i).getBytes(ISO_8859_1)));
    }

    private static <T extends FailureReport> T fails(Class<T> type, Agent agent, XMLDocument doc) {
        // Returns the typed report so callers can look at its children or causes; no logger is
        // passed here.
        return assertThrows(type, () -> agent.request(doc));
    }

    /**
     * Lists the classes of the report's child error reports in order, so one assertArrayEquals
     * compares a whole level of the tree.
     */
    private static Class[] classes(ErrorReport report) {
        ErrorReport[] children = report.getErrorReports();
        Class[] classes = new Class[children.length];
        for (int i = 0; i < children.length; i++) classes[i] = children[i].getClass();
        return classes;
    }

    @Test
    void sendsTheRequestAndReturnsTheParsedReply() throws Throwable {
        String host = gateway(200, REPLY, false);
        StringBuffer log = new StringBuffer();
        XMLDocument reply = agent(host, 5000).request(payment("4444333322221111"), s -> log.append(s));

        assertEquals("declined", reply.get("Response.status"));
        assertEquals(1, received.size());
        assertEquals("4444333322221111", sent(0).get("Request.Transaction.CardTxn.Card.pan"));
        // The log gets the masked document: the 16-digit number keeps its first six digits and its
        // last digit, with nine stars between, and the full number must appear nowhere.
        assertTrue(log.indexOf("<pan>444433*********1</pan>") >= 0, log.toString());
        assertTrue(log.indexOf("<password>********</password>") >= 0, log.toString());
        assertEquals(-1, log.indexOf("4444333322221111"));
        assertTrue(log.indexOf("Host           : " + host) >= 0, log.toString());
        assertTrue(log.indexOf("Response code from server: 200") >= 0, log.toString());
        assertTrue(log.indexOf(REPLY) >= 0, log.toString());
    }

    @Test
    void theBodyIsWrittenInTheDocumentsEncoding() throws Throwable {
        XMLDocument doc = payment("4444333322221111");
        // An e with acute accent is one byte, 0xE9, in ISO-8859-1 but two bytes in UTF-8. A body
        // written as UTF-8 under an ISO-8859-1 declaration would read back as two wrong
        // characters.
        doc.setEncoding("ISO-8859-1");
        doc.set("Request.Transaction.TxnDetails.merchantreference", "caf\u00e9");
        agent(gateway(200, REPLY, false), 5000).request(doc);
        assertEquals("caf\u00e9", sent(0).get("Request.Transaction.TxnDetails.merchantreference"));
    }

    @Test
    void aBadAgentOrDocumentIsRefusedBeforeSending() throws Exception {
        String host = gateway(200, REPLY, false);
        assertNull(agent(host, null).verify());
        // Both problems are reported together, host first and then timeout; zero is rejected just
        // like -1.
        assertArrayEquals(new Class[] { BadHost.class, BadTimeout.class }, classes(agent(null, -1).verify()));

        Agent zeroTimeout = agent(host, 0);
        assertArrayEquals(new Class[] { BadTimeout.class }, classes(zeroTimeout.verify()));
        VerifyErrorReport report = fails(VerifyErrorReport.class, zeroTimeout, payment("4444333322221111"));
        // At request time the agent's problems are wrapped in a single BadAgent child, whose own
        // children hold the specific faults, as the next assertion shows.
        assertArrayEquals(new Class[] { BadAgent.class }, classes(report));
        assertArrayEquals(new Class[] { BadHost.class },
            classes(fails(VerifyErrorReport.class, agent(null, 1000), payment("4444333322221111")).getErrorReports()[0]));
        // A null document is reported as a BadXMLDocument child.
        assertArrayEquals(new Class[] { BadXMLDocument.class },
            classes(fails(VerifyErrorReport.class, agent(host, 1000), null)));
        // None of these requests reached the gateway, so verification happens before any
        // connection is made.
        assertTrue(received.isEmpty());
    }

    @Test
    void aCardThatFailsStrictChecksIsNotSent() throws Exception {
        String host = gateway(200, REPLY, false);
        // Only the last digit differs from the number that passes elsewhere, which breaks the Luhn
        // check; the BIN lookup still succeeds, so setCardInfo returns null.
        XMLDocument doc = payment("4444333322221112");
        CardInfo cardInfo = new CardInfo("cardinfo");
        cardInfo.setStrict(true);
        assertNull(doc.setCardInfo(cardInfo));

        VerifyErrorReport report = fails(VerifyErrorReport.class, agent(host, 1000), doc);
        // Failed strict card checks arrive as one BadRequest child of the verify report.
        assertArrayEquals(new Class[] { BadRequest.class }, classes(report));
        assertTrue(report.getMessage().contains("CardNumber Failed Luhn Check"), report.getMessage());
        assertTrue(received.isEmpty());
    }

    @Test
    void aSlowGatewayTimesOut() throws Exception {
        // The reply is held until teardown, so the 300 ms timeout always expires first.
        String host = gateway(200, REPLY, true);
        fails(TimeoutErrorReport.class, agent(host, 300), payment("4444333322221111"));
    }

    @Test
    void networkAndReplyFailuresAreReported() throws Exception {
        int closed;
        // Binding and then closing a socket yields a local port with no listener, so the
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        NetworkErrorReport refused = fails(NetworkErrorReport.class, agent("http://127.0.0.1:" + closed + "/", 5000),
            payment("4444333322221111"));
        assertTrue(refused.getThrowables()[0] instanceof java.io.IOException);

        fails(NetworkErrorReport.class, agent(gateway(500, REPLY, false), 5000), payment("4444333322221111"));
        // The first gateway is stopped here because gateway() overwrites the field and stopGateway
        // only stops the last server.
        server.stop(0);
        fails(XMLErrorReport.class, agent(gateway(200, "not xml", false), 5000), payment("4444333322221111"));
        // A file URL opens a connection that is not HTTP; the test expects the resulting
        // ClassCastException wrapped in a BugReport.
        BugReport notHttp = fails(BugReport.class, agent("file:///", 5000), payment("4444333322221111"));
        assertTrue(notHttp.getThrowable() instanceof ClassCastException, notHttp.getMessage());
    }

    @Test
    void interruptingTheCallerAbortsTheRequest() throws Exception {
        String host = gateway(200, REPLY, true);
        Thread caller = Thread.currentThread();
        // With no timeout set, only this interrupt after 300 ms can end the wait on the held
        // reply.
        Thread interrupter = new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            caller.interrupt();
        });
        interrupter.start();
        fails(AbortedErrorReport.class, agent(host, null), payment("4444333322221111"));
        interrupter.join();
        // Clears the interrupt flag so it does not leak into later tests run on the same thread.
        Thread.interrupted();
    }
}
