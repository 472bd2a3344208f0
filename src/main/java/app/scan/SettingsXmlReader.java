/*
 * Loads an XML file into a DOM once, at construction, and answers slash-separated path lookups
 * against it. It also checks a new password against its confirmation and a few simple rules. The
 * constructor leaves document null when the file is absent, is not a regular file or fails to
 * parse, and getElementText then returns an empty string. validatePassword is static and does not
 * use the document; only a result of 0 stores the password as the master password.
 */
package app.scan;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FSMSPasswordUtility;

import java.io.File;
import java.io.IOException;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads element values from an XML settings file and validates new
 * passwords.
 */
public final class SettingsXmlReader {

    /**
     * Parsed XML document, null if none was read.
     */
    public Document document = null;

    /**
     * Constructor for SettingsXmlReader
     */
    public SettingsXmlReader() {
        // Constructor.
    }

    /**
     * Constructor for SettingsXmlReader
     * 
     * @param file
     *            The file to read xml data from.
     */
    public SettingsXmlReader(final File file) {
        // Ensure the file exist and it's not null.
        if (file != null && file.exists() && file.isFile()) {
            // Both entity features are switched off before the builder is created, so the parse
            // does not load external general or parameter entities; if the first setFeature
            // throws, the second is not attempted and parsing goes on with the defaults.
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            try {
                // do not resolve external entities
                f.setFeature("http://xml.org/sax/features/external-general-entities", false);
                f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            // Any configuration, parse or I/O failure leaves document null, so later lookups
            // return an empty string instead of throwing.
            try {
                DocumentBuilder b = f.newDocumentBuilder();
                this.document = b.parse(file);
            } catch (ParserConfigurationException e) {
                // Do nothing.
            } catch (SAXException e) {
                // Do nothing.
            } catch (IOException e) {
                // Do nothing.
            }
        }
    }

    /**
     * Retrieves the value of an element.
     * 
     * @param rootProviderElement
     *            The XML node path to the element.
     * @return The value of the element.
     */
    public String getElementText(final String rootProviderElement) {
        String returnValue = "";
        try {
            if (null != this.document && rootProviderElement.length() != 0) {

                // Each path segment names one element level: for "config/server/port" the first
                // "config" anywhere in the document is taken, then the first "server" below it,
                // then the first "port" below that. getElementsByTagName searches all descendants,
                // not just direct children, so a segment may match an element several levels down.
                final String[] nodes = rootProviderElement.split("/");
                int pathSize = nodes.length;
                if (0 != pathSize) {
                    this.document.getDocumentElement().normalize();
                    int currentNode = 0;
                    NodeList nodeList = this.document.getElementsByTagName(nodes[currentNode]);
                    currentNode++;

                    // The loop ends with an empty result as soon as any segment matches no
                    // element.
                    while (nodeList != null && nodeList.getLength() > 0) {
                        Element element = (Element) nodeList.item(0);
                        // Last
                        if (currentNode == pathSize) {
                            // Only an element whose sole child is a text node yields a value; an
                            // empty element, or one with child elements, comments or mixed
                            // content, returns an empty string.
                            if (element.getChildNodes().getLength() == 1) {
                                final Node firstChild = element.getFirstChild();
                                if (firstChild.getNodeType() == Node.TEXT_NODE) {
                                    returnValue = firstChild.getNodeValue();
                                }
                            }
                            break;
                        }

                        nodeList = element.getElementsByTagName(nodes[currentNode]);
                        currentNode++;
                    }
                }
            }
        } catch (PatternSyntaxException e) {
            // Invalid input for split.
        }
        return returnValue;
    }

    /**
     * Returns 0 when the password is accepted, otherwise a string resource id. The checks run in a
     * fixed order and the first failing rule decides the id: null argument, mismatch, whitespace,
     * fewer than five characters, one repeated character, or exactly "12345". A null argument
     * reports the same id as a too-short password.
     */
    public static int validatePassword(String password, String confirm) {
        int message;
        if (password != null && confirm != null) {
            MobileSecurityApplication.getContext();
            if (password.equals(confirm)) {
                boolean containsWhiteSpaceCharacter = false;
                for (int i = 0; i < password.length(); i++) {
                    final char currentChar = password.charAt(i);
                    if (Character.isWhitespace(currentChar)) {
                        containsWhiteSpaceCharacter = true;
                        break;
                    }
                }
                if (containsWhiteSpaceCharacter) {
                    message = 2131755560;
                } else if (password.length() < 5) {
                    message = 2131755561;
                } else {
                    // This flag stays true only when every character equals the one before it,
                    // e.g. "aaaaa"; "abcde" clears it at index 1.
                    boolean allCharactersInSequence = true;
                    for (int i = 1; i < password.length(); i++) {
                        final char currentChar = password.charAt(i);
                        char prevChar = password.charAt(i - 1);
                        if (currentChar != prevChar) {
                            allCharactersInSequence = false;
                            break;
                        }
                    }
                    if (allCharactersInSequence) {
                        message = 2131755563;
                    } else if (password.equals("12345")) {
                        message = 2131755563;
                    } else {
                        message = 0;
                    }
                }
            } else {
                message = 2131755562;
            }
        } else {
            message = 2131755561;
        }
        // Only an accepted password is stored, with null as the second argument.
        if (message == 0) {
            FSMSPasswordUtility.setMasterPassword(password, null);
        }
        return message;
    }
}
