/*
 * Holds one user's identity, organisation, role and permission flags as plain properties, with a
 * toString built by reflection over every declared field.
 */
package mypack;

import java.lang.reflect.Field;

public class UserBean {

	/**
	 * Numeric ids start at -1 and names at the empty string; the constructor gives dorid, predKod,
	 * predRZD, predName and dorName the same kind of start values, while headpredid and fr stay 0
	 * and every flag stays false.
	 */
	private int id = -1;
	private String name = "";
	private String depname = "";
	private int dorid;
	private String dorName;
	private int predid = -1;
	private String predName;
	private int headpredid;
	private String headpredName;
	private String predRZD;
	private int wrkid = -1;
	private String workName; 
	/**
	 * The certificate id is a string and starts as "0" rather than -1.
	 */
	private String certid = "0";
	private int predKod;
	private int fr;
	private boolean systemWorker;
	private boolean autosign;
	private boolean issgn;
	private boolean expdoc;
	private boolean pdfcheck;
	
	public boolean isAutosign() {
		return autosign;
	}

	public void setAutosign(boolean autosign) {
		this.autosign = autosign;
	}

	public boolean isIssgn() {
		return issgn;
	}

	public void setIssgn(boolean issgn) {
		this.issgn = issgn;
	}

	public String getDepname() {
		return depname;
	}

	public void setDepname(String depname) {
		this.depname = depname;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFr() {
		return fr;
	}

	public void setFr(int fr) {
		this.fr = fr;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPredid() {
		return predid;
	}

	public void setPredid(int predid) {
		this.predid = predid;
	}

	public int getHeadpredid() {
		return headpredid;
	}

	public void setHeadpredid(int headpredid) {
		this.headpredid = headpredid;
	}

	public String getHeadpredName() {
		return headpredName;
	}

	public void setHeadpredName(String headpredName) {
		this.headpredName = headpredName;
	}

	public int getWrkid() {
		return wrkid;
	}

	public void setWrkid(int wrkid) {
		this.wrkid = wrkid;
	}

	public String getCertid() {
		return certid;
	}

	public void setCertid(String certid) {
		this.certid = certid;
	}

	public String getPredRZD() {
		return predRZD;
	}

	public void setPredRZD(String predRZD) {
		this.predRZD = predRZD;
	}
	/**
	 * predRZD is a string, so its start value is "-1" as text. workName and headpredName stay
	 * null, so callers comparing them must allow for that.
	 */
	public UserBean() {
		this.predRZD="-1";
		this.predName = "";
		this.dorid = -1;
		this.dorName = "";
		this.predKod = -1;
		this.systemWorker = false;

	}

	public int getDorid() {
		return dorid;
	}
 
	public void setDorid(int dorid) {
		this.dorid = dorid;
	}

	public String getDorName() {
		return dorName;
	}

	public void setDorName(String dorName) {
		this.dorName = dorName;
	}
 
	public String getPredName() {
		return predName; 
	}

	public void setPredName(String predName) {
		this.predName = predName;
	}

	public int getPredKod() {
		return predKod;
	}

	public void setPredKod(int predKod) {
		this.predKod = predKod;
	}

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName;
	}

	public void setSystemWorker(boolean t) {
		this.systemWorker = t;
	}

	public boolean isSystemWorker() {
		return systemWorker;
	}

	public boolean isExpdoc() {
		return expdoc;
	}

	public void setExpdoc(boolean on) {
		this.expdoc = on;
	}

	public boolean isPdfcheck() {
		return pdfcheck;
	}

	public void setPdfcheck(boolean pdfcheck) {
		this.pdfcheck = pdfcheck;
	}

	/**
	 * Lists every declared field as "name = value", each followed by ", ", so the result ends with
	 * a trailing separator and the field order is whatever getDeclaredFields returns. f.get can
	 * read the private fields because the call comes from this class. Any exception ends the loop
	 * silently, and what was built so far is returned.
	 */
	public String toString() {
		String NL = ", ";
		StringBuffer buff = new StringBuffer();
		try {
			Field fields[] = getClass().getDeclaredFields();
			for (Field f : fields)
				buff.append(f.getName() + " = " + f.get(this) + NL);
		} catch (Exception e) {
		}
		return buff.toString();

	}

}
