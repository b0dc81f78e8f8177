/*
 * Drives a logged-in applet through `call` command lines. The server's answers come from reply
 * files written by `reply`, and each test then reads the request log through `requests()` to check
 * what was sent. The tests cover saving and its refusals, dropping a document and the messages for
 * each drop reply, the escaped refusal page, background notice signing, invoice notices and
 * status, package listings, fake signing, and VRK signing. State is shared through the data
 * directory. Deleting a reply file makes the next matching call fail, which is how failure
 * branches are reached, and deleting requests.log limits later checks to the requests sent after
 * that point.
 */
package mypack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import etd.applet.AppletHelper;
import etd.applet.ServiceProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Save, reject, reject an invoice, notices and status, package contents, fake and VRK signing. */
public class SaveAndDropTest extends AppletTestSupport {

	/**
	 * Cyrillic text here shows that the form's UTF-8 bytes survive into the base64 `<edt:form>`
	 * the save sends.
	 */
	private static final String FORM = "<XFDL><field>изменено</field></XFDL>";

	/** What the page's JavaScript bridge was given while the call ran. */
	private String scripts(String line) throws Exception {
		// The real stream is kept so the finally block can restore it even when the call throws;
		// otherwise every later test would print into this dead buffer.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush pushes each printed line into the buffer at once, and UTF-8 matches the
		// decoding below, so Cyrillic alerts compare correctly.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			call(line);
		} finally {
			System.setOut(out);
		}
		StringBuilder scripts = new StringBuilder();
		// Only lines prefixed "callJS: " count, and the 8-character prefix is cut off; for example
		// "callJS: Ext.MessageBox.alert(...)" becomes "Ext.MessageBox.alert(...)". Scripts are
		// joined with no separator, and the result is "" when none were sent.
		for (String printed : captured.toString("UTF-8").split("\n")) {
			if (printed.startsWith("callJS: ")) {
				scripts.append(printed.substring(8));
			}
		}
		return scripts.toString();
	}

	/**
	 * Writes FORM to the session-named .xfdl file in C:\aisa, which is the file the save uploads
	 * (its base64 is checked in the request below). Each save here is preceded by a fresh call.
	 */
	private void viewerWroteTheForm() throws Exception {
		String session = (String) call("generateSessionId");
		Files.write(new File("C:\\aisa\\" + session + ".xfdl").toPath(), FORM.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Stubs both answers a save reads. isSignPackage decides whether the package is still open:
	 * false gives the "already rejected" alerts and no encloseDoc request. encloseDoc returns the
	 * result string and the server's form in base64. Results seen below: "ok,77" sets docid 77,
	 * "0" gives the generic failure, and "text,-5" shows the text before the comma.
	 */
	private static void saved(String result, boolean signed) throws Exception {
		reply("isSignPackage", "IsSignPackageResponse", "<isSign>" + signed + "</isSign>");
		reply("encloseDoc", "EncloseDocResponse", "<result>" + result + "</result><form>"
				+ java.util.Base64.getEncoder().encodeToString("<XFDL>с сервера</XFDL>".getBytes("UTF-8")) + "</form>");
	}

	@Test
	public void saveSendsTheSignedFormAndReadsTheServersOne() throws Exception {
		// The session values (predId 700, workId 11, personId 501) reappear in the saved request.
		// The first save still sends id 0, and the id from the reply is only taken afterwards.
		loggedIn(2, false, false);
		saved("ok,77", true);
		viewerWroteTheForm();
		call("saveDoc true");
		assertEquals("77", applet.getDocid());
		assertEquals("<XFDL>с сервера</XFDL>", applet.getXmldata());
		String log = requests();
		assertTrue(log.contains("<edt:id>0</edt:id>") && log.contains("<edt:unlock>true</edt:unlock><edt:predId>700</edt:predId>"
				+ "<edt:workId>11</edt:workId><edt:personId>501</edt:personId><edt:form>"
				+ java.util.Base64.getEncoder().encodeToString(FORM.getBytes("UTF-8")) + "</edt:form><edt:signature>"));
		saved("ok,78", true);
		viewerWroteTheForm();
		// saveDocNoExit returns the success message with the new id instead of alerting, and
		// leaves no form_temp.xfdl behind.
		assertEquals("Документ сохранен успешно, 78", call("saveDocNoExit false"));
		assertFalse(new File("C:\\aisa\\form_temp.xfdl").exists());
		// saveFile creates no missing parent directory, so writing under the absent "нет" folder
		// fails with IOException.
		assertThrows(IOException.class, () -> AppletHelper.saveFile(new byte[1], new File(data, "нет/form_temp.xfdl").getPath()));
	}

	@Test
	public void saveResultsRefusalsAndRejectedPackage() throws Exception {
		loggedIn(2, false, false);
		saved("0", true);
		viewerWroteTheForm();
		// "0" is the plain failure, so the alert carries the fixed text.
		assertEquals("Ext.MessageBox.alert('Ошибка','Документ не сохранен.');", scripts("saveDoc true"));
		saved("Документ заблокирован,-5", true);
		viewerWroteTheForm();
		// With "message,code" the alert shows only the message part, and the docid keeps its
		// earlier value 0.
		assertEquals("Ext.MessageBox.alert('Ошибка','Документ заблокирован');", scripts("saveDoc true"));
		assertEquals("0", applet.getDocid());
		// The log is cleared so that the final check sees only the two saves against a rejected
		// package.
		new File(data, "requests.log").delete();
		saved("ok,79", false);
		// Each save command has its own wording for the rejected-package case, and neither sends
		// encloseDoc.
		assertEquals("Ext.MessageBox.alert('Ошибка','Документ не сохранен. Пакет документов уже отклонен.');", scripts("saveDoc true"));
		assertEquals("Ext.MessageBox.alert('Ошибка','Документ не сохранен. Пакет уже отклонен.');", scripts("saveDocNoExit true"));
		assertFalse(requests().contains("encloseDoc /ws"));
	}

	@Test
	public void dropRepliesAndTheirMessages() throws Exception {
		loggedIn(2, false, false);
		// Pairs of dropdoc reply and expected error text. For "busy,Петров" the name after the
		// comma is put into the message.
		String[][] replies = { { "false", "Документ не отклонен." }, { "busy,Петров", "Документ редактируется пользователем Петров" },
				{ "already", "Документ уже отклонен." }, { "invalid", "Невалидная подпись." }, { "forbidden", "Нет права на удаление" } };
		for (String[] r : replies) {
			reply("dropdoc", "DropDoc", "<resp>" + r[0] + "</resp>");
			// Every failure comes back as a one-element "error" array holding that text.
			assertEquals("[\"" + r[1] + "\"]", ((JSONObject) call("dropdoc 'не тот вагон' 0 42")).getJSONArray("error").toString());
		}
		reply("dropdoc", "DropDoc", "<resp>true</resp>");
		// A "true" reply yields an empty object, and the request carries the id, the reason text,
		// wrkid 11 and a signature.
		assertEquals("{}", call("dropdoc 'не тот вагон' 1 42").toString());
		assertTrue(requests().contains("dropdoc /wsss/services") && requests().contains("<edt:id>42</edt:id><edt:text>не тот вагон</edt:text><edt:wrkid>11</edt:wrkid><edt:sign>"));
		reply("droptorg12", "DropDoc", "<resp>false</resp>");
		// droptorg12 goes to its own endpoint and reports failure the same way.
		assertTrue(((JSONObject) call("droptorg12 0 1 43")).has("error"));
		assertTrue(requests().contains("droptorg12 /wsss/services"));
		// A fresh start drops the login, so the drop is refused with "не авторизован".
		start();
		assertTrue(((JSONObject) call("dropdoc x 0 42")).getJSONArray("error").getString(0).contains("не авторизован"));
	}

	@Test
	public void dropWithTheSignedRefusalPage() throws Exception {
		loggedIn(2, false, false);
		reply("dropmo", "DropDoc", "<resp>true</resp>");
		// Success is reported as a "success" array with a fixed text.
		assertEquals("[\"Документ успешно отклонен.\"]", ((JSONObject) call("dropMO 'цена <неверна>' 0 44 17.12.2026")).getJSONArray("success").toString());
		String log = requests();
		// dropMO sends the refusal page twice: XML-escaped in <edt:mo> and as base64 of its UTF-8
		// bytes in <edt:mostring>, followed by a signature.
		String mo = log.substring(log.indexOf("<edt:mo>") + 8, log.indexOf("</edt:mo>"));
		// The expected page is rebuilt from the logged-in name, the role and the date given in the
		// command, so it must match byte for byte.
		String page = new ServiceProvider(null, null).getMO("цена <неверна>", "Иванов И.И.", "Диспетчер", "17.12.2026");
		// "&" is replaced first; done later, the "&" of each "&lt;" would become "&amp;lt;".
		assertEquals(page.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"), mo);
		assertTrue(log.contains("<edt:mostring>" + java.util.Base64.getEncoder().encodeToString(page.getBytes("UTF-8")) + "</edt:mostring><edt:signstring>"));
		reply("dropmo", "DropDoc", "<resp>false</resp>");
		assertTrue(((JSONObject) call("dropMO x 0 44 17.12.2026")).has("error"));
	}

	@Test
	public void refusalPageEscapesWhatItEmbeds() {
		// getMO HTML-escapes every embedded value. In the signer line the third argument comes
		// before the second, so a null role prints as "null".
		String mo = new ServiceProvider(null, null).getMO("a<b & 'c'", "\"И\"", null, "&lt;");
		assertTrue(mo.contains(" a&lt;b &amp; &#39;c&#39;</div>"));
		assertTrue(mo.contains("ФИО подписанта: null &quot;И&quot;</div>"));
		// Text that already looks escaped is escaped again, so "&lt;" is shown literally as typed.
		assertTrue(mo.contains("Дата/Время подписи: &amp;lt;</div>"));
	}

	@Test
	public void dropInvoiceSignsTheNoticeInTheBackground() throws Exception {
		loggedIn(2, false, false);
		// The uvedSF notice and its description feed the background request. The description
		// returns as korrguid, and the notice xml is sent unchanged.
		reply("uvedSF", "UvedResponse", "<notice>PHV2ZWQvPg==</notice><description>guid-5</description>");
		reply("SetuvedSF", "SetNoticeResponse", "");
		call("dropSF 'неверная сумма' 45");
		// The notice is signed and sent off the calling thread, so the log is polled until the
		// SetuvedSF request appears; reading it at once could run before the request is written.
		String log = waitFor("SetuvedSF /ws", 1);
		assertTrue(log.contains("<por:docId>45</por:docId><por:persId>501</por:persId><por:reason>неверная сумма</por:reason>"));
		assertTrue(log.contains("<por:xml>PHV2ZWQvPg==</por:xml><por:signature>") && log.contains("<por:korrguid>guid-5</por:korrguid>"));
	}

	@Test
	public void invoiceNoticesAndStatus() throws Exception {
		loggedIn(2, false, false);
		reply("sfnotice", "SFsignsResponse", "<id>46</id><notice><name>Извещение</name><status>1</status><statusname>Подписано</statusname>"
				+ "<no>1</no></notice><notice><name>Квитанция</name><status>0</status><statusname>Нет</statusname><no>2</no></notice>");
		// Each <notice> becomes an entry with upper-case keys, and every entry gets the reply's
		// top-level id 46 as a long.
		JSONObject notices = (JSONObject) call("getSFnotice 46");
		assertEquals(2, notices.getJSONArray("notice").length());
		assertEquals("Квитанция", notices.getJSONArray("notice").getJSONObject(1).get("NAME"));
		assertEquals(46L, notices.getJSONArray("notice").getJSONObject(1).get("ID"));
		reply("sfviewnotice", "SFViewNoticeResponse", "<notice>&lt;xml/&gt;</notice>");
		// The escaped notice text is returned unescaped.
		assertEquals("<xml/>", call("getSFviewnotice 46 2"));
		assertTrue(requests().contains("<edt:id>46</edt:id><edt:count>2</edt:count>"));
		reply("documentstatus", "DocStatusResponse", "<statusmess>На согласовании</statusmess>");
		assertEquals("На согласовании", call("getDocStatus 46"));
		new File(data, "sfnotice.xml").delete();
		// Without sfnotice.xml the call yields success false and an empty notice array. The
		// replace puts the keys in a fixed order, because JSONObject's toString order can differ.
		assertEquals("{\"success\":false,\"notice\":[]}", new JSONObject(call("getSFnotice 46").toString()).toString().replace("\"notice\":[],\"success\":false", "\"success\":false,\"notice\":[]"));
	}

	@Test
	public void packContentsAndHistory() throws Exception {
		loggedIn(2, false, false);
		// One template serves ids 1 to 3, so each listing call can be told apart by count or by
		// id.
		String row = "<packdoc><id>%d</id><name>ТОРГ-12</name><content>к</content><numvag>555</numvag><remdate>01.12.2026</remdate>"
				+ "<status>s</status><count>1</count><signed>1</signed><visible>0</visible></packdoc>";
		reply("getpackdocs", "PackDocResponse", "<data>" + String.format(row, 1) + String.format(row, 2) + "</data>");
		reply("getcssdocs", "PackDocResponse", "<data>" + String.format(row, 3) + "</data>");
		reply("getrtkdocs", "PackRTKResponse", "<data><packdoc><id>4</id><name>a</name><content>b</content><signed>0</signed><visible>1</visible></packdoc></data>");
		reply("gethistory", "HistoryResponse", "<data><history><id>5</id><name>ТОРГ-12</name><crtime>1</crtime><droptime>2</droptime>"
				+ "<droptxt>нет</droptxt><idPak>9</idPak></history></data>");
		assertEquals(2, ((JSONObject) call("getpackDocs 50")).getJSONArray("pack").length());
		// numvag is renamed to vagnum in the output.
		assertEquals("555", ((JSONObject) call("getcssDocs 50")).getJSONArray("pack").getJSONObject(0).get("vagnum"));
		assertEquals(4L, ((JSONObject) call("getrtkDocs 50")).getJSONArray("pack").getJSONObject(0).get("id"));
		// idPak is renamed to id_pak, and the history request sends the wagon number, date and
		// document id given in the command.
		assertEquals(9L, ((JSONObject) call("getHistory 555 01.12.2026 50")).getJSONArray("history").getJSONObject(0).get("id_pak"));
		assertTrue(requests().contains("<edt:vagnum>555</edt:vagnum><edt:date>01.12.2026</edt:date><edt:docid>50</edt:docid>"));
		reply("getpackdocs", "PackDocResponse", "");
		// An empty reply is still a success but carries no "pack" key.
		assertEquals("{\"success\":true}", call("getpackDocs 50").toString());
		new File(data, "getrtkdocs.xml").delete();
		JSONObject failed = (JSONObject) call("getrtkDocs 50");
		// A missing reply file yields an empty pack array with success false.
		assertTrue(failed.getJSONArray("pack").isEmpty() && !failed.getBoolean("success"));
	}

	@Test
	public void fakeSignPackage() throws Exception {
		loggedIn(2, false, false);
		reply("fakesignpack", "FakeSignPackResponse", "<success>true</success>");
		assertEquals(true, call("fakesignpack 51"));
		// certid CERT-7 and the ids come from the logged-in session and are sent along with the
		// document id.
		assertTrue(requests().contains("<edt:predid>700</edt:predid><edt:wrkid>11</edt:wrkid><edt:docid>51</edt:docid><edt:persid>501</edt:persid><edt:certid>CERT-7</edt:certid>"));
		new File(data, "fakesignpack.xml").delete();
		// Without a reply file the call returns false instead of throwing.
		assertEquals(false, call("fakesignpack 51"));
	}

	@Test
	public void vrkDocumentsSignedOneByOneStoppingAtAFailure() throws Exception {
		loggedIn(2, false, false);
		reply("getvrkdocs", "VRKgetDocsResponse", "<data><docid>61</docid><xml>PGEvPg==</xml><stage>1</stage></data>"
				+ "<data><docid>62</docid><xml>PGIvPg==</xml><stage>2</stage></data>");
		reply("setvrkdocs", "DropDoc", "");
		// Both documents from getvrkdocs are signed and sent one at a time, and true means every
		// send succeeded.
		assertEquals(true, call("SignVRKDocs 60"));
		String log = requests();
		// stage and xml are passed through unchanged from the fetched document, ahead of the
		// signature.
		assertTrue(log.contains("<edt:docid>61</edt:docid><edt:persid>501</edt:persid><edt:wrkid>11</edt:wrkid><edt:predid>700</edt:predid>"
				+ "<edt:stage>1</edt:stage><edt:xml>PGEvPg==</edt:xml><edt:sign>"));
		assertTrue(log.contains("<edt:docid>62</edt:docid>"));
		new File(data, "requests.log").delete();
		new File(data, "setvrkdocs.xml").delete();
		assertEquals(false, call("SignVRKDocs 60"));
		// With setvrkdocs failing, only one send is logged, so the loop stops at the first failure
		// and document 62 is never sent.
		assertEquals(1, count(requests(), "setvrkdocs /ws"));
	}
}
