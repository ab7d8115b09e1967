/*
 * Checks ChatUtils against hand-written CPIM and IMDN texts. parseCpimMessageText must return the
 * body that follows the content headers, without its final line break, and must return null for
 * anything malformed. parseDeliveryReport must return an ImdnDocument carrying the message id and
 * the status element's name, and must return null when the report is not well-formed or lacks
 * either of them.
 */
package fi.dormeza.rcshub.core.ims.service.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import fi.dormeza.rcshub.core.ims.service.im.chat.imdn.ImdnDocument;

import org.junit.Test;

/**
 * CPIM (RFC 3862) and IMDN (RFC 5438) parsing as the message store sync uses it.
 */
public class ChatUtilsTest {

    /**
     * A CPIM message is message headers, a blank line, content headers, a blank line, then the
     * body. Content-Length 17 counts "Hello", the inner CRLF and "see you :)" (5 + 2 + 10), so it
     * leaves out the body's final CRLF.
     */
    private static final String CPIM = "From: <sip:+358401111111@ims.example.com>\r\n"
            + "To: <sip:+358402222222@ims.example.com>\r\n"
            + "DateTime: 2014-03-12T10:15:30.000Z\r\n"
            + "NS: imdn <urn:ietf:params:imdn>\r\n"
            + "imdn.Message-ID: Msg1234\r\n"
            + "imdn.Disposition-Notification: positive-delivery, display\r\n"
            + "\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Length: 17\r\n"
            + "\r\n"
            + "Hello\r\nsee you :)\r\n";

    /**
     * An IMDN report for Msg1234 with a displayed status. The other cases below derive from it by
     * String.replace.
     */
    private static final String IMDN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<imdn xmlns=\"urn:ietf:params:xml:ns:imdn\">\r\n"
            + "  <message-id>Msg1234</message-id>\r\n"
            + "  <datetime>2014-03-12T10:15:35.000Z</datetime>\r\n"
            + "  <display-notification><status><displayed/></status></display-notification>\r\n"
            + "</imdn>\r\n";

    @Test
    public void cpimMessageGivesItsText() {
        // The body's trailing CRLF is not in the expected text, which agrees with Content-Length
        // 17.
        assertEquals("Hello\r\nsee you :)", ChatUtils.parseCpimMessageText(CPIM));
        // Bare LF line endings are accepted too. A body with no line ending of its own is returned
        // whole.
        assertEquals("hi", ChatUtils.parseCpimMessageText(
                "From: <tel:+358401111111>\nTo: <tel:+358402222222>\n\nContent-Type: text/plain\n\nhi"));
    }

    @Test
    public void malformedCpimGivesNull() {
        // Plain text with no blank line to split headers from content.
        assertNull(ChatUtils.parseCpimMessageText("Hello, just text"));
        // content headers missing
        assertNull(ChatUtils.parseCpimMessageText("From: <tel:+358401111111>\r\n\r\nHello\r\n"));
        // no Content-Type in the content headers
        assertNull(ChatUtils.parseCpimMessageText(
                "From: <tel:+358401111111>\r\n\r\nContent-Length: 5\r\n\r\nHello"));
        // a message header that is not a header
        assertNull(ChatUtils.parseCpimMessageText(
                "Dear Bob\r\n\r\nContent-Type: text/plain\r\n\r\nHello"));
        // Null input gives null rather than an exception.
        assertNull(ChatUtils.parseCpimMessageText(null));
    }

    @Test
    public void imdnReportGivesMessageIdAndStatus() {
        ImdnDocument doc = ChatUtils.parseDeliveryReport(IMDN);
        assertEquals("Msg1234", doc.getMsgId());
        // The status is the name of the element inside status, here displayed.
        assertEquals("displayed", doc.getStatus());

        // Swapping display-notification for delivery-notification must turn the reported status
        // into delivered.
        ImdnDocument delivered = ChatUtils.parseDeliveryReport(IMDN.replace(
                "<display-notification><status><displayed/></status></display-notification>",
                "<delivery-notification><status><delivered/></status></delivery-notification>"));
        assertEquals("delivered", delivered.getStatus());
    }

    @Test
    public void malformedImdnGivesNull() {
        // The root element is never closed, so this is not well-formed XML.
        assertNull(ChatUtils.parseDeliveryReport("<imdn><message-id>Msg1234</message-id>"));
        // The status element is removed altogether.
        assertNull(ChatUtils.parseDeliveryReport(IMDN.replace("<status><displayed/></status>", "")));
        // A report without a message-id gives null even though its status is intact.
        assertNull(ChatUtils.parseDeliveryReport(IMDN.replace("<message-id>Msg1234</message-id>", "")));
        // Well-formed XML that is not an imdn document.
        assertNull(ChatUtils.parseDeliveryReport("<html><body>no</body></html>"));
    }
}
