/*
 * End-to-end tests of the document features. Each test writes server replies, drives the logged-in
 * applet with call lines, then checks the returned JSON, the form XML the applet holds and the
 * requests in the server log. They cover list tabs and news, list failures, receipt signing by
 * stage, opening, open statuses and creation from templates.
 */
package mypack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import etd.applet.AppletHelper;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.json.JSONObject;
import org.junit.Test;

import webservice.SpringMain;

/** Document lists with the news, invoice receipts, open, create. */
public class DocumentsTest extends AppletTestSupport {

	/**
	 * The handler test's four buttons, each with its own url so a relabelled button can be told
	 * from an untouched one, plus a funcrole of 0 that opening may overwrite.
	 */
	static final String FORM = "<XFDL><page><button><value>Сохранить</value><url>forms/save.form</url></button>"
			+ "<button><value>Сохранить и выйти</value><url>forms/exit.form</url></button>"
			+ "<button><value>signature</value><active compute=\"x\">on</active></button>"
			+ "<button><value>Добавить подпись</value></button></page><funcrole>0</funcrole></XFDL>";

	/**
	 * %1$d reuses the id, so row 2 has number N2, which the list is expected to return as content.
	 */
	private static final String ROW = "<doc><id>%d</id><name>%s</name><number>N%1$d</number><creator>Петров</creator>"
			+ "<createDate>01.12.2026</createDate><lastSigner>Сидоров</lastSigner><lastDate>02.12.2026</lastDate><cDel>0</cDel>"
			+ "<cCreateSource>1</cCreateSource><short>к</short><idpak>9</idpak><dognum>Д1</dognum><vagnum>555</vagnum>"
			+ "<reqDate>03.12.2026</reqDate><status>new</status><packstatus>2</packstatus></doc>";

	private static void documents(String action) throws Exception {
		// totalCount 7 with two rows checks that the total comes from the reply, not from counting
		// rows.
		reply(action, "DocumentsTableResponse", "<totalCount>7</totalCount><data>" + String.format(ROW, 1, "ТОРГ-12")
				+ String.format(ROW, 2, "Пакет документов") + "</data>");
	}

	@Test
	public void documentListsByTabWithTheNews() throws Exception {
		String[][] tabs = { { "getDocuments", "documents" }, { "getArchiveDocuments", "archiveDocuments" },
				{ "getSendDocuments", "droppedDocuments" }, { "getFinishedDocuments", "finDocuments" },
				{ "getRoughDocuments", "roughDocuments" }, { "getMessageDocuments", "messageDocuments" } };
		loggedIn(2, false, false);
		for (String[] tab : tabs) {
			documents(tab[1]);
			JSONObject list = (JSONObject) call(tab[0] + " " + PAGE);
			assertEquals(7, list.getInt("totalCount"));
			assertEquals(2, list.getJSONArray("documents").length());
			JSONObject row = list.getJSONArray("documents").getJSONObject(1);
			assertEquals("Пакет документов", row.get("name"));
			assertEquals("N2", row.get("content"));
			assertEquals("2", row.get("packst"));
			assertTrue(requests().contains(tab[1] + " /ws/services"));
		}
		// The paging values come from PAGE, and role 2, work place 11 and enterprise 700 come from
		// loggedIn, in this order.
		assertTrue(requests().contains("<edt:dir>ASC</edt:dir><edt:limit>2</edt:limit><edt:start>0</edt:start><edt:funcRole>2</edt:funcRole>"
				+ "<edt:sort>id</edt:sort><edt:wrkFilter>11</edt:wrkFilter><edt:predFilter>700</edt:predFilter><edt:shift>1</edt:shift>"
				+ "<edt:dateBefore>01.01.2026</edt:dateBefore>"));
		assertFalse(requests().contains("<edt:idList>"));
		assertEquals(1, call("HasNews"));
		assertEquals("Новость", call("GetNews"));
		write("news.xml", new String(java.nio.file.Files.readAllBytes(new java.io.File(data, "userInformation.xml").toPath()), "UTF-8"));
		call("DeleteNews");
		assertTrue(requests().contains("news /ws/services") && requests().contains("<edt:isNews>1</edt:isNews>"));
	}

