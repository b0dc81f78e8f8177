/*
 * Abstract OpenHandler base that redeclares both interface methods abstract and adds no behaviour.
 */
package etd.applet;

import mypack.FormHandlerObject;
import mypack.UserBean;

public abstract class AbstractOpenHandler implements OpenHandler{

	public abstract FormHandlerObject open(FormHandlerObject handleObj);
	public abstract String create(String fileNumber, UserBean user);
}
