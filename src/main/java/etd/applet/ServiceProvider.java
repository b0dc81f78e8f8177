/*
 * Wraps a set of SOAP calls for the document service. Each public method builds an XMLBeans
 * request, attaches a Signature block filled from a SecurityManager (certificate serial,
 * certificate user, signature bytes and the current time), and sends it through Spring's
 * WebServiceTemplate under a SOAP action specific to that method. The reply is turned back into
 * text with toString, parsed as the matching response document, and reshaped into JSON, a string,
 * a flag or the raw response object. The shared state is ws, securityManager, user and idList; the
 * two-argument constructor leaves securityManager and user null, so setSecurityManager, and for
 * getDocuments also setUser, must be called before any signed request. Failures are handled per
 * method: many return JSON with success false and an empty array, some return null or false, and
 * the lookup methods let exceptions reach the caller.
 */
package etd.applet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import mypack.AisaTaskSF;
import mypack.AisaTaskSFUved;
import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.CounterPersDocument;
import ru.aisa.edt.CounterPersResponseDocument;
import ru.aisa.edt.CounterpartsDocument;
import ru.aisa.edt.CounterpartsResponseDocument;
import ru.aisa.edt.DiData;
import ru.aisa.edt.DocStatusRequestDocument;
import ru.aisa.edt.DocStatusResponseDocument;
import ru.aisa.edt.DocumentRequestDocument;
import ru.aisa.edt.DocumentResponseDocument;
import ru.aisa.edt.DocumentSourceRequestDocument;
import ru.aisa.edt.DocumentSourceResponseDocument;
import ru.aisa.edt.DocumentsTableRequestDocument;
import ru.aisa.edt.DocumentsTableResponseDocument;
import ru.aisa.edt.DorsRequestDocument;
import ru.aisa.edt.DorsResponseDocument;
import ru.aisa.edt.EncloseDocResponseDocument;
import ru.aisa.edt.FakeSignPackRequestDocument;
import ru.aisa.edt.FakeSignPackResponseDocument;
import ru.aisa.edt.FlowtypesDocument;
import ru.aisa.edt.FlowtypesResponseDocument;
import ru.aisa.edt.FormTypesRequestDocument;
import ru.aisa.edt.FormTypesResponseDocument;
import ru.aisa.edt.GetDiRequestDocument;
import ru.aisa.edt.GetDiResponseDocument;
import ru.aisa.edt.GetPersTypesRequestDocument;
import ru.aisa.edt.GetPersTypesResponseDocument;
import ru.aisa.edt.HistoryRequestDocument;
import ru.aisa.edt.HistoryResponseDocument;
import ru.aisa.edt.IsSignPackageRequestDocument;
import ru.aisa.edt.IsSignPackageResponseDocument;
import ru.aisa.edt.LastSigner;
import ru.aisa.edt.PackDocRequestDocument;
import ru.aisa.edt.PackDocResponseDocument;
import ru.aisa.edt.PackRTKRequestDocument;
import ru.aisa.edt.PackRTKResponseDocument;
import ru.aisa.edt.PredsRequestDocument;
import ru.aisa.edt.PredsResponseDocument;
import ru.aisa.edt.RemData;
import ru.aisa.edt.SFViewNoticeRequestDocument;
import ru.aisa.edt.SFViewNoticeResponseDocument;
import ru.aisa.edt.SFsignsRequestDocument;
import ru.aisa.edt.SFsignsResponseDocument;
import ru.aisa.edt.Signature;
import ru.aisa.edt.TemplateRequestDocument;
import ru.aisa.edt.TemplateResponseDocument;
import ru.aisa.edt.UserRequestDocument;
import ru.aisa.edt.UserResponseDocument;
import ru.aisa.edt.VRKgetDocsRequestDocument;
import ru.aisa.edt.VRKgetDocsResponseDocument;
import ru.aisa.edt.VRKsetDocsRequestDocument;
import ru.aisa.edt.ViewTypes;
import ru.iit.portal8888.portal.GetSFIdsRequestDocument;
import ru.iit.portal8888.portal.GetSFIdsResponseDocument;

import sheff.rjd.utils.Base64;

public class ServiceProvider {
    /**
     * Read only by getDocuments, for the filter's enterprise, person, position and functional-role
     * values and for the isIssgn and isAutosign switches. Package-private, and also replaceable
     * through setUser.
     */
    UserBean user;
    /**
     * Supplies the signature, certificate user and certificate serial for every request built here
     * except getUserInformation and getNews, which take their credentials as arguments.
     */
    private mypack.SecurityManager securityManager;
    /**
     * Optional id filter for getDocuments. When it is null or empty, no id list is sent at all.
     */
    private List<Long> idList;
    private WebServiceTemplate ws;
    /**
     * Set only by the six-argument constructor. getDocuments and dropSF take an executor parameter
     * with the same name, and that parameter is the one they use.
     */
    private ThreadPoolTaskExecutor taskExecutor;
    private ThreadPoolTaskExecutor taskExecutordrop;
    private static Log logger = LogFactory.getLog(ServiceProvider.class);
    /**
     * Holds the IsHV flag of the last template fetched by getTemplate. It stays 0 until the first
     * such call.
     */
    private int isHV_template;
    private int isHV_docSource;
    private int isHV_doc;
    /**
     * Chooses which document-table SOAP action getDocuments calls. Each constant maps to a
     * different action.
     */
    public enum DocumentType { MESSAGE, INCOME, FINISHED, SEND, ROUGH, ARCHIVE };

