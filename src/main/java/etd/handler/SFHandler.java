package etd.handler;

import mypack.FormHandlerObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Invoices: the approval rule, and the signature buttons off while the signature is locked.
 */
public class SFHandler extends SoglasHandler {

    @Override
    public FormHandlerObject open(FormHandlerObject handleObject) {
        super.open(handleObject);
        if (handleObject.isLocksign()) {
            Document doc = handleObject.getDoc();
            NodeList buttons = doc.getElementsByTagName("button");
            for (int i = 0; i < buttons.getLength(); i++) {
                if (isSignButton((Element) buttons.item(i))) {
                    off(doc, (Element) buttons.item(i));
                }
            }
        }
        return handleObject;
    }
}
