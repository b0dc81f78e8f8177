/*
 * Holds the display and signing state of one form together with its user and parsed DOM, and has
 * no behaviour beyond getters and setters.
 */
package mypack;

import org.w3c.dom.Document;

public class FormHandlerObject {
	private String name;
	private UserBean ub;
	private int visible;
	private int isSend;
	private String tabname;
	private boolean editable;
	private int read;
	private boolean isSigned;
	private boolean isNew;
	private boolean locksign;
	/**
	 * soglas and brak change only through their setters.
	 */
	private boolean soglas;
	private boolean brak;
	private Document doc;
	
	/**
	 * Arguments are positional and several share a type (four booleans, three ints), so each call
	 * must match this order exactly, and it differs from the field order. soglas, brak and doc are
	 * not set here and start as false, false and null.
	 */
	public FormHandlerObject(int isSend, String name, boolean locksign, boolean editable, int visible, String tabname, int read,
			UserBean ub, boolean isSigned, boolean isNew) {
		this.isSend = isSend;
		this.name = name;
		this.locksign = locksign;		
		this.editable = editable;
		this.visible = visible;
		this.tabname = tabname;
		this.read = read;
		this.ub = ub;
		this.isSigned = isSigned;
		this.isNew = isNew;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public UserBean getUb() {
		return ub;
	}
	public void setUb(UserBean ub) {
		this.ub = ub;
	}
	/**
	 * visible, isSend and read are ints, not booleans, and hold whatever values the callers pass.
	 */
	public int getVisible() {
		return visible;
	}
	public void setVisible(int visible) {
		this.visible = visible;
	}
	public int getIsSend() {
		return isSend;
	}
	public void setIsSend(int isSend) {
		this.isSend = isSend;
	}
	public String getTabname() {
		return tabname;
	}
	public void setTabname(String tabname) {
		this.tabname = tabname;
	}
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public int getRead() {
		return read;
	}
	public void setRead(int read) {
		this.read = read;
	}
	public boolean isSigned() {
		return isSigned;
	}
	public void setSigned(boolean isSigned) {
		this.isSigned = isSigned;
	}
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	public boolean isLocksign() {
		return locksign;
	}
	public void setLocksign(boolean locksign) {
		this.locksign = locksign;
	}
	public boolean isSoglas() {
		return soglas;
	}

	public void setSoglas(boolean soglas) {
		this.soglas = soglas;
	}

	public boolean isBrak() {
		return brak;
	}

	public void setBrak(boolean brak) {
		this.brak = brak;
	}
	public Document getDoc() {
		return doc;
	}
	/**
	 * doc stays null until this is called.
	 */
	public void setDoc(Document doc) {
		this.doc = doc;
	}
}
