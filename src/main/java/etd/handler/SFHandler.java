package etd.handler;

import mypack.FormHandlerObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Invoices: the approval rule, and the signature buttons off while the signature is locked.
 */
public class SFHandler extends SoglasHandler {

    @Override
    protected void apply(FormHandlerObject handleObject, Document doc, Element button) {
        super.apply(handleObject, doc, button);
        if (handleObject.isLocksign() && isSignButton(button)) {
            off(doc, button);
        }
    }
}
