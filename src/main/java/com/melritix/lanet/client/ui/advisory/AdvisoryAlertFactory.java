/*
 * Builds the popup alerts that announce advisories, plus the animations offered for them.
 * createAlert assembles a fixed-size, movable popup that shows the severity icon, a bold heading,
 * a close button and the advisory title. The close button and the title each get a listener: one
 * ties the popup back to its alert group, the other to the advisory dialog. The two animation
 * methods only configure JIDE CustomAnimation objects bounded to the local screen and return them
 * to the caller.
 */
package com.melritix.lanet.client.ui.advisory;

import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.StyleRange;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.utils.PortingUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AdvisoryAlertFactory {

    /**
     * Handed to each title listener so a click can reach the advisory manager and its dialog.
     */
    private final ClientServices clientServices;

    public AdvisoryAlertFactory(ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
    }

    public Alert createAlert(Advisory advisory, CustomAnimation startAnimation, CustomAnimation hideAnimation) {
        // TODO Handle animations

        Alert alert = new Alert();
        // The popup keeps its size but can be dragged, and the 5000 ms timeout lets it hide on its
        // own.
        alert.setResizable(false);
        alert.setMovable(true);
        alert.setTimeout(5000);
        alert.setTransient(false);
        // A gray one-pixel line border with a one-pixel empty margin inside it.
        alert.setPopupBorder(BorderFactory.createCompoundBorder(
                new PartialLineBorder(Color.gray, 1, true),
                BorderFactory.createEmptyBorder(1, 1, 1, 1)));
        alert.getContentPane().setLayout(new BorderLayout());

        // Create the inner alert panel
        final JPanel alertPanel = new JPanel(new MigLayout("insets 5 5 5 5 ", "[]10[]", "[][]"));
        alert.getContentPane().add(alertPanel);

        // Add alert icon
        JLabel iconLabel = new JLabel(Severity.getIcon(advisory.getSeverity()));
        // Spanning one column and two rows keeps the icon to the left of both the heading row and
        // the message row.
        alertPanel.add(iconLabel, "span 1 2");

        // Add alert title
        String titleLabelString = "LiveNX Advisory";
        StyledLabel titleLabel = new StyledLabel(titleLabelString);
        titleLabel.setFont(titleLabel.getFont().deriveFont(14f));
        // The bold range runs from 0 to the heading's length, so the whole heading is bold.
        titleLabel.addStyleRange(new StyleRange(0, titleLabel.getText().length(), Font.BOLD));
        alertPanel.add(titleLabel);

        // Add dismiss button
        JButton closeButton = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/close.png"));
        // The listener holds this alert, so the button removes exactly this popup from its group.
        closeButton.addActionListener(new AdvisoryAlertHideActionListener(alert));
        alertPanel.add(closeButton, "span, right, top");

        // Add alert body
        JLabel messageLabel = new JLabel(advisory.getTitle());
        // The label listener handles hovering over the title and clicking it; a click opens the
        // advisory dialog on this advisory.
        messageLabel.addMouseListener(new AdvisoryLabelListener(clientServices, advisory));
        alertPanel.add(messageLabel, "span");
        return alert;
    }

    public CustomAnimation createShowAnimation() {
        // Fades with FUNC_POW_HALF, while the hide animation uses FUNC_POW3.
        CustomAnimation showAnimation = new CustomAnimation(0, 201, 20, 50);
        showAnimation.setFunctionFade(CustomAnimation.FUNC_POW_HALF);
        showAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());
        return showAnimation;

    }

    public CustomAnimation createHideAnimation() {
        CustomAnimation hideAnimation = new CustomAnimation(1, 201, 20, 50);
        hideAnimation.setVisibleBounds(PortingUtils.getLocalScreenBounds());
        hideAnimation.setFunctionFade(CustomAnimation.FUNC_POW3);
        return hideAnimation;
    }
}
