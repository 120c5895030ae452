package com.melritix.lanet.commons.ui;

import javax.swing.JToolTip;

/**
 * Tool tip that shows each line of its text on its own line; a plain tool tip shows line breaks as
 * nothing. Text that is already HTML is shown as given.
 */
public class MultiLineToolTip extends JToolTip {

    @Override
    public void setTipText(String tipText) {
        if (tipText == null || !tipText.contains("\n") || tipText.regionMatches(true, 0, "<html>", 0, 6)) {
            super.setTipText(tipText);
            return;
        }

        final StringBuilder html = new StringBuilder("<html>");
        for (char c : tipText.toCharArray()) {
            switch (c) {
                case '<':
                    html.append("&lt;");
                    break;
                case '>':
                    html.append("&gt;");
                    break;
                case '&':
                    html.append("&amp;");
                    break;
                case '\n':
                    html.append("<br>");
                    break;
                case '\r':
                    break;
                default:
                    html.append(c);
            }
        }
        super.setTipText(html.append("</html>").toString());
    }
}
