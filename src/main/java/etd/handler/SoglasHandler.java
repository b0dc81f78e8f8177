/*
 * Rewrites the button elements of an opened form's DOM. open hands every button, in document
 * order, to apply, which subclasses override to add or replace rules while reusing value,
 * isSignButton and off. apply reads the soglas and brak flags of the FormHandlerObject, so they
 * have to be set before open runs. An exception during the walk is logged, and the partly changed
 * document is still stored back and returned.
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

/**
 * The approval rule: with soglas, "Сохранить и выйти" becomes "Согласовать" at forms/acc.form and
 * the signature buttons get active "off"; with brak, "Сохранить" becomes "Забраковать" at
 * forms/drop.form.
 */
public class SoglasHandler extends AbstractOpenHandler {
    private static Log logger = LogFactory.getLog(SoglasHandler.class);

    @Override
    public FormHandlerObject open(FormHandlerObject handleObject) {
        Document doc = handleObject.getDoc();
        try {
            NodeList buttons = doc.getElementsByTagName("button");
            for (int i = 0; i < buttons.getLength(); i++) {
                // A button with no value child makes value throw a NullPointerException, which
                // ends the walk through the catch below.
                apply(handleObject, doc, (Element) buttons.item(i));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("" + ex);
        }
        handleObject.setDoc(doc);
        return handleObject;
    }

    /**
     * The rule for one button of the form.
     */
    protected void apply(FormHandlerObject handleObject, Document doc, Element button) {
        // Labels match ignoring case, and the branches exclude each other: here a button is either
        // relabelled or switched off, never both, and the signature branch also needs soglas.
        if (handleObject.isSoglas() && value(button).equalsIgnoreCase("Сохранить и выйти")) {
            relabel(button, "forms/acc.form", "Согласовать");
        } else if (handleObject.isBrak() && value(button).equalsIgnoreCase("Сохранить")) {
            relabel(button, "forms/drop.form", "Забраковать");
        } else if (handleObject.isSoglas() && isSignButton(button)) {
            off(doc, button);
        }
    }

    @Override
    public String create(String form, UserBean user) {
        return null;
    }

    static String value(Element button) {
        // Takes the text of the first value element anywhere under the button, since
        // getElementsByTagName searches all descendants, not only direct children.
        return button.getElementsByTagName("value").item(0).getTextContent();
    }

    static boolean isSignButton(Element button) {
        return value(button).equalsIgnoreCase("signature") || value(button).equalsIgnoreCase("Добавить подпись");
    }

    private static void relabel(Element button, String url, String label) {
        button.getElementsByTagName("url").item(0).setTextContent(url);
        button.getElementsByTagName("value").item(0).setTextContent(label);
    }

    /**
     * Sets the button's active to "off", emptying its compute; a button without active gets one.
     */
    static void off(Document doc, Element button) {
        Element elem;
        if (button.getElementsByTagName("active").getLength() > 0) {
            elem = (Element) button.getElementsByTagName("active").item(0);
            if (elem.hasAttribute("compute")) {
                elem.setAttribute("compute", "");
            }
        } else {
            elem = (Element) button.appendChild(doc.createElement("active"));
        }
        elem.setTextContent("off");
    }
}