	@Test
	public void listRequestFiltersAndFailure() throws Exception {
		loggedIn(2, false, false);
		// With formType set and no documents.xml yet, the call is expected to return an empty
		// failed list but still send formType 5.
		JSONObject failed = (JSONObject) call("getDocuments " + PAGE.replace("{", "{\"formType\":5,"));
		assertTrue(failed.similar(new JSONObject("{\"totalCount\":0,\"documents\":[],\"success\":false}")));
		assertTrue(requests().contains("<edt:formType>5</edt:formType>"));
		// {} lacks the keys that ParamsManager requires, and the call is expected to answer with
		// an error key.
		assertTrue(((JSONObject) call("getDocuments {}")).has("error"));
		documents("documents");
		JSONObject noOptional = (JSONObject) call("getDocuments " + PAGE.replace(",\"dateEqual\":\"\",\"shift\":\"1\"", ""));
		assertEquals(2, noOptional.getJSONArray("documents").length());
	}

	private void receipts(int stage) throws Exception {
		// Two invoice ids, so two receipts; getnotice answers with a fixed notice, type 1 and the
		// given stage.
		reply("sfids", "GetSFIdsResponse", "<idsList><id>31</id><content>СФ 31</content></idsList><idsList><id>32</id><content>СФ 32</content></idsList>");
		reply("getnotice", "NoticeResponse", "<notice>PHhtbC8+</notice><noticeType>1</noticeType><stage>" + stage + "</stage>");
		reply("setnotice", "SetNoticeResponse", "");
	}

	private void listWithReceipts(boolean autosgn) throws Exception {
		receipts(1);
		documents("documents");
		// Replies are written before login, since the list call starts the receipt work the tests
		// then wait for.
		loggedIn(2, true, autosgn);
		call("getDocuments " + PAGE);
	}

	@Test
	public void invoiceReceiptsSignedAtOnceWithAutosgn() throws Exception {
		listWithReceipts(true);
		// With autosgn both receipts are expected to go out without a window, signed with
		// something other than the AA== that stage 0 sends.
		String log = waitFor("setnotice /ws", 2);
		assertTrue(log.contains("<por:personId>11</por:personId><por:predId>700</por:predId>"));
		assertTrue(log.contains("<por:docId>31</por:docId><por:predId>700</por:predId><por:personId>501</por:personId>"));
		assertEquals(2, count(log, "setnotice /ws"));
		assertFalse(log.contains("<por:signature>AA==</por:signature>"));
	}

	@Test
	public void invoiceReceiptPromptsOneWindowEach() throws Exception {
		listWithReceipts(false);
		List<JFrame> prompts = new ArrayList<JFrame>();
		// The prompt windows open asynchronously, so visible frames with the receipt title are
		// polled for up to ten seconds until there are two.
		for (int i = 0; i < 100 && prompts.size() < 2; i++) {
			Thread.sleep(100);
			prompts.clear();
			for (Frame frame : Frame.getFrames()) {
				if (frame.isVisible() && "Подпись квитанций".equals(frame.getTitle())) {
					prompts.add((JFrame) frame);
				}
			}
		}
		assertEquals(2, prompts.size());
		((JButton) prompts.get(0).getContentPane().getComponent(1)).doClick();
		((JButton) prompts.get(1).getContentPane().getComponent(2)).doClick();
		// Pressing a different button in each window is expected to send exactly one receipt and
		// close both windows.
		assertEquals(1, count(waitFor("setnotice /ws", 1), "setnotice /ws"));
		assertFalse(prompts.get(0).isVisible() || prompts.get(1).isVisible());
	}

	@Test
	public void receiptByStage() throws Exception {
		loggedIn(2, false, false);
		SecurityManager secman = SpringMain.securityManager;
		receipts(0);
		new AisaTaskSF(Arrays.asList(31L), Arrays.asList("СФ 31"), 700, 501, SpringMain.ws.getWst(), secman, true).run();
		assertTrue(waitFor("setnotice /ws", 1).contains("<por:signature>AA==</por:signature>"));
		new java.io.File(data, "requests.log").delete();
		receipts(-1);
		new AisaTaskSF(Arrays.asList(31L), Arrays.asList("СФ 31"), 700, 501, SpringMain.ws.getWst(), secman, true).run();
		// Stage -1 is expected to fetch the notice and send nothing; the half-second pause lets a
		// late send show up.
		assertEquals(0, count(waitFor("getnotice /ws", 1), "setnotice"));
		Thread.sleep(500);
		assertEquals(0, count(requests(), "setnotice"));
		receipts(1);
		aisa.crypto.sign.present = false;
		new AisaTaskSF(Arrays.asList(31L), Arrays.asList("СФ 31"), 700, 501, SpringMain.ws.getWst(), secman, true).run();
		// The log was not cleared, so the getnotice of the -1 run counts as the first of these
		// two; with sign.present false nothing is sent.
		waitFor("getnotice /ws", 2);
		Thread.sleep(500);
		assertEquals(0, count(requests(), "setnotice"));
	}

