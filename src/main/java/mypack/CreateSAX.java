/*
 * Fills blank fields of a form's XML with data about the current user and document. handle()
 * parses the XML once with CreateSaxHandler to learn which tags exist and what text they hold. It
 * then rewrites the string tag by tag through setdata, which edits the raw text rather than a
 * parsed tree.
 */
package mypack;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class CreateSAX {

	private static Log logger = LogFactory
	.getLog(CreateSAX.class);
	
	public String handle (String xmlData, UserBean ub, String name, String counterName, String counterPersName, Object arr, String etdid) throws ParserConfigurationException, SAXException, IOException, TransformerException{
			logger.debug("Preparing form for creation... ");	
			logger.debug("Type :" + name);	
			logger.debug("User :" + ub);
			// This form type is returned exactly as given, without parsing.
			if (name.trim().equalsIgnoreCase("АГУ-11ВЦ")) return xmlData;

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser;
			saxParser = factory.newSAXParser();
			// A fresh handler is made for each call, since its flags are never reset.
			CreateSaxHandler handler = new CreateSaxHandler();
			ByteArrayInputStream bs = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
			try {
				saxParser.parse(bs, handler);
				logger.debug("Document parsed");
				
				 	// Most fields are filled only when the tag exists and is blank, while predId,
				 	// userId, flagPortal and documentId are overwritten whenever present. The
				 	// presence check must come first because a text getter returns null for a tag
				 	// never seen.
				 	if (handler.isGlobalid() && handler.getGlobalId().trim().length() < 1) {
				 		System.out.println(ub.getPredid());
				 		xmlData = setdata(xmlData,"globalid", Integer.toString(ub.getPredid()));
			 		}
				 	
				 	if (handler.isRzd() && handler.getIsRzd().trim().length() < 1) {
				 		String tmp ="";
				 		// isRZD becomes 1 when the user's PredRZD equals Y in either case, else 0.
				 		if (ub.getPredRZD().equalsIgnoreCase("Y"))
				 					tmp = "1";
				 				else tmp ="0";
				 		xmlData = setdata(xmlData,"isRZD", tmp);
				 	}
				 	
				 	if (handler.isRzdpred() && handler.getRzd_pred_name().trim().length() < 1) {
				 		System.out.println(ub.getPredName());
				 		xmlData = setdata(xmlData,"rzd_pred_name", ub.getPredName());
				 	}
				 	
				 	if (handler.isRzdpredid() && handler.getRzd_pred_id().trim().length() < 1) {
				 		System.out.println(ub.getPredName());
				 		xmlData = setdata(xmlData,"rzd_pred_id", Integer.toString(ub.getPredid()));
				 	}
				 	
				 	if (handler.isRzdrealpredid() && handler.getRzd_real_pred_id().trim().length() < 1) {
				 		System.out.println(ub.getPredid());
				 		xmlData = setdata(xmlData,"rzd_real_pred_id", Integer.toString(ub.getPredid()));
				 	}
				 	
				 	if (handler.isRzddor() && handler.getRzd_dor_name().trim().length() < 1) {
				 		System.out.println(ub.getDorName());
				 		xmlData = setdata(xmlData,"rzd_dor_name", ub.getDorName());
				 	}
				 	
				 	if (handler.isRzddorid() && handler.getRzd_dor_id().trim().length() < 1) {
				 		System.out.println(ub.getDorid());
				 		xmlData = setdata(xmlData,"rzd_dor_id",  Integer.toString(ub.getDorid()));
				 	}
				 	
				 	if (handler.isPredId()) {
				 		System.out.println(ub.getPredid());
				 		xmlData = setdata(xmlData,"predId", String.valueOf(ub.getPredid()));
				 	}
				 	
				 	if (handler.isUserId()) {
				 		System.out.println(ub.getId());
				 		xmlData = setdata(xmlData,"userId", String.valueOf(ub.getId()));
				 	}
				 	
				 	if (counterName!=null && handler.isCounterpred()) {
				 		System.out.println("counterName: " + counterName);
				 		xmlData = setdata(xmlData,"cntPred", counterName);
				 	}		
				 	
				 	// pole gets counterPersName when one is given, and the literal default
				 	// otherwise.
				 	if (counterPersName!=null && handler.isPole()) {
				 		System.out.println("counterPersName: " + counterPersName);
				 		xmlData = setdata(xmlData,"pole", counterPersName);
				 		}
				 	else if (handler.isPole())
				 		xmlData = setdata(xmlData,"pole", "default");
				 	
				 	if (handler.isPortal()) {
				 		xmlData = setdata(xmlData,"flagPortal", "1");
				 	}
				 	
				 	// These three fields are filled only for this form name, and mo_id also needs
				 	// a non-empty etdid.
				 	if (name.trim().equals("Заявка ППС")) {
				 		if (handler.isP3() && handler.getP3().trim().length() < 1)
				 			{System.out.println(ub.getId());
				 			xmlData = setdata(xmlData,"P_3",String.valueOf(ub.getHeadpredName()));
				 			}
				 		
				 		if (etdid.length()>0 && handler.isMOID() && handler.getMoId().trim().length() < 1)
				 			{
				 			xmlData = setdata(xmlData,"mo_id", etdid);
				 			}
				 		
				 		if (handler.isDocumentId()) {	
				 			xmlData = setdata(xmlData,"documentId", etdid);
				 		}
			 		
				 	}

			} catch (Exception e) {
				e.printStackTrace(System.out);
				System.out.println("Error was )");
			}
	
	
	return 	xmlData;
	}
/**
 * Splices data in place of the text that starts at the first "<el id=" and spans the length of an
 * el element with empty id and name, plus one character.
 */
private String setCombo(String document, String tag, String data){
tag = tag.trim();
int ind =document.indexOf("<el id=");

document.replace("<el id=\"\" name=\"\"></el>", "");

return document.substring(0,ind)+data+ document.substring(ind+"<el id=\"\" name=\"\"></el>".length()+1,document.length());
}

	/**
	 * Keeps everything through the first <tag>, puts data after it, drops the old text and resumes
	 * at the first </tag>. Example: "<a><x>old</x></a>" with tag x finds "<x>" at 3, and 3+1+2=6
	 * keeps "<a><x>", then data, then "</x></a>". Only the first occurrence is changed.
	 */
	private String setdata(String document, String tag, String data) {
		tag = tag.trim();
		
		return document.substring(0, document.indexOf("<" + tag + ">") + tag.length() + 2) + data
		+ document.substring(document.indexOf("</" + tag + ">"), document.length());
	}
	
}
