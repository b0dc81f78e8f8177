/*
 * Tests the opening pipeline on in-memory DOM documents. form builds a FormHandlerObject for a
 * user with a given role, and named runs NameHandler to choose the handler name and set the soglas
 * and brak flags. open parses XML, runs OpenHandlerFactory.handleForm and serializes the result
 * for substring checks. flags sets the two flags directly, so each handler's rule is tested apart
 * from NameHandler.
 */
package etd.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import etd.applet.AppletHelper;
import etd.applet.OpenHandlerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import mypack.FormHandlerObject;
import mypack.TemplateHelper;
import mypack.UserBean;

import org.junit.Test;

/** The rules that opening a document rests on: NameHandler, OpenHandlerFactory, the handlers, TemplateHelper. */
public class FormHandlersTest {

	/**
	 * One button for each rule: the two save labels, a signature button whose active has a compute
	 * attribute to be emptied, and one with no active at all, to which off has to append one.
	 */
	private static final String BUTTONS = "<button><value>Сохранить</value><url>u</url></button>"
			+ "<button><value>Сохранить и выйти</value><url>u</url></button>"
			+ "<button><value>signature</value><active compute=\"x\">on</active></button>"
			+ "<button><value>Добавить подпись</value></button>";

	private static FormHandlerObject form(String name, int fr, int isSend, boolean editable, int visible, String tab, int read,
			boolean signed) {
		UserBean ub = new UserBean();
		ub.setFr(fr);
		// Every form shares this work name and user name, which the template test expects to see
		// copied.
		ub.setWorkName("Представитель владельца п/п (клиента)");
		ub.setName("Петров");
		return new FormHandlerObject(isSend, name, false, editable, visible, tab, read, ub, signed, true);
	}

	private static FormHandlerObject named(FormHandlerObject form) {
		return new NameHandler().getName(form);
	}

	@Test
	public void nameHandlerByRole() {
		// Role 2 on the document grid: an unsigned МХ-1 gets approval with both flags, a signed
		// one only viewing.
		FormHandlerObject f = named(form("МХ-1", 2, 0, false, 0, "ID_DOCUMENT_GRID", 0, false));
		assertTrue(f.getName().equals("Согласование") && f.isSoglas() && f.isBrak());
		assertEquals("Просмотр", named(form("МХ-1", 2, 0, false, 0, "ID_DOCUMENT_GRID", 0, true)).getName());
		assertEquals("Просмотр", named(form("ФПУ-26", 2, 0, false, 1, "ID_SEND_GRID", 0, false)).getName());
		assertEquals("Согласование", named(form("МХ-3", 3, 0, false, 0, "ID_DOCUMENT_GRID", 0, false)).getName());
		assertEquals("Просмотр", named(form("МХ-3", 3, 0, false, 2, "ID_DOCUMENT_GRID", 0, false)).getName());
		// Role 3 on the sent grid keeps the approval name with both flags off, so SoglasHandler
		// changes no button.
		f = named(form("МХ-3", 3, 0, false, 1, "ID_SEND_GRID", 0, false));
		assertTrue(f.getName().equals("Согласование") && !f.isSoglas() && !f.isBrak());
		f = named(form("РДВ", 1, 0, true, 1, "ID_DOCUMENT_GRID", 0, false));
		assertTrue(f.getName().equals("РДВ") && f.isBrak() && !f.isSoglas());
		assertEquals("Просмотр", named(form("РДВ", 2, 0, true, 1, "ID_SEND_GRID", 0, false)).getName());
		assertTrue(named(form("ЗПВ", 8, 0, true, 0, "ID_DOCUMENT_GRID", 0, false)).isSoglas());
		// ТОРГ-12 keeps its own name with role 2 and read -1, with soglas only; role 3, the
		// archive grid, or role 6 with read 0 each give viewing.
		f = named(form("ТОРГ-12", 2, 0, true, 1, "ID_DOCUMENT_GRID", -1, false));
		assertTrue(f.getName().equals("ТОРГ-12") && f.isSoglas() && !f.isBrak());
		assertEquals("Просмотр", named(form("ТОРГ-12", 3, 0, true, 1, "ID_DOCUMENT_GRID", -1, false)).getName());
		assertEquals("Просмотр", named(form("ТОРГ-12", 1, 0, true, 1, "ID_ARCHIVE_GRID", 0, false)).getName());
		assertEquals("Просмотр", named(form("ТОРГ-12", 6, 0, true, 1, "ID_DOCUMENT_GRID", 0, false)).getName());
	}

