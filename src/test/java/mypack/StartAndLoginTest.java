/*
 * Exercises the applet's life cycle: start in normal and quick modes, login through the signing
 * device, choice of work place, road and enterprise, reference lists read from stubbed replies,
 * and shutdown. `user(...)` scripts the userInformation answer, with the authorisation flag and
 * any work places, and `loggedIn` gives a session that is already set up. The device is reached
 * through SpringMain.securityManager, and its presence is toggled with aisa.crypto.sign.present to
 * drive failure and recovery. Requests are checked through the shared request log.
 */
package mypack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import etd.applet.AppletHelper;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import webservice.SpringMain;

/** Start, login, roles, road and enterprise, reference lists, stop, device. */
public class StartAndLoginTest extends AppletTestSupport {

	/**
	 * Two work places with wrkid 11 and 12. The first is "Депо Москва" with enterprise id 700. The
	 * second has enterprise 0 and an empty name, so its label falls back to the road name
	 * "Октябрьская", as the work position test shows.
	 */
	private static final String TWO_PLACES = workInfo(11, "Диспетчер", 2, 700, "Депо Москва", 1, "Московская")
			+ workInfo(12, "Собственник подвижного состава", 3, 0, "", 2, "Октябрьская");

	@Test
	public void startsInBothModesAndReportsUpdated() throws Exception {
		start();
		// Updated reports a constant true with no login.
		assertEquals("{\"updated\":true}", call("Updated").toString());
		user("true", false, false, TWO_PLACES);
		applet.setCodeBase(""); // the code base is static: quick mode must not open with the one left here
		// Quick mode is started with a page URL on the local server port.
		start("quickapplet", "http://127.0.0.1:" + port() + "/online/index.html");
		call("login x");
		call("getinitvalues");
		call("getWorkPosition");
		// After login, the first request sent to the server is userInformation.
		assertTrue(requests().startsWith("userInformation /ws/services"));
		reply("document", "DocumentResponse", DocumentsTest.document("МХ-3", "ok", AppletHelper.encodeToArchive(DocumentsTest.FORM), DocumentsTest.UNSIGNED));
		// A document opened in quick mode succeeds with an empty object, and its form gains a
		// "Сохранить и выйти" button value.
		assertEquals("{}", call("openDocument 15 МХ-3 0 ID_DOCUMENT_GRID").toString());
		assertTrue(applet.getXmldata().contains("<value>Сохранить и выйти</value>"));
	}

	@Test
	public void loginWithTheDeviceThenInitValues() throws Exception {
		start();
		// Before login getinitvalues answers with an error, not with values.
		assertTrue(((JSONObject) call("getinitvalues")).has("error"));
		// Login with the device alone succeeds, and getinitvalues then reports logged true.
		assertEquals(true, ((JSONObject) call("login x")).get("value"));
		assertEquals(true, ((JSONObject) call("getinitvalues")).get("logged"));
	}

	@Test
	public void workPlacesOneSeveralNoneAndRefused() throws Exception {
		user("true", false, false, TWO_PLACES);
		start();
		call("login x");
		// Each place is labelled "enterprise, role", or "road, role" when the enterprise name is
		// empty. The request carries the device certificate serial.
		JSONObject roles = (JSONObject) call("getWorkPosition");
		assertEquals("[\"Депо Москва, Диспетчер\",\"Октябрьская, Собственник подвижного состава\"]",
				roles.getJSONArray("values").toString());
		assertTrue(requests().contains("<edt:certid>" + SpringMain.securityManager.getCertSerial() + "</edt:certid>"));
		// The label text selects the place, here giving predid 700, wrkid 11 and the user's name.
		JSONObject chosen = (JSONObject) call("setWorkPosition Депо Москва, Диспетчер");
		assertEquals(700, chosen.getInt("predid"));
		assertEquals(11, chosen.getInt("wrkid"));
		assertEquals("Иванов И.И.", chosen.getString("name"));

		// loggedIn's session returns one work place as an object holding predname and fr.
		JSONObject one = (JSONObject) loggedIn(2, false, false).getWorkPosition();
		assertEquals("Депо Москва", one.getString("predname"));
		assertEquals(2, one.getInt("fr"));

		// Authorised with no work places, the answer is the "ни на одном" error.
		user("true", false, false);
		assertTrue(applet.getWorkPosition().getString("error").contains("ни на одном"));
		// With authorisation refused, places are ignored, the fixed message is returned, and the
		// applet is no longer logged in.
		user("false", false, false, TWO_PLACES);
		assertEquals("Пользователь не авторизован", applet.getWorkPosition().getString("error"));
		assertFalse(applet.isLogged());
	}

