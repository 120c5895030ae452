/*
 * Edits a topology annotation in a non-resizable dialog and previews every change immediately.
 * Each control's listener sets the `annotation` field to what the matching setter on it returns,
 * then calls performChanges to push it into the local annotation manager. OK checks that a text
 * annotation has a label, then commits the final value to the client-side annotation manager on a
 * background thread and closes the dialog. Cancel, or a confirmed window close, calls
 * cancelChanges, which uses `mode` to either remove the annotation or put the original back. After
 * any type change, configureControlsForAnnotation enables or disables controls to suit the
 * selected type.
 */
package com.melritix.lanet.client.ui.topology.annotation;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.CSPAnnotationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.ProtocolColorChooser;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.common.core.topology.TopologyAnnotation;
import com.melritix.lanet.commons.core.topology.AnnotationManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDefinedAnnotationDialog extends com.jidesoft.dialog.StandardDialog {

    private final ClientServices clientServices;
    /**
     * Receives only the committed annotation in performUpdate and the removal in cancelChanges;
     * both calls run on background threads.
     */
    private CSPAnnotationManager cspAnnotationManager;
    /**
     * Receives every preview edit through performChanges, and the restored original when
     * cancelling in mode 1.
     */
    private final AnnotationManager localAnnotationManager;
    /**
     * Working value, reassigned by each control listener; read by performChanges, performUpdate
     * and configureControlsForAnnotation.
     */
    private TopologyAnnotation annotation;
    /**
     * Holds the annotation reference the dialog was opened with; cancelChanges hands it back to a
     * manager.
     */
    private TopologyAnnotation oldAnnotation;
    private JLabel annotationTextLabel;
    private JLabel annotationShapeLabel;
    private JLabel colorLabel;
    private JideButton colorButton;
    private JTextField annotationTextField;
    private JComboBox cboAnnotationShape;
    private JCheckBox cbTailArrow;
    private JSlider thickSlider;
    private JSlider widthSlider;
    private JSlider heightSlider;
    private JSlider fontSlider;
    private JSlider alphaSlider;
    private double origWidth;
    /**
     * Chooses what cancelChanges does: 0 removes the annotation through the client-side manager, 1
     * restores the original locally, and any other value does nothing.
     */
    private int mode;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Picks the constructor from the parent's runtime type; a null parent is not a Dialog, so it
     * reaches the Frame constructor, while a parent that is neither a Dialog nor a Frame fails the
     * cast.
     */
    public static UserDefinedAnnotationDialog createDialog(
            Window parent, ClientServices clientServices, TopologyAnnotation annotation, int mode) {

        if (parent instanceof Dialog) {
            return new UserDefinedAnnotationDialog((Dialog) parent, clientServices, annotation, mode);
        } else {
            return new UserDefinedAnnotationDialog((Frame) parent, clientServices, annotation, mode);
        }
    }

    public UserDefinedAnnotationDialog(Frame parent, ClientServices clientServices, TopologyAnnotation annotation, int mode) {
        super(parent);
        this.setTitle("Annotation Properties");
        // Clicking the close button does not close the window by itself; the windowClosing handler
        // installed in init decides whether to close.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setResizable(false);
        this.clientServices = clientServices;
        this.cspAnnotationManager = clientServices.getAnnotationManager();
        this.localAnnotationManager = this.cspAnnotationManager.getLocalAnnotationManager();
        this.annotation = annotation;
        this.oldAnnotation = annotation;
        this.mode = mode;
        init();
    }

    public UserDefinedAnnotationDialog(Dialog parent, ClientServices clientServices, TopologyAnnotation annotation, int mode) {
        super(parent, false);
        this.setTitle("Annotation Properties");
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setResizable(false);
        this.clientServices = clientServices;
        this.cspAnnotationManager = clientServices.getAnnotationManager();
        this.localAnnotationManager = this.cspAnnotationManager.getLocalAnnotationManager();
        this.annotation = annotation;
        this.oldAnnotation = annotation;
        this.mode = mode;
        init();
    }

    /**
     * Only windowClosing does anything; the other listener methods are empty.
     */
    private void init() {
        this.addWindowListener(new WindowListener() {

            @Override
            public void windowActivated(WindowEvent we) {
            }

            @Override
            public void windowClosed(WindowEvent we) {
            }

            @Override
            public void windowClosing(WindowEvent we) {

                // Answering No leaves the dialog open with the preview edits still applied,
                // because the default close operation does nothing.
                if (JOptionPane.showConfirmDialog(
                        UserDefinedAnnotationDialog.this,
                        "Unsaved changes will be lost. Are you sure?",
                        "Cancel Changes?",
                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    cancelChanges();
                    performCloseWindow();
                }
            }

            @Override
            public void windowDeactivated(WindowEvent we) {
            }

            @Override
            public void windowDeiconified(WindowEvent we) {
            }

            @Override
            public void windowIconified(WindowEvent we) {
            }

            @Override
            public void windowOpened(WindowEvent we) {
            }
        });

        pack();
    }

    /**
     * Plain document that refuses any insert that would push the text past `limit` characters.
     */
    private class JTextFieldLimit extends PlainDocument {

        private int limit;

        JTextFieldLimit(int limit) {
            super();
            this.limit = limit;
        }

        JTextFieldLimit(int limit, boolean upper) {
            super();
            this.limit = limit;
        }

        @Override
        public void insertString(int offset, String str, AttributeSet attr)
                throws BadLocationException {

            // A null insert changes nothing.
            if (str == null) {
                return;
            }

            // The whole insert is dropped rather than cut short: with limit 100 and 98 characters
            // present, pasting "abc" gives 101 > 100, so none of it is added.
            if ((getLength() + str.length()) <= limit) {
                super.insertString(offset, str, attr);
            }
        }
    }

    /**
     * Builds a non-modal color chooser dialog once, in its constructor, with no OK or Cancel
     * handlers.
     */
    private class ShowColorChooserAction extends AbstractAction {

        JColorChooser chooser;
        JDialog dialog;

        ShowColorChooserAction(JFrame frame, JColorChooser chooser) {
            super("Color Chooser...");
            this.chooser = chooser;
            boolean modal = false;
            this.dialog = JColorChooser.createDialog(frame, "Dialog Title", modal,
                    chooser,
                    null, // OK button handler
                    null  // CANCEL button handler
            );
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            this.dialog.setVisible(true);
            // Disables itself after the first use, so the chooser can only be opened once through
            // this action.
            this.setEnabled(false);
        }
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * OK commits through performUpdate; Cancel reverts without asking, which matches a confirmed
     * window close.
     */
    @Override
    public com.jidesoft.dialog.ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        com.melritix.commons.ui.ActionBean b;

        b = new com.melritix.commons.ui.ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performUpdate();
            }
        });
        panel.add(new JButton(b));

        b = new com.melritix.commons.ui.ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelChanges();
                performCloseWindow();
            }
        });
        panel.add(new JButton(b));

        return panel;
    }

    /**
     * Builds every control from the current annotation before any listener is attached, so the
     * setValue calls below do not alter the annotation.
     */
    @Override
    public JComponent createContentPanel() {

        JPanel panel = new JPanel(new MigLayout("", "", ""));

        colorButton = new JideButton();
        colorButton.setButtonStyle(JideButton.TOOLBOX_STYLE);
        // This first icon keeps the fill color's alpha; later icons are built opaque.
        colorButton.setIcon(new ColorIcon(annotation.getFillColor()));
        colorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The chooser starts from the color currently shown on the button.
                Color iconColor = ((ColorIcon) colorButton.getIcon()).getColor();
                ProtocolColorChooser colorDialog = new ProtocolColorChooser(iconColor, (Component) e.getSource());
                colorDialog.showMe();
                Color returnColor = colorDialog.getColor();

                // A null result leaves the annotation and icon unchanged.
                if (returnColor != null) {

                    Color c = annotation.getFillColor();
                    int alpha = c.getAlpha();

                    // Only RGB comes from the chooser and transparency is kept: a fill of
                    // (0,0,255,128) with red picked becomes (255,0,0,128).
                    returnColor = new Color(returnColor.getRed(), returnColor.getGreen(), returnColor.getBlue(), alpha);

                    annotation = annotation.setFillColor(returnColor);

                    performChanges();

                    // The three-argument Color is fully opaque, so the button shows the hue
                    // without its transparency.
                    colorButton.setIcon(
                            new ColorIcon(
                                    new Color(
                                            annotation.getFillColor().getRed(),
                                            annotation.getFillColor().getGreen(),
                                            annotation.getFillColor().getBlue())));
                }
            }
        });

        origWidth = annotation.getRectangularShape().getBounds2D().getWidth();

        //text field to enter title
        annotationTextLabel = new JLabel("Label");
        annotationTextField = new JTextField();

        //annotation shape combo box
        annotationShapeLabel = new JLabel("Type");

        colorLabel = new JLabel("Color");

        annotationTextField = new JTextField(30);
        // Caps the label at 100 characters through JTextFieldLimit.
        annotationTextField.setDocument(new JTextFieldLimit(100));
        annotationTextField.setText(annotation.getLabel());

        String[] shapes = new String[]{"Rectangle", "Rounded Rectangle", "Ellipse", "Text"};
        cboAnnotationShape = new JComboBox<>(shapes);
        // An uneditable JComboBox keeps its current selection when the item is not among the four
        // choices, so an "Arrow" annotation opens with "Rectangle" showing.
        cboAnnotationShape.setSelectedItem(annotation.getType());

        cbTailArrow = new JCheckBox();
        cbTailArrow.setSelected(annotation.isTailArrow());

        thickSlider = new JSlider(1, 250);
        // Thickness is truncated to int, and a value outside 1..250 is clamped by the slider
        // model.
        thickSlider.setValue((int) annotation.getThickness());

        widthSlider = new JSlider(50, 10000);
        // A width below 50 shows as 50, but the shape keeps its real width until the slider is
        // moved.
        widthSlider.setValue((int) annotation.getRectangularShape().getWidth());

        heightSlider = new JSlider(50, 10000);
        heightSlider.setValue((int) annotation.getRectangularShape().getHeight());

        alphaSlider = new JSlider(0, 255);
        // The slider shows transparency, the inverse of alpha: alpha 255 shows as 0, and alpha 64
        // shows as 191.
        alphaSlider.setValue(255 - annotation.getFillColor().getAlpha());

        fontSlider = new JSlider(8, 64);
        fontSlider.setValue(annotation.getFontSize());

        cbTailArrow.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {

                annotation = annotation.setTailArrow(cbTailArrow.isSelected());
                performChanges();
            }
        });

        annotationTextField.addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent arg0) {
            }

            @Override
            public void keyReleased(KeyEvent arg0) {
                // Runs on each key release, so text changed without a key release is not
                // previewed; performUpdate still reads the field before committing.
                annotation = annotation.setLabel(annotationTextField.getText());
                performChanges();
            }

            @Override
            public void keyTyped(KeyEvent arg0) {
            }
        });

        alphaSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {

                Color c = annotation.getFillColor();
                // Converts transparency back to alpha: a slider value of 191 gives alpha 64, and
                // the RGB is kept.
                Color n = new Color(c.getRed(), c.getGreen(), c.getBlue(), 255 - alphaSlider.getValue());

                annotation = annotation.setFillColor(n);
                performChanges();
            }
        });

        fontSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {

                annotation = annotation.setFontSize(fontSlider.getValue());
                performChanges();
            }
        });

        thickSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {
                annotation = annotation.setThickness(thickSlider.getValue());
                performChanges();
            }
        });

        widthSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {

                // Height, x and y are read before the shape is replaced, so that setFrame can keep
                // them.
                double h = annotation.getRectangularShape().getBounds2D().getHeight();
                double x = annotation.getRectangularShape().getBounds2D().getX();
                double y = annotation.getRectangularShape().getBounds2D().getY();
                double newWidth = widthSlider.getValue();
                // Copies the current shape, then setFrame moves it to the old x and y.
                // The top-left corner stays fixed and only the width changes. At x=100 and width
                // 200, moving to 300 keeps x at 100.
                annotation = annotation.setRectangularShape((RectangularShape) annotation.getRectangularShape().clone());
                annotation.getRectangularShape().setFrame(x, y, newWidth, h);
                performChanges();
            }
        });

        heightSlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent ce) {

                // Same approach as the width listener, with the width fixed instead: at y=40 and
                // height 100, moving to 250 keeps y at 40 and puts the bottom edge at 290.
                double w = annotation.getRectangularShape().getBounds2D().getWidth();
                double x = annotation.getRectangularShape().getBounds2D().getX();
                double y = annotation.getRectangularShape().getBounds2D().getY();
                double newHeight = heightSlider.getValue();
                annotation = annotation.setRectangularShape((RectangularShape) annotation.getRectangularShape().clone());
                annotation.getRectangularShape().setFrame(x, y, w, newHeight);
                performChanges();
            }
        });

        cboAnnotationShape.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                String type = (String) cboAnnotationShape.getSelectedItem();
                // Cleared here and set again by configureControlsForAnnotation at the end of this
                // handler.
                cbTailArrow.setEnabled(false);

                if ("Rectangle".equals(type)) {

                    // The new shape takes the old frame, so position and size are kept and only
                    // the outline changes.
                    RectangularShape shape = new Rectangle2D.Double();

                    shape.setFrame(annotation.getRectangularShape().getFrame());
                    annotation = annotation.setRectangularShape(shape);
                    annotation = annotation.setType(type);

                } else if ("Rounded Rectangle".equals(type)) {

                    RectangularShape shape = new RoundRectangle2D.Float();
                    shape = new RoundRectangle2D.Double();

                    shape.setFrame(annotation.getRectangularShape().getFrame());
                    annotation = annotation.setRectangularShape(shape);
                    annotation = annotation.setType(type);

                } else if ("Ellipse".equals(type)) {

                    RectangularShape shape = new Ellipse2D.Double();

                    shape.setFrame(annotation.getRectangularShape().getFrame());
                    annotation = annotation.setRectangularShape(shape);
                    annotation = annotation.setType(type);

                } else if ("Arrow".equals(type)) {

                    annotation = annotation.setType(type);

                } else if ("Text".equals(type)) {

                    annotation = annotation.setType(type);

                    Color c = annotation.getFillColor();
                    // The single-int Color constructor ignores the alpha byte of getRGB, so the
                    // fill becomes opaque.
                    Color n = new Color(c.getRGB());

                    annotation = annotation.setFillColor(n);
                    // Moving the slider to 0 fires its listener, which sets alpha to 255 - 0 = 255
                    // and previews again. With a starting alpha of 100, the slider goes from 155
                    // to 0.
                    alphaSlider.setValue(255 - annotation.getFillColor().getAlpha());
                }

                // Previews first, then refreshes controls for the new type.
                performChanges();
                configureControlsForAnnotation();
            }
        });

        panel.add(annotationShapeLabel);
        panel.add(cboAnnotationShape, "wrap");
        panel.add(annotationTextLabel);
        panel.add(annotationTextField, "span 3, wrap");
        panel.add(new JLabel("Text Size"));
        panel.add(fontSlider, "wrap");
        panel.add(colorLabel);
        panel.add(colorButton, "wrap");
        panel.add(new JLabel("Transparency"));
        panel.add(alphaSlider, "wrap");
        panel.add(new JLabel("Width"));
        panel.add(widthSlider, "wrap");
        panel.add(new JLabel("Height"));
        panel.add(heightSlider, "wrap");
        panel.add(new JLabel("Thickness"));
        panel.add(thickSlider, "wrap");
        panel.add(new JLabel("Tail Arrow"));
        panel.add(cbTailArrow, "wrap");

        configureControlsForAnnotation();

        return panel;
    }

    /**
     * Type rules: Arrow enables tail arrow and thickness but disables width, height, font size and
     * label. Text disables width, height and transparency. Any other type enables width, height,
     * font size, transparency and label, and disables tail arrow and thickness.
     */
    private void configureControlsForAnnotation() {

        // enable controls first:
        cbTailArrow.setEnabled("Arrow".equals(annotation.getType()));
        thickSlider.setEnabled("Arrow".equals(annotation.getType()));
        widthSlider.setEnabled(!"Arrow".equals(annotation.getType()) && !"Text".equals(annotation.getType()));
        heightSlider.setEnabled(!"Arrow".equals(annotation.getType()) && !"Text".equals(annotation.getType()));
        fontSlider.setEnabled(!"Arrow".equals(annotation.getType()));

        // initialize current values next:
        Color c = annotation.getFillColor();
        // getRGB passed to the single-int constructor drops alpha, so the swatch is opaque.
        this.colorButton.setIcon(new ColorIcon(new Color(c.getRGB())));

        // now update enabled state: note that disabled controls are still visible:
        this.alphaSlider.setEnabled(!"Text".equals(annotation.getType()));
        this.annotationTextField.setEnabled(!"Arrow".equals(annotation.getType()));
    }

    /**
     * Hides the dialog before releasing its native resources.
     */
    private void performCloseWindow() {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Preview edits went only to the local manager. In mode 0 the original annotation is removed
     * through the client-side manager on a named background thread. In mode 1 the original
     * replaces the preview locally and synchronously.
     */
    private void cancelChanges() {

        if (mode == 0) {

            Runnable removeTask = new Runnable() {

                @Override
                public void run() {
                    cspAnnotationManager.removeAnnotation(oldAnnotation);
                }
            };

            ThreadManagement.performInThread(removeTask, "Remove Annotation");

        } else if (mode == 1) {
            localAnnotationManager.setAnnotation(oldAnnotation);
        }
    }

    /**
     * Local preview only; nothing reaches the client-side manager until OK.
     */
    private void performChanges() {
        this.localAnnotationManager.setAnnotation(annotation);
    }

    private void performUpdate() {

        // Only Text annotations require a label; returning early keeps the dialog open for
        // correction.
        if ("Text".equals(annotation.getType())) {

            // Null, empty and whitespace-only text such as "   " are all rejected.
            if (this.annotationTextField.getText() == null || this.annotationTextField.getText().trim().length() == 0 || "".equals(this.annotationTextField.getText().trim())) {

                JOptionPane.showMessageDialog(
                        UserDefinedAnnotationDialog.this,
                        "A label is required for text annotations.",
                        "Label Required",
                        JOptionPane.INFORMATION_MESSAGE);

                return;
            }
        }

        // Takes the field's current text so that text not yet previewed through a key release is
        // still saved.
        annotation = annotation.setLabel(annotationTextField.getText());

        // The task reads the `annotation` field when it runs on the other thread, not when it is
        // created.
        Runnable updateAnnotationTask = new Runnable() {

            @Override
            public void run() {
                try {
                    cspAnnotationManager.setAnnotation(annotation);
                } catch (Exception e) {
                    // A failed commit is only logged; by then the dialog may already be closed,
                    // and the user is not told.
                    LOGGER.error("", e);
                }
            }
        };

        // Closing does not wait for the commit to finish.
        ThreadManagement.performInThread(updateAnnotationTask, "Update Annotation");
        performCloseWindow();
    }
}
