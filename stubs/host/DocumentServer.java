package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the document server: answers SOAP 1.1 on 127.0.0.1 at /ws/services and
 * /wsss/services. The last path segment of the SOAPAction names the file &lt;action&gt;.xml in the
 * data folder, whose element is sent back in an envelope; with no such file the answer is a SOAP
 * fault with HTTP 500. Every request (action and envelope) is appended to requests.log there.
 * Usage: java host.DocumentServer &lt;port&gt; &lt;data folder&gt;
 */
public class DocumentServer implements HttpHandler {

	private final File data;

	public DocumentServer(File data) {
		this.data = data;
	}

	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		DocumentServer handler = new DocumentServer(data);
		server.createContext("/ws/services", handler);
		server.createContext("/wsss/services", handler);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Document server on 127.0.0.1:" + server.getAddress().getPort() + ", data " + args[1]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		action = action.substring(action.lastIndexOf('/') + 1);
		String envelope = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		synchronized (this) {
			OutputStream log = new FileOutputStream(new File(data, "requests.log"), true);
			log.write((action + " " + exchange.getRequestURI().getPath() + "\n" + envelope + "\n")
					.getBytes(StandardCharsets.UTF_8));
			log.close();
		}
		File reply = new File(data, action + ".xml");
		String body;
		int status = 200;
		if (reply.isFile()) {
			body = new String(Files.readAllBytes(reply.toPath()), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "");
		} else {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>No reply for " + action
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		byte[] out = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}
}
