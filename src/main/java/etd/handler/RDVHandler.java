/*
 * Adjusts the buttons of an XML form document, but only when it contains a mimedata element.
 * Signature buttons are switched off, and when the handler object's brak flag is false,
 * "Сохранить" is pointed at forms/drop.form and relabelled "Забраковать". The DOM is edited in
 * place and set back on the returned handler object.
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

public class RDVHandler extends AbstractOpenHandler {
    private static Log logger = LogFactory.getLog(RDVHandler.class);
    @Override
    public FormHandlerObject open(FormHandlerObject handleObject) {
        Document doc = handleObject.getDoc();
        Element elem;
        try {

            NodeList mimedata = doc.getElementsByTagName("mimedata");
            // Without any mimedata element, the document is returned as it was.
            if (mimedata.getLength() > 0) {

                NodeList button = doc.getElementsByTagName("button");
                for (int i = 0; i < button.getLength(); i++) {
                    if (((Element) button.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("signature")
                            || ((Element) button.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("Добавить подпись")) {
                        // Reuses the button's first active descendant and clears a compute
                        // attribute if present; otherwise it appends a new active child holding
                        // off.
                        if (((Element) button.item(i)).getElementsByTagName("active").getLength() > 0) {
                            elem = (Element) ((Element) button.item(i)).getElementsByTagName("active").item(0);
                            elem.setTextContent("off");
                            if (elem.hasAttribute("compute")) {
                                elem.setAttribute("compute", "");
                            }
                        } else {
                            elem = doc.createElement("active");
                            elem = (Element) (button.item(i)).appendChild(elem);
                            elem.setTextContent("off");
                        }
                    }

                    // The value texts of this test and the signature test differ, so at most one
                    // of the two branches applies to a button.
                    if (!handleObject.isBrak() && ((Element) button.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("Сохранить")) {
                        elem = (Element) ((Element) button.item(i)).getElementsByTagName("url").item(0);
                        elem.setTextContent("forms/drop.form");
                        elem = (Element) ((Element) button.item(i)).getElementsByTagName("value").item(0);
                        elem.setTextContent("Забраковать");
                    }

                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // A button lacking a value or url element throws and stops the loop. The message is
            // logged, and earlier edits are kept.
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
