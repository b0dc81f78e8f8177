/*
 * Records in one SAX pass which of a fixed set of form tags occur and the trimmed text of each.
 * startElement arms a per-tag flag. characters consumes the armed flag by setting the presence
 * flag and storing the text, and endElement feeds empty text so that an empty element still counts
 * as present with value "". CreateSAX then reads the is/get pairs to decide which tags to fill.
 */
package mypack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CreateSaxHandler  extends DefaultHandler {
	/**
	 * Most tags use a trio: a presence flag, an armed flag that is true only between the start tag
	 * and its first text or end tag, and the text, which stays null while the tag is unseen.
	 */
	private boolean globalid = false;
	private boolean globalidTemp = false;
	private String globalId;
	
	private String isRzd;
	private boolean rzd = false;
	private boolean isRzdTemp = false;
	
	private String rzd_pred_name;
	private boolean rzdpred = false;
	
	private String counterPred;
	private boolean iscounterPred = false;
	
	private String pole;
	private boolean isPole = false;
	
	private String P3contr;
	private boolean isP3contr = false;


	/**
	 * The predId and userId text is kept, but CreateSAX checks only their presence.
	 */
	private String predId;
	private boolean isPredID = false;

	private String userId;
	private boolean isUserID = false;
	
	/**
	 * Armed flags for the tags declared above; startElement sets them and characters clears them.
	 */
	private boolean rzdpredTemp = false;
	
	private boolean counterPredTemp = false;
	
	private boolean poleTemp = false;
	
	private boolean P3contrtemp = false;
	
	private boolean predIdTemp = false;
	
	private boolean userIdTemp = false;
	

	private String  rzd_pred_id;
	private boolean rzdpredid = false;
	private boolean rzdpredidTemp = false;
	
	
	private String  rzd_dor_name;
	private boolean rzddor = false;
	private boolean rzddorTemp = false;
	
	private String  rzd_dor_id;
	private boolean rzddorid = false;
	private boolean rzddoridTemp = false;
	
	private String  rzd_real_pred_id;
	private boolean rzdrealpredid = false;
	private boolean rzdrealpredidTemp = false;

	private String  mo_id;
	private boolean mo_id_temp = false;
	private boolean ismo_id = false;

	/**
	 * flagPortal and documentId record presence only, and their text is not kept.
	 */
	private boolean portal_temp = false;
	private boolean isPortal = false;

private boolean documentId_temp = false;
private boolean isDocumentId = false;

	public void startElement(String uri, String localName,String qName, Attributes attributes) throws SAXException {
		// globalid and isRZD match in any letter case, the other tags only in exact case.
		if (qName.equalsIgnoreCase("globalid"))  globalidTemp = true;
		if (qName.equalsIgnoreCase("isRZD"))  isRzdTemp = true;
		if (qName.equals("rzd_pred_name"))  rzdpredTemp = true;
		if (qName.equals("cntPred"))  counterPredTemp = true;
		if (qName.equals("pole"))  poleTemp = true;
		if (qName.equals("P_3"))  P3contrtemp = true;
		if (qName.equals("predId"))  predIdTemp = true;
		if (qName.equals("userId"))  userIdTemp = true;
		if (qName.equals("rzd_pred_id"))  rzdpredidTemp = true;
		if (qName.equals("rzd_dor_name"))  rzddorTemp = true;
		if (qName.equals("rzd_dor_id"))  rzddoridTemp = true;
		if (qName.equals("rzd_real_pred_id"))  rzdrealpredidTemp = true;
		if (qName.equals("mo_id"))  mo_id_temp = true;
//Portal
		if (qName.equals("flagPortal"))  portal_temp = true;

		// Several flags are armed at once only for nested tracked tags, and the next text chunk
		// then goes to all of them, e.g. <pole><predId>x</predId></pole> gives both "x".
		if (qName.equals("documentId"))  documentId_temp = true;
		
	}
	/**
	 * Each armed flag takes the next text chunk, trimmed, and is then cleared. Only the first
	 * chunk is kept, so text the parser delivers in pieces is cut short.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// A repeated tag is re-armed at each start, so the stored text comes from its last
		// occurrence while the presence flag stays true.
		if (globalidTemp) {
		globalid = true;
		// If the element's first content is a child element, the whitespace before it is taken
		// instead, and it trims to "".
		globalId = new String(ch, start, length).trim();
		globalidTemp = false;
		}
		if (isRzdTemp) {
		rzd = true;
		isRzd= new String(ch, start, length).trim();
		isRzdTemp = false;
		}
		if (rzdpredTemp) {
		rzdpred = true;
		rzd_pred_name= new String(ch, start, length).trim();
		rzdpredTemp = false;
		}
		
		if (counterPredTemp) {
		iscounterPred = true;
		counterPred= new String(ch, start, length).trim();
		counterPredTemp = false;
		}
		
		if (poleTemp) {
		isPole = true;
		pole= new String(ch, start, length).trim();
		poleTemp = false;
		}
		
		if (P3contrtemp) {
		isP3contr = true;
		P3contr= new String(ch, start, length).trim();
		P3contrtemp = false;
		}
		
		if (predIdTemp) {
		isPredID = true;
		predId= new String(ch, start, length).trim();
		predIdTemp = false;
		}
		
		if (userIdTemp) {
		isUserID = true;
		userId= new String(ch, start, length).trim();
		userIdTemp = false;
		}
		
		if (rzdpredidTemp) {
		rzdpredid = true;
		rzd_pred_id= new String(ch, start, length).trim();
		rzdpredidTemp = false;
		}
		
		if (rzddorTemp) {
		rzddor = true;
		rzd_dor_name= new String(ch, start, length).trim();
		rzddorTemp = false;
		}
		
		if (rzddoridTemp) {
		rzddorid = true;
		rzd_dor_id= new String(ch, start, length).trim();
		rzddoridTemp = false;
		}
		
		if (rzdrealpredidTemp) {
		rzdrealpredid = true;
		rzd_real_pred_id= new String(ch, start, length).trim();
		rzdrealpredidTemp = false;
		}
		
		if (mo_id_temp) {
		ismo_id = true;
		mo_id = new String(ch, start, length).trim();
		mo_id_temp = false;
		}
		
		if (portal_temp) {
		isPortal = true;
		portal_temp = false;
		}
		
		if (documentId_temp) {
		isDocumentId = true;
		documentId_temp = false;
		}
				
		}
	
	/**
	 * A flag still armed at an end tag belongs to an empty element: it takes empty text here, so
	 * the field is present with value "" and the next element's text is not taken for it.
	 */
	public void endElement(String uri, String localName, String qName)
	        throws SAXException {
		characters(new char[0], 0, 0);
	}
	
	/**
	 * These are presence getters: check one before trimming its text getter, which returns null
	 * when the tag never appeared.
	 */
	public boolean isGlobalid() { 
		return globalid; 
	}
	
	public boolean isPredId() { 
		return isPredID; 	
	}
	
	public boolean isUserId() { 
		return isUserID; 	
	}
	

	public boolean isMOID() { 
		return ismo_id; 	
	}
	
	
	public boolean isPortal() { 
		return isPortal; 	
	}
	
	
	public String getGlobalId() {
		return globalId;
	}
	
	/**
	 * setGlobalId, setIsRzd and setRzd change the recorded values after parsing, and the parse
	 * itself does not call them.
	 */
	public void setGlobalId(String globalId) {
		this.globalId = globalId;
	}
	
	
	public String getIsRzd() {
		return isRzd;
	}
	
	public void setIsRzd(String isRzd) {
		this.isRzd = isRzd;
	}
	
	public boolean isRzd () { 
		return rzd;
	}
	
	public void setRzd(boolean rzd) { 
		this.rzd= rzd; 	
	}
	
	public String getRzd_dor_id() {
		return rzd_dor_id;
	}
		
	public String getRzd_dor_name() {
		return rzd_dor_name;
	}
	
	public String getRzd_pred_id() {
		return rzd_pred_id;
	}
	
	public String getRzd_pred_name() {
		return rzd_pred_name;
	}
	
	public String getCounterPred() {
		return counterPred;
	}
	
	public String getPole() {
		return pole;
	}
	
	public String getPredId() {
		return predId;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getMoId() {
		return mo_id;
	}
	
	public String getRzd_real_pred_id() {
		return rzd_real_pred_id;
	}
	
	/**
	 * Each remaining is getter answers whether its tag occurred, even if empty; getP3 pairs with
	 * isP3 and getMoId with isMOID.
	 */
	public boolean isRzddor () {
		return rzddor; 
	}
	
	public boolean isRzddorid () {
		return rzddorid;
	}
	
	public boolean isRzdpred () {
		return rzdpred;
	}
	
	public boolean isCounterpred() {
		return iscounterPred;
	}
	
	public boolean isPole() {
		return isPole;
	}
	
	public String getP3() {
		return P3contr;
	}
	
	public boolean isP3() {
		return isP3contr;
	}
	
	public boolean isRzdpredid () {
		return rzdpredid;
	}
	
	public boolean isRzdrealpredid() {
		return rzdrealpredid;
	}
	
	public boolean isDocumentId() {
		return isDocumentId;
	}
}
