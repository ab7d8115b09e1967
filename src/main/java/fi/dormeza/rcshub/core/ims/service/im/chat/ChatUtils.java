package fi.dormeza.rcshub.core.ims.service.im.chat;

import fi.dormeza.rcshub.core.ims.service.im.chat.imdn.ImdnDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * CPIM (RFC 3862) and IMDN (RFC 5438) parsing.
 */
public class ChatUtils {
    /** End of a header block: an empty line */
    private static final Pattern BLOCK_END = Pattern.compile("\r?\n\r?\n");

    /** One header line: "Name: value" (CPIM names may carry a namespace prefix, "imdn.Message-ID") */
    private static final Pattern HEADER = Pattern.compile("[A-Za-z0-9.\\-]+:.*");

    /**
     * Gets the text of a CPIM message: the message headers, an empty line, the content headers
     * (with Content-Type), an empty line, then the content.
     *
     * @param message CPIM message
     * @return the content without the trailing line break, or null when the message is not CPIM
     */
    public static String parseCpimMessageText(String message) {
        if (message == null) {
            return null;
        }
        Matcher m = BLOCK_END.matcher(message);
        if (!m.find()) {
            return null;
        }
        String messageHeaders = message.substring(0, m.start());
        int contentHeadersStart = m.end();
        if (!m.find()) {
            return null;
        }
        String contentHeaders = message.substring(contentHeadersStart, m.start());
        if (!isHeaderBlock(messageHeaders) || !isHeaderBlock(contentHeaders)
                || !("\n" + contentHeaders.toLowerCase()).contains("\ncontent-type:")) {
            return null;
        }
        String text = message.substring(m.end());
        if (text.endsWith("\r\n")) {
            text = text.substring(0, text.length() - 2);
        } else if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    private static boolean isHeaderBlock(String block) {
        if (block.length() == 0) {
            return false;
        }
        for (String line : block.split("\r?\n")) {
            if (!HEADER.matcher(line).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses an IMDN document.
     *
     * @param xml IMDN XML
     * @return the document, or null when it is not a well-formed IMDN with a message-id and a
     *         status
     */
    public static ImdnDocument parseDeliveryReport(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Parser without this feature: external entities are left empty by the resolver below
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Element root = doc.getDocumentElement();
            if (!"imdn".equals(root.getLocalName())) {
                return null;
            }
            Element msgId = getChild(root, "message-id");
            Element status = null;
            NodeList statuses = root.getElementsByTagNameNS("*", "status");
            if (statuses.getLength() > 0) {
                status = getFirstElement((Element) statuses.item(0));
            }
            if (msgId == null || status == null) {
                return null;
            }
            return new ImdnDocument(msgId.getTextContent().trim(), status.getLocalName());
        } catch (Exception e) {
            return null;
        }
    }

    private static Element getChild(Element parent, String name) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static Element getFirstElement(Element parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return (Element) children.item(i);
            }
        }
        return null;
    }
}