	private static String open(FormHandlerObject form, String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		form.setDoc(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		FormHandlerObject result = OpenHandlerFactory.handleForm(form);
		java.io.StringWriter out = new java.io.StringWriter();
		// The assertions search this text, so they rely on elements being written side by side
		// with no added whitespace.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(result.getDoc()), new StreamResult(out));
		return out.toString();
	}

	private static FormHandlerObject flags(String name, boolean soglas, boolean brak) {
		FormHandlerObject f = form(name, 2, 0, true, 0, "ID_DOCUMENT_GRID", 0, false);
		f.setSoglas(soglas);
		f.setBrak(brak);
		return f;
	}

	@Test
	public void factoryTrimsNamesAndLeavesUnknownTypes() throws Exception {
		// The lookup is expected to trim the name and to answer false for null.
		assertTrue(OpenHandlerFactory.handlerExist(" ТОРГ-12 "));
		assertFalse(OpenHandlerFactory.handlerExist("Неизвестный") || OpenHandlerFactory.handlerExist(null));
		FormHandlerObject unknown = flags("Неизвестный", true, true);
		// A name without a handler comes back unchanged even with both flags set.
		assertTrue(open(unknown, "<f>" + BUTTONS + "</f>").contains("<value>Сохранить и выйти</value>"));
	}

	@Test
	public void eachHandlersRule() throws Exception {
		String xml = "<f>" + BUTTONS + "</f>";
		String fpu = open(flags("ФПУ-26 ППС", true, false), xml);
		// ФПУ-26 ППС with soglas alone is expected to relabel both save buttons, Сохранить with
		// its own fpu26ppsdrop url, and to switch off signing; brak alone rejects nothing.
		assertTrue(fpu.contains("<value>Забраковать</value><url>forms/fpu26ppsdrop.form</url>")
				&& fpu.contains("<value>Согласовать</value><url>forms/acc.form</url>") && fpu.contains("<active compute=\"\">off</active>"));
		assertFalse(open(flags("ФПУ-26 ППС", false, true), xml).contains("Забраковать"));

		String withMime = "<f><mimedata/>" + BUTTONS + "</f>";
		String rdv = open(flags("РДВ", true, false), withMime);
		// Splitting on >off< into three pieces means exactly two buttons were switched off; with
		// mimedata, РДВ relabels to drop.form.
		assertTrue(rdv.contains("<url>forms/drop.form</url>") && rdv.split(">off<").length == 3);
		assertFalse(open(flags("РДВ", false, false), xml).contains("off"));
		assertTrue(open(flags("РДВ", false, true), withMime).contains("<value>Сохранить</value>"));

		String soglas = open(flags("Согласование", true, false), xml);
		assertTrue(soglas.contains("<value>Согласовать</value><url>forms/acc.form</url>") && soglas.contains("<value>Сохранить</value>")
				&& soglas.split(">off<").length == 3);
		// brak alone relabels Сохранить for rejection and switches nothing off, as the signature
		// branch needs soglas.
		String brak = open(flags("Согласование", false, true), xml);
		assertTrue(brak.contains("<value>Забраковать</value><url>forms/drop.form</url>") && !brak.contains("off"));

		FormHandlerObject sf = flags("Счет-фактура", false, false);
		sf.setLocksign(true);
		String locked = open(sf, xml);
		// locksign alone switches off only the two signature buttons of an invoice and leaves the
		// labels as they are.
		assertTrue(locked.split(">off<").length == 3 && locked.contains("<value>Сохранить и выйти</value>"));
		assertFalse(open(flags("Счет-фактура", false, false), xml).contains("off"));
	}

	private static String created(String name, String xml) throws Exception {
		// Every template case uses role 1, visible 5 and the archive-encoded xml as the template.
		FormHandlerObject f = form(name, 1, 0, true, 5, "ID_DOCUMENT_GRID", 0, false);
		return TemplateHelper.changeTemplateCreated(AppletHelper.encodeToArchive(xml), "1", "u", f);
	}

	@Test
	public void templateHelperEditsByFormName() throws Exception {
		// Each field is expected to be filled for one form type only; each assertion also checks
		// that the next field stays empty.
		String xml = "<f><user_role/><dis_act/><f_portal/><flagPortal/><funcrole/><uzer_name/></f>";
		assertTrue(created("ГУ-45", xml).contains("<user_role>Представитель владельца п/п (клиента)</user_role><dis_act/>"));
		assertTrue(created("Заявка ППС", xml).contains("<user_role/><dis_act>5</dis_act><f_portal/>"));
		assertTrue(created("Пакет документов РТК", xml).contains("<f_portal>1</f_portal><flagPortal/>"));
		assertTrue(created("Реестр ЦС", xml).contains("<flagPortal>1</flagPortal><funcrole/>"));
		assertTrue(created("ТОРГ-12", xml).contains("<funcrole>1</funcrole><uzer_name/>"));
		assertTrue(created("ГУ-23", xml).contains("<funcrole/><uzer_name>Петров</uzer_name>"));
		// A null work name is expected to leave user_role empty rather than fail.
		FormHandlerObject noWorkName = form("ГУ-45", 1, 0, true, 5, "ID_DOCUMENT_GRID", 0, false);
		noWorkName.getUb().setWorkName(null);
		assertTrue(TemplateHelper.changeTemplateCreated(AppletHelper.encodeToArchive(xml), "1", "u", noWorkName).contains("<user_role/>"));
		// Text that is not an archive is expected to give null.
		assertSame(null, TemplateHelper.changeTemplateCreated("короткий", "1", "u", form("x", 1, 0, true, 5, "t", 0, false)));
	}
}
