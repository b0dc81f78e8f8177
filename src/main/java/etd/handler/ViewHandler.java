package etd.handler;

import mypack.FormHandlerObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * View only: the save and signature buttons get active "off".
 */
public class ViewHandler extends SoglasHandler {
    private static Log logger = LogFactory.getLog(ViewHandler.class);

    @Override
    public FormHandlerObject open(FormHandlerObject handleObject) {
        Document doc = handleObject.getDoc();
        try {
            NodeList buttons = doc.getElementsByTagName("button");
            for (int i = 0; i < buttons.getLength(); i++) {
                Element button = (Element) buttons.item(i);
                if (isSignButton(button) || value(button).equalsIgnoreCase("Сохранить")
                        || value(button).equalsIgnoreCase("Сохранить и выйти")) {
                    off(doc, button);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("" + ex);
        }
        handleObject.setDoc(doc);
        return handleObject;
    }
}
