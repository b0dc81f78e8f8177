/*
 * Switches off the signature and "Сохранить" buttons of an XML form document when it contains a
 * mimedata element and the handler object's soglas flag is set. Each matching button gets its
 * active element set to off, and the element is created if absent. The edited document is stored
 * back on the returned handler object.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;

import mypack.FormHandlerObject;
import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ZPPSHandler extends AbstractOpenHandler {
    private static Log logger = LogFactory.getLog(ZPPSHandler.class);

    @Override
    public FormHandlerObject open(FormHandlerObject handleObject) {
        Document doc = handleObject.getDoc();
        Element elem;
        try {
            NodeList mimedata = doc.getElementsByTagName("mimedata");
            // With no mimedata element, the buttons are left as they are whatever the soglas flag
            // holds.
            if (mimedata.getLength() > 0) {

                NodeList buttons = doc.getElementsByTagName("button");
                for (int i = 0; i < buttons.getLength(); i++) {
                    if (((Element) buttons.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("signature")
                            || ((Element) buttons.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("Добавить подпись")
                            || ((Element) buttons.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("Сохранить")) {
                        // Here "Сохранить" is only deactivated, not relabelled or redirected as in
                        // the other handlers.
                        if (handleObject.isSoglas()) {
                            if (((Element) buttons.item(i)).getElementsByTagName("active").getLength() > 0) {
                                elem = (Element) ((Element) buttons.item(i)).getElementsByTagName("active").item(0);
                                elem.setTextContent("off");
                                if (elem.hasAttribute("compute")) {
                                    // The compute attribute is emptied, not removed, so it stays
                                    // on the element with a blank value.
                                    elem.setAttribute("compute", "");
                                }
                            } else {
                                elem = doc.createElement("active");
                                elem = (Element) (buttons.item(i)).appendChild(elem);
                                elem.setTextContent("off");
                            }
                        }
                    }

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A button with no value element throws and ends the loop; buttons already processed
            // keep their changes.
            logger.error("" + ex);
        }
        handleObject.setDoc(doc);
        return handleObject;
    }

    @Override
    public String create(String form, UserBean user) {
        return null;
    }

}
