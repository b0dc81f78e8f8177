/*
 * Rewrites the buttons of an XML form document when the handler object's soglas flag is set.
 * "Сохранить и выйти" is pointed at forms/acc.form and relabelled "Согласовать", "Сохранить" is
 * pointed at forms/fpu26ppsdrop.form and relabelled "Забраковать", and signature buttons are
 * switched off. The DOM is edited in place, then set back on the same handler object, which is
 * returned.
 */
package etd.handler;

import etd.applet.AbstractOpenHandler;

import javax.swing.JOptionPane;

import mypack.FormHandlerObject;
import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FPU26PPSHandler extends AbstractOpenHandler {

    private static Log logger = LogFactory.getLog(FPU26PPSHandler.class);

    @Override
    public FormHandlerObject open(FormHandlerObject handlerObject) {
        Document doc = handlerObject.getDoc();
        Element elem;
        try {
            NodeList buttons = doc.getElementsByTagName("button");
            for (int i = 0; i < buttons.getLength(); i++) {

                // The flag does not change inside the loop, so when it is false no button is
                // touched.
                if (handlerObject.isSoglas()) {
                    // Only the first value descendant is read. A button without one makes item(0)
                    // null and throws, which ends the loop in the catch block with earlier edits
                    // kept.
                    if (((Element) buttons.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("Сохранить и выйти")) {
                        elem = (Element) ((Element) buttons.item(i)).getElementsByTagName("url").item(0);
                        elem.setTextContent("forms/acc.form");
                        elem = (Element) ((Element) buttons.item(i)).getElementsByTagName("value").item(0);
                        elem.setTextContent("Согласовать");
                    }
                    // This runs after the rename above. A button just relabelled "Согласовать" no
                    // longer matches, so it is not changed twice.
                    if (((Element) buttons.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("Сохранить")) {
                        elem = (Element) ((Element) buttons.item(i)).getElementsByTagName("url").item(0);
                        elem.setTextContent("forms/fpu26ppsdrop.form");
                        elem = (Element) ((Element) buttons.item(i)).getElementsByTagName("value").item(0);
                        elem.setTextContent("Забраковать");
                    }
                    if (((Element) buttons.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("signature")
                            || ((Element) buttons.item(i)).getElementsByTagName("value").item(0).getTextContent().equalsIgnoreCase("Добавить подпись")) {
                        // Reuses the existing active element and blanks any compute attribute, or
                        // appends a new active child holding off.
                        if (((Element) buttons.item(i)).getElementsByTagName("active").getLength() > 0) {
                            elem = (Element) ((Element) buttons.item(i)).getElementsByTagName("active").item(0);
                            elem.setTextContent("off");
                            if (elem.hasAttribute("compute")) {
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
        } catch (Exception ex) {
            ex.printStackTrace();
            // Errors are shown in a modal dialog with no parent window, and the partly edited
            // document is still returned.
            JOptionPane.showMessageDialog(null, ex, "SpringMain", JOptionPane.INFORMATION_MESSAGE);
        }
        handlerObject.setDoc(doc);
        return handlerObject;
    }

    @Override
    public String create(String form, UserBean user) {
        return null;
    }

}
