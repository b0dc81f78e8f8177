/*
 * Maps trimmed form type names to handler classes and runs the matching handler's open on a form
 * object. handleForm looks up the form's name, and getHandler builds a fresh handler instance by
 * reflection on each call. Any failure leaves the caller with the input object it passed in: an
 * unknown name, an instantiation error, or an exception thrown by open. The map is filled once in
 * the static initializer and is only read afterwards.
 */
package etd.applet;

import etd.handler.ASRHandler;
import etd.handler.FPU26PPSHandler;
import etd.handler.GU2VHandler;
import etd.handler.PerevozHandler;
import etd.handler.RDVHandler;
import etd.handler.RashifrHandler;
import etd.handler.SFHandler;
import etd.handler.SoglasHandler;
import etd.handler.TORG12Handler;
import etd.handler.VUHandler;
import etd.handler.ViewHandler;
import etd.handler.ZPPSHandler;

import java.util.HashMap;
import java.util.Map;

import mypack.FormHandlerObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OpenHandlerFactory {
	
    private static Log logger = LogFactory.getLog(OpenHandlerFactory.class);
	
	
	/**
	 * Several names share one handler class. A key must equal the trimmed type exactly, including
	 * case and the Cyrillic text.
	 */
	private static final Map<String, Class<? extends OpenHandler>> handlerMap = new HashMap<String, Class<? extends OpenHandler>>();
	
	static{
		handlerMap.put("ВУ-36М_О", VUHandler.class);
		handlerMap.put("ВУ-23_О", VUHandler.class);
		handlerMap.put("ВУ-41 ЭТД", VUHandler.class);
		handlerMap.put("Акт ЗУД", VUHandler.class);
		handlerMap.put("Акт браковки", VUHandler.class);
		handlerMap.put("Карточка документ", VUHandler.class);
		handlerMap.put("Справка 2612", VUHandler.class);
		handlerMap.put("Расчет стоимости услуг по хранению", VUHandler.class);
		handlerMap.put("Расчет стоимости услуг по погрузке/выгрузке", VUHandler.class);
		handlerMap.put("ВУ-22", VUHandler.class);
		handlerMap.put("Счет-фактура", SFHandler.class);
		handlerMap.put("Корректировочный счет-фактура", SFHandler.class);
		handlerMap.put("ТОРГ-12", TORG12Handler.class);
		handlerMap.put("Расшифровка", RashifrHandler.class);
		handlerMap.put("Счет", ASRHandler.class);
		handlerMap.put("Счет-фактура ЦСС", SFHandler.class);	
		handlerMap.put("Перечень первичных документов", PerevozHandler.class);
		handlerMap.put("Сопроводительное письмо", PerevozHandler.class);
		handlerMap.put("Реестр счетов-фактур", PerevozHandler.class);
		handlerMap.put("Просмотр", ViewHandler.class);
		handlerMap.put("Согласование", SoglasHandler.class);
		handlerMap.put("РДВ", RDVHandler.class);
		handlerMap.put("ФПУ-26 ППС", FPU26PPSHandler.class);
		handlerMap.put("Кор ФПУ-26 ППС", FPU26PPSHandler.class);
		handlerMap.put("ГУ-2в", GU2VHandler.class);
		handlerMap.put("Заявка ППС", ZPPSHandler.class);
	}
	
	private static OpenHandler getHandler(String type){
		// Trimming here and in handlerExist lets names with surrounding whitespace still match. A
		// null type throws NullPointerException at this call.
		type = type.trim();
		OpenHandler handlerObject = null;
		logger.debug("Get handler for type: <" + type + ">");		    
		if(handlerMap.containsKey(type)){
			try {
				// newInstance needs an accessible no-argument constructor. If it fails, the error
				// is logged and null is returned, just as for an unknown type.
				handlerObject = handlerMap.get(type).newInstance();
				logger.debug("Resived handler: <" + handlerMap.get(type).getName()+ ">");
			} catch (InstantiationException e) {
				logger.error(AppletHelper.exceptionToString(e));
			} catch (IllegalAccessException e) {
				logger.error(AppletHelper.exceptionToString(e));
			}
		}else{
			logger.debug("Handler didn't set");			
		}
		return handlerObject;
	}
	
	public static boolean handlerExist(String name){
		// A null name is looked up as an empty string, which no key equals, so the result is false
		// rather than an exception.
		return handlerMap.containsKey(name != null ? name.trim() : "");
	}
	
	public static FormHandlerObject handleForm(FormHandlerObject handleObj){
		FormHandlerObject resultHandleObj = handleObj;
		// handleObj must be non-null, and so must its name, or getHandler throws before any
		// handler runs.
		OpenHandler handler = getHandler(handleObj.getName());
		if(handler != null)
			try {
				logger.debug("Processing form");
				resultHandleObj = handler.open(handleObj);
			} catch (Exception e) {
				logger.error(AppletHelper.exceptionToString(e));
			}
		return resultHandleObj;
	}
}
