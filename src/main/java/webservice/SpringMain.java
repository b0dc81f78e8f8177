/*
 * Holds the applet's SOAP client as static state. init builds one WebServiceTemplate with a SAAJ
 * message factory, an XMLBeans marshaller for both directions and SecurityInterceptor. It then
 * fills the static executors and securityManager and assigns ws last, so ws is set only once the
 * client is complete. Ordinary calls go to the default service url and the drop calls to the
 * second url. Until init runs, ws, the executors and securityManager are null.
 */
package webservice;

import aisa.security.SecurityInterceptor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import mypack.SecurityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.oxm.xmlbeans.XmlBeansMarshaller;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.soap.client.core.SoapActionCallback;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;

import ru.aisa.edt.DropDocDocument;
import ru.aisa.edt.FormTypesRequestDocument;
import ru.aisa.edt.FormTypesResponseDocument;
import ru.aisa.edt.Signature;

/**
 * Builds the applet's SOAP client: the WebServiceTemplate on the first url, the drops on the
 * second one, the two task executors and the SecurityManager of the device.
 */
public class SpringMain {

	private static Log logger = LogFactory.getLog(SpringMain.class);

	public static SpringMain ws;
	public static ThreadPoolTaskExecutor taskExecutor;
	public static ThreadPoolTaskExecutor taskExecutordrop;
	public static SecurityManager securityManager;

	private WebServiceTemplate wst;
	private String secondUrl;
	// имя формы -> идентификатор типа, с сервера при первом обращении
	private Map<String, Integer> maptypes;

	public static void init(String serviceUrl, String secondUrl) {
		logger.debug("SpringMain.init " + serviceUrl + " " + secondUrl);
		SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
		// afterPropertiesSet lets the factory create its SAAJ MessageFactory, which it needs
		// before any message is built.
		messageFactory.afterPropertiesSet();
		XmlBeansMarshaller marshaller = new XmlBeansMarshaller();
		SpringMain main = new SpringMain();
		main.wst = new WebServiceTemplate(messageFactory);
		main.wst.setMarshaller(marshaller);
		main.wst.setUnmarshaller(marshaller);
		main.wst.setDefaultUri(serviceUrl);
		main.wst.setInterceptors(new ClientInterceptor[] { new SecurityInterceptor() });
		main.secondUrl = secondUrl;
		taskExecutor = newExecutor();
		taskExecutordrop = newExecutor();
		securityManager = new SecurityManager();
		ws = main;
	}

	private static ThreadPoolTaskExecutor newExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// initialize starts the pool. With default settings it has one core thread and an
		// unbounded queue, so tasks on one executor run one after another.
		executor.initialize();
		return executor;
	}

	public WebServiceTemplate getWst() {
		return wst;
	}

	/**
	 * synchronized, so concurrent first callers send a single request. maptypes is set only after
	 * the whole reply is read, so a failed call leaves it null and the next call asks again.
	 */
	public synchronized Map<String, Integer> getMaptypes() {
		if (maptypes == null) {
			FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory.newInstance();
			Signature sign = requestDocument.addNewFormTypesRequest().addNewSecurity();
			sign.setCertid(securityManager.getCertSerial());
			// Certificate serial, signature and user name come from the static securityManager,
			// along with the current time in milliseconds and an empty logonstatus.
			sign.setLogonstatus("");
			sign.setSign(securityManager.getSignature());
			sign.setUsername(securityManager.getCertUser());
			sign.setTimestamp(new java.util.Date().getTime());
			FormTypesResponseDocument responseDocument = (FormTypesResponseDocument) wst.marshalSendAndReceive(
					requestDocument, new SoapActionCallback("http://www.aisa.ru/edt/createTypes"));
			Map<String, Integer> types = new HashMap<String, Integer>();
			for (FormTypesResponseDocument.FormTypesResponse.Type type : responseDocument.getFormTypesResponse().getTypeArray()) {
				// A name repeated in the reply keeps the id of its last entry.
				types.put(type.getName(), type.getId());
			}
			maptypes = types;
		}
		return maptypes;
	}

	public DropDocDocument dropDoc(long id, String text, SecurityManager secman, int wrkid) {
		return drop(newDrop(id, text, secman, wrkid), "dropdoc");
	}

	public DropDocDocument dropTorg12(long id, String text, SecurityManager secman, int wrkid) {
		return drop(newDrop(id, text, secman, wrkid), "droptorg12");
	}

	/**
	 * Отклонение с мотивированным отказом: страница отказа, ее Base64 и Base64 ее подписи.
	 */
	public DropDocDocument dropMO(long id, String text, SecurityManager secman, int wrkid, String mo,
			String mostring, String signstring) {
		DropDocDocument request = newDrop(id, text, secman, wrkid);
		request.getDropDoc().setMo(mo);
		request.getDropDoc().setMostring(mostring);
		request.getDropDoc().setSignstring(signstring);
		return drop(request, "dropmo");
	}

	private static DropDocDocument newDrop(long id, String text, SecurityManager secman, int wrkid) {
		DropDocDocument request = DropDocDocument.Factory.newInstance();
		DropDocDocument.DropDoc drop = request.addNewDropDoc();
		drop.setId(id);
		drop.setText(text);
		drop.setWrkid(wrkid);
		// The CMS signature covers the UTF-8 bytes of text; a null text throws before the request
		// is sent.
		drop.setSign(secman.getNewSignatureCMS(text.getBytes(StandardCharsets.UTF_8)));
		return request;
	}

	private DropDocDocument drop(DropDocDocument request, String action) {
		// The overload with an explicit uri sends drops to secondUrl instead of the default uri;
		// action picks the SOAP action, as dropmo does for dropMO.
		return (DropDocDocument) wst.marshalSendAndReceive(secondUrl, request,
				new SoapActionCallback("http://www.aisa.ru/edt/" + action));
	}
}
