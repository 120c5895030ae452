package com.melritix.lanet.client.ui.netflow.country;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryParser;
import com.melritix.lanet.commons.ui.netflow.country.CountryFlagUtil;
import com.maxmind.geoip.Country;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A country name look up dialog.  If you select an implementation of a {@link CountryLookUpAddListener} and click
 * on the "Add" button the {@code CountryLookUpAddListener} method will be called passing in the selected {@code Country}.
 */
public class CountryLookUpDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();
    private final CountryLookUpAddListener listener;

    /**
     * Instantiates the country name look up dialog with the given parent frame, the given listener, and the given modal setting.
     *
     * @param parent The parent frame to attach the country look up dialog to.
     * @param listener {@link CountryLookUpAddListener} implementation that will be passed the selected {@code Country} to operate on.
     * @param modal If true then this dialog is modal, if false it is modeless.
     *
     */
    public CountryLookUpDialog(final Frame parent, final CountryLookUpAddListener listener, final boolean modal) {
        super(parent, modal);
        ValidationUtils.checkNull(listener);
        this.listener = listener;
        // initComponents must run first: it creates and packs the components, and init then
        // replaces the placeholder model and sizes the dialog from the packed sizes.
        initComponents();

        init();
    }

    /**
     * Instantiates the country name look up dialog with the given parent window, the given listener, and a modality type setting.
     *
     * @param parent The parent window to attach the country look up dialog to.
     * @param listener {@link CountryLookUpAddListener} implementation that will be passed the selected {@code Country} to operate on.
     * @param modalType The modality setting to make this country look up dialog (i.e., ModalityType.MODELESS).
     *
     */
    public CountryLookUpDialog(final Window parent, final CountryLookUpAddListener listener, final Dialog.ModalityType modalType) {
        super(parent, modalType);
        ValidationUtils.checkNull(listener);
        this.listener = listener;
        initComponents();

        init();
    }

    /**
     * Initializes all visual components and listeners for the country name look up dialog.
     *
     */
    private void init() {
        // The combo model stores positions into this list. The Add handler fetches the list again
        // and indexes into it, so both calls must return the countries in the same order.
        List<Country> allCountries = CountryParser.getAllCountries();

        ImageIcon[] images = new ImageIcon[allCountries.size()];
        String[] countryNames = new String[allCountries.size()];
        // The items are the Integer positions 0..n-1 rather than Country objects. The renderer
        // maps each one back to a name and a flag through these parallel arrays.
        Integer[] indices = new Integer[allCountries.size()];

        for (int i = 0; i < allCountries.size(); i++) {
            final Country country = allCountries.get(i);
            indices[i] = new Integer(i);
            // A null flag is allowed; the renderer then shows the name in italics with a note.
            images[i] = CountryFlagUtil.getFlag(country.getCode());
            countryNames[i] = allCountries.get(i).getName();
            // set the description if the image exists
            if (images[i] != null) {
                images[i].setDescription(countryNames[i]);
            }
        }
        // Replaces the placeholder strings set in initComponents. The renderer casts every item to
        // Integer, so this model must hold only Integers.
        countryComboBox.setModel(new DefaultComboBoxModel(indices));

        CountryComboBoxRenderer renderer = new CountryComboBoxRenderer(countryNames, images);

        countryComboBox.setRenderer(renderer);
        countryComboBox.setMaximumRowCount(10);
        countryComboBox.setSize(200, 20);

        addButton.addActionListener(new ActionListener() {
            /**
             * Actually calls the add listener method with the user selected combo box index value.  Allows parent listeners
             * to do any additional processing on this selected item.
             *
             * @param e ActionEvent
             */
            public void actionPerformed(ActionEvent e) {
                // The selected item is a list position, not a Country. With no countries the
                // selection is null, and unboxing it throws NullPointerException.
                Country selectedCountry = CountryParser.getAllCountries().get((Integer) countryComboBox.getSelectedItem());
                listener.addCountry(selectedCountry);
            }
        });

        closeButton.addActionListener(new ActionListener() {
            /**
             * Closes (disposes) this country look up dialog.
             *
             * @param e ActionEvent
             */
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        // Minimum width is the label width, plus 16 px of padding, plus the window decorations
        // (window width minus content-pane width). For example, a 300 px label with 16 px of
        // decorations gives 332.
        int minWidth = instructionLabel.getPreferredSize().width + 16 + this.getWidth() - this.getContentPane().getWidth();
        // Height works the same way: label plus combo plus 16 px of padding plus the decorations.
        int minHeight = instructionLabel.getPreferredSize().height + 16 + countryComboBox.getPreferredSize().height + this.getHeight() - this.getContentPane().getHeight();
        this.setMinimumSize(new Dimension(minWidth, minHeight));
        // The starting size adds the combo's width and the heights of the button and combo on top
        // of the minimum. No layout has run since setSize(200, 20), so the combo still reports 200
        // x 20. A 332 minimum width therefore starts at 532.
        this.setSize(new Dimension(minWidth + countryComboBox.getWidth(), minHeight + addButton.getHeight() + countryComboBox.getHeight()));
    }

    /*
    Begin: initComponents
     */
    private JPanel entryPanel;
    private JLabel entryLabel;
    private JPanel instructionPanel;
    private JLabel instructionLabel;
    private JComboBox countryComboBox;
    private JPanel resultsPanel;
    private JPanel mainButtonPanel;
    private JPanel buttonPanel;
    private JButton addButton;
    private JButton closeButton;

    private void initComponents() {
        entryPanel = new JPanel();
        entryLabel = new JLabel();
        instructionPanel = new JPanel();
        instructionLabel = new JLabel();
        countryComboBox = new JComboBox();
        resultsPanel = new JPanel();
        mainButtonPanel = new JPanel();
        buttonPanel = new JPanel();
        addButton = new JButton();
        closeButton = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Country Code Look Up Tool");
        setMinimumSize(new Dimension(200, 150));
        getContentPane().setLayout(new GridBagLayout());

        entryPanel.setLayout(new GridBagLayout());

        entryLabel.setText("Country Name:");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        entryPanel.add(entryLabel, gridBagConstraints);

        instructionPanel.setLayout(new GridBagLayout());

        instructionLabel.setText("Look up the Country Code of a Country based on its name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        instructionPanel.add(instructionLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 4, 0);
        entryPanel.add(instructionPanel, gridBagConstraints);

        // Placeholder items only; init replaces this model before the dialog is shown.
        countryComboBox.setModel(new DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        countryComboBox.setMinimumSize(new Dimension(175, 18));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        entryPanel.add(countryComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 79;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 0, 8);
        getContentPane().add(entryPanel, gridBagConstraints);

        resultsPanel.setLayout(new GridBagLayout());

        mainButtonPanel.setLayout(new GridBagLayout());

        // One row with two columns and a 4 px gap, so Add and Close get equal widths.
        buttonPanel.setLayout(new GridLayout(1, 2, 4, 0));

        addButton.setText("Add");
        buttonPanel.add(addButton);

        closeButton.setText("Close");
        buttonPanel.add(closeButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        mainButtonPanel.add(buttonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        resultsPanel.add(mainButtonPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // ipadx and ipady enlarge the minimum size of the results area, which holds only the
        // buttons.
        gridBagConstraints.ipadx = 281;
        gridBagConstraints.ipady = 253;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        getContentPane().add(resultsPanel, gridBagConstraints);

        pack();
    }

    /**
     * The Main method which is primarily just for debugging purposes.
     *
     * @param args No arguments need to be passed in.
     */
    public static void main(String[] args) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                CountryLookUpDialog dialog = new CountryLookUpDialog(new JFrame(), new CountryLookUpAddListener() {
                    public void addCountry(Country country) {
                        LOGGER.info("Selected country: " + country.getName());
                    }
                }, true);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Closing ends the process, because the owner JFrame is never shown or
                        // disposed.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }
}
