/*
 * Exposes a document-workflow client as public methods that a web page calls, with most replies in
 * JSON and failures under an "error" or "err" key rather than thrown. init builds the web-service
 * clients from the code base or document base. login takes the signature and certificate from the
 * security manager. getWorkPosition and setWorkPosition then fill the shared UserBean with the
 * chosen role. Later list, open, create, save and drop calls depend on the logged flag and on that
 * bean. Opened or created form XML is kept in xmldata for the page to read back. Save results and
 * messages are pushed to the page through callJS or javascript: URLs.
 */
package mypack;

import aisa.security.SecurityInterceptor;

import etd.applet.AppletHelper;
import etd.applet.ParamsManager;
import etd.applet.ServiceProvider;
import etd.applet.SimpleXmlParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JApplet;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import ru.aisa.edt.DocumentResponseDocument;
import ru.aisa.edt.DropDocDocument;
import ru.aisa.edt.UserResponseDocument;

import sheff.rjd.utils.Base64;

import webservice.SaverSAX;
import webservice.SpringMain;

/*
 * Апплет для работы с документами
 */
public class zzz extends JApplet {

    // номер сессии для формирования имени файла
    private long sessionId;
    // версия апплета
    private static String version = "1.0.0";
    private static final long serialVersionUID = 1L;

    // сервис работы с webservices
    private ServiceProvider serviceProvider;

    // класс работы с ЭЦП
    private SecurityInterceptor si;

    // boolean логина
    private boolean logged;
    // обновлен ли апплет
    private boolean updated;

    // xml данные, которые получаем из webservices
    private String xmldata = "";
    // имя шаблона для создания документа
    private String docToCreate;
    // подпись
    private String signature;
    // тип апплета
    private OpenMode typeApplet;
    // id документа
    private String docid;
    // в этой переменной хранится текущий подпись в массиве byte[]
    private byte[] signatutrebytes;
    // флаг существования cookie
    private int cookieexists;

    /**
     * @return the autosgn
     */
    public boolean isAutosgn() {
        // The autosgn field is read and written only through this pair in this class; the per-user
        // auto-sign flag sent to the page comes from the UserBean instead.
        return autosgn;
    }

    /**
     * @param autosgn
     *            the autosgn to set
     */
    public void setAutosgn(boolean autosgn) {
        this.autosgn = autosgn;
    }

    // есть ли у пользователя новости
    int IsNews = 0;
    // что за новости
    String News = "";
    // userBean содержит информация о текущем пользователе
    private UserBean ub;
    /**
     * Last user response from the service, replaced by getWorkPosition, getNeededDocs and
     * DeleteNews; setWorkPosition reads its work list, so one of those must have run before a role
     * is chosen.
     */
    private UserResponseDocument.UserResponse userData;

    // сервис безопасности
    private SecurityManager secman;
    // url для обновления апплета
    private String updateurl;
    // все id найденных документ
    private ArrayList<Long> idsexact;

    /**
     * Both pools are taken from SpringMain in init: this one is handed to document list queries
     * and shut down in destroy, the drop pool is handed to dropSF.
     */
    private ThreadPoolTaskExecutor taskExecutor;
    private ThreadPoolTaskExecutor taskExecutordrop;

    /**
     * Toggled only by setAutosgn; nothing else in this class reads it.
     */
    private boolean autosgn;
    // сообщения выводятся через Ext.MessageBox, а не через SayIt
    private boolean newapp = true;

    // флаг isHV открытого документа или шаблона
    int isHV;

    /**
     * Контекст работы с апплетом:
     * <p>
     * - standardApplet - обычный апплет, который открывается на отдельном окне
     * </p>
     * <p>
     * - quickApplet - QuickApplet, который вкладывается на каком-либо окне из
     * ИПАМ
     * </p>
     */
    public static enum OpenMode {
        /**
         * Only two contexts exist; any unrecognised typeApplet parameter falls back to STANDART.
         */
        STANDART, QUICK;

        private static final String QUICK_APPLET = "quickapplet";
        private static final String APPLET = "applet";

        /**
         * Comparing from the constant side lets a null parameter reach the final branch and yield
         * STANDART instead of throwing; for example "quickapplet" gives QUICK and "xyz" gives
         * STANDART.
         */
        public static OpenMode toEnum(String str) {
            if (QUICK_APPLET.equals(str)) {
                return QUICK;
            } else if (APPLET.equals(str)) {
                return STANDART;
            } else {
                return STANDART;
            }
        }
    };
    /**
     * флаг - открывается ли апплет в просмотрщике.
     */
    private int isOpenAISAViewer = 0;

    /**
     * One filler shared by every create method, which passes it the fetched template together with
     * the user bean and counterparty names.
     */
    private CreateSAX sax = new CreateSAX();
    private static Log logger = LogFactory.getLog(zzz.class);

    /**
     * метод возвращает флаг - открывается ли апплет в просмотрщике.
     * 
     * @return the isOpenAISAViewer
     */
    public int getIsOpenAISAViewer() {
        return isOpenAISAViewer;
    }

    public int getIsHV() {
        return isHV;
    }

    // флаг существования cookie
    public int getCookieexists() {
        return cookieexists;
    }

    public void setCookieexists(int cookieexists) {
        this.cookieexists = cookieexists;
    }

    private void setXmldata(String xmldata) {
        this.xmldata = xmldata;
    }

    /** возвращаеют информация из xml файла */
    public String getXmldata() {
        logger.debug("Call getXmldata");
        return xmldata;
    }

    /**
     * @return the docToCreate
     */
    public String getDocToCreate() {
        return docToCreate;
    }

    /**
     * @param docToCreate
     *            the docToCreate to set
     */
    public void setDocToCreate(String docToCreate) {
        this.docToCreate = docToCreate;
    }

    /** возвращает текст новостей */
    public String GetNews() throws XmlException {
        return News;
    }

    /** возвращает признак наличия новостей */
    public int HasNews() {
        // IsNews stays 0 until getNeededDocs copies the flag from a user-information reply.
        System.out.println("IsNews: " + IsNews);
        return IsNews;
    }

    // параметры апплета
    private Properties initParams = new Properties();

    /**
     * Parameters come from initParams, not from a browser host, so setParameter must be called
     * before init, which reads "version", "updateurl", "typeApplet" and "id"; absent keys come
     * back as null.
     */
    @Override
    public String getParameter(final String key) {
        return initParams.getProperty(key);
    }

    public void setParameter(final String key, final String value) {
        initParams.setProperty(key, value);
    }