    /**
     * Full setup for the signed methods and for getDocuments, which also needs user and an
     * executor.
     */
    public ServiceProvider(WebServiceTemplate ws, List<Long> selectedIds, UserBean user,
				    mypack.SecurityManager securityManager, ThreadPoolTaskExecutor taskExecutor, ThreadPoolTaskExecutor taskExecutordrop){
	this.ws = ws;
	this.user = user;
	this.securityManager = securityManager;
	this.idList = selectedIds;
	this.taskExecutor = taskExecutor;
	this.taskExecutordrop = taskExecutordrop;
    }
    /**
     * Sets only the transport and the id filter. securityManager and user stay null until their
     * setters run, so any signed request made before that fails with a NullPointerException, or
     * returns a failure result where the method catches it.
     */
    public ServiceProvider(WebServiceTemplate ws, List<Long> selectedIds){
	this.ws = ws;
	this.idList = selectedIds;
    }
    /**
     * Returns the flag stored by the most recent getTemplate call on this instance, or 0 if none
     * has been made.
     */
    public int getIsHV_teplate(){
	return isHV_template;
    }
    /**
     * Requests the notices attached to one document and returns {"notice": [rows]}, one row per
     * Notice element. A successful result has no "success" key. Any failure gives {"success":
     * false, "notice": []}, so callers can always iterate "notice".
     */
    public JSONObject getSFnotice(long docid) throws JSONException {
        try {
            SFsignsRequestDocument requestDocument = SFsignsRequestDocument.Factory.newInstance();
            SFsignsRequestDocument.SFsignsRequest request = requestDocument.addNewSFsignsRequest();

            request.setId(docid);

            // Подпись
            Signature signature = request.addNewSecurity();
            // The SF, pack, history and signing methods send the string "false" as logon status.
            // The lookup methods further down send an empty string instead.
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            // Milliseconds since the epoch, taken when the request is built, not when it is sent.
            signature.setTimestamp(new java.util.Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());

            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/sfnotice");
            Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
            // The reply object is serialized with toString and parsed again, so this only works
            // while ws returns something whose string form is the response XML.
            SFsignsResponseDocument respdoc = SFsignsResponseDocument.Factory.parse(wsObj.toString());
            SFsignsResponseDocument.SFsignsResponse resp = respdoc.getSFsignsResponse();
            JSONObject json = new JSONObject();
            JSONArray table = new JSONArray();
            for (SFsignsResponseDocument.SFsignsResponse.Notice obj:resp.getNoticeArray())
            {

                JSONObject row = new JSONObject();
                row.put("NAME", obj.getName());
                row.put("STATUS", obj.getStatus());
                row.put("STATUSNAME", obj.getStatusname());
                // The same response-level id is copied into every row, so rows can be told apart
                // only by NO and NAME.
                row.put("ID", resp.getId());
                row.put("NO", obj.getNo());
                table.put(row);
            }
            json.put("notice", table);
            return json;
        } catch (Exception e) {
            // The stack trace is printed into a string for the commons-logging error entry, and
            // printed again to standard output.
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);

            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("notice", table);
            return json;
        }
    }

    /**
     * Fetches notice content for a document. count is forwarded unchanged. On success "xml" holds
     * the notice value. On failure "xml" holds an empty JSON array instead of a string and success
     * is false, so consumers must tolerate both shapes.
     */
    public JSONObject getSFViewnotice(long docid, int count) throws JSONException {
        try {
            SFViewNoticeRequestDocument requestDocument = SFViewNoticeRequestDocument.Factory.newInstance();
            SFViewNoticeRequestDocument.SFViewNoticeRequest request = requestDocument.addNewSFViewNoticeRequest();

            request.setId(docid);
            request.setCount(count);

            // Подпись
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new java.util.Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());

            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/sfviewnotice");
            Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
            SFViewNoticeResponseDocument respdoc = SFViewNoticeResponseDocument.Factory.parse(wsObj.toString());
            SFViewNoticeResponseDocument.SFViewNoticeResponse resp = respdoc.getSFViewNoticeResponse();
            JSONObject json = new JSONObject();
            json.put("xml", resp.getNotice());
            return json;
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);

            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("xml", table);
            return json;
        }
    }

    /**
     * Loads one page of the document grid. Paging, sorting and date filters come from params.
     * Enterprise, person and position come from the user field, not from predId and persId, which
     * are passed only to the background SF task started at the end. Returns {"totalCount": n,
     * "documents": [...]}. Any failure, including a null type, gives totalCount 0, success false
     * and an empty list.
     */
    public JSONObject getDocuments(ParamsManager params, DocumentType type,
				   int predId, int persId, mypack.SecurityManager secman, ThreadPoolTaskExecutor taskExecutor)
	    throws JSONException{
	try {            DocumentsTableRequestDocument requestDocument = DocumentsTableRequestDocument.Factory.newInstance();
            DocumentsTableRequestDocument.DocumentsTableRequest request = requestDocument.addNewDocumentsTableRequest();

	    // WrkFilter and PredFilter are filled with the same values as WorkerId and PredId, both
	    // taken from user.
	    DocumentsTableRequestDocument.DocumentsTableRequest.Filter filter = request.addNewFilter();
	    filter.setPredId(user.getPredid());
            filter.setPersId(user.getId());
            filter.setWorkerId(user.getWrkid()); // Идентификатор должности
            filter.setSystemWorker(user.isSystemWorker());
            filter.setDir(params.getDir());
            filter.setLimit(params.getLimit());
            filter.setStart(params.getStart());
            filter.setFuncRole(user.getFr());
            filter.setSort(params.getSort());
            filter.setWrkFilter(user.getWrkid());
            filter.setPredFilter(user.getPredid());
            // Optional criteria are set only when present, so absent values produce no element in
            // the request rather than an empty one.
            if(params.getShift() != null)
                filter.setShift(params.getShift());
            if(params.getDateBefore() != null)
                filter.setDateBefore(params.getDateBefore());
            if(params.getDateAfter() != null)
                filter.setDateAfter(params.getDateAfter());
            if(params.getDateEqual() != null)
                filter.setDateEqual(params.getDateEqual());
	    if(params.getFormType() != null)
		filter.setFormType(params.getFormType());

            // Подпись
            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new java.util.Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());

            // Устанавливаем список идентификаторов, по которым будет осуществляться фильтрация
            if (idList != null && idList.size() > 0) {
                int size = idList.size();
                long[] array = new long[size];
                for (int i=0; i<size; i++)
                    array[i] = idList.get(i);
                filter.setIdListArray(array);
            }

	    SoapActionCallback sa;
	    // Maps the grid type to its SOAP action. Each of the six constants has a case. Switching
	    // on a null type throws a NullPointerException before a request is sent, and the outer
	    // catch turns it into the empty result.
	    switch(type) {
	    case ROUGH:
		sa = new SoapActionCallback("http://www.aisa.ru/edt/roughDocuments");
		break;
	    case ARCHIVE:
		sa = new SoapActionCallback("http://www.aisa.ru/edt/archiveDocuments");
		break;
	    case SEND:
		sa = new SoapActionCallback("http://www.aisa.ru/edt/droppedDocuments");
		break;
	    case INCOME:
		sa = new SoapActionCallback("http://www.aisa.ru/edt/documents");
		break;
	    case FINISHED:
		sa = new SoapActionCallback("http://www.aisa.ru/edt/finDocuments");
		break;
	    case MESSAGE:
		sa = new SoapActionCallback("http://www.aisa.ru/edt/messageDocuments");
		break;
            default:
                sa = null;
                break;
	    }
            Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

            DocumentsTableResponseDocument  responseDocument = DocumentsTableResponseDocument.Factory.parse(wsObj.toString());
            DocumentsTableResponseDocument.DocumentsTableResponse response = responseDocument.getDocumentsTableResponse();
	    // Parallel lists filled from the SF id call further down: entry i of SF1 and entry i of
	    // opisanie describe the same item.
	    List<Long> SF1 = new ArrayList<Long>();
            List<String> opisanie = new ArrayList<String>();
            JSONObject json = new JSONObject();
	    // Server-side total for the whole filter, independent of the limit used for this page, so
	    // the grid can page.
	    json.put("totalCount", response.getTotalCount());
            JSONArray table = new JSONArray();
            for (DocumentsTableResponseDocument.DocumentsTableResponse.Data.Doc obj:response.getData().getDocArray())
            {
		JSONObject row = new JSONObject();
		row.put("name", obj.getName());
		// The "content" column holds the document number, not its body.
		row.put("content", obj.getNumber());
		row.put("creator", obj.getCreator());
		row.put("createDate", obj.getCreateDate());
		row.put("lastSigner", obj.getLastSigner());
		row.put("lastDate", obj.getLastDate());
		row.put("id", obj.getId());
		row.put("cDel",obj.getCDel());
		row.put("cCreateSource",obj.getCCreateSource());
				row.put("short", obj.getShort());
		row.put("idpak",obj.getIdpak());
		row.put("dognum",obj.getDognum());
		row.put("vagnum",obj.getVagnum());
		row.put("reqdate",obj.getReqDate());
		row.put("status",obj.getStatus());
		row.put("color", obj.getColor());
		// Optional response elements are added only when set, so the JSON row lacks those keys
		// instead of carrying null values.
		if (obj.isSetDi()) {
		    row.put("di", obj.getDi());
		}
		if (obj.isSetRemPred()) {
		    row.put("rem_pred", obj.getRemPred());
		}

		// Whatever the document name, a set pack status is copied into packst, and an unset one
		// becomes an empty string. The packst key is therefore present in every row.
		if(obj.isSetPackstatus()) {
		    if (obj.getName().equals("Пакет документов") || obj.getName().equals("Претензия"))
			row.put("packst", obj.getPackstatus());
		    else
			if(obj.getName().contains("чет-фактура")&& type==DocumentType.INCOME)
			    row.put("packst", obj.getPackstatus());
			else {
			    row.put("packst", obj.getPackstatus());
			}
		}
		else row.put("packst", "");
		if (obj.isSetServicetype())
		    row.put("servicetype", obj.getServicetype());
		if (obj.isSetPrice())
		    row.put("price", obj.getPrice());
		if (obj.isSetOtcName()) {
		    row.put("otcname", obj.getOtcName());
		}
		if (obj.isSetOtcType()) {
		    row.put("otctype", obj.getOtcType());
		}
		if (obj.isSetSfType()) {
		    row.put("sftype", obj.getSfType());
		}
		if (obj.isSetDroptxt()) {
		    row.put("droptxt", obj.getDroptxt());
		}

		if (obj.isSetColor())
		    row.put("color", obj.getColor());
		if (obj.isSetEtdid())
		    row.put("etdid", obj.getEtdid());
		if (obj.isSetNumberFpu()) {
		    row.put("numberFpu", obj.getNumberFpu());
		}
		if (obj.isSetNumberSf()) {
		    row.put("numberSf", obj.getNumberSf());
		}
                table.put(row);
            }
	    // Only for users flagged by isIssgn: fetch the SF ids for the user's position and
	    // enterprise, then hand them to a background task. The position id is sent as the personId
	    // field.
	    if(user.isIssgn()) {
		try {
		    GetSFIdsRequestDocument doc = GetSFIdsRequestDocument.Factory.newInstance();
		    doc.addNewGetSFIdsRequest();
		    doc.getGetSFIdsRequest().setPersonId(user.getWrkid());
		    doc.getGetSFIdsRequest().setPredId(user.getPredid());
		    SoapActionCallback sasf = new SoapActionCallback("http://www.aisa.ru/edt/sfids");
		    Object wsresp = ws.marshalSendAndReceive(doc, sasf);
		    GetSFIdsResponseDocument resp = GetSFIdsResponseDocument.Factory.parse(wsresp.toString());
		    // Each element adds one entry to both lists, which keeps them aligned. If the call
		    // fails, the lists keep whatever was added before the failure.
		    for(int i=0;i<resp.getGetSFIdsResponse().getIdsListArray().length;i++) {
			SF1.add(resp.getGetSFIdsResponse().getIdsListArray(i).getId());
			opisanie.add(resp.getGetSFIdsResponse().getIdsListArray(i).getContent());
		    }
		} catch (Exception e){
		    Logger(e.toString());
		}
		// Functional roles 6 and 13 skip the background task. Every other role starts it even when
		// both lists are empty.
		if(user.getFr() != 6 && user.getFr() != 13) {
		    try {
			// execute hands the task to the executor's pool and returns, so the JSON below is sent
			// without waiting for the SF processing. The caller's secman and the parameter predId
			// and persId go to the task, and user.isAutosign sets its mode. A rejected submission
			// is only logged to the file.
			AisaTaskSF asf = new AisaTaskSF(SF1,opisanie,predId,persId,ws,secman, user.isAutosign());
			taskExecutor.execute(asf);
		    } catch (Exception e) {
			Logger(e.toString());
		    }
		}
	    }
	    json.put("documents", table);
	    return json;
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);

	    logger.error(outError.toString());
            JSONObject json = new JSONObject();
	    // totalCount 0 together with an empty list lets a paging grid render an empty page instead
	    // of failing.
	    json.put("totalCount", 0);
	    json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("documents", table);
            return json;
        }
    }

    /**
     * Signs with the caller's credentials instead of securityManager, so it works on an instance
     * built with the two-argument constructor, for example before a SecurityManager exists. Every
     * exception is caught and turned into null without logging, so a null return does not say what
     * went wrong.
     */
    public UserResponseDocument.UserResponse getUserInformation(String userName, byte[] signature, String certificateId)
	    throws IOException
    {
	UserRequestDocument requestDocument = UserRequestDocument.Factory.newInstance();
	UserRequestDocument.UserRequest request = requestDocument.addNewUserRequest();
	try {
	    Signature sign = request.addNewSecurity();
	    sign.setCertid(certificateId);
	    // This method and getNews send an empty logon status.
	    sign.setLogonstatus("");
	    sign.setSign(signature);
	    sign.setUsername(userName);
	    sign.setTimestamp(new java.util.Date().getTime());
	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/userInformation");
	    Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

	    UserResponseDocument responseDocument = UserResponseDocument.Factory.parse(wsObj.toString());
	    return responseDocument.getUserResponse();
	} catch(Exception e){
		return null;
	}
    }

    /**
     * Same signed user request as getUserInformation, plus the IsNews value, sent under the news
     * action. A failure is logged through commons-logging and null is returned.
     */
    public UserResponseDocument.UserResponse getNews(String userName, byte[] signature, String certificateId, int IsNews) {
	try {
	    UserRequestDocument requestDocument = UserRequestDocument.Factory.newInstance();
	    UserRequestDocument.UserRequest request = requestDocument.addNewUserRequest();
	    Signature sign = request.addNewSecurity();
	    sign.setCertid(certificateId);
	    sign.setLogonstatus("");
	    sign.setSign(signature);
	    sign.setUsername(userName);
	    sign.setTimestamp(new java.util.Date().getTime());
	    request.setIsNews(IsNews);
	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/news");
	    Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

	    UserResponseDocument responseDocument = UserResponseDocument.Factory.parse(wsObj.toString());
	    return responseDocument.getUserResponse();
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);

            logger.error(outError.toString());
            return null;
        }
    }

    /**
     * Lists the form types visible to a position as {"data": [{id, type}...]}. The first entry is
     * always the placeholder {-1, "-"}, ahead of the server's types. Nothing is caught here: parse
     * errors and transport errors reach the caller.
     */
    public JSONObject getViewTypes(int workId) throws XmlException, JSONException {
        FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory.newInstance();
        FormTypesRequestDocument.FormTypesRequest request = requestDocument.addNewFormTypesRequest();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setWorkId(workId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/viewTypes");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory.parse(wsObj.toString());
        FormTypesResponseDocument.FormTypesResponse response = responseDocument.getFormTypesResponse();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(new JSONObject().put("id", -1).put("type", "-"));
        for (FormTypesResponseDocument.FormTypesResponse.Type type:response.getTypeArray()) {
            JSONObject jsonType = new JSONObject();
            jsonType.put("id", type.getId());
            // Each id and name is also echoed to standard output.
            System.out.println("TYPE ID " + type.getId());
            jsonType.put("type", type.getName());
            System.out.println("TYPE_NAME"  + type.getName());
            array.put(jsonType);
        }
        json.put("data", array);
        return json;
    }

    /**
     * Same shape as getViewTypes, but the key is "name" and there is no console output. The
     * placeholder with id -1 again comes first.
     */
    public JSONObject getDors(int workId) throws XmlException, JSONException {
        DorsRequestDocument requestDocument = DorsRequestDocument.Factory.newInstance();
        DorsRequestDocument.DorsRequest request = requestDocument.addNewDorsRequest();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setWorkId(workId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/dors");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        DorsResponseDocument responseDocument = DorsResponseDocument.Factory.parse(wsObj.toString());
        DorsResponseDocument.DorsResponse response = responseDocument.getDorsResponse();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(new JSONObject().put("id", -1).put("name", "-"));
        for (DorsResponseDocument.DorsResponse.AllDors dor:response.getAllDorsArray()) {
            JSONObject jsonType = new JSONObject();
            jsonType.put("id", dor.getId());
            jsonType.put("name", dor.getName());
            array.put(jsonType);
        }
        json.put("data", array);
        return json;
    }

    /**
     * Lists the enterprises of one dorId with the same placeholder-first {"data": [...]} layout as
     * getDors.
     */
    public JSONObject getPreds(int dorId) throws XmlException, JSONException {
        PredsRequestDocument requestDocument = PredsRequestDocument.Factory.newInstance();
        PredsRequestDocument.PredsRequest request = requestDocument.addNewPredsRequest();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setDorid(dorId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/preds");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        PredsResponseDocument responseDocument = PredsResponseDocument.Factory.parse(wsObj.toString());
        PredsResponseDocument.PredsResponse response = responseDocument.getPredsResponse();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(new JSONObject().put("id", -1).put("name", "-"));
        for (PredsResponseDocument.PredsResponse.Enterprise ent:response.getEnterpriseArray()) {
            JSONObject jsonType = new JSONObject();
            jsonType.put("id", ent.getId());
            jsonType.put("name", ent.getName());
            array.put(jsonType);
        }
        json.put("data", array);
        return json;
    }

    /**
     * Lists creatable form types. With add true, an "all" entry with id -1 comes first and every
     * server type follows. With add false, two types are removed by their exact names. For
     * example, server types [A, "Карта на вагон", B] with add false give [A, B].
     */
    public JSONObject getCreateTypes(int workId, boolean add) throws XmlException, JSONException {
        FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory.newInstance();
        FormTypesRequestDocument.FormTypesRequest request = requestDocument.addNewFormTypesRequest();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setWorkId(workId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/createTypes");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory.parse(wsObj.toString());
        FormTypesResponseDocument.FormTypesResponse response = responseDocument.getFormTypesResponse();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        JSONArray array_new = new JSONArray();
        JSONObject jsonType1;
        FormTypesResponseDocument.FormTypesResponse.Type[] types = response.getTypeArray();
        if (add) {
            jsonType1 = new JSONObject();

            jsonType1.put("id", -1);
            jsonType1.put("type", "Все");
            array.put(jsonType1);
        }
        for (FormTypesResponseDocument.FormTypesResponse.Type type:types) {

            JSONObject jsonType = new JSONObject();
            jsonType.put("id", type.getId());
            jsonType.put("type", type.getName());
            array.put(jsonType);
        }
        if (!add) {
            // Filtering runs on the built JSON. A type whose name is null never got a "type" key,
            // because org.json drops null values, so jo.get would throw JSONException to the
            // caller.
            for (int i = 0; i < array.length(); i++) {

                JSONObject jo = (JSONObject) array.get(i);
                if (!jo.get("type").equals("Карта на вагон") && !jo.get("type").equals("Уведомление на ремонт"))
                {
                    array_new.put(jo);
                }
            }

            json.put("data", array_new);
        }
        else json.put("data", array);
        return json;
    }

    /**
     * A fixed list built without any service call, as [code, label] pairs: 0 all, 1 day, 2 week, 3
     * month.
     */
    public JSONArray getPeriodTypes() throws XmlException, JSONException {
        JSONArray array = new JSONArray();
        JSONArray jsonType = new JSONArray();
        jsonType.put(0);
        jsonType.put("Все");

        array.put(jsonType);
        jsonType = new JSONArray();
        jsonType.put(1);
        jsonType.put("За день");

        array.put(jsonType);
        jsonType = new JSONArray();
        jsonType.put(2);
        jsonType.put("За неделю");

        array.put(jsonType);
        jsonType = new JSONArray();
        jsonType.put(3);
        jsonType.put("За месяц");

        array.put(jsonType);
        return array;
    }

    /**
     * Returns bare [id, name] arrays rather than objects, with no placeholder entry.
     */
    public JSONArray getCounterpers(int predId) throws XmlException, JSONException {
        CounterPersDocument requestDocument = CounterPersDocument.Factory.newInstance();
        CounterPersDocument.CounterPers request = requestDocument.addNewCounterPers();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setPredId(predId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/counterpers");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        CounterPersResponseDocument responseDocument = CounterPersResponseDocument.Factory.parse(wsObj.toString());
        CounterPersResponseDocument.CounterPersResponse response = responseDocument.getCounterPersResponse();
        JSONArray array = new JSONArray();
        for (CounterPersResponseDocument.CounterPersResponse.Type type:response.getTypeArray()) {
            JSONArray jsonType = new JSONArray();
            jsonType.put(type.getId());
            jsonType.put(type.getName());
            array.put(jsonType);
        }
        return array;
    }

    /**
     * Same [id, name] array layout as getCounterpers, built from the counterparts response.
     */
    public JSONArray getCounterparts(int predId) throws XmlException, JSONException {
        CounterpartsDocument requestDocument = CounterpartsDocument.Factory.newInstance();
        CounterpartsDocument.Counterparts request = requestDocument.addNewCounterparts();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setPredid(predId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/counterparts");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        CounterpartsResponseDocument responseDocument = CounterpartsResponseDocument.Factory.parse(wsObj.toString());
        CounterpartsResponseDocument.CounterpartsResponse response = responseDocument.getCounterpartsResponse();
        JSONArray array = new JSONArray();
        for (CounterpartsResponseDocument.CounterpartsResponse.Type type:response.getTypeArray()) {
            JSONArray jsonType = new JSONArray();
            jsonType.put(type.getId());
            jsonType.put(type.getName());
            array.put(jsonType);
        }
        return array;
    }

    /**
     * Same request as getViewTypes under the report action, but without the placeholder entry and
     * without console output.
     */
    public JSONObject getReportTypes(int workId) throws XmlException, JSONException {
        FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory.newInstance();
        FormTypesRequestDocument.FormTypesRequest request = requestDocument.addNewFormTypesRequest();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setWorkId(workId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/reportTypes");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory.parse(wsObj.toString());
        FormTypesResponseDocument.FormTypesResponse response = responseDocument.getFormTypesResponse();
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (FormTypesResponseDocument.FormTypesResponse.Type type:response.getTypeArray())
        {
            JSONObject jsonType = new JSONObject();
            jsonType.put("id", type.getId());
            jsonType.put("type", type.getName());
            array.put(jsonType);
        }
        json.put("data", array);
        return json;
    }

    /**
     * Takes no filter, so the request carries only the signature block. Rows are [id, name]
     * arrays.
     */
    public JSONArray getFlowtypes() throws XmlException, JSONException {
        FlowtypesDocument requestDocument = FlowtypesDocument.Factory.newInstance();
        FlowtypesDocument.Flowtypes request = requestDocument.addNewFlowtypes();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/flowtypes");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        FlowtypesResponseDocument responseDocument = FlowtypesResponseDocument.Factory.parse(wsObj.toString());
        FlowtypesResponseDocument.FlowtypesResponse response = responseDocument.getFlowtypesResponse();
        JSONArray array = new JSONArray();
        for (FlowtypesResponseDocument.FlowtypesResponse.Type type:response.getTypeArray())
        {
            JSONArray jsonType = new JSONArray();
            jsonType.put(type.getId());
            jsonType.put(type.getName());
            array.put(jsonType);
        }

        return array;
    }

    /**
     * baseid is sent only when positive, and name only when it is not the empty string. As a side
     * effect the template's IsHV flag is stored in isHV_template and read back through
     * getIsHV_teplate. The last call on this instance wins.
     */
    public String getTemplate(int id, int predId, String name, long baseid) throws UnsupportedEncodingException, XmlException {
	TemplateRequestDocument requestDocument = TemplateRequestDocument.Factory.newInstance();
	TemplateRequestDocument.TemplateRequest request = requestDocument.addNewTemplateRequest();

	// Подпись
	Signature sign = request.addNewSecurity();
	sign.setCertid(securityManager.getCertSerial());
	sign.setLogonstatus("");
	sign.setSign(securityManager.getSignature());
	sign.setUsername(securityManager.getCertUser());
	sign.setTimestamp(new java.util.Date().getTime());
	if(baseid > 0) {                request.setBaseid(baseid);            }
	request.setId(id);
	request.setPredId(predId);
	if (!"".equals(name))
	    request.setName(name);

	SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/template");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

	TemplateResponseDocument responseDocument = TemplateResponseDocument.Factory.parse(wsObj.toString());
        TemplateResponseDocument.TemplateResponse response = responseDocument.getTemplateResponse();
	isHV_template= response.getType().getIsHV();
	// The template arrives as Base64 text. It is decoded to bytes and read as UTF-8 to give the
	// XML string.
	String xml =  new String(Base64.decode(response.getType().getTemplate()), "UTF-8");
	return xml;
    }

    /**
     * Returns the stored source of a document as text. The data bytes are read as UTF-8 directly,
     * without the Base64 step used in getTemplate. There is no catch, so parse and transport
     * errors reach the caller.
     */
    public String getDocumentSource(long sourceId, int predId) throws UnsupportedEncodingException, XmlException {
        DocumentSourceRequestDocument requestDocument = DocumentSourceRequestDocument.Factory.newInstance();
        DocumentSourceRequestDocument.DocumentSourceRequest request = requestDocument.addNewDocumentSourceRequest();

        // Подпись
        Signature sign = request.addNewSecurity();
        sign.setCertid(securityManager.getCertSerial());
        sign.setLogonstatus("");
        sign.setSign(securityManager.getSignature());
        sign.setUsername(securityManager.getCertUser());
        sign.setTimestamp(new java.util.Date().getTime());

        request.setSourceId(sourceId);
        request.setPredId(predId);

        SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/documentSource");
        Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

        DocumentSourceResponseDocument responseDocument = DocumentSourceResponseDocument.Factory.parse(wsObj.toString());
        DocumentSourceResponseDocument.DocumentSourceResponse response = responseDocument.getDocumentSourceResponse();
        String xml =  new String((response.getType().getData()), "UTF-8");
        return xml;
    }
    
    // Получение документа по идентификатору
    public DocumentResponseDocument.DocumentResponse getDocument(long documentId, int roleId, boolean forceDropped) throws XmlException, IOException {
	// Returns the parsed DocumentResponse as is, leaving field access to the caller. forceDropped
	// is passed through as the ForceDrop flag. Any failure is written through Logger to the local
	// file and null is returned.
	try {
            DocumentRequestDocument requestDocument = DocumentRequestDocument.Factory.newInstance();
	    DocumentRequestDocument.DocumentRequest request = requestDocument.addNewDocumentRequest();
	    request.setId(documentId); // Устанавливаем идентификатор
	    request.setRole(roleId); // Устанавливаем идентификатор роли
	    request.setForceDrop(forceDropped); // Установка режима получения данных

	    // Подпись
	    Signature sign = request.addNewSecurity();
	    sign.setCertid(securityManager.getCertSerial());
	    sign.setLogonstatus("");
	    sign.setSign(securityManager.getSignature());
	    sign.setUsername(securityManager.getCertUser());
	    sign.setTimestamp(new java.util.Date().getTime());

	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/document"); // Устанавливаем SOAPAction соответствущий команде получения данных
	    Object wsObj = ws.marshalSendAndReceive(requestDocument, sa); // Вызов команды

	    DocumentResponseDocument responseDocument = DocumentResponseDocument.Factory.parse(wsObj.toString());
	    DocumentResponseDocument.DocumentResponse response = responseDocument.getDocumentResponse();

	    return response;
        } catch (Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    Logger(e + " " + outError.toString());
	    return null;
        }
    }

    /**
     * Must be called after the two-argument constructor before any method that signs with
     * securityManager.
     */
    public void setSecurityManager(mypack.SecurityManager securityManager) {
	this.securityManager = securityManager;
    }

    /**
     * Replaces the user whose ids getDocuments puts into its filter.
     */
    public void setUser(UserBean user) {
	this.user = user;
    }

    public EncloseDocResponseDocument.EncloseDocResponse WorkWithDocuments() {
	System.out.println("test");
	return null;
    }

    /**
     * Returns only the status message text for one document. Errors propagate to the caller.
     */
    public String GetDocumentStatus(long docid) throws XmlException, JSONException {
	DocStatusRequestDocument reqdoc = DocStatusRequestDocument.Factory.newInstance();
	DocStatusRequestDocument.DocStatusRequest request = reqdoc.addNewDocStatusRequest();

	request.setId(docid);

	// Подпись
	Signature sign = request.addNewSecurity();
	sign.setCertid(securityManager.getCertSerial());
	sign.setLogonstatus("");
	sign.setSign(securityManager.getSignature());
	sign.setUsername(securityManager.getCertUser());
	sign.setTimestamp(new java.util.Date().getTime());

	SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/documentstatus");
        Object wsObj = ws.marshalSendAndReceive(reqdoc, sa);

	DocStatusResponseDocument responsedoc = DocStatusResponseDocument.Factory.parse(wsObj.toString());
	DocStatusResponseDocument.DocStatusResponse response = responsedoc.getDocStatusResponse();

	return response.getStatusmess();

    }

    /**
     * Lists the members of a document pack. A successful result always has success true. "pack" is
     * added only once at least one member exists, so an empty or absent data element yields
     * {"success": true} with no pack key. A failure yields {"success": false, "pack": []}.
     */
    public JSONObject getPackDocs(long docid) throws XmlException, JSONException {
	try {
	    PackDocRequestDocument reqdoc = PackDocRequestDocument.Factory.newInstance();
	    PackDocRequestDocument.PackDocRequest request = reqdoc.addNewPackDocRequest();

	    request.setId(docid);

	    Signature signature = request.addNewSecurity();
	    signature.setLogonstatus("false");
	    signature.setSign(securityManager.getSignature());
	    signature.setTimestamp(new java.util.Date().getTime());
	    signature.setUsername(securityManager.getCertUser());
	    signature.setCertid(securityManager.getCertSerial());

	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getpackdocs");
	    Object wsObj = ws.marshalSendAndReceive(request, sa);

	    PackDocResponseDocument responsedoc = PackDocResponseDocument.Factory.parse(wsObj.toString());
	    PackDocResponseDocument.PackDocResponse response = responsedoc.getPackDocResponse();
	    JSONObject json = new JSONObject();
	    JSONArray table = new JSONArray();
	    if (response.isSetData()) {
	    for (PackDocResponseDocument.PackDocResponse.Data.Packdoc obj:response.getData().getPackdocArray())
            {

		JSONObject row = new JSONObject();
		row.put("id", obj.getId());
		row.put("name", obj.getName());
		row.put("content", obj.getContent());
		row.put("vagnum", obj.getNumvag());
		row.put("reqdate", obj.getRemdate());
		row.put("status", obj.getStatus());
		row.put("count", obj.getCount());
		row.put("signed", obj.getSigned());
		row.put("visible", obj.getVisible());
		table.put(row);
		// Setting the key on every pass stores the same array again. Its only effect is that the
		// key appears once the first row is added.
		json.put("pack", table);
            }
	    }
	    json.put("success", true);
            return json;
	}
	catch (Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    e.printStackTrace(errorWriter);
	    e.printStackTrace(System.out);

	    logger.error(outError.toString());
	    JSONObject json = new JSONObject();
	    json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("pack", table);
	    return json;
	}
    }
    /**
     * Same flow as getPackDocs under the RTK action, with only id, name, content, signed and
     * visible per row.
     */
    public JSONObject getRTKDocs(long docid) throws XmlException, JSONException {
	try {
	    PackRTKRequestDocument reqdoc = PackRTKRequestDocument.Factory.newInstance();
	    PackRTKRequestDocument.PackRTKRequest request = reqdoc.addNewPackRTKRequest();

	    request.setId(docid);

	    Signature signature = request.addNewSecurity();
	    signature.setLogonstatus("false");
	    signature.setSign(securityManager.getSignature());
	    signature.setTimestamp(new java.util.Date().getTime());
	    signature.setUsername(securityManager.getCertUser());
	    signature.setCertid(securityManager.getCertSerial());

	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getrtkdocs");
	    Object wsObj = ws.marshalSendAndReceive(request, sa);

	    PackRTKResponseDocument responsedoc = PackRTKResponseDocument.Factory.parse(wsObj.toString());
	    PackRTKResponseDocument.PackRTKResponse response = responsedoc.getPackRTKResponse();
	    JSONObject json = new JSONObject();
	    JSONArray table = new JSONArray();
	    if (response.isSetData()) {
		for (PackRTKResponseDocument.PackRTKResponse.Data.Packdoc obj : response.getData().getPackdocArray()) {

		    JSONObject row = new JSONObject();
		    row.put("id", obj.getId());
		    row.put("name", obj.getName());
		    row.put("content", obj.getContent());
		    row.put("signed", obj.getSigned());
		    row.put("visible", obj.getVisible());
		    table.put(row);
		    json.put("pack", table);
		}
	    }
	    json.put("success", true);
	    return json;
	}
	catch (Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    e.printStackTrace(errorWriter);
	    e.printStackTrace(System.out);

	    logger.error(outError.toString());
	    JSONObject json = new JSONObject();
	    json.put("success", false);
	    JSONArray table = new JSONArray();
	    json.put("pack", table);
	    return json;
	}
    }
	/**
	 * Uses the same request and response types as getPackDocs with identical row fields. Only the
	 * SOAP action differs.
	 */
	public JSONObject getCSSDocs(long docid) throws XmlException, JSONException {
        try {
            PackDocRequestDocument reqdoc = PackDocRequestDocument.Factory.newInstance();
            PackDocRequestDocument.PackDocRequest request = reqdoc.addNewPackDocRequest();

            request.setId(docid);

            Signature signature = request.addNewSecurity();
            signature.setLogonstatus("false");
            signature.setSign(securityManager.getSignature());
            signature.setTimestamp(new java.util.Date().getTime());
            signature.setUsername(securityManager.getCertUser());
            signature.setCertid(securityManager.getCertSerial());

            SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getcssdocs");
            Object wsObj = ws.marshalSendAndReceive(request, sa);

            PackDocResponseDocument responsedoc = PackDocResponseDocument.Factory.parse(wsObj.toString());
            PackDocResponseDocument.PackDocResponse response = responsedoc.getPackDocResponse();
            JSONObject json = new JSONObject();
            JSONArray table = new JSONArray();
	    if (response.isSetData()) {
                for (PackDocResponseDocument.PackDocResponse.Data.Packdoc obj : response.getData().getPackdocArray()) {

                    JSONObject row = new JSONObject();
                    row.put("id", obj.getId());
                    row.put("name", obj.getName());
                    row.put("content", obj.getContent());
                    row.put("vagnum", obj.getNumvag());
                    row.put("reqdate", obj.getRemdate());
                    row.put("status", obj.getStatus());
                    row.put("count", obj.getCount());
                    row.put("signed", obj.getSigned());
		    row.put("visible", obj.getVisible());
                    table.put(row);
                    json.put("pack", table);
                }
            }
            json.put("success", true);
            return json;
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            e.printStackTrace(System.out);

            logger.error(outError.toString());
            JSONObject json = new JSONObject();
            json.put("success", false);
            JSONArray table = new JSONArray();
            json.put("pack", table);
            return json;
        }
    }

    /**
     * Fetches both lists for one enterprise with Diload false. The result is {"datadi": [...],
     * "datarem": [...]}, where each key is present only if its list has entries. On failure only
     * "datadi" is set, as an empty array, next to success false.
     */
    public JSONObject getDI(int predid) throws XmlException, JSONException {
	try {
	    GetDiRequestDocument reqdoc = GetDiRequestDocument.Factory.newInstance();
	    GetDiRequestDocument.GetDiRequest request = reqdoc.addNewGetDiRequest();

	    request.setPredid(predid);
	    request.setDiload(false);
	    Signature signature = request.addNewSecurity();
	    signature.setLogonstatus("false");
	    signature.setSign(securityManager.getSignature());
	    signature.setTimestamp(new java.util.Date().getTime());
	    signature.setUsername(securityManager.getCertUser());
	    signature.setCertid(securityManager.getCertSerial());
	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getrempred");
	    Object wsObj = ws.marshalSendAndReceive(request, sa);

	    GetDiResponseDocument responsedoc = GetDiResponseDocument.Factory.parse(wsObj.toString());
	    GetDiResponseDocument.GetDiResponse response = responsedoc.getGetDiResponse();
	    JSONObject json = new JSONObject();
	    JSONArray table = new JSONArray();
	    JSONArray table1 = new JSONArray();
	    for (DiData obj:response.getDiArray())
	    {
		JSONObject row = new JSONObject();
		row.put("id", obj.getId());
		row.put("text", obj.getName());
		table.put(row);
		json.put("datadi", table);
	    }
	    // The second list comes from the same response, and its rows use the same id and text
	    // layout.
	    for (RemData obj:response.getRemPredArray())
	    {
		JSONObject row = new JSONObject();
		row.put("id", obj.getId());
		row.put("text", obj.getName());
		table1.put(row);
		json.put("datarem", table1);
	    }
	    return json;
	}
	catch (Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    e.printStackTrace(errorWriter);
	    e.printStackTrace(System.out);

	    logger.error(outError.toString());
	    JSONObject json = new JSONObject();
	    json.put("success", false);
	    JSONArray table = new JSONArray();
	    json.put("datadi", table);
	    return json;
	}
    }
	/**
	 * Same action as getDI with Diload true, returning only "datarem". di is sent only when it has
	 * characters. A null di throws on length inside the try and ends in the failure result. The
	 * result is also printed to standard output.
	 */
	public JSONObject getLoadRem(int predid, String di) throws XmlException, JSONException {
	try {
	    GetDiRequestDocument reqdoc = GetDiRequestDocument.Factory.newInstance();
	    GetDiRequestDocument.GetDiRequest request = reqdoc.addNewGetDiRequest();

	    request.setPredid(predid);
	    request.setDiload(true);
	    if(di.length()>0)
				request.setDistring(di);
	    Signature signature = request.addNewSecurity();
	    signature.setLogonstatus("false");
	    signature.setSign(securityManager.getSignature());
	    signature.setTimestamp(new java.util.Date().getTime());
	    signature.setUsername(securityManager.getCertUser());
	    signature.setCertid(securityManager.getCertSerial());
	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getrempred");
	    Object wsObj = ws.marshalSendAndReceive(request, sa);

	    GetDiResponseDocument responsedoc = GetDiResponseDocument.Factory.parse(wsObj.toString());
	    GetDiResponseDocument.GetDiResponse response = responsedoc.getGetDiResponse();
	    JSONObject json = new JSONObject();
	    JSONArray table1 = new JSONArray();
	    for (RemData obj:response.getRemPredArray())
	    {
			JSONObject row = new JSONObject();
			row.put("id", obj.getId());
			row.put("text", obj.getName());
			table1.put(row);
			json.put("datarem", table1);
	    }
			System.out.println(json);
	    return json;
	}
	catch (Exception e) {
	    StringWriter outError = new StringWriter();
			e.printStackTrace(new PrintWriter(outError));
			e.printStackTrace(System.out);
	    logger.error(outError.toString());
	    JSONObject json = new JSONObject();
	    json.put("success", false);
	    JSONArray table = new JSONArray();
	    json.put("datarem", table);
	    return json;
	}
    }

    /**
     * Returns {"history": [...]} for a car number, date and document. If the response has no data
     * element, getData returns null and the loop throws, so the result becomes success false with
     * an empty history. An empty history list leaves the key out on success.
     */
    public JSONObject getHistory(String vagnum, String date, long docid) throws XmlException, JSONException {
	try {
	    HistoryRequestDocument reqdoc = HistoryRequestDocument.Factory.newInstance();
	    HistoryRequestDocument.HistoryRequest request = reqdoc.addNewHistoryRequest();

	    request.setVagnum(vagnum);
	    request.setDate(date);
	    request.setDocid(docid);
	    Signature signature = request.addNewSecurity();
	    signature.setLogonstatus("false");
	    signature.setSign(securityManager.getSignature());
	    signature.setTimestamp(new java.util.Date().getTime());
	    signature.setUsername(securityManager.getCertUser());
	    signature.setCertid(securityManager.getCertSerial());
	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/gethistory");
	    Object wsObj = ws.marshalSendAndReceive(request, sa);

	    HistoryResponseDocument responsedoc = HistoryResponseDocument.Factory.parse(wsObj.toString());
	    HistoryResponseDocument.HistoryResponse response = responsedoc.getHistoryResponse();
	    JSONObject json = new JSONObject();
	    JSONArray table = new JSONArray();
	    for (HistoryResponseDocument.HistoryResponse.Data.History obj:response.getData().getHistoryArray())
	    {

		JSONObject row = new JSONObject();
		row.put("id", obj.getId());
		row.put("name", obj.getName());
		row.put("createDate", obj.getCrtime());
		row.put("lastDate", obj.getDroptime());
		row.put("droptxt", obj.getDroptxt());
		row.put("id_pak", obj.getIdPak());
		table.put(row);
		json.put("history", table);
	    }
	    return json;
	}
	catch (Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    e.printStackTrace(errorWriter);
	    e.printStackTrace(System.out);
	    logger.error(outError.toString());
	    JSONObject json = new JSONObject();
	    json.put("success", false);
	    JSONArray table = new JSONArray();
	    json.put("history", table);
	    return json;
	}

    }

    /**
     * Fills "sign" from the last-signer entries and "types" from the view types of one enterprise
     * and position. Each key appears only when its list has entries. On failure only "sign" is
     * set, as an empty array.
     */
    public JSONObject getPersTypes(int predid, int wrkid) throws XmlException, JSONException {
	try {
	    GetPersTypesRequestDocument reqdoc = GetPersTypesRequestDocument.Factory.newInstance();
	    GetPersTypesRequestDocument.GetPersTypesRequest request = reqdoc.addNewGetPersTypesRequest();

	    request.setPredid(predid);
	    request.setWrkid(wrkid);
	    Signature signature = request.addNewSecurity();
	    signature.setLogonstatus("false");
	    signature.setSign(securityManager.getSignature());
	    signature.setTimestamp(new java.util.Date().getTime());
	    signature.setUsername(securityManager.getCertUser());
	    signature.setCertid(securityManager.getCertSerial());
	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getperstypes");
	    Object wsObj = ws.marshalSendAndReceive(request, sa);

	    GetPersTypesResponseDocument responsedoc = GetPersTypesResponseDocument.Factory.parse(wsObj.toString());
	    GetPersTypesResponseDocument.GetPersTypesResponse response = responsedoc.getGetPersTypesResponse();
	    JSONObject json = new JSONObject();
	    JSONArray table = new JSONArray();
	    JSONArray table1 = new JSONArray();
	    for (LastSigner obj:response.getLastsignArray())
	    {
		JSONObject row = new JSONObject();
		row.put("id", obj.getId());
		row.put("name", obj.getName());
		table.put(row);
		json.put("sign", table);
	    }
	    for (ViewTypes obj:response.getTypesArray())
	    {

		JSONObject row = new JSONObject();
		row.put("id", obj.getId());
		row.put("name", obj.getName());
		table1.put(row);
		json.put("types", table1);
	    }
	    return json;
	}
	catch (Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    e.printStackTrace(errorWriter);
	    e.printStackTrace(System.out);

	    logger.error(outError.toString());
	    JSONObject json = new JSONObject();
	    json.put("success", false);
	    JSONArray table = new JSONArray();
	    json.put("sign", table);
	    return json;
	}

    }

   /**
    * Returns the service's success flag for the given pack and signer data. Any exception also
    * gives false, so a false result does not say whether the service refused or the call failed.
    */
   public boolean fakesignpack(int predid, int wrkid, long docid, int persid, String certid)
			throws XmlException, JSONException {
	    try {
		FakeSignPackRequestDocument reqdoc = FakeSignPackRequestDocument.Factory.newInstance();
		FakeSignPackRequestDocument.FakeSignPackRequest request = reqdoc.addNewFakeSignPackRequest();

		request.setPredid(predid);
		request.setWrkid(wrkid);
		request.setDocid(docid);
		request.setPersid(persid);
		request.setCertid(certid);
		Signature signature = request.addNewSecurity();
		signature.setLogonstatus("false");
		signature.setSign(securityManager.getSignature());
		signature.setTimestamp(new java.util.Date().getTime());
		signature.setUsername(securityManager.getCertUser());
		signature.setCertid(securityManager.getCertSerial());
		SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/fakesignpack");
		Object wsObj = ws.marshalSendAndReceive(request, sa);

		FakeSignPackResponseDocument responsedoc = FakeSignPackResponseDocument.Factory.parse(wsObj.toString());
		FakeSignPackResponseDocument.FakeSignPackResponse response = responsedoc.getFakeSignPackResponse();
		return response.getSuccess();
	    }
	    catch (Exception e) {
		    StringWriter outError = new StringWriter();
		    PrintWriter errorWriter = new PrintWriter(outError);
		    e.printStackTrace(errorWriter);
		    e.printStackTrace(System.out);

		    logger.error(outError.toString());
		   return false;
		}
    }

    /**
     * Queues an AisaTaskSFUved with the caller's secman on the given executor and returns at once.
     * Only a failure to build or submit the task is logged here, and nothing is thrown to the
     * caller.
     */
    public void dropSF(long docid, int persid, String text,
			 mypack.SecurityManager secman, ThreadPoolTaskExecutor taskExecutordrop)
	    throws IOException {
	try {

	    AisaTaskSFUved uvedSF = new  AisaTaskSFUved(docid,persid,text,ws,secman);
	    taskExecutordrop.execute(uvedSF);
	}
	catch(Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    Logger("dropsf: " + e + " " + outError.toString());
	}
    }

    /**
     * Two-phase exchange: fetch the pending items for docid, then for each one sign its XML with
     * the caller's secman and send it back together with ub's person, position and enterprise.
     * Returns true only if every step ran. For example, with 3 items and a failure while signing
     * the second, the first has already been sent and the method returns false.
     */
    public boolean getVrkDocs(long docid, mypack.SecurityManager secman, UserBean ub) throws IOException {
	boolean success = false;
	try {
	    VRKgetDocsRequestDocument requestDocument = VRKgetDocsRequestDocument.Factory.newInstance();
	    VRKgetDocsRequestDocument.VRKgetDocsRequest request = requestDocument.addNewVRKgetDocsRequest();

	    // Подпись
	    Signature signature = request.addNewSecurity();
	    signature.setLogonstatus("false");
	    signature.setSign(securityManager.getSignature());
	    signature.setTimestamp(new java.util.Date().getTime());
	    signature.setUsername(securityManager.getCertUser());
	    signature.setCertid(securityManager.getCertSerial());
	    request.setDocid(docid);
	    SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/getvrkdocs");
	    Object wsObj = ws.marshalSendAndReceive(request, sa);

	    VRKgetDocsResponseDocument responsedoc = VRKgetDocsResponseDocument.Factory.parse(wsObj.toString());
	    VRKgetDocsResponseDocument.VRKgetDocsResponse response = responsedoc.getVRKgetDocsResponse();

	    // The array getter is called on each pass. Each item's doc id, stage and XML are copied
	    // unchanged into its own set request.
	    for (int i=0; i<response.getDataArray().length; i++) {
		VRKsetDocsRequestDocument reqdoc = VRKsetDocsRequestDocument.Factory.newInstance();
		VRKsetDocsRequestDocument.VRKsetDocsRequest req = reqdoc.addNewVRKsetDocsRequest();
		SoapActionCallback sa1 = new SoapActionCallback("http://www.aisa.ru/edt/setvrkdocs");
		Signature signature1 = req.addNewSecurity();
		signature1.setLogonstatus("false");
		signature1.setSign(securityManager.getSignature());
		signature1.setTimestamp(new java.util.Date().getTime());
		signature1.setUsername(securityManager.getCertUser());
		signature1.setCertid(securityManager.getCertSerial());
		req.setDocid(response.getDataArray(i).getDocid());
		req.setPersid(ub.getId());
		// The content signature comes from the secman parameter, while the request's security
		// block is signed by the securityManager field.
		req.setSign(secman.getNewSignatureCMS(response.getDataArray(i).getXml()));
		req.setStage(response.getDataArray(i).getStage());
		req.setWrkid(ub.getWrkid());
		req.setXml(response.getDataArray(i).getXml());
		req.setPredid(ub.getPredid());
		// The reply is discarded. Only an exception from the call stops the loop.
		ws.marshalSendAndReceive(req, sa1);
	    }

	    success = true;
	}
	catch (Exception e) {
	    StringWriter outError = new StringWriter();
	    PrintWriter errorWriter = new PrintWriter(outError);
	    Logger("getVrkdocs: " + e + " " + outError.toString());
	    success = false;
	}
	return success;

    }

    /**
     * Opens the file in append mode and closes it on every call, so each call adds one line. A
     * write error is logged through commons-logging, not thrown.
     */
    public void Logger(String log) throws IOException {
	File dir = new File("C:\\aisa\\appletlog.txt");

	try {
	    // The second FileWriter argument opens the file in append mode. A missing directory makes
	    // FileWriter throw, which lands in the catch below.
	    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(dir, true)));
	    out.println(log);
	    // Closing flushes the BufferedWriter. Without it the line could stay in the buffer and
	    // never reach the file.
	    out.close();
	} catch (IOException e) {
	    // a log file that cannot be written loses no result of the caller
	    logger.error(log, e);
	}
    }

    /**
     * Builds a standalone HTML page titled as a reasoned refusal. It shows the text, the signer's
     * position and name, and the signing time. Its script starts printing and closes the window,
     * both after 500 ms.
     */
    public String getMO(String text, String fio, String workname, String date) {
	// All four inputs pass through escapeHtml, so markup inside them appears as literal text
	// instead of changing the page.
	String mo = "<html>" +
		"<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">" +
		"<title>Мотивированный отказ</title>" +
		"<style media=\"print\" type=\"text/css\"> .NonPrintable    {      display: none;    }</style>"+
		"<script type=\"text/javascript\">setTimeout(\"document.execCommand('print', false, null)\", 500);setTimeout(\"window.close()\",500);</script>"+
		"</head>" +
		"<body>" +
		"<center>" +
		"<H2>Мотивированный отказ"+"</H2>" +
		"</center>" +
		"<div style='center'>" +
		" " + escapeHtml(text) + "</div>" +
		"<br>" +
		"<br>" +
		"<br>" +
		"<div>"+
		"Должность, ФИО подписанта: "+escapeHtml(workname) +" "+ escapeHtml(fio)+"</div>" +
		"<br>"+
		"<div>"+
		"Дата/Время подписи: "+escapeHtml(date)+"</div>" +
		"<br>"+
		"</body>"+
		"</html>";
	return mo;
    }

    /**
     * Works one character at a time, so nothing is escaped twice, but text that is already escaped
     * is escaped again. Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;", and an incoming
     * "&lt;" becomes "&amp;lt;". A null input returns null, which string concatenation in getMO
     * prints as "null".
     */
    private static String escapeHtml(String value) {
	if (value == null) {
	    return null;
	}
	// The initial capacity is the input length. Each escaped character adds up to five more, and
	// the builder grows as needed.
	StringBuilder sb = new StringBuilder(value.length());
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    switch (c) {
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '&': sb.append("&amp;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }
    /**
     * docId is parsed before the try, so a non-numeric id throws NumberFormatException to the
     * caller, while any service or parse failure inside the try returns false.
     */
    public boolean isSignPackage(String docId,  mypack.SecurityManager secman) throws XmlException, JSONException {
		Long docIdLong  = Long.valueOf(docId);
	    try {
		IsSignPackageRequestDocument reqdoc = IsSignPackageRequestDocument.Factory.newInstance();
		IsSignPackageRequestDocument.IsSignPackageRequest request = reqdoc.addNewIsSignPackageRequest();

		request.setId(docIdLong);
		Signature signature = request.addNewSecurity();
		signature.setLogonstatus("false");
		signature.setSign(securityManager.getSignature());
		signature.setTimestamp(new java.util.Date().getTime());
		signature.setUsername(securityManager.getCertUser());
		signature.setCertid(securityManager.getCertSerial());
		SoapActionCallback sa = new SoapActionCallback("http://www.aisa.ru/edt/isSignPackage");
		Object wsObj = ws.marshalSendAndReceive(request, sa);

		IsSignPackageResponseDocument responsedoc = IsSignPackageResponseDocument.Factory.parse(wsObj.toString());
		IsSignPackageResponseDocument.IsSignPackageResponse response = responsedoc.getIsSignPackageResponse();
		return response.getIsSign();
	    }
	    catch (Exception e) {
		    StringWriter outError = new StringWriter();
		    PrintWriter errorWriter = new PrintWriter(outError);
		    e.printStackTrace(errorWriter);
		    e.printStackTrace(System.out);

		    logger.error(outError.toString());
		   return false;
		}
    }

}