	@Test
	public void ownerOfRollingStockIsSystemWorker() throws Exception {
		user("true", false, false, TWO_PLACES);
		start();
		call("login x");
		call("getinitvalues");
		call("getWorkPosition");
		call("setWorkPosition Октябрьская, Собственник подвижного состава");
		// The owner's place has enterprise 0, so the document list fails until an enterprise is
		// chosen.
		assertEquals("Ошибка при получении списка документов", ((JSONObject) call("getDocuments " + PAGE)).get("error"));
		call("setPred 701 Депо Тверь");
		call("getDocuments " + PAGE);
		// After setPred the request uses enterprise 701 and worker 12, and marks the user as a
		// system worker.
		assertTrue(requests().contains("<edt:predId>701</edt:predId><edt:persId>501</edt:persId><edt:workerId>12</edt:workerId><edt:systemWorker>true</edt:systemWorker>"));
	}

	@Test
	public void roadsAndEnterprisesByDorid() throws Exception {
		reply("dors", "DorsResponse", "<allDors><id>1</id><name>Московская</name></allDors><allDors><id>2</id><name>Октябрьская</name></allDors>");
		reply("preds", "PredsResponse", "<enterprise><id>700</id><name>Депо Москва</name></enterprise><enterprise><id>701</id><name>Депо Тверь</name></enterprise>");
		loggedIn(2, false, false);
		// While a road is set, getDors lists only road 1 of the place.
		assertEquals("{\"data\":[{\"name\":\"Московская\",\"id\":1}]}", call("getDors").toString());
		// The enterprise list starts with a "-" entry of id -1, and the request filters by dorid
		// 1.
		assertEquals("[{\"name\":\"-\",\"id\":-1},{\"name\":\"Депо Москва\",\"id\":700},{\"name\":\"Депо Тверь\",\"id\":701}]",
				((JSONObject) call("getPredprs")).getJSONArray("data").toString());
		assertTrue(requests().contains("<edt:dorid>1</edt:dorid>"));
		call("setDor 0 -");
		// setDor 0 widens the road list to three entries.
		assertEquals(3, ((JSONObject) call("getDors")).getJSONArray("data").length());
		call("setDor -1 -");
		// With road -1, only the "-" entry is left.
		assertEquals("{\"data\":[{\"name\":\"-\",\"id\":-1}]}", call("getPredprs").toString());
		call("setPred 701 Депо Тверь");
		// The chosen enterprise id is kept as the string "701".
		assertEquals("701", applet.getPredid());
	}

	@Test
	public void referenceLists() throws Exception {
		String types = "<type><id>3</id><name>ТОРГ-12</name></type><type><id>4</id><name>Карта на вагон</name></type>"
				+ "<type><id>5</id><name>Уведомление на ремонт</name></type>";
		reply("createTypes", "FormTypesResponse", types);
		reply("viewTypes", "FormTypesResponse", types);
		reply("reportTypes", "FormTypesResponse", "<type><id>41</id><name>Отчет 1</name></type><type><id>42</id><name>Отчет 2</name></type>");
		reply("counterpers", "CounterPersResponse", "<type><id>1</id><name>А</name></type><type><id>2</id><name>Б</name></type>");
		reply("counterparts", "CounterpartsResponse", "<type><id>8</id><name>В</name></type><type><id>9</id><name>Г</name></type>");
		reply("flowtypes", "FlowtypesResponse", "<type><id>6</id><name>Д</name></type><type><id>7</id><name>Е</name></type>");
		reply("getperstypes", "GetPersTypesResponse", "<lastsign><id>1</id><name>П1</name></lastsign><lastsign><id>2</id><name>П2</name></lastsign><types><id>5</id><name>В5</name></types>");
		reply("getrempred", "GetDiResponse", "<di><id>1</id><name>ДИ1</name></di><di><id>2</id><name>ДИ2</name></di><remPred><id>3</id><name>Р3</name></remPred><remPred><id>4</id><name>Р4</name></remPred>");
		loggedIn(2, false, false);
		// The view list holds one more entry than the three types served.
		assertEquals(4, ((JSONObject) call("getViewTypes")).getJSONArray("data").length());
		// With true, an "Все" entry of id -1 is put first, giving four; with false only ТОРГ-12 of
		// the three remains.
		assertEquals("{\"id\":-1,\"type\":\"Все\"}", ((JSONObject) call("getCreateTypes true")).getJSONArray("data").get(0).toString());
		assertEquals(4, ((JSONObject) call("getCreateTypes true")).getJSONArray("data").length());
		assertEquals("[{\"id\":3,\"type\":\"ТОРГ-12\"}]", ((JSONObject) call("getCreateTypes false")).getJSONArray("data").toString());
		assertEquals("[{\"id\":41,\"type\":\"Отчет 1\"},{\"id\":42,\"type\":\"Отчет 2\"}]", ((JSONObject) call("getReportTypes")).getJSONArray("data").toString());
		// Period types are fixed: four [id, name] pairs inside one outer array.
		assertEquals("[[[0,\"Все\"],[1,\"За день\"],[2,\"За неделю\"],[3,\"За месяц\"]]]", ((JSONObject) call("getPeriodTypes")).getJSONArray("array").toString());
		// Counterparty and flow types come out in the same nested [[id, name]] shape, and the
		// counterparty request sends the given enterprise id.
		assertEquals("{\"array\":[[[1,\"А\"],[2,\"Б\"]]]}", call("getCounterPersTypes 700").toString());
		assertTrue(requests().contains("<edt:predId>700</edt:predId>"));
		assertEquals("{\"array\":[[[8,\"В\"],[9,\"Г\"]]]}", call("getCounterPartTypes").toString());
		assertEquals("{\"array\":[[[6,\"Д\"],[7,\"Е\"]]]}", call("getFlowtypes").toString());
		// lastsign elements become "sign" and types become "types", with name and id keys.
		JSONObject pers = (JSONObject) call("getPersTypes");
		assertEquals(2, pers.getJSONArray("sign").length());
		assertEquals("[{\"name\":\"В5\",\"id\":5}]", pers.getJSONArray("types").toString());
		JSONObject di = (JSONObject) call("getDI");
		assertEquals("[{\"id\":1,\"text\":\"ДИ1\"},{\"id\":2,\"text\":\"ДИ2\"}]", di.getJSONArray("datadi").toString());
		// getDI and getLoadRem map entries to id and text keys; getLoadRem sends diload true with
		// the id list passed as typed.
		assertEquals("{\"datarem\":[{\"id\":3,\"text\":\"Р3\"},{\"id\":4,\"text\":\"Р4\"}]}", call("getLoadRem 1,2").toString());
		assertTrue(requests().contains("<edt:diload>true</edt:diload><edt:distring>1,2</edt:distring>"));
	}

