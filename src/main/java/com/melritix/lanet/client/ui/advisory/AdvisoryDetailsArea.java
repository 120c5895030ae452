/*
 * Shows the chosen advisory as read-only HTML and opens the QoS debugger when its link is clicked.
 * displayAdvisory remembers the advisory and builds the markup. hyperlinkUpdate reads that
 * remembered payload, so a link works only after an advisory has been displayed.
 */
package com.melritix.lanet.client.ui.advisory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.qosdebugger.QosDebuggerResultDto;

import java.awt.Font;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import org.apache.commons.lang.StringEscapeUtils;

public class AdvisoryDetailsArea extends JEditorPane implements HyperlinkListener {

    private final ClientServices clientServices;
    /**
     * Set by displayAdvisory and read by hyperlinkUpdate to find the payload behind a clicked
     * link.
     */
    private Advisory currentAdvisory;

    public AdvisoryDetailsArea(ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
        setContentType("text/html");
        setEditable(false);

        addHyperlinkListener(this);

        // Match the HTML body font to the default label font
        Font font = UIManager.getFont("Label.font");
        // For a 12 pt label font of family Dialog, the rule reads "body { font-family: Dialog;
        // font-size: 12pt; }".
        String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
        ((HTMLDocument)getDocument()).getStyleSheet().addRule(bodyRule);

    }

    public void displayAdvisory(Advisory advisory) {

        // A null advisory leaves both the shown text and currentAdvisory unchanged.
        if (advisory == null) {
            return;
        }

        currentAdvisory = advisory;

        String message = "<html>"
                         + StringEscapeUtils.escapeHtml(advisory.getMessage());

        Object payload = advisory.getPayload();

        // A String payload is escaped first and its newlines become <br> afterwards, so "a<b\nc"
        // shows as "a&lt;b<br>c".
        if (payload instanceof String) {
            message += "<br><br>Details:<br><br>"
            + StringEscapeUtils.escapeHtml((String)payload).replace("\n", "<br>");
        }

        if (payload instanceof QosDebuggerResultDto) {
            // The link has an empty href; hyperlinkUpdate decides what a click does by checking
            // only the payload type.
            message += "<p><a href=\"\">More Information...</a>";
        }

        message += "</html>";

        setText(message);
        setCaretPosition(0);
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only ACTIVATED events (clicks) open the debugger; hover enter and exit events are
        // ignored.
        if (HyperlinkEvent.EventType.ACTIVATED == e.getEventType()) {
            Object payload = currentAdvisory.getPayload();
            if (payload instanceof QosDebuggerResultDto) {
                QosDebuggerResultDto resultDto = (QosDebuggerResultDto) payload;
                AdvisoryDetailsQosDebuggerPayloadHandler handler = new AdvisoryDetailsQosDebuggerPayloadHandler(clientServices);
                handler.handlePayload(resultDto);
            }
        }
    }
}
