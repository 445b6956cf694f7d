// Stand-in for the RalbeNor payment gateway, which these machines lack. It is not the gateway: it
// takes no payments. It listens on 127.0.0.1:PORT, prints each request document it is POSTed, and
// answers every one with a Response whose status is "declined", echoing the request's
// merchantreference when there is one.
// Run it with the JDK's source launcher: java stubs/GatewayStandIn.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GatewayStandIn {

  public static void main(String[] args) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", GatewayStandIn::handle);
    server.start();
    System.out.println("Gateway stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  private static void handle(HttpExchange exchange) throws java.io.IOException {
    int code = 200;
    byte[] body;
    try {
      if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      System.out.println("Request received:");
      transformer.transform(new DOMSource(request), new StreamResult(System.out));
      System.out.println();

      Document response = factory.newDocumentBuilder().newDocument();
      Element root = response.createElement("Response");
      response.appendChild(root);
      add(response, root, "status", "declined");
      add(response, root, "reason", "This is a stand-in gateway: it takes no payments");
      NodeList details = request.getElementsByTagName("TxnDetails");
      NodeList reference = details.getLength() == 0 ? null
          : ((Element) details.item(0)).getElementsByTagName("merchantreference");
      if (reference != null && reference.getLength() > 0)
        add(response, root, "merchantreference", reference.item(0).getTextContent());
      java.io.StringWriter out = new java.io.StringWriter();
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(out));
      body = out.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      code = 400;
      body = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=UTF-8" : "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(body);
    }
  }

  private static void add(Document doc, Element parent, String name, String text) {
    Element child = doc.createElement(name);
    child.setTextContent(text);
    parent.appendChild(child);
  }
}
