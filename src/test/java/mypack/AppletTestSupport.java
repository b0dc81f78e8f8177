/*
 * Base for the end-to-end tests. One DocumentServer per test class answers from a temporary data
 * folder, where each reply file is named after its action and requests.log holds the requests
 * made. Before each test the folder is emptied and aisa.crypto.sign.present is set to true. A test
 * then writes replies, starts the applet through AppletHost, drives it with call lines and reads
 * the log back.
 */
package mypack;

import com.sun.net.httpserver.HttpServer;

import host.AppletHost;
import host.DocumentServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the applet as the page does, through the host stand-in, against the stand-in document
 * server on a data folder that the test writes.
 */
public abstract class AppletTestSupport {

	/** the page's paging and filter parameters of a document list */
	protected static final String PAGE = "{\"start\":0,\"limit\":2,\"sort\":\"id\",\"dir\":\"ASC\",\"dateBefore\":\"01.01.2026\","
			+ "\"dateAfter\":\"\",\"dateEqual\":\"\",\"shift\":\"1\"}";

	protected static File data;
	private static HttpServer server;
	protected zzz applet;

	@BeforeClass
	public static void startServer() throws IOException {
		data = Files.createTempDirectory("edt").toFile();
		// Port 0 lets the system pick a free port, which port() reads back.
		server = DocumentServer.start(0, data);
		try {
			// An UnsatisfiedLinkError is swallowed, so tests still run when the library from the
			// working directory is already loaded or cannot be loaded.
			System.load(new File("libcalljs.so").getAbsolutePath());
		} catch (UnsatisfiedLinkError alreadyLoaded) {
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void clearData() {
		for (File file : data.listFiles()) {
			file.delete();
		}
		aisa.crypto.sign.present = true;
	}

	protected static void reply(String action, String root, String content) throws IOException {
		// GetSFIds roots, and NoticeResponse, UvedResponse and their Set forms, get the portal
		// namespace; all others get the edt one. For example, reply("setnotice",
		// "SetNoticeResponse", "") writes setnotice.xml.
		String ns = root.startsWith("GetSFIds") || root.matches("(Set)?(Notice|Uved)Response")
				? "http://iit.ru/portal8888/portal" : "http://www.aisa.ru/edt";
		write(action + ".xml", "<" + root + " xmlns=\"" + ns + "\">" + content + "</" + root + ">");
	}

	protected static void write(String file, String text) throws IOException {
		Files.write(new File(data, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String requests() throws IOException {
		File log = new File(data, "requests.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	protected static int count(String text, String part) {
		// part is a regular expression, and the -1 limit keeps trailing empty pieces, so a match
		// at the end counts: count("a,b,", ",") is 2.
		return text.split(part, -1).length - 1;
	}

	protected static String waitFor(String part, int times) throws Exception {
		// Polls at most 100 times at 100 ms, about ten seconds, and returns the log even when the
		// count was not reached, leaving the check to the caller.
		for (int i = 0; i < 100 && count(requests(), part) < times; i++) {
			Thread.sleep(100);
		}
		return requests();
	}

	protected static String workInfo(int workId, String workName, int fr, int predId, String predName, int dorId, String dorName) {
		return "<workInfo><workId>" + workId + "</workId><workName>" + workName + "</workName><funcRole>" + fr
				+ "</funcRole><predId>" + predId + "</predId><predName>" + predName + "</predName><predCode>" + predId
				+ "</predCode><predRZD>Y</predRZD><dorId>" + dorId + "</dorId><dorName>" + dorName
				+ "</dorName><headpredid>7</headpredid><headpredname>Главное депо</headpredname><expdoc>true</expdoc>"
				+ "<pdfcheck>false</pdfcheck></workInfo>";
	}

	protected static void user(String logonstatus, boolean issgn, boolean autosgn, String... workInfos) throws IOException {
		reply("userInformation", "UserResponse", "<security><logonstatus>" + logonstatus
				+ "</logonstatus><sign/><timestamp>0</timestamp><username>u</username><certid>CERT-7</certid></security>"
				+ "<person><id>501</id><name>Иванов И.И.</name><departmentName>Отдел</departmentName><autosgn>" + autosgn
				+ "</autosgn><isSgn>" + issgn + "</isSgn><isNews>1</isNews><news>Новость</news>"
				+ String.join("", workInfos) + "</person>");
	}

	protected zzz start(String typeApplet, String base) {
		applet = AppletHost.start(typeApplet, "1.0.0", "http://127.0.0.1/update", "0", base);
		return applet;
	}

	protected static int port() {
		return server.getAddress().getPort();
	}

	protected zzz start() {
		return start("applet", "http://127.0.0.1:" + port() + "/");
	}

	protected Object call(String line) throws Exception {
		return AppletHost.call(applet, line);
	}

	/** Starts the applet and logs in with the device; one work place "Депо Москва, Диспетчер" with role fr. */
	protected zzz loggedIn(int fr, boolean issgn, boolean autosgn) throws Exception {
		// The userInformation reply is written first, so that login and the calls after it find
		// it.
		user("true", issgn, autosgn, workInfo(11, "Диспетчер", fr, 700, "Депо Москва", 1, "Московская"));
		start();
		call("login x");
		call("getinitvalues");
		call("getWorkPosition");
		return applet;
	}
}
