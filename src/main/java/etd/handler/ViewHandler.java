package etd.handler;

import mypack.FormHandlerObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * View only: the save and signature buttons get active "off".
 */
public class ViewHandler extends SoglasHandler {

    @Override
    protected void apply(FormHandlerObject handleObject, Document doc, Element button) {
        if (isSignButton(button) || value(button).equalsIgnoreCase("Сохранить")
                || value(button).equalsIgnoreCase("Сохранить и выйти")) {
            off(doc, button);
        }
    }
}