	/** a document the user has not signed, read nor finished */
	static final String UNSIGNED = "<read>0</read><visible>0</visible><isSigned>false</isSigned><isNew>false</isNew><isHV>0</isHV>";

	/**
	 * data holds the form archive for ok, the editing user for busy and the reason for the
	 * declined statuses; exData is shown as the user.
	 */
	static String document(String type, String status, String data, String extra) {
		return "<type>" + type + "</type><status>" + status + "</status><data>" + data + "</data><exData>Сидоров</exData>"
				+ "<cnt>1</cnt>" + extra;
	}

	@Test
	public void openDocumentAppliesNameAndFormHandlers() throws Exception {
		String form = AppletHelper.encodeToArchive(FORM);
		reply("document", "DocumentResponse", document("МХ-3", "ok", form,
				"<read>0</read><visible>0</visible><isSigned>false</isSigned><isNew>false</isNew><isHV>1</isHV>"));
		loggedIn(2, false, false);
		assertEquals("{}", call("openDocument 15 'МХ-3' 0 ID_DOCUMENT_GRID").toString());
		String xml = applet.getXmldata();
		// МХ-3 with role 2 on the document grid is expected to get approval with both flags: both
		// save buttons relabelled and signing switched off.
		assertTrue(xml.contains("<value>Забраковать</value><url>forms/drop.form</url>"));
		assertTrue(xml.contains("<value>Согласовать</value><url>forms/acc.form</url>"));
		assertTrue(xml.contains("<value>signature</value><active compute=\"\">off</active>"));
		assertEquals("15", applet.getDocid());
		assertEquals(1, applet.getIsHV());
		assertTrue(requests().contains("<edt:id>15</edt:id><edt:role>11</edt:role><edt:forceDrop>false</edt:forceDrop>"));

		reply("document", "DocumentResponse", document("ТОРГ-12", "ok", form,
				"<read>-1</read><visible>1</visible><isSigned>false</isSigned><isNew>false</isNew><isHV>0</isHV><isEdit>true</isEdit>"));
		// openDroppedDocument is expected to send forceDrop true; ТОРГ-12 with read -1 relabels
		// only Сохранить и выйти and writes role 2 into funcrole.
		call("openDroppedDocument 16 ТОРГ-12 0 ID_DOCUMENT_GRID");
		xml = applet.getXmldata();
		assertTrue(xml.contains("<value>Сохранить</value><url>forms/save.form</url>"));
		assertTrue(xml.contains("<value>Согласовать</value>") && xml.contains("<funcrole>2</funcrole>"));
		assertTrue(requests().contains("<edt:forceDrop>true</edt:forceDrop>"));

		reply("document", "DocumentResponse", document("ТОРГ-12", "ok", form, UNSIGNED));
		call("openDocument 17 ТОРГ-12 1 ID_ARCHIVE_GRID");
		// On the archive grid all four buttons are expected off, the one without active having one
		// appended.
		assertEquals(4, count(applet.getXmldata(), ">off</active>"));

		reply("document", "DocumentResponse", document("Заявка ППС", "ok", AppletHelper.encodeToArchive(FORM.replace("<page>", "<page><mimedata/>")), UNSIGNED));
		// This logs in again with role 8; Заявка ППС with mimedata is expected to switch off three
		// buttons and leave the exit button as it was.
		loggedIn(8, false, false);
		assertEquals("{}", call("openDocument 18 'Заявка ППС' 0 ID_DOCUMENT_GRID").toString());
		xml = applet.getXmldata();
		assertEquals(3, count(xml, ">off</active>"));
		assertTrue(xml.contains("<value>Сохранить и выйти</value><url>forms/exit.form</url></button>"));
	}