    /**
     * Static, so every instance in the same class loader shares one code base and a setCodeBase
     * call on any instance changes it for all.
     */
    private static URL codeBase = null;
    private URL docBase;

    /**
     * @see Applet#getDocumentBase()
     */
    @Override
    public URL getDocumentBase() {
        return docBase;
    }

    /**
     * A malformed URL leaves docBase null. Quick-mode init calls toString on it, so a valid
     * document base must be set before init in that mode.
     */
    public void setDocumentBase(final String url) {
        try {
            this.docBase = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.docBase = null;
        }
    }

    /**
     * @see Applet#getCodeBase()
     */
    @Override
    public URL getCodeBase() {
        return codeBase;
    }

    /**
     * Standard-mode init and the template rewrite in _openDocument both build service URLs from
     * this value, so it must be set with a valid URL before either runs.
     */
    public void setCodeBase(final String url) {
        try {
            codeBase = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            codeBase = null;
        }
    }

    public zzz() {
        logger.debug("call zzz()");
    }

    public zzz getApplet() {
        return this;
    }

    /**
     * No Java body: the script string is handed to the host's native binding, so every caller
     * escapes embedded text with jsString first.
     */
    public native static String callJS(String script);

    // метод инициализации апплета
    @Override
    public void init() {
        // Makes java.net connections follow the operating-system proxy settings; it is set before
        // SpringMain.init creates the service clients, so those clients pick it up.
        System.setProperty("java.net.useSystemProxies", "true");
        logger.debug("call init()");
        // Overwrites the shared static default with the parameter value, which becomes null when
        // the parameter is absent.
        version = getParameter("version");
        updateurl = getParameter("updateurl");
        typeApplet = OpenMode.toEnum(getParameter("typeApplet"));
        // The list is created before the ServiceProvider is built because the provider receives
        // this same list instance.
        idsexact = new ArrayList<Long>();
        setDocid(getParameter("id"));
        setUpdated(true);
        setLogged(false);

        if (isUpdated()) {
            if (typeApplet == OpenMode.STANDART) {
                Properties prop = new Properties();
                ub = new UserBean();
                String uri = getApplet().getCodeBase().toString();
                SpringMain.init(uri + "ws/services", uri + "wsss/services");
                serviceProvider = new ServiceProvider(SpringMain.ws.getWst(), idsexact);
                taskExecutor = SpringMain.taskExecutor;
                taskExecutordrop = SpringMain.taskExecutordrop;
                secman = SpringMain.securityManager;

                try {
                    prop.load(this.getClass().getResourceAsStream("/applet.properties"));

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (typeApplet == OpenMode.QUICK) {
                Properties prop = new Properties();
                ub = new UserBean();
                String uri = getApplet().getDocumentBase().toString()
                        .substring(0, getApplet().getDocumentBase().toString().indexOf("online"));

                SpringMain.init(uri + "ws/services", uri + "wsss/services");

                serviceProvider = new ServiceProvider(SpringMain.ws.getWst(), idsexact);
                taskExecutor = SpringMain.taskExecutor;
                taskExecutordrop = SpringMain.taskExecutordrop;
                secman = SpringMain.securityManager;
                try {
                    prop.load(this.getClass().getResourceAsStream("/applet.properties"));

                } catch (IOException e) {
                    try {
                        // Load failures in quick mode go to the append-only log file; if writing
                        // that file fails too, only the stack trace is printed.
                        Logger(e.toString());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sends the current news flag with the stored signature and certificate id; the reply replaces
     * userData, which later role selection reads.
     */
    public void DeleteNews() throws JSONException {
        UserResponseDocument.UserResponse response = serviceProvider.getNews(ub.getName(), getSignatutrebytes(),
                ub.getCertid(), IsNews);
        userData = response;
    }

    /** проверяет версию апплета */
    public JSONObject Updated() throws InterruptedException {
        // init sets updated to true and nothing else in this class changes it, so after init the
        // reply is {"updated":true} and the version and update URL are added only when the flag is
        // false.
        JSONObject json = new JSONObject();
        try {
            System.out.println("Updated");
            json.put("updated", isUpdated());
            if (!isUpdated()) {
                json.put("version", version);
                json.put("url", updateurl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /** метод логина пользователя в апплет */
    public JSONObject login(String password) throws Exception {
        JSONObject val = new JSONObject();
        try {
            System.out.println("login");

            // When the security manager reports an error, a one-byte placeholder signature and a
            // fixed display name are stored and the user stays logged out; otherwise signature,
            // certificate owner and serial are copied into the user bean.
            if (secman.isError()) {
                setSignatutrebytes(new byte[1]);
                ub.setName("F I O");

                setLogged(false);

            } else {
                setSignatutrebytes(secman.getSignature());
                ub.setName(secman.getCertUser());
                ub.setCertid(secman.getCertSerial());

                setLogged(true);

            }
            val.put("value", isLogged());
        } catch (Exception e) {
            setLogged(false);
            val.put("value", isLogged());

        }

        return val;
    }

    /**
     * метод список используется для установки secman и ub в логические классы
     */
    public JSONObject getinitvalues() throws XmlException, MalformedURLException {
        // Hands the security manager and user bean to the provider so its later web-service calls
        // carry them; when not logged in nothing is wired and only the error and flag are
        // returned.
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {

                serviceProvider.setSecurityManager(secman);
                serviceProvider.setUser(ub);
            } else
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе getinitvalues");
            json.put("logged", isLogged());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    /**
     * получение типа документ
     * 
     * @throws JSONException
     */
    public JSONObject select(String item) throws JSONException {

        JSONObject obj = new JSONObject();
        if (isLogged()) {
            // The item must be a key of the service type map; its value's string form is parsed as
            // an integer, so a mapped value 5 gives {"type":5}. When not logged in the reply is an
            // empty object.
            Integer t = Integer.valueOf(SpringMain.ws.getMaptypes().get(item).toString());

            obj.put("type", t);
            logger.debug("Form type : " + obj.toString());

        } else
            return obj;
        return obj;
    }

    /**
     * удаление документ
     */
    public JSONObject dropdoc(String text, int tab, int row) throws XmlException {
        JSONObject ret = new JSONObject();
        try {
            DropDocDocument dd = null;
            if (isLogged()) {

                if (tab == 0) {

                    // The reply string is decoded by content: "false", "already" and "forbidden"
                    // must match exactly, while "busy" and "invalid" are substring tests. For
                    // "busy,<name>" the part after the first comma is shown as the current editor.
                    // Any other reply, including success, leaves the result empty.
                    dd = SpringMain.ws.dropDoc(row, text, secman, ub.getWrkid());
                } else
                    dd = SpringMain.ws.dropDoc(row, text, secman, ub.getWrkid());

                if (dd.getDropDoc().getResp().equals("false"))
                    ret.append("error", "Документ не отклонен.");
                else if (dd.getDropDoc().getResp().indexOf("busy") > -1)
                    ret.append("error",
                            "Документ редактируется пользователем " + dd.getDropDoc().getResp().split(",")[1]);
                else if (dd.getDropDoc().getResp().equals("already"))
                    ret.append("error", "Документ уже отклонен.");
                else if (dd.getDropDoc().getResp().indexOf("invalid") > -1)
                    ret.append("error", "Невалидная подпись.");
                else if (dd.getDropDoc().getResp().equals("forbidden"))
                    ret.append("error", "Нет права на удаление");

            } else
                ret.append("error",
                        "Пользователь не авторизован. Ошибка в методе dropdoc");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public JSONObject droptorg12(String text, int tab, int row) throws XmlException {
        JSONObject ret = new JSONObject();
        try {

            if (isLogged()) {
                DropDocDocument dd = null;

                // Only an exact "false" reply is reported; every other reply returns an empty
                // object.
                dd = SpringMain.ws.dropTorg12(row, text, secman, ub.getWrkid());

                if (dd.getDropDoc().getResp().equals("false"))
                    ret.append("error", "Документ не отклонен.");

            } else
                ret.append("error",
                        "Пользователь не авторизован. Ошибка в методе dropdoc");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * удаление маршрутных отправок.
     * 
     * @throws IOException
     */
    public JSONObject dropMO(String text, int tab, int row, String date) throws XmlException, IOException {
        JSONObject ret = new JSONObject();
        try {
            if (isLogged()) {
                DropDocDocument dd = null;
                // The route text is fetched first, encoded as UTF-8 and signed as CMS. Both the
                // signature and the text bytes are Base64-encoded without line breaks and sent
                // together with the raw text.
                String mo = serviceProvider.getMO(text, ub.getName(), ub.getWorkName(), date);

                byte[] mobytes = mo.getBytes("UTF-8");
                byte[] sign = secman.getNewSignatureCMS(mobytes);
                String signstring = Base64.encodeBytes(sign, Base64.DONT_BREAK_LINES);
                String mostring = Base64.encodeBytes(mobytes, Base64.DONT_BREAK_LINES);

                dd = SpringMain.ws.dropMO(row, text, secman, ub.getWrkid(), mo, mostring, signstring);

                if (dd.getDropDoc().getResp().equals("false"))
                    ret.append("error", "Документ не отклонен.");
                else {
                    // Unlike dropdoc, any reply other than "false" is treated as success and
                    // reported under a "success" key.
                    ret.append("success", "Документ успешно отклонен.");
                }
            } else
                ret.append("error",
                        "Пользователь не авторизован. Ошибка в методе dropdoc");

        } catch (JSONException e) {
            e.printStackTrace();
            StringWriter outError = new StringWriter();
            new PrintWriter(outError);
            // The message goes to the local append-only log file as well as to standard error.
            Logger("dropsf: " + e + " " + outError.toString());
        }
        return ret;
    }

    // Отправка XMLDATA на сервер ;
    public void saveDoc(String unlock) throws Exception {

        // Saving is allowed only while the provider confirms the package is still signable;
        // otherwise the page is told the package was already rejected and nothing is written.
        if (serviceProvider.isSignPackage(getDocid(), secman)) {
            File file;
            String PATH = "C:\\aisa\\form_temp.xfdl";
            logger.debug("Save doc ...");
            SaverSAX s = new SaverSAX();
            logger.debug("DocID " + getDocid());
            logger.debug("Doc name " + getDocToCreate());
            // The saver returns a comma-separated string whose second part is the new document id,
            // for example "ok,123". It is parsed below; a reply with no comma or a non-numeric
            // second part leaves tmp at -2.
            String saveresult = s.save(secman, ub, getDocid(), getDocToCreate(), unlock, sessionId);
            logger.debug("Result " + saveresult);
            long tmp = -2;
            try {
                tmp = Long.parseLong(saveresult.split(",")[1]);
            } catch (Exception e) {
            }
            // Any parsed id above -2, including -1, counts as success: the id becomes current and
            // the saved form is read back from the temporary file into xmldata.
            if (tmp > -2) {
                setDocid(String.valueOf(tmp));
                file = new File(PATH);
                setXmldata(readFileAsString(file));
            } else {
                // A bare "0" gets a fixed message; any other failure shows the text before the
                // first comma, escaped so quotes cannot end the script literal.
                if (saveresult.equals("0")) {
                    // newapp starts true and is not reassigned in this class, so the callJS branch
                    // is the one taken; the other builds a javascript: URL calling the page's
                    // SayIt function.
                    if (newapp) {
                        this.callJS("Ext.MessageBox.alert('Ошибка','Документ не сохранен.');");
                    } else {
                        getAppletContext()
                                .showDocument(new URL("javascript:SayIt( 'Документ не сохранен.','" + jsString(unlock) + "')"));
                    }
                } else {
                    if (newapp) {
                        this.callJS("Ext.MessageBox.alert('Ошибка','" + jsString(saveresult.split(",")[0]) + "');");
                    } else {
                        getAppletContext()
                                .showDocument(new URL("javascript:SayIt('" + jsString(saveresult.split(",")[0]) + "','"
                                        + jsString(unlock) + "')"));
                    }
                }
            }
            // The temporary form is removed whether or not the save succeeded; File.delete simply
            // returns false when readFileAsString already deleted it.
            new File(PATH).delete();
        } else {
            if (newapp) {
                this.callJS("Ext.MessageBox.alert('Ошибка','Документ не сохранен. Пакет документов уже отклонен.');");
            } else {
                getAppletContext().showDocument(new URL(
                        "javascript:SayIt( 'Документ не сохранен. Пакет документов уже отклонен.','" + jsString(unlock) + "')"));
            }

        }
    }

    /**
     * Same save sequence as saveDoc, but the result string is returned to the page and only the
     * bare "0" failure is shown by this method.
     */
    public String saveDocNoExit(String unlock) throws Exception {
        if (serviceProvider.isSignPackage(getDocid(), secman)) {
            File file;
            String PATH = "C:\\aisa\\form_temp.xfdl";
            logger.debug("Save doc ...");
            SaverSAX s = new SaverSAX();
            logger.debug("DocID " + getDocid());
            logger.debug("Doc name " + getDocToCreate());
            String saveresult = s.save(secman, ub, getDocid(), getDocToCreate(), unlock, sessionId);
            logger.debug("Result " + saveresult);
            long tmp = -2;
            try {
                tmp = Long.parseLong(saveresult.split(",")[1]);
            } catch (Exception e) {
            }
            if (tmp > -2) {
                setDocid(String.valueOf(tmp));
                file = new File(PATH);
                setXmldata(readFileAsString(file));
            } else {
                if (saveresult.equals("0")) {
                    this.callJS("Ext.MessageBox.alert('Ошибка','Документ не сохранен.');");
                }
            }
            new File(PATH).delete();
            // A reply such as "ok,123" sets the current id to "123" and returns a readable success
            // message ending with that id; other replies are returned unchanged for the page to
            // interpret.
            if (saveresult.contains("ok"))

            {

                setDocid(saveresult.split(",")[1]);
                saveresult = "Документ сохранен успешно, " + getDocid();
            }
            return saveresult;
        } else {
            this.callJS("Ext.MessageBox.alert('Ошибка','Документ не сохранен. Пакет уже отклонен.');");
            // "0" is also the failure value when the package check rejects the save, so the caller
            // sees the same code as for a failed save.
            return "0";
        }
    }

    // reads a file into a string and deletes the file
    private static String readFileAsString(File filePath) throws Exception {
        // Reads the whole file in 1024-char chunks with FileReader, which uses the platform
        // default charset. The file is deleted only after the reader is closed, so the caller gets
        // the content and the file is gone.
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead = 0;
        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        filePath.delete();
        return fileData.toString();
    }

    // escapes text for use inside a single-quoted JavaScript string literal
    private static String jsString(String s) {
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '%' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** возвращает статус авторизации пользователя */
    public boolean isLogged() {
        return logged;
    }

    private void setLogged(boolean logged) {
        this.logged = logged;
    }

    /** возвращает id текущего документ-а */
    public String getDocid() {
        logger.debug("getDocid " + docid);
        return docid;
    }

    private void setDocid(String docid) {
        this.docid = docid;
    }

    /** получает подпись */
    public String getSignature() {
        return signature;
    }

    private void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * @return the signature
     */
    public byte[] getSignatutrebytes() {
        return signatutrebytes;
    }

    /**
     * @param signatutrebytes
     *            the signature to set
     */
    private void setSignatutrebytes(byte[] signatutrebytes) {
        this.signatutrebytes = signatutrebytes;
    }

    /**
     * @return the user
     */
    public String getUser() {
        // The user bean is created in init, so this and the following id getters need init to have
        // run; numeric ids are returned as strings.
        return ub.getName();
    }

    public String getPredid() {
        return String.valueOf(ub.getPredid());
    }

    public String getWrkid() {
        return String.valueOf(ub.getWrkid());
    }

    public String getUserid() {
        return String.valueOf(ub.getId());
    }

    public String getCertSer() {
        return String.valueOf(ub.getCertid());
    }

    /** возвращает статус обновления апплета */
    public boolean isUpdated() {
        return updated;
    }

    private void setUpdated(boolean updated) {
        this.updated = updated;
    }

    // метод получения списка Доров
    public JSONObject getDors() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                // A road id of 0 means no fixed road, so the full list comes from the service;
                // otherwise a one-entry list with the user's own road is built in the same
                // {"data":[...]} shape.
                if (ub.getDorid() == 0) {
                    json = serviceProvider.getDors(ub.getWrkid());
                } else {
                    JSONArray array = new JSONArray();
                    JSONObject jsonType = new JSONObject();
                    jsonType.put("id", ub.getDorid());
                    jsonType.put("name", ub.getDorName());
                    array.put(jsonType);
                    json.put("data", array);
                }

            } else
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе  getDors");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one from the service, replaces the reply contents with a
            // generic system error under "error".
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    // метод получения списка предприятий
    public JSONObject getPredprs() throws JSONException {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                // Any road id of 0 or above asks the service for that road's enterprises; a
                // negative id yields a single placeholder entry {id:-1,name:"-"}.
                if (ub.getDorid() >= 0)
                    json = serviceProvider.getPreds(ub.getDorid());
                else {
                    JSONArray array = new JSONArray();
                    JSONObject jsonType = new JSONObject();
                    jsonType.put("id", -1);
                    jsonType.put("name", "-");
                    array.put(jsonType);
                    json.put("data", array);
                }

            } else
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе getPredprs");
        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    // метод получения списка
    public JSONObject getViewTypes() throws JSONException {
        System.out.println("getViewTypes");
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                // The list depends on the current role id, so a role must be chosen before this
                // call.
                json = serviceProvider.getViewTypes(ub.getWrkid());

            } else
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе  getViewTypes");
        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;
    }

    // метод получения списка
    public JSONObject getCreateTypes(boolean add) throws JSONException {

        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                // The add flag is passed through to the service unchanged together with the
                // current role id.
                json = serviceProvider.getCreateTypes(ub.getWrkid(), add);

            } else
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе  getCreateTypes");
        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    // метод получения типов отчетов
    public JSONObject getReportTypes() throws JSONException {

        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                json = serviceProvider.getReportTypes(ub.getWrkid());

            } else
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе  getReportTypes");
        } catch (Exception e) {
            // This stack trace goes to standard output rather than standard error, unlike most
            // handlers here.
            e.printStackTrace(System.out);
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    public JSONObject getSFnotice(long id) throws JSONException {

        JSONObject json = new JSONObject();
        try {

            // No login check: the provider is called directly and any failure leaves an empty
            // object.
            json = serviceProvider.getSFnotice(id);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return json;

    }

    public String getSFviewnotice(long id, int count) throws JSONException {

        JSONObject json = new JSONObject();
        try {

            // The provider reply is expected to carry the form under the "xml" key.
            json = serviceProvider.getSFViewnotice(id, count);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return json.getString("xml");

    }

    public String getDocStatus(long id) {
        String mess = null;
        try {

            // Returns null whenever the provider call fails, so callers must handle a missing
            // status.
            mess = serviceProvider.GetDocumentStatus(id);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return mess;
    }

    /** метод списка используется для получения списка документов */
    private JSONObject getNeededDocs(String obj, ServiceProvider.DocumentType type) throws JSONException {

        // The filter text is parsed before the try block, so malformed JSON is thrown to the
        // caller as a JSONException instead of being turned into an error reply.
        JSONObject json = new JSONObject();
        JSONObject o = new JSONObject(obj);

        try {
            if (isLogged()) {
                // A positive enterprise id means a role with an enterprise has been chosen;
                // otherwise the list is refused.
                if (ub.getPredid() > 0) {
                    // Each list request refreshes the user information, which also updates the
                    // news flag and text read by HasNews and GetNews.
                    UserResponseDocument.UserResponse response = serviceProvider.getUserInformation(ub.getName(),
                            getSignatutrebytes(), ub.getCertid());
                    userData = response;
                    IsNews = response.getPerson().getIsNews();
                    News = response.getPerson().getNews();

                    ParamsManager pm = new ParamsManager(o);
                    // dateBefore and dateAfter are required: get throws when they are absent,
                    // which ends in the generic system error. dateEqual and shift are optional and
                    // become null when missing.
                    pm.setDateBefore(o.get("dateBefore").toString());
                    pm.setDateAfter(o.get("dateAfter").toString());
                    String dateEqual = o.opt("dateEqual") != null ? o.get("dateEqual").toString() : null;
                    pm.setDateEqual(dateEqual);
                    String shift = o.opt("shift") != null ? o.get("shift").toString() : null;
                    pm.setShift(shift);

                    // The list query receives the filter, the list type, the enterprise and user
                    // ids, the security manager and the shared query pool.
                    json = serviceProvider.getDocuments(pm, type, ub.getPredid(), ub.getId(), secman, taskExecutor);
                } else
                    json.put("error", "Ошибка при получении списка документов");
            } else

                json.put("error", "Пользователь не авторизован");
        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;
    }

    // метод списка используется для получения списка документов прихода
    public JSONObject getDocuments(String o) throws JSONException {
        // These six wrappers differ only in the list type they pass to getNeededDocs.
        return getNeededDocs(o, ServiceProvider.DocumentType.INCOME);
    }

    // метод списка используется для получения списка архивных документов
    public JSONObject getArchiveDocuments(String o) throws JSONException {
        return getNeededDocs(o, ServiceProvider.DocumentType.ARCHIVE);
    }

    // метод списка используется для получения списка документов расхода
    public JSONObject getSendDocuments(String o) throws JSONException {
        return getNeededDocs(o, ServiceProvider.DocumentType.SEND);
    }

    public JSONObject getFinishedDocuments(String o) throws JSONException {
        return getNeededDocs(o, ServiceProvider.DocumentType.FINISHED);
    }

    // метод списка используется для получения списка черновиков
    public JSONObject getRoughDocuments(String o) throws JSONException {
        return getNeededDocs(o, ServiceProvider.DocumentType.ROUGH);
    }

    // метод списка используется для получения списка сообщений
    public JSONObject getMessageDocuments(String o) throws JSONException {
        return getNeededDocs(o, ServiceProvider.DocumentType.MESSAGE);
    }

    /** метод используется для открытия созданного документ */
    public JSONObject openDocument(long documentId, String name, int isSend, String tabname)
            throws XmlException, TransformerException, IOException {
        // Opens the document in its normal state; openDroppedDocument passes true to fetch it even
        // when rejected.
        return _openDocument(documentId, name, false, isSend, tabname);
    }

    /** метод используется для открытия отклоненного документ */
    public JSONObject openDroppedDocument(long documentId, String name, int isSend, String tabname)
            throws XmlException, TransformerException, IOException {
        return _openDocument(documentId, name, true, isSend, tabname);
    }

    /**
     * Only JSONException is caught here; service, transform and I/O failures reach the caller.
     * xmldata and the current id change only in the normal-status branch, so the page must check
     * the reply keys before reading getXmldata.
     */
    private JSONObject _openDocument(long documentId, String _name, boolean forceDropped, int isSend, String tabname)
            throws XmlException, TransformerException, IOException {
        logger.debug("Oopen document");
        JSONObject json = new JSONObject();
        try {

            if (!isLogged()) {
                json.put("err",
                        "Пользователь не авторизован. Ошибка при открытии документа");
                return json;
            }

            DocumentResponseDocument.DocumentResponse doc = null;
            String xfdl = null;

            logger.debug("Get document");
            doc = serviceProvider.getDocument(documentId, ub.getWrkid(), forceDropped);

            xfdl = doc.getData();
            logger.debug("doc.getCnt()" + doc.getCnt());
            String name = doc.getType();
            setDocToCreate(name);

            boolean lockSgn = false;

            // Signing is locked only when the reply explicitly carries the unsigned-invoice marker
            // with value 0; an absent marker leaves it unlocked.
            if (doc.isSetIsUnsignedSF()) {
                if (doc.getIsUnsignedSF() == 0) {
                    lockSgn = true;
                }
            }

            boolean editable = false;

            // Editing is allowed only when the flag is present and true.
            if (doc.isSetIsEdit()) {
                if (doc.getIsEdit()) {
                    editable = true;
                }
            }

            String status = doc.getStatus();
            int read = doc.getRead();
            // Any status containing "false" asks the page to refresh; the "refresh" key is set
            // only when building that URL fails.
            if (status.indexOf("false") > -1) {
                try {
                    this.getAppletContext().showDocument(new URL("javascript:Refresh()"));
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    json.put("refresh", true);
                }

            } else if (status.equalsIgnoreCase("busy")) {
                // For a busy document the data field carries the editor's name instead of form
                // XML.
                json.put("error", "Документ редактируется пользователем "
                        + xfdl);
            } else if (status.indexOf("declinedprich") > -1 && !name.contains("чет-фактура")) {
                json.put("dropped", "Документ отклонен по причине: "
                        + xfdl);
                json.put("user", "Пользователь: " + doc.getExDataArray(0));

            } else if (status.indexOf("declinedprich") > -1 && name.contains("чет-фактура")) {
                json.put("dropped", "Запрос на уточнение: "
                        + xfdl);
                json.put("user", "Пользователь: " + doc.getExDataArray(0));

            } else if (status.indexOf("declinednoprich") > -1) {

                json.put("dropped", xfdl);
                json.put("user", "Пользователь: " + doc.getExDataArray(0));

            } else {
                setDocid(String.valueOf(documentId));
                logger.debug("Check");
                // Only in the normal branch does the document become current; its XML is checked
                // and then rewritten with the handler settings and the service URL built from the
                // code base.
                xfdl = AppletHelper.checkError(xfdl);

                FormHandlerObject handleobj = new FormHandlerObject(isSend, name, lockSgn, editable, doc.getVisible(),
                        tabname, read, ub, doc.getIsSigned(), doc.getIsNew());
                // The code base must be set here even in quick mode, because the rewritten form
                // points at the "ws/services" endpoint under it.
                xfdl = TemplateHelper.changeTemplateCreated(xfdl, getDocid(), getApplet().getCodeBase().toString()
                        + "ws/services" /* замена на текущий у всех документов */, handleobj);
                // isHV is copied from the opened document; create methods set it from the fetched
                // template instead.
                isHV = doc.getIsHV();
                setXmldata(xfdl);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Logger(e.toString());

        }
        return json;
    }

    /**
     * метод используется для создания документа-сообщения
     * 
     * @param arr
     * @param typeId
     * @param name
     * @param counterPersId
     * @param counterPersName
     * @param counterTypeId
     * @param counterName
     * @throws XmlException
     */
    public void createDocumentMSG(Object arr, int typeId, String name, int counterPersId, String counterPersName,
                                  int counterTypeId, String counterName) throws XmlException {

        // Errors anywhere are only printed, so the page learns of failure only from an unchanged
        // xmldata.
        try {
            System.out.println("createDocumentMSG");
            if (isLogged()) {

                logger.debug("Create document..");
                logger.debug("Type id" + typeId);
                logger.debug("Type name" + name);
                logger.debug("Counter Type id" + counterPersId);
                logger.debug(" CounterType name" + counterPersName);

                setDocToCreate(name);
                String tmp = null;
                try {
                    // Enterprise id and type pick the template; an empty report name and base id 0
                    // mean an ordinary document.
                    tmp = serviceProvider.getTemplate(typeId, ub.getPredid(), "", 0l);

                    // Id "-1" marks the form as not yet saved; a later save replaces it with the
                    // id from the saver's reply.
                    setDocid("-1");
                    try {

                        isHV = serviceProvider.getIsHV_teplate();
                        // If filling the template fails, the raw template is still stored so the
                        // page can show it.
                        setXmldata(sax.handle(tmp, ub, name, counterName, counterPersName, arr, null));
                    } catch (Exception e) {
                        setXmldata(tmp);
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * метод используется для создания документа
     * 
     * @param typeId
     * @param name
     * @param counterTypeId
     * @param counterName
     * @throws XmlException
     */
    public void createDocument(int typeId, String name, int counterTypeId, String counterName) throws XmlException {

        try {
            System.out.println("createDocument");
            if (isLogged()) {

                logger.debug("Create document..");
                logger.debug("Type id" + typeId);
                logger.debug("Type name" + name);
                logger.debug("Counter Type id" + counterTypeId);
                logger.debug(" CounterType name" + counterName);
                setDocToCreate(name);

                // For this document type the counterparty is replaced by the user's own
                // enterprise, overriding the caller's values.
                if (name.equals("ТОРГ-12")) {
                    counterTypeId = ub.getPredid();
                    counterName = ub.getPredName();

                }
                String tmp;
                try {
                    tmp = serviceProvider.getTemplate(typeId, ub.getPredid(), "", 0l);

                    setDocid("-1");
                    try {

                        isHV = serviceProvider.getIsHV_teplate();
                        setXmldata(sax.handle(tmp, ub, name, counterName, null, null, null));
                    } catch (Exception e) {
                        setXmldata(tmp);
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * создание зпп на основе ДД
     */
    public void createZPPS(int typeId, String name, int counterTypeId, String counterName, String etdid, int fr)
            throws XmlException {

        try {
            System.out.println("createDocument");
            if (isLogged()) {

                logger.debug("Create document..");
                logger.debug("Type id" + typeId);
                logger.debug("Type name" + name);
                logger.debug("Counter Type id" + counterTypeId);
                logger.debug(" CounterType name" + counterName);
                setDocToCreate(name);

                String tmp;
                try {
                    // A non-numeric base id throws NumberFormatException, which only the outer
                    // handler catches, so neither the id nor xmldata are changed.
                    Long etdidbase = Long.parseLong(etdid);
                    tmp = serviceProvider.getTemplate(typeId, ub.getPredid(), "", etdidbase);

                    setDocid("-1");
                    try {
                        isHV = serviceProvider.getIsHV_teplate();
                        tmp = sax.handle(tmp, ub, name, counterName, null, null, etdid);
                        // After filling, the dis_act value in the form XML is set to "0".
                        setXmldata(SimpleXmlParser.setValue(tmp, "dis_act", "0"));
                    } catch (Exception e) {
                        setXmldata(tmp);
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * метод используется для создания отчета
     * 
     * @param repname
     * @throws XmlException
     */
    public void createReport(String repname) throws XmlException {

        try {
            System.out.println("createReport");
            if (isLogged()) {

                logger.debug("Create report..");
                logger.debug("Type name" + repname);

                // Type 0 with a report name makes the template depend on the name alone; isHV is
                // left as it was.
                int typeId = 0;
                String tmp;
                try {
                    tmp = serviceProvider.getTemplate(typeId, ub.getPredid(), repname, 0l);

                    setDocid("-1");
                    try {
                        setXmldata(sax.handle(tmp, ub, repname, null, null, null, null));
                    } catch (Exception e) {
                        setXmldata(tmp);
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * метод списка используется для определения списка ролей
     * 
     * @throws JSONException
     */
    public JSONObject getWorkPosition() throws XmlException, JSONException {

        logger.debug("Start getWorkPositionLogged method");

        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                System.out.println("islogged");
                UserResponseDocument.UserResponse response = serviceProvider.getUserInformation(ub.getName(),
                        getSignatutrebytes(), ub.getCertid());
                userData = response;

                // A logon status of "false" in the reply logs the user out again, so later calls
                // are refused.
                if (response.getSecurity().getLogonstatus().equalsIgnoreCase("false")) {
                    setLogged(false);
                    json.put("error", "Пользователь не авторизован");
                } else {

                    UserResponseDocument.UserResponse.Person prs = response.getPerson();
                    ub.setName(prs.getName());
                    ub.setDepname(prs.getDepartmentName());
                    ub.setId(prs.getId());
                    ub.setCertid(response.getSecurity().getCertid());
                    ub.setAutosign(prs.getAutosgn());
                    ub.setIssgn(prs.getIsSgn());
                    UserResponseDocument.UserResponse.Person.WorkInfo[] array = prs.getWorkInfoArray();

                    // With several roles, labels are returned for the page to choose from. Each is
                    // "enterprise, role" or "road, role", or just the role when both names are
                    // empty. For enterprise "A" and role "B" the label is "A, B", and
                    // setWorkPosition must receive that exact text.
                    if (array.length > 1) {
                        for (UserResponseDocument.UserResponse.Person.WorkInfo wInfo : array) {
                            String firstPart = "";
                            if (wInfo.getPredName() != null && wInfo.getPredName().length() > 0) {
                                firstPart = wInfo.getPredName() + ", ";
                            } else if (wInfo.getDorName() != null && wInfo.getDorName().length() > 0) {
                                firstPart = wInfo.getDorName() + ", ";
                            }
                            json.append("values", firstPart + wInfo.getWorkName());
                        }

                    } else if (array.length == 0) {
                        // A user with no roles gets an error and the bean keeps no enterprise or
                        // role ids.
                        json.put("error", "Пользователь не зарегистрирован ни на одном предприятии.");
                    } else {
                        // A single role is applied at once, so no setWorkPosition call is needed
                        // in that case.
                        ub.setPredid(array[0].getPredId());
                        ub.setWrkid(array[0].getWorkId());
                        ub.setPredRZD(array[0].getPredRZD());
                        ub.setPredName(array[0].getPredName());
                        ub.setDorid(array[0].getDorId());
                        ub.setDorName(array[0].getDorName());
                        ub.setPredKod(array[0].getPredCode());
                        ub.setWorkName(array[0].getWorkName());
                        ub.setFr(array[0].getFuncRole());
                        ub.setHeadpredid(array[0].getHeadpredid());
                        ub.setHeadpredName(array[0].getHeadpredname());
                        ub.setExpdoc(array[0].getExpdoc());
                        ub.setPdfcheck(array[0].getPdfcheck());
                        json.put("name", ub.getName());
                        json.put("rolename", array[0].getWorkName());
                        json.put("predname", ub.getPredName());
                        json.put("dorname", ub.getDorName());
                        json.put("fr", array[0].getFuncRole());
                        json.put("predid", ub.getPredid());
                        json.put("wrkid", ub.getWrkid());
                        json.put("expdoc", ub.isExpdoc());
                        json.put("pdfcheck", ub.isPdfcheck());

                    }

                }
            } else {
                logger.debug("Not logged");
                json.put("error", "Ошибка авторизации пользователя");
            }
        } catch (Exception e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            logger.error(outError.toString());
            json.put("error", "Ошибка при определении списка ролей");
        }
        return json;

    }

    /** определение периода */
    public JSONObject getPeriodTypes() throws XmlException, JSONException {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                // append wraps the service's array inside an "array" list, and the error branches
                // use the same shape with a one-message array.
                json.append("array", serviceProvider.getPeriodTypes());

            } else {
                JSONArray out = new JSONArray();
                out.put("Пользователь не авторизован. Ошибка в методе getPeriodTypes");
                json.append("array", out);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            JSONArray out = new JSONArray();
            out.put("Ошибка системы");
            json.append("array", out);

        }
        return json;

    }

    /** метод получения списка КС грузополучателей */
    public JSONObject getCounterPersTypes(int predId) throws XmlException, JSONException {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {

                json.append("array", serviceProvider.getCounterpers(predId));
            } else {
                JSONArray out = new JSONArray();
                out.put("Пользователь не авторизован. Ошибка в методе getCounterPersTypes");
                json.append("array", out);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            JSONArray out = new JSONArray();
            out.put("Ошибка системы");
            json.append("array", out);

        }
        return json;

    }

    /** метод получения списка КС */
    public JSONObject getCounterPartTypes() throws XmlException, JSONException {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {

                json.append("array", serviceProvider.getCounterparts(ub.getPredid()));
            } else {
                JSONArray out = new JSONArray();
                out.put("Пользователь не авторизован. Ошибка в методе getCounterPartTypes");
                json.append("array", out);
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
            JSONArray out = new JSONArray();
            out.put("Ошибка системы");
            json.append("array", out);

        }
        return json;

    }

    /** метод получения списка flowtypes */
    public JSONObject getFlowtypes() throws XmlException, JSONException {
        JSONObject json = new JSONObject();
        try {

            // No login check here, unlike the similar list methods above.
            json.append("array", serviceProvider.getFlowtypes());

        } catch (Exception e) {
            e.printStackTrace(System.out);
            JSONArray out = new JSONArray();
            out.put("Ошибка системы");
            json.append("array", out);

        }
        return json;

    }

    /**
     * метод установки роли пользователя
     * 
     * @throws JSONException
     */
    public JSONObject setWorkPosition(String s) throws XmlException {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {
                // Reads the work list from the last user response, so getWorkPosition must have
                // run in this session.
                UserResponseDocument.UserResponse.Person.WorkInfo[] array = userData.getPerson().getWorkInfoArray();
                for (UserResponseDocument.UserResponse.Person.WorkInfo wi : array) {
                    String firstPart = "";
                    if (wi.getPredName() != null && wi.getPredName().length() > 0) {
                        firstPart = wi.getPredName() + ", ";
                    } else if (wi.getDorName() != null && wi.getDorName().length() > 0) {
                        firstPart = wi.getDorName() + ", ";
                    }
                    // The label is rebuilt exactly as getWorkPosition builds it and compared
                    // ignoring case; the first match wins.
                    if (s.equalsIgnoreCase(firstPart + wi.getWorkName())) {

                        ub.setPredid(wi.getPredId());
                        ub.setWrkid(wi.getWorkId());
                        ub.setPredRZD(wi.getPredRZD());
                        ub.setPredName(wi.getPredName());
                        ub.setDorid(wi.getDorId());
                        ub.setDorName(wi.getDorName());
                        ub.setPredKod(wi.getPredCode());
                        ub.setWorkName(wi.getWorkName());
                        ub.setFr(wi.getFuncRole());
                        ub.setHeadpredid(wi.getHeadpredid());
                        ub.setHeadpredName(wi.getHeadpredname());
                        ub.setExpdoc(wi.getExpdoc());
                        ub.setPdfcheck(wi.getPdfcheck());

                        // This one role name also marks the user as a system worker.
                        if (ub.getWorkName().equals("Собственник подвижного состава")) {
                            ub.setSystemWorker(true);
                        }

                        json.put("name", ub.getName());
                        json.put("rolename", wi.getWorkName());
                        json.put("dorname", ub.getDorName());
                        json.put("predname", ub.getPredName());
                        json.put("fr", ub.getFr());
                        json.put("predid", ub.getPredid());
                        json.put("autosgn", ub.isAutosign());
                        json.put("issgn", ub.isIssgn());
                        json.put("wrkid", ub.getWrkid());
                        json.put("expdoc", ub.isExpdoc());
                        json.put("pdfcheck", ub.isPdfcheck());
                        // Returns as soon as a label matches, so the two provider calls after the
                        // loop run only when no label matched, and that reply is empty.
                        return json;
                    }
                }

                serviceProvider.setSecurityManager(secman);
                serviceProvider.setUser(ub);

            } else {
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе setWorkPosition");
            }
        } catch (JSONException e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            logger.error(outError.toString());
        }

        return json;

    }

    /**
     * метод установки дороги пользователя
     * 
     * @param dorId
     * @param dorName
     */
    public JSONObject setDor(int dorId, String dorName) {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {

                ub.setDorid(dorId);
                ub.setDorName(dorName);
                // Choosing a road clears the enterprise to -1 and an empty name, so getPredprs
                // then lists that road's enterprises and one must be picked again with setPred.
                ub.setPredid(-1);
                ub.setPredName("");
                serviceProvider.setUser(ub);

            } else {
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе setDor");
            }
        } catch (JSONException e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            logger.error(outError.toString());
        }

        return json;

    }

    /**
     * метод установки предприятия пользователя
     * 
     * @param predId
     * @param predName
     */
    public JSONObject setPred(int predId, String predName) {
        JSONObject json = new JSONObject();
        try {
            if (isLogged()) {

                ub.setPredid(predId);
                ub.setPredName(predName);
                // Picking an enterprise this way always marks the user as a system worker before
                // the updated bean is passed to the provider.
                ub.setSystemWorker(true);
                serviceProvider.setUser(ub);

            } else {
                json.put("error",
                        "Пользователь не авторизован. Ошибка в методе setPred");
            }
        } catch (JSONException e) {
            StringWriter outError = new StringWriter();
            PrintWriter errorWriter = new PrintWriter(outError);
            e.printStackTrace(errorWriter);
            logger.error(outError.toString());
        }

        return json;

    }

    /** вытаскивает список документов в пакете */
    public JSONObject getpackDocs(long id) throws JSONException {

        JSONObject json = new JSONObject();

        try {

            // No login check: the provider is called directly and a failure yields a generic
            // error.
            json = serviceProvider.getPackDocs(id);

        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    /** вытаскивает список документов в РТК */
    public JSONObject getrtkDocs(long id) throws JSONException {
        JSONObject json = new JSONObject();
        try {

            json = serviceProvider.getRTKDocs(id);

        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    /** вытаскивает список документов в заявке */
    public JSONObject getcssDocs(long id) throws JSONException {

        JSONObject json = new JSONObject();
        try {

            json = serviceProvider.getCSSDocs(id);

        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    public JSONObject getDI() throws JSONException {

        JSONObject json = new JSONObject();
        // The enterprise id is read before the try block, so these calls need the user bean from
        // init.
        int predid = ub.getPredid();

        try {

            json = serviceProvider.getDI(predid);

        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    public JSONObject getLoadRem(String di) throws JSONException {

        JSONObject json = new JSONObject();
        int predid = ub.getPredid();

        try {

            json = serviceProvider.getLoadRem(predid, di);

        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    public JSONObject getHistory(String vagnum, String date, long docid) throws JSONException {

        JSONObject json = new JSONObject();

        try {

            json = serviceProvider.getHistory(vagnum, date, docid);

        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    public JSONObject getPersTypes() throws JSONException {

        JSONObject json = new JSONObject();
        int predid = ub.getPredid();
        int wrkid = ub.getWrkid();

        try {

            json = serviceProvider.getPersTypes(predid, wrkid);

        } catch (Exception e) {
            e.printStackTrace();
            json.put("error", "Ошибка системы");
        }
        return json;

    }

    /**
     * подписание пакета документов без ЭЦП
     * 
     * @param docid
     * @return false при ошибке
     */
    public boolean fakesignpack(long docid) {

        // The current enterprise, role, user and certificate ids identify the signer; any failure
        // becomes false.
        int predid = ub.getPredid();
        int wrkid = ub.getWrkid();
        int userid = ub.getId();
        String certid = ub.getCertid();
        boolean response;
        try {

            response = serviceProvider.fakesignpack(predid, wrkid, docid, userid, certid);

        } catch (Exception e) {
            response = false;

        }
        return response;
    }

    /**
     * отклонение счета-фактуры
     * 
     * @param text
     * @param docid
     * @throws IOException
     */
    public void dropSF(String text, long docid) throws IOException {
        System.out.println("dropSF");

        int persid = ub.getId();

        // Runs through the separate drop pool; provider failures are not caught here and reach the
        // caller.
        serviceProvider.dropSF(docid, persid, text, secman, taskExecutordrop);

    }

    /**
     * подписание документов ВРК
     * 
     * @param docid
     * @return false при ошибке
     * @throws IOException
     */
    public boolean SignVRKDocs(long docid) throws IOException {

        boolean response;
        try {

            // The provider signs with the security manager and user bean; any exception is turned
            // into false.
            response = serviceProvider.getVrkDocs(docid, secman, ub);

        } catch (Exception e) {
            response = false;

        }
        return response;
    }

    @Override
    public void destroy() {
        // Shuts down the query pool obtained in init, so init must have run before the host
        // destroys the instance.
        taskExecutor.destroy();

        logger.debug("call destroy()");
        super.destroy();

    }

    @Override
    public void start() {
        logger.debug("call start()");
        super.start();
    }

    @Override
    public void stop() {
        logger.debug("call stop()");
        super.stop();
    }

    /** генерация уникального id сессии */
    public String generateSessionId() {
        // The id is the current time in milliseconds written in base 10, so two calls within the
        // same millisecond yield the same id; saves pass it to the saver.
        sessionId = System.currentTimeMillis();
        return Long.toString(sessionId, 10);
    }

    /** получение id сессии */
    public long getSessionId() {
        return sessionId;
    }

    /** установка id сессии */
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the typeApplet
     */
    public OpenMode getTypeApplet() {
        return typeApplet;
    }

    /**
     * @param typeApplet
     *            the typeApplet to set
     */
    public void setTypeApplet(OpenMode typeApplet) {
        this.typeApplet = typeApplet;
    }

    /**
     * создание логов с ошибками
     * 
     * @param log
     * @throws IOException
     */
    public void Logger(String log) throws IOException {
        // Opens the file in append mode on every call and closes it after one line. FileWriter
        // creates the file if needed, but a missing folder makes it throw IOException.
        File dir = new File("C:\\aisa\\appletlog.txt");
        PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(dir, true)));
        out.println(log);
        out.close();
    }
}
