/*
 * Builds "Save Image" menu items that write a JFreeChart to a PNG file. Each item carries its own
 * SaveChartAction, which holds the chart, its parent panel and the image size. When the item is
 * clicked, the action opens a chooser that starts in the export directory preference and forces a
 * ".png" ending. It asks before replacing an existing file, then draws the chart off screen
 * through draw and writes it with ImageIO. Write failures are only logged, and the user sees no
 * message.
 */
package com.melritix.lanet.client.ui.common;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.JFreeChart;

public final class ChartUtils {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Default image size in pixels, 1000 by 400, used by the factory and constructor that take no
     * size.
     */
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 400;

    private ChartUtils() {
    }

    /**
     * Each menu item gets its own instance, so the chart, panel and size are fixed when the item
     * is built and read again on every click.
     */
    private static class SaveChartAction implements ActionListener {

        private final ClientServices services;
        private final JPanel panel;
        private final JFreeChart chart;
        private final int width;
        private final int height;

        public SaveChartAction(ClientServices services, JPanel panel, JFreeChart chart) {
            this.services = services;
            this.panel = panel;
            this.chart = chart;
            this.width = WIDTH;
            this.height = HEIGHT;
        }

        public SaveChartAction(ClientServices services, JPanel panel, JFreeChart chart, int width, int height) {
            this.services = services;
            this.panel = panel;
            this.chart = chart;
            this.width = width;
            this.height = height;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            JFileChooser chooser = getFileChooser(services);
            // Passing the panel as parent centers the modal chooser over the chart it came from.
            int choice = chooser.showSaveDialog(panel);
            if (choice == JFileChooser.APPROVE_OPTION) {
                File selectedFile = chooser.getSelectedFile();

                String selectedFilePath = selectedFile.getAbsolutePath();
                // The check ignores case: "chart.PNG" is kept as is, "chart" becomes "chart.png"
                // and "chart.jpg" becomes "chart.jpg.png".
                if (!selectedFilePath.toLowerCase().endsWith(".png")) {
                    selectedFilePath = selectedFilePath.concat(".png");
                }
                File file = new File(selectedFilePath);
                // The existence check uses the path after the extension is added, which is the
                // file that will actually be written; declining leaves that file untouched and
                // nothing is drawn.
                if (file.exists()) {
                    choice = SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName());
                    if (choice != JOptionPane.OK_OPTION) {
                        return;
                    }
                }
                try {
                    // Rendering happens only after the user has approved the dialog and any
                    // overwrite prompt, so a cancel costs no drawing work.
                    ImageIO.write(draw(chart, width, height), "png", file);
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is a subclass of IOException and gets the same
                    // handling; this catch comes first so it takes those cases.
                    LOGGER.error(e.getMessage(), e);
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }

    }

    public static JMenuItem createSaveChartMenuItem(ClientServices services, JPanel panel, JFreeChart chart) {
        JMenuItem saveChartMenuItem = new JMenuItem("Save Image");
        saveChartMenuItem.addActionListener(new SaveChartAction(services, panel, chart));
        return saveChartMenuItem;
    }

    public static JMenuItem createSaveChartMenuItem(ClientServices services, JPanel panel, JFreeChart chart, int width, int height) {
        JMenuItem saveChartMenuItem = new JMenuItem("Save Image");
        saveChartMenuItem.addActionListener(new SaveChartAction(services, panel, chart, width, height));
        return saveChartMenuItem;
    }

    private static JFileChooser getFileChooser(ClientServices services) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Save Image");
        // The export directory is looked up by the enum constant's name string, not by the
        // constant itself.
        File exportDir = services.getClientPreferences().getDirectoryPreference(DefaultDirectory.DIR_NAME_EXPORT.name());
        chooser.setCurrentDirectory(exportDir);
        GenericFileFilter filter = new GenericFileFilter();
        filter.setExtension("png");
        filter.setDescription("*.png");
        chooser.addChoosableFileFilter(filter);
        // Adding the filter and then selecting it makes PNG the active choice; the filter only
        // affects which files are listed, and the extension itself is added in actionPerformed.
        chooser.setFileFilter(filter);
        return chooser;
    }

    private static BufferedImage draw(JFreeChart chart, int width, int height) {
        // A fresh TYPE_INT_RGB image has no alpha channel and starts black, so any pixel the chart
        // leaves unpainted comes out black.
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = img.createGraphics();
        // The chart is laid out to fill the whole image from the origin, so the width and height
        // decide the aspect of the saved picture.
        chart.draw(g2, new Rectangle2D.Double(0, 0, width, height));
        // Disposing the graphics frees its resources while the image keeps what was drawn.
        g2.dispose();
        return img;
    }

}
