/*
 * Lets the user pick, import or delete custom images kept in the image cache directory that
 * ClientServices supplies, and records the chosen file name in a shared CustomImageModel. Both
 * constructors run init, which builds the list, the import and delete buttons and their handlers,
 * and fills the list from the directory; the banner, button and content panels then place those
 * components. The list's selection listener sets selectedIcon and enables OK and Delete, and the
 * OK button it enables is created in createButtonPanel. Import and delete do their file work in
 * tasks passed to UiUtils.runWithProgressWindow, then rebuild the list from disk. OK writes the
 * selected title into the model and disposes the dialog; Cancel leaves the model unchanged.
 */
package com.melritix.lanet.client.ui.gno;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.list.DefaultPreviewImageIcon;
import com.jidesoft.list.ImagePreviewList;
import com.kitfox.svg.app.beans.SVGIcon;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.service.CSPGnoImageCache;
import com.melritix.lanet.commons.core.topology.CustomIconUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomImageDialog extends StandardDialog {

    private JLabel iconsLabel;
    private ImagePreviewList imageList;
    private JScrollPane scrollPane;
    private JButton importButton;
    private JButton deleteButton;
    private JButton okButton;
    /**
     * Set by the selection listener to the selected preview, or null when the selection is
     * cleared; OK and Delete use its title, which is the file name inside the cache directory.
     */
    private DefaultPreviewImageIcon selectedIcon;
    /**
     * Model supplied by the caller: OK writes the chosen file name into it, and a delete clears it
     * when it names the deleted file.
     */
    private CustomImageModel mdl;
    private ClientServices clientServices;
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Rejects a null model. clientServices is assigned before init because init reads the image
     * cache from it.
     */
    public CustomImageDialog(Frame parent, ClientServices clientServices, CustomImageModel model) {
        super(parent);
        if (model == null) {
            throw new IllegalArgumentException("the custom gno image model was null");
        }
        this.clientServices = clientServices;
        this.mdl = model;
        setTitle("Custom Topology Images");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        init();
        pack();
        // Runs after pack, so the fixed 360x600 size replaces the packed size.
        super.setSize(360, 600);
        setResizable(false);
    }

    /**
     * Any parent that is not a Dialog is cast to Frame, so a null parent goes to the Frame
     * constructor and another kind of Window fails the cast.
     */
    public static CustomImageDialog createDialog(Window parent, ClientServices clientServices, CustomImageModel model) {
        if (parent instanceof Dialog) {
            return new CustomImageDialog((Dialog) parent, clientServices, model);
        }
        return new CustomImageDialog((Frame) parent, clientServices, model);
    }

    public CustomImageDialog(Dialog parent, ClientServices clientServices, CustomImageModel model) {
        // This constructor creates the dialog non-modal; otherwise it sets up the same things as
        // the Frame constructor.
        super(parent, false);
        if (model == null) {
            throw new IllegalArgumentException("the custom gno image model was null");
        }
        this.mdl = model;
        this.clientServices = clientServices;
        setTitle("Custom Topology Images");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        init();
        pack();
        super.setSize(360, 600);
        setResizable(false);
    }

    private void init() {
        iconsLabel = new JLabel("Custom Network Object Images");

        imageList = new ImagePreviewList();
        // The same method runs again after each import and delete, so the list always mirrors the
        // cache directory.
        buildImageList();

        imageList.setShowDetails(0);
        imageList.setCellDimension(new Dimension(200, 100));
        imageList.setSize(200, 580);
        imageList.setAutoscrolls(true);

        scrollPane = new JScrollPane(imageList);
        scrollPane.setSize(210, 580);

        // Single selection means selectedIcon holds at most one image.
        imageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        imageList.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent evt) {
                // An index of -1 means nothing is selected, for example after buildImageList
                // replaces the list model; OK and Delete are then disabled.
                if (imageList.getSelectedIndex() >= 0) {
                    DefaultPreviewImageIcon ic = (DefaultPreviewImageIcon) imageList.getSelectedValue();
                    selectedIcon = ic;

                    okButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                } else {
                    selectedIcon = null;

                    okButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                }
            }

        });

        // Fetched once and used by both the import task and the delete task.
        final CSPGnoImageCache imageCache = clientServices.getGnoImageCache();

        importButton = new JButton();
        importButton.setText("Import Image");

        importButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // The chooser offers only these extensions, and the accept-all filter is switched
                // off below.
                FileNameExtensionFilter filter = new FileNameExtensionFilter(
                        "*.jpg, *.gif, *.png, *.svg, *.svgz", "jpg", "gif", "png", "svg", "svgz");
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(filter);
                chooser.setAcceptAllFileFilterUsed(false);
                int returnVal = chooser.showOpenDialog(CustomImageDialog.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    final File sourceFile = chooser.getSelectedFile();
                    // Runs under a progress window. Error dialogs go through
                    // SwingUtilities.invokeAndWait, so the task waits until the user closes them.
                    Runnable writeTask = new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Dimension imageDimension = FileUtils.getImageDimensions(sourceFile);
                                // Either side over 128 rejects the file: 128x64 is accepted,
                                // 129x10 is not.
                                if (imageDimension.getWidth() > 128 || imageDimension.getHeight() > 128) {
                                    try {
                                        SwingUtilities.invokeAndWait(() -> {
                                            clientServices.getClientActions().showErrorDialog(CustomImageDialog.this, "Error Importing Custom Image", "Image dimensions must be 128x128 pixels or less.");
                                        });
                                    } catch (Exception e) {
                                        LOGGER.error("", e);
                                    }
                                } else if (imageDimension.getWidth() == 0.0 && imageDimension.getHeight() == 0.0) {
                                    try {
                                        SwingUtilities.invokeAndWait(() -> {
                                            clientServices.getClientActions().showErrorDialog(CustomImageDialog.this, "Error Importing Custom Image", "The image file is invalid.");
                                        });
                                    } catch (Exception e) {
                                        LOGGER.error("", e);
                                    }
                                } else {
                                    // After storing, the task sleeps 500 ms, which delays the list
                                    // rebuild that follows the progress window.
                                    imageCache.storeImage(sourceFile);

                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        LOGGER.error("Image wait thread interrupted", e);
                                    }
                                }
                            } catch (IOException e) {
                                // Unlike the other error paths, this dialog has no parent window
                                // and is not wrapped in invokeAndWait.
                                clientServices.getClientActions().showErrorDialog("Error Importing Custom Image", "An error occurred while importing the image.  Please try again.");
                                LOGGER.error("failed to get image.", e);
                            }
                        }
                    };
                    UiUtils.runWithProgressWindow(writeTask, CustomImageDialog.this, "Importing Custom Image");
                    // Reloads the list from the cache directory so the new file shows up.
                    buildImageList();
                }
            }
        });

        deleteButton = new JButton("Delete Image");
        deleteButton.setEnabled(false);

        deleteButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Nothing is deleted unless the user picks Yes.
                int result = JOptionPane.showConfirmDialog(CustomImageDialog.this,
                        "Deleting an image cannot be undone. Proceed?",
                        "Delete Image",
                        JOptionPane.YES_NO_OPTION);

                if (result == JOptionPane.YES_OPTION) {
                    Runnable writeTask = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The title is the file name, so the file to delete is resolved
                                // inside the cache directory.
                                String title = selectedIcon.getTitle();
                                File imagesDir = imageCache.getImageCacheDir();
                                imageCache.deleteImage(new File(imagesDir, selectedIcon.getTitle()));
                                // If the deleted file is the model's current choice, the model is
                                // cleared so it does not keep naming a file that is gone.
                                if (null != title && title.equals(mdl.getCustomImage())) {
                                    mdl.setCustomImage(null);
                                }
                            } catch (IOException e) {
                                clientServices.getClientActions().showErrorDialog("Error Deleting Custom Image", "An error occured while deleting the image.  Please try again.");
                                LOGGER.error("", e);
                            }
                        }
                    };
                    UiUtils.runWithProgressWindow(writeTask, CustomImageDialog.this, "Deleting Custom Image");
                    buildImageList();
                }
            }
        });
    }

    /**
     * Shows the label built in init, so init must have run first.
     */
    public JComponent createBannerPanel() {
        final JPanel panel = new JPanel(new MigLayout("", "", ""));
        panel.add(iconsLabel);
        return panel;
    }

    /**
     * Creates okButton, which stays disabled until the selection listener enables it.
     */
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        okButton = new JButton(new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores the selected file name and disposes the dialog directly, without the
                // setVisible(false) step that Cancel uses.
                mdl.setCustomImage(selectedIcon.getTitle());
                dispose();
            }
        }));
        okButton.setEnabled(false);

        panel.add(okButton);
        panel.add(new JButton(new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performCloseWindow();
            }
        })));

        return panel;
    }

    /**
     * The scroll pane takes the spare space. Import sits on the first row and Delete on the next,
     * in a column aligned to the top beside the list.
     */
    public JComponent createContentPanel() {
        final JPanel panel = new JPanel(new MigLayout("fill", "", ""));
        panel.add(scrollPane, "growy 100, growx 100");

        JPanel buttonPanel = new JPanel(new MigLayout("fill", "[]", "[][]"));
        buttonPanel.add(importButton, "span");
        buttonPanel.add(deleteButton);

        panel.add(buttonPanel, "aligny top, wrap");
        return panel;
    }

    /**
     * Hides and then disposes the dialog; the model is left as it was, so Cancel keeps the
     * previous choice.
     */
    private void performCloseWindow() {
        setVisible(false);
        dispose();
    }

    /**
     * Builds a fresh list model from the cache directory listing, one preview per file, titled
     * with its file name. The list's model is replaced only when the directory exists and can be
     * listed; otherwise the old contents stay. A file that fails to load is logged and skipped,
     * while any other failure shows an error message.
     */
    private void buildImageList() {
        try {
            CSPGnoImageCache imageCache = clientServices.getGnoImageCache();
            File imagesDir = imageCache.getImageCacheDir();
            DefaultListModel model = new DefaultListModel();

            if (imagesDir.exists()) {
                String[] children = imagesDir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        String filename = children[i];
                        try {
                            // The test is contains, not endsWith, so "a.svgz" and "b.svg.png" both
                            // take the SVG path.
                            if (filename.contains(".svg")) {
                                // Generate svg icon
                                SVGIcon svgIcon = new SVGIcon();
                                // Each SVG is rendered scaled to fit and anti-aliased, then turned
                                // into a bitmap for the preview.
                                svgIcon.setSvgURI(new File(imagesDir + File.separator + filename).toURI());
                                svgIcon.setScaleToFit(true);
                                svgIcon.setAntiAlias(true);

                                DefaultPreviewImageIcon preview = new DefaultPreviewImageIcon(new ImageIcon(CustomIconUtils.iconToImage(svgIcon)));
                                preview.setTitle(filename);
                                model.addElement(preview);
                            } else {
                                // Generate regular images
                                DefaultPreviewImageIcon preview = new DefaultPreviewImageIcon(new ImageIcon(imagesDir + File.separator + filename));
                                preview.setTitle(filename);
                                model.addElement(preview);
                            }
                        } catch (Exception ex) {
                            // Only the file name is logged; the exception itself is dropped.
                            LOGGER.error("Image file could not be loaded: " + filename);
                        }
                    }
                    imageList.setModel(model);
                }
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "An error occured while trying to load custom network images",
                    "Error loading custom images",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
