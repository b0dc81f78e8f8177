/*
 * Form handler contract: open returns a FormHandlerObject, create returns a String.
 */
package etd.applet;

import mypack.FormHandlerObject;
import mypack.UserBean;

public interface OpenHandler {
	public FormHandlerObject open(FormHandlerObject handleObj);
	public String create(String fileNumber, UserBean user);
}