	@Test
	public void selectGivesTheServersTypeId() throws Exception {
		reply("createTypes", "FormTypesResponse", "<type><id>3</id><name>ТОРГ-12</name></type><type><id>6</id><name>Счет-фактура</name></type>");
		loggedIn(2, false, false);
		// select returns the id the server gave for that name, 6 here.
		assertEquals("{\"type\":6}", call("select Счет-фактура").toString());
	}

	@Test
	public void listsBeforeLoginAreRefused() throws Exception {
		start();
		assertTrue(((JSONObject) call("getViewTypes")).getString("error").contains("не авторизован"));
		// Before login, lists answer "не авторизован", select yields an empty object, and nothing
		// is sent to the server.
		assertEquals("{}", call("select ТОРГ-12").toString());
		assertTrue(requests().isEmpty());
	}

	@Test
	public void stopAndDestroyShutTheExecutorDown() throws Exception {
		start();
		call("stop");
		call("destroy");
		// stop followed by destroy leaves the shared task executor shut down.
		assertTrue(SpringMain.taskExecutor.getThreadPoolExecutor().isShutdown());
	}

	@Test
	public void deviceInitFailsThenInitsAgainBeforeTheNextSignature() throws Exception {
		// With the device absent at start, initialisation fails, the manager reports an error, and
		// login returns false.
		aisa.crypto.sign.present = false;
		user("true", false, false, TWO_PLACES);
		start();
		SecurityManager secman = SpringMain.securityManager;
		assertTrue(secman.isError());
		assertEquals(false, ((JSONObject) call("login x")).get("value"));
		aisa.crypto.sign.present = true;
		// Once the device is back, the next signature initialises it again, returns a signature,
		// and clears the error state.
		assertTrue(secman.getNewSignatureCMS(new byte[] { 1, 2 }).length > 4);
		assertTrue(secman.isReady());
		assertFalse(secman.isError());
	}

	@Test
	public void deviceEncryptionRoundTrip() throws Exception {
		start();
		SecurityManager secman = SpringMain.securityManager;
		byte[] text = "секрет".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = secman.EncryptMessage(text);
		// Encryption changes the bytes and decryption restores them exactly.
		assertFalse(secman.bytesToString(encrypted).equals(secman.bytesToString(text)));
		assertArrayEquals(text, secman.DecryptMessage(encrypted));
		// bytesToString writes each byte as two upper-case hex digits, so {1, 0xAB} gives "01AB".
		assertEquals("01AB", secman.bytesToString(new byte[] { 1, (byte) 0xAB }));
	}
}