	@Test
	public void openStatuses() throws Exception {
		loggedIn(2, false, false);
		reply("document", "DocumentResponse", document("ТОРГ-12", "busy", "Петров", UNSIGNED));
		assertEquals("Документ редактируется пользователем Петров", ((JSONObject) call("openDocument 15 x 0 ID_DOCUMENT_GRID")).get("error"));
		reply("document", "DocumentResponse", document("ТОРГ-12", "declinedprich", "ошибка в сумме", UNSIGNED));
		JSONObject dropped = (JSONObject) call("openDocument 15 x 0 ID_DOCUMENT_GRID");
		// declinedprich quotes the reason and the exData user, an invoice words it as a request
		// for clarification, and declinednoprich gives the data alone.
		assertEquals("Документ отклонен по причине: ошибка в сумме", dropped.get("dropped"));
		assertEquals("Пользователь: Сидоров", dropped.get("user"));
		reply("document", "DocumentResponse", document("Счет-фактура", "declinedprich", "уточнить", UNSIGNED));
		assertEquals("Запрос на уточнение: уточнить", ((JSONObject) call("openDocument 15 x 0 ID_DOCUMENT_GRID")).get("dropped"));
		reply("document", "DocumentResponse", document("ТОРГ-12", "declinednoprich", "без причины", UNSIGNED));
		assertEquals("без причины", ((JSONObject) call("openDocument 15 x 0 ID_DOCUMENT_GRID")).get("dropped"));
		assertEquals("", applet.getXmldata());
		new java.io.File(data, "document.xml").delete();
		// A freshly started applet that has not logged in, with no document reply, is expected to
		// answer with err.
		start();
		assertTrue(((JSONObject) call("openDocument 15 x 0 ID_DOCUMENT_GRID")).has("err"));
	}

	/**
	 * Blank fields are the ones creation may fill; rzd_pred_name is preset and is expected to keep
	 * its text.
	 */
	static final String TEMPLATE = "<XFDL><globalid> </globalid><isRZD> </isRZD><rzd_pred_name>Задано</rzd_pred_name>"
			+ "<rzd_dor_id> </rzd_dor_id><predId>1</predId><userId>1</userId><cntPred> </cntPred><pole> </pole>"
			+ "<P_3> </P_3><mo_id></mo_id><documentId> </documentId><dis_act/></XFDL>";

	private static void template(int isHV) throws Exception {
		reply("template", "TemplateResponse", "<type><isHV>" + isHV + "</isHV><template>"
				+ java.util.Base64.getEncoder().encodeToString(TEMPLATE.getBytes("UTF-8")) + "</template></type>");
	}

	@Test
	public void createFromTemplates() throws Exception {
		template(1);
		loggedIn(2, false, false);
		// Expected: enterprise 700 in globalid and predId, dorId 1 in rzd_dor_id, user 501, the
		// counterparty, pole default, isHV 1 from the reply, and docid -1.
		call("createDocument 5 'Акт ЗУД' 3 Контрагент");
		String xml = applet.getXmldata();
		assertTrue(xml.startsWith("<XFDL><globalid>700</globalid><isRZD>1</isRZD><rzd_pred_name>Задано</rzd_pred_name><rzd_dor_id>1</rzd_dor_id>"
				+ "<predId>700</predId><userId>501</userId><cntPred>Контрагент</cntPred><pole>default</pole><P_3> </P_3>"));
		assertEquals(1, applet.getIsHV());
		assertEquals("-1", applet.getDocid());
		assertTrue(requests().contains("<edt:id>5</edt:id><edt:predId>700</edt:predId></edt:TemplateRequest>"));

		call("createDocumentMSG x 5 Сообщение 2 'Иванов П.' 0 'ООО Ромашка'");
		assertTrue(applet.getXmldata().contains("<cntPred>ООО Ромашка</cntPred><pole>Иванов П.</pole>"));

		template(0);
		// createZPPS is expected to fill P_3 from headpredname, put 4242 in mo_id and documentId,
		// set dis_act 0 and send 4242 as baseid.
		call("createZPPS 5 'Заявка ППС' 0 x 4242 2");
		xml = applet.getXmldata();
		assertTrue(xml.contains("<P_3>Главное депо</P_3><mo_id>4242</mo_id><documentId>4242</documentId><dis_act>0</dis_act>"));
		assertTrue(requests().contains("<edt:baseid>4242</edt:baseid>"));

		call("createReport АГУ-11ВЦ");
		// A report keeps the template text as it is and is requested with id 0 and its name.
		assertEquals(TEMPLATE, applet.getXmldata());
		assertTrue(requests().contains("<edt:id>0</edt:id><edt:predId>700</edt:predId><edt:name>АГУ-11ВЦ</edt:name>"));

		// A non-numeric base id, then calls with no template reply, are expected to leave xmldata
		// holding the report template.
		call("createZPPS 5 'Заявка ППС' 0 x 42a 2");
		new java.io.File(data, "template.xml").delete();
		call("createDocument 5 'Акт ЗУД' 3 Контрагент");
		call("createDocumentMSG x 5 Сообщение 2 'Иванов П.' 0 'ООО Ромашка'");
		call("createReport Отчет");
		assertEquals(TEMPLATE, applet.getXmldata());
	}
}
