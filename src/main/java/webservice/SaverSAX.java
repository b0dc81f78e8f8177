/*
 * Sends a saved form to the server through the template in SpringMain.ws, so SpringMain.init must
 * have run first. save reads the bytes the viewer left in a file named after the session id. It
 * puts them, with a CMS signature over those same bytes, into an encloseDoc request carrying the
 * document and user ids, and returns the server's result text.
 */
package webservice;

import etd.applet.AppletHelper;

import java.io.IOException;

import mypack.SecurityManager;
import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.EncloseDocRequestDocument;
import ru.aisa.edt.EncloseDocResponseDocument;

/**
 * Сохранение документа: форма, которую просмотрщик записал в файл сессии, подписывается и
 * отправляется на сервер; форма из ответа пишется в C:\aisa\form_temp.xfdl.
 */
public class SaverSAX {

	private static Log logger = LogFactory.getLog(SaverSAX.class);

	/**
	 * @return результат сервера: "ok,&lt;id&gt;" - сохранен, "0" - не сохранен, иначе
	 *         "&lt;сообщение&gt;,&lt;код&gt;"
	 */
	public String save(SecurityManager secman, UserBean ub, String docid, String name, String unlock, long sessionId)
			throws IOException {
		byte[] form = AppletHelper.loadFile("C:\\aisa\\" + sessionId + ".xfdl");
		logger.debug("Saving form of session " + sessionId);
		EncloseDocRequestDocument requestDocument = EncloseDocRequestDocument.Factory.newInstance();
		EncloseDocRequestDocument.EncloseDocRequest request = requestDocument.addNewEncloseDocRequest();
		// docid must be a decimal number; otherwise NumberFormatException is thrown before
		// anything is sent.
		request.setId(Long.parseLong(docid));
		request.setName(name);
		request.setUnlock(unlock);
		request.setPredId(ub.getPredid());
		request.setWorkId(ub.getWrkid());
		request.setPersonId(ub.getId());
		request.setForm(form);
		request.setSignature(secman.getNewSignatureCMS(form));
		EncloseDocResponseDocument.EncloseDocResponse response = ((EncloseDocResponseDocument) SpringMain.ws.getWst()
				.marshalSendAndReceive(requestDocument, new SoapActionCallback("http://www.aisa.ru/edt/encloseDoc")))
				.getEncloseDocResponse();
		// A returned form overwrites form_temp.xfdl; without one that file is left as it was.
		if (response.isSetForm()) {
			AppletHelper.saveFile(response.getForm(), "C:\\aisa\\form_temp.xfdl");
		}
		return response.getResult();
	}
}
