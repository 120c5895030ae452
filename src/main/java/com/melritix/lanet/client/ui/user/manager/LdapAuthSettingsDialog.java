/*
 * Presents a modal dialog for viewing and editing LDAP authentication settings: an enable flag,
 * server, port, SSL, bind credentials, an ordered list of base DNs and two attribute mappings. The
 * constructors load the current login settings and LDAP properties from the login settings manager
 * before any widget is built, and those loaded values become the baseline that isChanged compares
 * the form against. Every edit to a text field, checkbox or base DN row calls updateButtons, which
 * enables OK only when the form is valid and differs from that baseline. The base DN rows are
 * edited through a one-column table whose model, editor and renderer all read and write the same
 * baseDnList. OK may first test the connection, then saves through the manager and closes the
 * dialog.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.AbstractAsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties.LdapAuthenticationFields;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapBaseDn;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JIDE StandardDialog whose banner, content and button parts come from the createBannerPanel,
 * createContentPanel and createButtonPanel overrides below. Both constructors are private, so
 * callers open it through showDialog, which also runs the capability check and the first
 * updateButtons.
 */
@SuppressWarnings("serial")
public class LdapAuthSettingsDialog
    extends StandardDialog
{
    private JPanel authMappingPanel;

    private JPanel connectionSettings;

    private JPanel ldapSettingsPanel;

    private JLabel portLabel;

    /**
     * Built in init with a formatter factory bounded to 1..65535; isServerFieldsValid still parses
     * the raw text itself, so validity does not depend on the formatter having committed a value.
     */
    private JFormattedTextField portTextbox;

    private JLabel serverLabel;

    private JTextField serverTextbox;

    /**
     * Toggling it runs selectSslTslActionPerformed, which may swap the port between the two
     * default values before re-checking the buttons.
     */
    private JCheckBox sslCheckbox;

    private JLabel loginIdFieldLabel;

    private JTextField loginIdFieldTextbox;

    private JLabel displayNameFieldLabel;

    private JTextField displayNameFieldTextbox;

    private JLabel ldapBindUserLabel;

    private JTextField ldapBindUserTextbox;

    private JLabel ldapBindPasswordLabel;

    private JPasswordField ldapBindPasswordTextbox;

    private JLabel ldapBindUserHelpLabel;

    private JLabel ldapBindUserHelpLabel2;

    /**
     * Baseline for change detection: loaded in the constructor, compared field by field in
     * isChanged, and replaced by the saved properties after a successful saveSettings so that OK
     * turns off again.
     */
    private LdapAuthenticationProperties ldapAuthenticationProperties;

    /**
     * Assigned inside createButtonPanel; until then it is null, so updateButtons must not run
     * before the button panel has been built.
     */
    private Action okAction;

    /**
     * Also assigned in createButtonPanel; enabled whenever the server and port are valid,
     * regardless of whether anything changed.
     */
    private Action testServerSettingsAction;

    private Action openCertMngrAction;

    /**
     * Its state is compared with the enabled flag in loginSettings, not with the LDAP properties,
     * and it decides whether OK runs a connection test before saving.
     */
    private JCheckBox ldapActivateCheckbox;

    /**
     * One listener instance shared by all six text fields; any insert, remove or attribute change
     * re-evaluates the buttons.
     */
    private DocumentListener documentListener;

    private ActionListener actionListener;

    /**
     * Ordered rows shown in the base DN table; the table model reads it directly and the row
     * editor writes into it on every keystroke. It may hold null for a row the user has not typed
     * into yet, which isFormValid treats as invalid.
     */
    private List<LdapBaseDn> baseDnList;

    private JPanel baseDnPanel;

    private JScrollPane baseDnScrollPane;

    private BaseDnTableModel baseDnTableModel;

    /**
     * The editing instance of BaseDnEntry; the renderer is a separate instance created in
     * createContentPanel.
     */
    private BaseDnEntry cellEditor;

    private JLabel requiredFieldsLabel;

    /**
     * Written from inside runnables passed to UiUtils.runWithProgressWindow (constructor and
     * saveSettings) and read by isChanged, hence volatile.
     */
    private volatile LoginSettings loginSettings;

    private final ClientServices services;

    /**
     * Taken once from services in the constructor and used for loading and for the enabled-flag
     * update in saveSettings.
     */
    private final LoginSettingsManager loginSettingsManager;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Default plain LDAP port; selectSslTslActionPerformed swaps it with LDAP_SSL_PORT only when
     * the field still holds exactly one of these two strings.
     */
    private static final String LDAP_PORT = "389";

    private static final String LDAP_SSL_PORT = "636";

    /**
     * Loads the current settings under a progress window before init, because init fills every
     * widget from loginSettings and ldapAuthenticationProperties and would fail on nulls if they
     * were not loaded yet.
     */
    private LdapAuthSettingsDialog( Frame parent, ClientServices services, boolean modal )
    {
        super( parent, "LDAP Authentication Settings", modal );
        if( services == null )
        {
            throw new IllegalArgumentException( "services is null" );
        }
        this.services = services;
        this.loginSettingsManager = services.getLoginSettingsManager();
        UiUtils.runWithProgressWindow( new Runnable() {
            public void run()
            {
                loginSettings = loginSettingsManager.getLoginSettings();
                ldapAuthenticationProperties = loginSettingsManager.getLdapAuthenticationProperties();
            }
        }, parent, "Loading..." );
        init( parent );
    }

    /**
     * Same sequence as the Frame constructor, for a Dialog owner; the owner may be null when
     * showDialog was given neither a Frame nor a Dialog.
     */
    private LdapAuthSettingsDialog( Dialog parent, ClientServices services, boolean modal )
    {
        super( parent, "LDAP Authentication Settings", modal );
        if( services == null )
        {
            throw new IllegalArgumentException( "services is null" );
        }
        this.services = services;
        this.loginSettingsManager = services.getLoginSettingsManager();
        UiUtils.runWithProgressWindow( new Runnable() {
            public void run()
            {
                loginSettings = loginSettingsManager.getLoginSettings();
                ldapAuthenticationProperties = loginSettingsManager.getLdapAuthenticationProperties();
            }
        }, parent, "Loading..." );
        init( parent );
    }

    /**
     * Entry point: checks the capability, builds the dialog against the right owner type, sizes
     * and centers it, sets the initial button state and shows it modally, so the call returns only
     * after the dialog is closed.
     */
    public static void showDialog( Window parent, ClientServices services )
    {
        if( services == null )
        {
            throw new IllegalArgumentException( "services is null" );
        }
        // Returns without opening anything when the current user lacks MANAGE_OTHER_USER_ACCOUNTS;
        // what the user is told at that point is up to requireCapabilities.
        if( !services.getClientActions().requireCapabilities( parent, Capability.MANAGE_OTHER_USER_ACCOUNTS ) )
        {
            return;
        }
        LdapAuthSettingsDialog ldapAuthDialog;
        if( parent instanceof Frame )
        {
            ldapAuthDialog = new LdapAuthSettingsDialog( (Frame)parent, services, true );
        }
        else
        {
            // Any Window that is neither a Frame nor a Dialog, or a null parent, ends up as a null
            // Dialog owner.
            Dialog dialog = null;
            if( parent instanceof Dialog )
            {
                dialog = (Dialog)parent;
            }
            ldapAuthDialog = new LdapAuthSettingsDialog( dialog, services, true );
        }
        // pack comes before centerWindow so the window is centered with its final size rather than
        // an empty one.
        ldapAuthDialog.pack();
        ldapAuthDialog.setResizable( true );
        UiUtils.centerWindow( ldapAuthDialog );
        // Runs once before showing so OK starts disabled (nothing changed yet) and Test reflects
        // whether the loaded server and port are valid; it needs both actions from
        // createButtonPanel to exist by now.
        ldapAuthDialog.updateButtons();
        ldapAuthDialog.setVisible( true );
    }

    /**
     * Creates the widgets, sets their labels and placeholder values, builds the shared listeners
     * and then copies the loaded settings into the widgets. Listeners are only attached later in
     * createContentPanel, so the values set here do not trigger updateButtons.
     */
    private void init( Window parent )
    {
        // The same formatter serves as both default and display formatter of the factory; the two
        // integer arguments are the accepted port range.
        final DefaultFormatter portNumberFormatter = Formatters.getIntegerFormatter( 1, 65535, true, false );
        final DefaultFormatterFactory portNumberFormatterFactory =
            new DefaultFormatterFactory( portNumberFormatter, portNumberFormatter );

        this.ldapSettingsPanel = new javax.swing.JPanel();
        this.connectionSettings = new javax.swing.JPanel();
        this.serverLabel = new javax.swing.JLabel();
        this.portLabel = new javax.swing.JLabel();
        this.serverTextbox = new javax.swing.JTextField();
        this.portTextbox = new javax.swing.JFormattedTextField( portNumberFormatterFactory );
        this.sslCheckbox = new javax.swing.JCheckBox();
        this.authMappingPanel = new javax.swing.JPanel();
        this.loginIdFieldLabel = new javax.swing.JLabel();
        this.loginIdFieldTextbox = new javax.swing.JTextField();
        this.displayNameFieldLabel = new javax.swing.JLabel();
        this.displayNameFieldTextbox = new javax.swing.JTextField();
        this.ldapBindUserLabel = new javax.swing.JLabel();
        this.ldapBindUserTextbox = new javax.swing.JTextField();
        this.ldapBindPasswordLabel = new javax.swing.JLabel();
        this.ldapBindPasswordTextbox = new javax.swing.JPasswordField();
        this.ldapBindUserHelpLabel = new javax.swing.JLabel();
        this.ldapBindUserHelpLabel2 = new javax.swing.JLabel();
        this.requiredFieldsLabel = new javax.swing.JLabel();

        // Disposes the dialog when the window is closed, matching what the Cancel and OK paths do
        // explicitly.
        this.setDefaultCloseOperation( javax.swing.WindowConstants.DISPOSE_ON_CLOSE );

        this.ldapSettingsPanel.setBorder( javax.swing.BorderFactory.createTitledBorder( "LDAP Settings" ) );

        this.connectionSettings.setBorder( javax.swing.BorderFactory.createTitledBorder( "LDAP Connection Settings" ) );

        this.serverLabel.setText( "LDAP Server*:" );

        this.portLabel.setText( "Port*:" );

        // Placeholder only; loadLdapAuthProperties overwrites it with the stored server string.
        this.serverTextbox.setText( "localhost" );

        this.portTextbox.setText( LDAP_PORT );

        this.sslCheckbox.setText( "SSL / TLS" );

        // Placeholder only; loadLdapAuthProperties overwrites it with the stored username
        // attribute.
        this.loginIdFieldTextbox.setText( "cn" );

        this.ldapBindUserLabel.setText( "Bind DN:" );

        this.ldapBindPasswordLabel.setText( "Password:" );

        this.ldapBindUserHelpLabel
            .setText( "DN or User Principal Name of Administrator with browse capabilities." );

        this.ldapBindUserHelpLabel2.setText( "Required to allow browsing for LDAP users" );

        this.ldapActivateCheckbox = new javax.swing.JCheckBox( "Enable LDAP Authentication" );

        this.requiredFieldsLabel.setText( "* Fields are required" );

        // Starts empty and is filled by loadLdapAuthProperties just below; the table model created
        // later reads this same list.
        this.baseDnList = new ArrayList<>();

        // Every text change re-validates the whole form, so the OK button follows each keystroke.
        this.documentListener = new DocumentListener() {

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                updateButtons();
            }

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                updateButtons();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                updateButtons();
            }
        };
        // Attached only to the enable checkbox; the SSL checkbox has its own listener that may
        // also change the port.
        this.actionListener = new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                updateButtons();
            }
        };

        // Fills the widgets from the properties loaded by the constructor; pack afterwards sizes
        // the dialog around the filled widgets.
        loadLdapAuthProperties( this.ldapAuthenticationProperties );
        pack();
    }

    /**
     * Copies stored values into the widgets and seeds baseDnList. Called once from init, so the
     * addAll never appends to a list that already has rows.
     */
    private void loadLdapAuthProperties( LdapAuthenticationProperties ldapProps )
    {
        // The enable flag comes from loginSettings, not from the LDAP properties passed in, so
        // both must have been loaded.
        this.ldapActivateCheckbox.setSelected( loginSettings.isLdapAuthenticationEnabled() );
        this.serverTextbox.setText( ldapProps.getServerString() );
        this.portTextbox.setText( ldapProps.getPort() );
        this.sslCheckbox.setSelected( ldapProps.isUseSSLorTSL() );
        this.ldapBindUserTextbox.setText( ldapProps.getLdapUser() );
        this.ldapBindPasswordTextbox.setText( ldapProps.getLdapPassword() );
        this.loginIdFieldTextbox.setText( ldapProps.getLdapFields().getUserUsername() );
        this.displayNameFieldTextbox.setText( ldapProps.getLdapFields().getUserDisplayName() );
        // Appends rather than replaces, so calling this again on the same dialog would duplicate
        // the stored base DNs.
        this.baseDnList.addAll( ldapProps.getBaseDNList() );
        // With no stored base DN a single null row is added, so the table always shows at least
        // one editable row; the null keeps isFormValid false until a base DN is typed into it.
        if( baseDnList.size() == 0 )
        {
            baseDnList.add( null );
        }
    }

    /**
     * Builds properties from the current, unsaved form and either hands them to
     * TestLdapSettingsDialog or tests them asynchronously, reporting the outcome in a message box.
     * Nothing is saved here.
     */
    private void testServerSettingsButtonActionPerformed( ActionEvent evt )
    {
        // The user search filter is a fixed string, and the attribute names are taken untrimmed,
        // unlike the OK path which trims them.
        LdapAuthenticationProperties ldapProps =
            new LdapAuthenticationProperties(
                                              this.serverTextbox.getText(),
                                              this.portTextbox.getText(),
                                              this.sslCheckbox.isSelected(),
                                              baseDnList,
                                              this.ldapBindUserTextbox.getText(),
                                              new String( this.ldapBindPasswordTextbox.getPassword() ),
                                              new LdapAuthenticationFields( "(&(objectCategory=Person)(objectClass=user)(CN=*))",
                                                                                                        this.loginIdFieldTextbox
                                                                                                                                .getText(),
                                                                                                        this.displayNameFieldTextbox
                                                                                                                                    .getText() ) );
        // When the bind DN or password is missing, the properties go to TestLdapSettingsDialog
        // instead of the direct server test below.
        if( !isServerUserFieldsValid() )
        {
            // Parented to this dialog, so it opens on top of the settings form.
            TestLdapSettingsDialog.showDialog( this, this.services, ldapProps );
        }
        else
        {
            // The progress window callback is chained before the result handler, so the progress
            // window is tied to the same async call whose result is reported below.
            this.services.getLoginSettingsManagerAsync().testLdapServerSettings( ldapProps, AsyncCallbacks
                .chainedCallback( AsyncCallbacks.progressWindowCallback( this,
                                                                                                       "Testing Connection Settings..." ),
                                                                                        new AbstractAsyncCallback<LdapAuthenticationTestResult>() {
                                                                                            public void onSuccess(
                                                                                                                   LdapAuthenticationTestResult result )
                                                                                            {
                                                                                                // Only SUCCESS counts as passing; every other result
                                                                                                // value is shown as an error using its display name.
                                                                                                if( result == LdapAuthenticationTestResult.SUCCESS )
                                                                                                {
                                                                                                    JOptionPane
                                                                                                        .showMessageDialog( LdapAuthSettingsDialog.this,
                                                                                                                                                                        "Server connection and authentication successful",
                                                                                                                                                                        "LDAP Server Connection Test",
                                                                                                                                                                        JOptionPane.INFORMATION_MESSAGE );
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    // The result's own display name is the message, so
                                                                                                    // the user sees which stage of the connection test
                                                                                                    // failed.
                                                                                                    JOptionPane
                                                                                                        .showMessageDialog( LdapAuthSettingsDialog.this,
                                                                                                                                                                        result.getDisplayName(),
                                                                                                                                                                        "LDAP Server Connection Test",
                                                                                                                                                                        JOptionPane.ERROR_MESSAGE );
                                                                                                }
                                                                                            }

                                                                                            // Reached when the async call itself fails rather
                                                                                            // than returning a result; the throwable is logged
                                                                                            // and the user only sees a generic message.
                                                                                            public void onFailure(
                                                                                                                   Throwable t )
                                                                                            {
                                                                                                LOGGER.error( "unexpected error",
                                                                                                              t );
                                                                                                JOptionPane
                                                                                                    .showMessageDialog( LdapAuthSettingsDialog.this,
                                                                                                                                                                    "Internal error",
                                                                                                                                                                    "LDAP Server Connection Test",
                                                                                                                                                                    JOptionPane.ERROR_MESSAGE );
                                                                                            }
                                                                                        } ) );
        }
    }

    /**
     * OK flow: build properties from the trimmed form, decide whether to proceed (directly when
     * LDAP is disabled, otherwise after a synchronous connection test and, on failure, a user
     * prompt), then save and close only if saving succeeded.
     */
    private void okButtonActionPerformed( ActionEvent evt )
    {

        // A mutable holder is used because the anonymous runnables below can only capture
        // effectively final locals; it starts false, so any path that never sets it blocks the
        // save.
        final MutableSingleton<Boolean> proceed = new MutableSingleton<Boolean>( false );

        // Unlike the test action, the attribute names are trimmed here, so " cn " is saved as
        // "cn".
        final LdapAuthenticationProperties ldapProps =
            new LdapAuthenticationProperties(
                                              this.serverTextbox.getText(),
                                              this.portTextbox.getText(),
                                              this.sslCheckbox.isSelected(),
                                              baseDnList,
                                              this.ldapBindUserTextbox.getText(),
                                              new String( this.ldapBindPasswordTextbox.getPassword() ),
                                              new LdapAuthenticationFields( "(&(objectCategory=Person)(objectClass=user)(CN=*))",
                                                                                                        this.loginIdFieldTextbox
                                                                                                                                .getText()
                                                                                                                                .trim(),
                                                                                                        this.displayNameFieldTextbox
                                                                                                                                    .getText()
                                                                                                                                    .trim() ) );

        // With LDAP disabled the connection is not tested at all; the settings are saved as
        // entered.
        if( ldapActivateCheckbox.isSelected() == false )
        {
            proceed.set( true );
        }
        else
        {
            // connection settings testing
            UiUtils.runWithProgressWindow( new Runnable() {

                // Runs the blocking connection test inside the progress window so the user sees
                // progress while waiting for the server.
                public void run()
                {
                    // Uses the synchronous manager, unlike the Test button which uses the async
                    // one, because the save decision has to wait for the result.
                    final LdapAuthenticationTestResult result =
                        services.getLoginSettingsManager().testLdapServerSettings( ldapProps );
                    // SUCCESS lets the save go ahead without any prompt.
                    if( result == LdapAuthenticationTestResult.SUCCESS )
                    {
                        proceed.set( true );
                    }
                    else
                    {
                        try
                        {
                            // invokeAndWait puts the prompt on the event thread and blocks until
                            // it is answered, so proceed is set before this runnable returns.
                            SwingUtilities.invokeAndWait( new Runnable() {
                                public void run()
                                {
                                    // The order of the options matters: showOptionDialog returns
                                    // the index of the chosen option, and index 0, "Proceed
                                    // Anyway", equals YES_OPTION.
                                    Object[] possibleValues = { "Proceed Anyway", "Cancel" };
                                    String message =
                                        String.format( "%s\nDo you want to save the settings and proceed anyway? ",
                                                       result.getDisplayName() );
                                    int dialogResponse =
                                        JOptionPane.showOptionDialog( LdapAuthSettingsDialog.this, message,
                                                                                                                                "LDAP Connection Test Failed",
                                                                                                                                JOptionPane.DEFAULT_OPTION,
                                                                                                                                JOptionPane.ERROR_MESSAGE,
                                                                                                                                null,
                                                                                                                                possibleValues,
                                                                                                                                possibleValues[0] );
                                    // Trace: "Proceed Anyway" returns 0, which is YES_OPTION, so
                                    // proceed becomes true; "Cancel" returns 1 and closing the
                                    // prompt returns CLOSED_OPTION (-1), both leaving proceed
                                    // false.
                                    proceed.set( dialogResponse == JOptionPane.YES_OPTION );
                                }
                            } );
                        }
                        catch( InvocationTargetException | InterruptedException e )
                        {
                            // If the prompt cannot be shown or the wait is interrupted, proceed
                            // stays false, so nothing is saved and the dialog stays open.
                            LOGGER.error( "Error displaying dialog", e );
                        }
                    }
                }
            }, this, "Testing Connection Settings..." );
        }

        // saveSettings only runs when proceeding; the dialog closes only when the save returned
        // true, so a failed save keeps the user's edits on screen.
        if( proceed.get() && saveSettings( ldapProps ) )
        {
            setVisible( false );
            dispose();
        }
    }

    /**
     * Writes the enabled flag if it differs, then the LDAP properties, all inside a progress
     * window; returns true and resets the change baseline on success, or shows an error and
     * returns false if the progress window call throws.
     */
    private boolean saveSettings( final LdapAuthenticationProperties ldapProps )
    {
        // Read on the calling thread before the runnable starts, so the value saved is the
        // checkbox state at the moment OK was confirmed.
        final boolean ldapEnabled = ldapActivateCheckbox.isSelected();
        try
        {
            UiUtils.runWithProgressWindow( new Runnable() {

                public void run()
                {
                    // Skips the login settings round trip entirely when the cached flag already
                    // matches the checkbox.
                    if( loginSettings.isLdapAuthenticationEnabled() != ldapEnabled )
                    {
                        // This local shadows the field: the current settings are re-read from the
                        // manager so the write is based on the latest stored settings rather than
                        // the copy loaded when the dialog opened.
                        LoginSettings loginSettings = loginSettingsManager.getLoginSettings();
                        // Checked again on the fresh copy; if the stored flag already equals the
                        // requested one, no write is made, but the cache below is still refreshed.
                        if( loginSettings.isLdapAuthenticationEnabled() != ldapEnabled )
                        {
                            // The return value is kept, so the update is carried by the object
                            // that setLdapAuthenticationEnabled returns.
                            loginSettings = loginSettings.setLdapAuthenticationEnabled( ldapEnabled );
                            loginSettingsManager.setLoginSettings( loginSettings );
                        }
                        // Refreshes the cached field through the outer instance so isChanged
                        // compares against what is now stored.
                        LdapAuthSettingsDialog.this.loginSettings = loginSettings;
                    }
                    // Properties are written on every save, even when only the enabled flag
                    // changed; this happens after the flag update.
                    services.getLoginSettingsManager().setLdapAuthenticationProperties( ldapProps );
                }
            }, this, "Saving..." );
            // The saved properties become the new baseline, so with an unchanged form isChanged
            // now returns false.
            ldapAuthenticationProperties = ldapProps;
            // Disables OK right after saving because the form now matches the baseline.
            updateButtons();
            return true;
        }
        catch( Exception e )
        {
            // An exception from either write ends up here; the user sees a generic message and the
            // dialog stays open with the edits intact.
            LOGGER.error( "failed to save settings", e );
            JOptionPane.showMessageDialog( this, "Failed to save LDAP authentication settings", "Save Failed",
                                                                           JOptionPane.ERROR_MESSAGE );
            return false;
        }
    }

    /**
     * Discards all edits; nothing is written, because saving only happens from
     * okButtonActionPerformed.
     */
    private void cancelButtonActionPerformed( ActionEvent evt )
    {
        setVisible( false );
        dispose();
    }

    /**
     * Keeps the port consistent with the SSL choice, but only when the port still holds one of the
     * two default values. Trace: "389" with SSL checked becomes "636"; "636" with SSL unchecked
     * becomes "389"; a custom port such as "10389" is left as is.
     */
    private void selectSslTslActionPerformed( ActionEvent evt )
    {
        // The cast is sound only because this handler is registered solely on sslCheckbox.
        JCheckBox chkbox = (JCheckBox)evt.getSource();

        if( chkbox.isSelected() )
        {
            if( this.portTextbox.getText().equals( LDAP_PORT ) )
            {
                this.portTextbox.setText( LDAP_SSL_PORT );
            }
        }
        else if( this.portTextbox.getText().equals( LDAP_SSL_PORT ) )
        {
            this.portTextbox.setText( LDAP_PORT );
        }
        // Called explicitly because setText on the port has already fired the document listener,
        // but the checkbox state itself reaches the change check only through this call.
        updateButtons();
    }

    /**
     * True when any widget differs from the baseline in ldapAuthenticationProperties or
     * loginSettings. Text is compared untrimmed, so a trailing space in an attribute name counts
     * as a change even though OK would trim it.
     */
    private boolean isChanged()
    {
        // The user search string is copied from the baseline into the compared fields object, so
        // the fixed filter used when saving never shows up as a change by itself.
        return this.loginSettings.isLdapAuthenticationEnabled() != this.ldapActivateCheckbox.isSelected()

                || !Objects.equals( this.ldapAuthenticationProperties.getServerString(), this.serverTextbox.getText() )
                || !Objects.equals( this.ldapAuthenticationProperties.getPort(), this.portTextbox.getText() )
                || this.ldapAuthenticationProperties.isUseSSLorTSL() != this.sslCheckbox.isSelected()
                || !Objects.equals( this.ldapAuthenticationProperties.getBaseDNList(), this.baseDnList )

                || !Objects.equals( this.ldapAuthenticationProperties.getLdapUser(), this.ldapBindUserTextbox
                    .getText() )
                || !Objects
                    .equals(
                             this.ldapAuthenticationProperties.getLdapPassword(),
                             new String( this.ldapBindPasswordTextbox.getPassword() ) )

                || !Objects.equals( this.ldapAuthenticationProperties.getLdapFields(),
                                                                       new LdapAuthenticationFields( this.ldapAuthenticationProperties
                                                                                                                                          .getLdapFields()
                                                                                                                                          .getUserSearchString(),
                                                                                                     this.loginIdFieldTextbox
                                                                                                                             .getText(),
                                                                                                     this.displayNameFieldTextbox
                                                                                                                                 .getText() ) );
    }

    /**
     * Validates only what a connection needs: a port that parses to an integer above zero and a
     * server name with non-whitespace text. Trace: port "" throws NumberFormatException and
     * returns false, port "0" returns false, server "  " trims to empty and returns false.
     */
    private boolean isServerFieldsValid()
    {
        try
        {
            // Parsing the raw text rather than the formatted value means a field showing text not
            // yet committed by the formatter is still judged on what is displayed.
            final int port = Integer.parseInt( this.portTextbox.getText() );
            if( port <= 0 )
            {
                return false;
            }
        }
        catch( NumberFormatException nfe )
        {
            return false;
        }
        final String serverText = this.serverTextbox.getText();
        // The first isEmpty is covered by the trimmed check after it; together they require at
        // least one non-whitespace character.
        return !serverText.isEmpty() && !serverText.trim().isEmpty() && !this.portTextbox.getText().isEmpty();
    }

    /**
     * Decides between the two test paths: the bind DN must have non-whitespace text and the
     * password must be non-empty, with whitespace-only passwords accepted.
     */
    private boolean isServerUserFieldsValid()
    {
        final String userText = this.ldapBindUserTextbox.getText();
        final String passwordText = new String( this.ldapBindPasswordTextbox.getPassword() );

        return !userText.isEmpty() && !userText.trim().isEmpty() && !passwordText.isEmpty();

    }

    /**
     * Requirements for enabling OK: valid server and port, every base DN row filled in with
     * non-blank text, and both attribute names non-blank. The bind credentials are not required
     * here.
     */
    private boolean isFormValid()
    {
        // test server fields
        if( !isServerFieldsValid() )
        {
            return false;
        }

        // base DN's fields
        for( LdapBaseDn entry : baseDnList )
        {
            // A null entry is a row that was added or seeded but never typed into; it blocks OK
            // just like a blank base DN.
            if( entry == null || entry.getBaseDn().trim().isEmpty() )
            {
                return false;
            }
        }

        // test authentication fields
        if( this.loginIdFieldTextbox.getText().trim().isEmpty()
            || this.displayNameFieldTextbox.getText().trim().isEmpty() )
        {
            // Whitespace-only attribute names are rejected because OK would trim them to empty
            // strings.
            return false;
        }
        return true;
    }

    /**
     * Central button-state update reached from every listener and from showDialog; it dereferences
     * both actions, so it must not run before createButtonPanel.
     */
    private void updateButtons()
    {
        boolean valid = isFormValid();
        boolean changed = isChanged();

        // OK needs both a valid form and a difference from the baseline, so reopening and
        // confirming unchanged settings is not possible.
        this.okAction.setEnabled( changed && valid );
        // The Test button ignores change state and the base DN and attribute checks; a valid
        // server and port are enough to try a connection.
        this.testServerSettingsAction.setEnabled( isServerFieldsValid() );
    }

    /**
     * Returning null leaves the dialog without a banner area.
     */
    @Override
    public JComponent createBannerPanel()
    {
        return null;
    }

    /**
     * Lays out the connection, base DN and attribute mapping sections inside ldapSettingsPanel,
     * builds the base DN table, and attaches all listeners last so that the values loaded in init
     * never trigger updateButtons before the actions exist.
     */
    @Override
    public JComponent createContentPanel()
    {
        // Two columns of label and field pairs: server and port on the left, bind DN and password
        // with their help labels on the right, and the SSL checkbox in its own horizontal group.
        javax.swing.GroupLayout connectionSettingsLayout = new javax.swing.GroupLayout( this.connectionSettings );
        this.connectionSettings.setLayout( connectionSettingsLayout );
        connectionSettingsLayout
            .setHorizontalGroup( connectionSettingsLayout
                .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                .addGroup( connectionSettingsLayout
                                                                              .createSequentialGroup()
                                                                              .addGap( 85, 85, 85 )
                                                                              .addComponent( this.sslCheckbox )
                                                                              .addContainerGap( 204,
                                                                                                                         Short.MAX_VALUE ) )
                .addGroup( connectionSettingsLayout
                    .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                    .addGroup(
                               connectionSettingsLayout
                                   .createSequentialGroup()
                                   .addContainerGap()
                                   .addGroup(
                                              connectionSettingsLayout
                                                  .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                                                  .addComponent( this.serverLabel )
                                                  .addComponent( this.portLabel ) )
                                   .addGap( 18, 18, 18 )
                                   .addGroup(
                                              connectionSettingsLayout
                                                  .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING,
                                                                                                        false )
                                                  .addComponent( this.portTextbox,
                                                                                                  javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                  129, Short.MAX_VALUE )
                                                  .addComponent( this.serverTextbox,
                                                                                                  javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                  129,
                                                                                                  javax.swing.GroupLayout.PREFERRED_SIZE ) )
                                   .addGap( 30, 30, 30 )
                                   .addGroup(
                                              connectionSettingsLayout
                                                  .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                                                  .addComponent( this.ldapBindUserLabel )
                                                  .addComponent( this.ldapBindPasswordLabel ) )
                                   .addGap( 18, 18, 18 )
                                   .addGroup(
                                              connectionSettingsLayout
                                                  .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING,
                                                                                                        false )
                                                  .addComponent( this.ldapBindUserTextbox,
                                                                                                  javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                  209, Short.MAX_VALUE )
                                                  .addComponent( this.ldapBindUserHelpLabel )
                                                  .addComponent( this.ldapBindUserHelpLabel2 )
                                                  .addComponent( this.ldapBindPasswordTextbox,
                                                                                                  javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                  209,
                                                                                                  javax.swing.GroupLayout.PREFERRED_SIZE ) )
                                   .addContainerGap( 20, Short.MAX_VALUE ) ) ) );
        // The SSL checkbox is anchored to the bottom of the panel in a trailing group, while the
        // label and field rows flow from the top.
        connectionSettingsLayout
            .setVerticalGroup( connectionSettingsLayout
                .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                .addGroup( javax.swing.GroupLayout.Alignment.TRAILING,
                                                                          connectionSettingsLayout
                                                                              .createSequentialGroup()
                                                                              .addContainerGap( 70, Short.MAX_VALUE )
                                                                              .addComponent( this.sslCheckbox )
                                                                              .addContainerGap() )
                .addGroup( connectionSettingsLayout
                    .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                    .addGroup( connectionSettingsLayout
                        .createSequentialGroup()
                        .addGap( 9, 9, 9 )
                        .addGroup(
                                   connectionSettingsLayout
                                       .createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE )
                                       .addComponent( this.serverLabel ).addComponent( this.serverTextbox,
                                                                                                                       javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                       javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                       javax.swing.GroupLayout.PREFERRED_SIZE )
                                       .addComponent( this.ldapBindUserLabel ).addComponent( this.ldapBindUserTextbox,
                                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                                        javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                                        javax.swing.GroupLayout.PREFERRED_SIZE ) )
                    .addComponent( this.ldapBindUserHelpLabel ).addComponent( this.ldapBindUserHelpLabel2 )
                    .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED ).addGroup(
                                                                                                       connectionSettingsLayout
                                                                                                           .createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE )
                                                                                                           .addComponent( this.portLabel )
                                                                                                           .addComponent( this.portTextbox,
                                                                                                                          javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                          javax.swing.GroupLayout.PREFERRED_SIZE )
                                                                                                           .addComponent( this.ldapBindPasswordLabel )
                                                                                                           .addComponent( this.ldapBindPasswordTextbox,
                                                                                                                          javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                                          javax.swing.GroupLayout.PREFERRED_SIZE ) )
                    .addContainerGap( 40, Short.MAX_VALUE ) ) ) );

        // Border and labels are set here rather than in init, just before the panel is laid out.
        this.authMappingPanel.setBorder( javax.swing.BorderFactory.createTitledBorder( "Attribute Mappings" ) );

        this.loginIdFieldLabel.setText( "Username*:" );

        this.displayNameFieldLabel.setText( "Display Name*:" );

        // BorderLayout lets the table's scroll pane fill the whole titled panel.
        baseDnPanel = new JPanel();
        baseDnPanel.setLayout( new BorderLayout() );
        baseDnPanel.setBorder( BorderFactory.createTitledBorder( "Base DN's" ) );
        // The model reads baseDnList directly, so rows always reflect the list's current contents.
        baseDnTableModel = new BaseDnTableModel();
        final JTable baseDnTable = new JTable( baseDnTableModel );
        // Kept in a field and registered for LdapBaseDn, which is the column class the model
        // reports, so every row is edited by this instance.
        cellEditor = new BaseDnEntry();
        baseDnTable.setDefaultEditor( LdapBaseDn.class, cellEditor );
        // A separate instance for rendering: updateValue moves the row index on every paint, so
        // sharing one instance would make the editor's listeners write into whichever row was
        // painted last.
        baseDnTable.setDefaultRenderer( LdapBaseDn.class, new BaseDnEntry() );
        // Each row holds a full panel of text field, checkbox and buttons, so rows are taller than
        // a default table row, with different heights per platform.
        baseDnTable.setRowHeight( OsUtils.isWindowsOs() ? 40 : 60 );
        baseDnTable.setAutoResizeMode( JTable.AUTO_RESIZE_ALL_COLUMNS );

        // Removing the header hides the single, unnamed column title.
        baseDnTable.setTableHeader( null );

        baseDnScrollPane = new JScrollPane( baseDnTable );
        baseDnScrollPane.setBorder( BorderFactory.createEmptyBorder() );
        baseDnScrollPane.setColumnHeaderView( null );
        baseDnPanel.add( baseDnScrollPane, BorderLayout.CENTER );

        // Static hints placed under each mapping field; they are laid out only and hold no state.
        final JLabel loginIdFieldHelpLabel =
            new JLabel( "Commonly used fields: sAMAccountName, userPrincipalName, mail" );
        final JLabel displayNameFieldHelpLabel = new JLabel( "Commonly used fields: cn, displayName, name" );

        // A label column and a field column, with each hint label sitting under its field.
        javax.swing.GroupLayout authMappingPanelLayout = new javax.swing.GroupLayout( this.authMappingPanel );
        this.authMappingPanel.setLayout( authMappingPanelLayout );
        authMappingPanelLayout
            .setHorizontalGroup( authMappingPanelLayout
                .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                .addGroup(
                           authMappingPanelLayout
                               .createSequentialGroup()
                               .addContainerGap()
                               .addGroup(
                                          authMappingPanelLayout.createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                                              .addComponent( this.loginIdFieldLabel )
                                              .addComponent( this.displayNameFieldLabel ) )
                               .addGap( 18, 18, 18 )
                               .addGroup(
                                          authMappingPanelLayout
                                              .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                                              .addComponent( this.loginIdFieldTextbox,
                                                                                              javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                              200,
                                                                                              Short.MAX_VALUE )
                                              .addComponent( this.displayNameFieldTextbox,
                                                                                              javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                              200,
                                                                                              Short.MAX_VALUE )
                                              .addComponent( loginIdFieldHelpLabel )
                                              .addComponent( displayNameFieldHelpLabel ) )
                               .addContainerGap() ) );
        authMappingPanelLayout
            .setVerticalGroup( authMappingPanelLayout
                .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                .addGroup(
                           authMappingPanelLayout
                               .createSequentialGroup()
                               .addGroup(
                                          authMappingPanelLayout
                                              .createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE )
                                              .addComponent( this.loginIdFieldLabel )
                                              .addComponent( this.loginIdFieldTextbox,
                                                                                              javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                              javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                              javax.swing.GroupLayout.PREFERRED_SIZE ) )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED )
                               .addComponent( loginIdFieldHelpLabel )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED )
                               .addGroup(
                                          authMappingPanelLayout
                                              .createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE )
                                              .addComponent( this.displayNameFieldLabel )
                                              .addComponent( this.displayNameFieldTextbox,
                                                                                              javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                              javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                              javax.swing.GroupLayout.PREFERRED_SIZE ) )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED )
                               .addComponent( displayNameFieldHelpLabel ) ) );

        // Opens the certificate manager parented to this dialog; it does not change any field here
        // or call updateButtons.
        this.openCertMngrAction = new ActionBean().setName( "Certificate Manager" ).setActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                CertificateManager.showDialog( LdapAuthSettingsDialog.this, "Certificate Manager", services );
            }
        } );
        final JButton openCertManagerButton = new JButton( this.openCertMngrAction );

        // Stacks, top to bottom: the enable checkbox with the required-fields note, the
        // certificate manager button, connection settings, base DNs and attribute mappings, each
        // stretching to the panel width.
        javax.swing.GroupLayout ldapSettingsPanelLayout = new javax.swing.GroupLayout( this.ldapSettingsPanel );
        this.ldapSettingsPanel.setLayout( ldapSettingsPanelLayout );
        ldapSettingsPanelLayout
            .setHorizontalGroup( ldapSettingsPanelLayout
                .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                .addGroup(
                           ldapSettingsPanelLayout.createSequentialGroup().addContainerGap()
                               .addComponent( openCertManagerButton )
                           )
                .addGroup(
                           ldapSettingsPanelLayout
                               .createSequentialGroup()
                               .addContainerGap()
                               .addComponent( this.ldapActivateCheckbox )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED,
                                                                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                          Short.MAX_VALUE )
                               .addComponent( requiredFieldsLabel )
                               .addContainerGap() )
                .addGroup(
                           ldapSettingsPanelLayout
                               .createSequentialGroup()
                               .addContainerGap()
                               .addComponent( this.connectionSettings,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE )
                               .addContainerGap() )
                .addGroup(
                           ldapSettingsPanelLayout
                               .createSequentialGroup()
                               .addContainerGap()
                               .addComponent( baseDnPanel,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                                Short.MAX_VALUE )
                               .addContainerGap() )
                .addGroup(
                           ldapSettingsPanelLayout.createSequentialGroup()
                               .addContainerGap()
                               .addComponent( this.authMappingPanel,
                                                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                          javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                          Short.MAX_VALUE )
                               .addContainerGap() ) );
        // The trailing container gap takes the remaining vertical space so the sections stay
        // packed at the top.
        ldapSettingsPanelLayout
            .setVerticalGroup( ldapSettingsPanelLayout
                .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
                .addGroup(
                           ldapSettingsPanelLayout
                               .createSequentialGroup()
                               .addContainerGap()
                               .addGroup(
                                          ldapSettingsPanelLayout
                                              .createParallelGroup( javax.swing.GroupLayout.Alignment.BASELINE )
                                              .addComponent( this.ldapActivateCheckbox )
                                              .addComponent( requiredFieldsLabel ) )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED )
                               .addComponent( openCertManagerButton )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.UNRELATED )
                               .addComponent( this.connectionSettings,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED )
                               .addComponent( baseDnPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED )
                               .addComponent( this.authMappingPanel,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE,
                                                                                javax.swing.GroupLayout.DEFAULT_SIZE,
                                                                                javax.swing.GroupLayout.PREFERRED_SIZE )
                               .addPreferredGap( javax.swing.LayoutStyle.ComponentPlacement.RELATED )
                               .addContainerGap( javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE ) ) );

        // Wrapper panel whose layout places ldapSettingsPanel at full width and preferred height.
        final JPanel contentPanel = new JPanel();
        final GroupLayout layout = new GroupLayout( contentPanel );
        contentPanel.setLayout( layout );

        // Local scroll pane created around ldapSettingsPanel; the component returned from this
        // method is the new scroll pane built at the end around contentPanel.
        final JScrollPane jScrollPane = new JScrollPane( this.ldapSettingsPanel );

        // Horizontally the settings panel may grow with the dialog, while vertically it keeps its
        // preferred height.
        layout.setHorizontalGroup( layout
            .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
            .addComponent( this.ldapSettingsPanel,
                                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                                            Short.MAX_VALUE ) );
        layout.setVerticalGroup( layout
            .createParallelGroup( javax.swing.GroupLayout.Alignment.LEADING )
            .addComponent( this.ldapSettingsPanel,
                                                            javax.swing.GroupLayout.PREFERRED_SIZE,
                                                            javax.swing.GroupLayout.DEFAULT_SIZE,
                                                            javax.swing.GroupLayout.PREFERRED_SIZE ) );

        // Listeners are attached only after the fields were filled in init, so loading values does
        // not call updateButtons before the actions exist.
        this.serverTextbox.getDocument().addDocumentListener( this.documentListener );
        this.portTextbox.getDocument().addDocumentListener( this.documentListener );
        this.loginIdFieldTextbox.getDocument().addDocumentListener( this.documentListener );
        this.displayNameFieldTextbox.getDocument().addDocumentListener( this.documentListener );
        this.ldapBindUserTextbox.getDocument().addDocumentListener( this.documentListener );
        this.ldapBindPasswordTextbox.getDocument().addDocumentListener( this.documentListener );

        // The SSL checkbox gets its own handler because a toggle may rewrite the port before
        // re-checking the buttons.
        this.sslCheckbox.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent e )
            {
                selectSslTslActionPerformed( e );
            }
        } );

        // Toggling the enable checkbox changes isChanged and thus whether OK is enabled.
        this.ldapActivateCheckbox.addActionListener( this.actionListener );

        // The whole form sits in a scroll pane so it stays reachable when the dialog is smaller
        // than its preferred size.
        return new JScrollPane( contentPanel );
    }

    /**
     * Builds Test, OK and Cancel; the actions are stored in fields because updateButtons enables
     * and disables them.
     */
    @Override
    public ButtonPanel createButtonPanel()
    {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );

        // The Test action is assigned inside the add call; it is added without a placement
        // constraint, unlike OK and Cancel.
        panel.add( new JButton( testServerSettingsAction = new ActionBean()
            .setName( "Test Connection Settings" ).setActionListener( new ActionListener() {

                @Override
                public void actionPerformed( ActionEvent event )
                {
                    testServerSettingsButtonActionPerformed( event );
                }
            } ) ) );
        // OK is placed as the affirmative button of the panel and hands off to
        // okButtonActionPerformed.
        panel.add( new JButton( okAction = new ActionBean().setName( "OK" ).setActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent event )
            {
                okButtonActionPerformed( event );
            }
        } ) ), "AFFIRMATIVE" );
        // Kept only long enough to register it as the default cancel action below.
        final Action cancelAction;
        panel.add( new JButton( cancelAction = new ActionBean().setName( "Cancel" ).setActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                cancelButtonActionPerformed( e );
            }
        } ) ), "CANCEL" );
        // OK starts disabled; showDialog calls updateButtons afterwards, which recomputes it from
        // the form.
        this.okAction.setEnabled( false );

        // Registers OK and Cancel as the dialog's default and default-cancel actions, so the
        // default key bindings go through the same handlers as the buttons.
        setDefaultAction( this.okAction );
        setDefaultCancelAction( cancelAction );

        return panel;
    }

    /**
     * Table model backed directly by the outer baseDnList instead of DefaultTableModel's own data;
     * it has one column whose class is LdapBaseDn so the editor and renderer registered for that
     * class handle every cell.
     */
    private class BaseDnTableModel
        extends DefaultTableModel
    {
        public BaseDnTableModel()
        {
            super();
        }

        /**
         * Fixed at one column; every cell is one base DN row panel.
         */
        public int getColumnCount()
        {
            return 1;
        }

        public String getColumnName( int column )
        {
            return null;
        }

        /**
         * Returning LdapBaseDn is what routes cells to the BaseDnEntry editor and renderer
         * registered in createContentPanel.
         */
        public Class<?> getColumnClass( int columnIndex )
        {
            return LdapBaseDn.class;
        }

        /**
         * Row count follows baseDnList, so adding or removing entries plus a fire call is all the
         * table needs to refresh.
         */
        public int getRowCount()
        {
            return baseDnList.size();
        }

        /**
         * May return null for a row that was never typed into; BaseDnEntry renders null as an
         * empty field with subtree search checked.
         */
        public Object getValueAt( int row, int column )
        {
            return baseDnList.get( row );
        }

        /**
         * Every row is editable so a click places the live editor panel, with its buttons, on that
         * row.
         */
        public boolean isCellEditable( int row, int column )
        {
            return true;
        }

        /**
         * Deliberately empty: the editor's listeners already wrote each change into baseDnList, so
         * the value the table passes back when editing stops has nothing left to store.
         */
        public void setValueAt( Object aValue, int row, int column )
        {
            // noop
        }
    }

    /**
     * One panel per instance, used as both cell editor and cell renderer: updateValue loads a
     * row's entry into the shared widgets, and the listeners write every edit straight back into
     * baseDnList at the current row. The add, remove and move buttons change the list and refresh
     * the table.
     */
    private class BaseDnEntry
        extends AbstractCellEditor
        implements TableCellEditor, TableCellRenderer
    {
        private JTextField baseDnTextField;

        private JCheckBox subtreeSearchCheckbox;

        private JButton addButton;

        private JButton removeButton;

        private JButton downButton;

        private JButton upButton;

        private JPanel panel;

        /**
         * Index into baseDnList of the row currently loaded; -1 until the first updateValue, and
         * every listener and button writes or moves the entry at this index.
         */
        private int row = -1;

        /**
         * Each keystroke replaces the list entry at row with a fresh LdapBaseDn built from the
         * widgets, so the list is current even while editing is still active.
         */
        private DocumentListener documentListener = new DocumentListener() {

            @Override
            public void removeUpdate( DocumentEvent e )
            {
                baseDnList.set( row, getCellEditorValue() );
                updateButtons();
            }

            @Override
            public void insertUpdate( DocumentEvent e )
            {
                baseDnList.set( row, getCellEditorValue() );
                updateButtons();
            }

            @Override
            public void changedUpdate( DocumentEvent e )
            {
                baseDnList.set( row, getCellEditorValue() );
                updateButtons();
            }
        };

        /**
         * Same write-back for the subtree checkbox; the new entry carries the current text
         * together with the new checkbox state.
         */
        private ActionListener actionListener = new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                baseDnList.set( row, getCellEditorValue() );
                updateButtons();
            }
        };

        /**
         * Builds the row widgets and buttons once; the same widgets are refilled for every row by
         * updateValue.
         */
        public BaseDnEntry()
        {
            // text fields and check boxes
            baseDnTextField = new JTextField();
            // Sixty columns sets the preferred width, which drives how wide the packed dialog
            // becomes.
            baseDnTextField.setColumns( 60 );
            subtreeSearchCheckbox = new JCheckBox( "Subtree Search" );

            // buttons
            ImageIcon icon =
                SDFIconsFactory
                                .getImageIcon( "/com/melritix/lanet/commons/ui/images/class_add.png" );
            // Adds a blank row below the current one. Trace: with rows [A, B] and row 0 being
            // edited, the list becomes [A, null, B].
            addButton = new JButton( new ActionBean().setSmallIcon( icon ).setActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // Editing is stopped first so the table removes the editor before the rows
                    // shift; the value is already in the list because the listeners wrote it.
                    stopCellEditing();
                    // The new row is null, so isFormValid keeps OK disabled until a base DN is
                    // typed into it.
                    baseDnList.add( row + 1, null );
                    // A full data change is fired because every row after the insertion point now
                    // has a new index.
                    baseDnTableModel.fireTableDataChanged();
                    updateButtons();
                }
            } ) );
            // Limits the width to the icon plus a margin so the icon-only buttons stay small in
            // the row.
            addButton.setMaximumSize( new Dimension( icon.getIconWidth() + 18, addButton.getMaximumSize().height ) );

            icon =
                SDFIconsFactory
                                .getImageIcon( "/com/melritix/lanet/commons/ui/images/class_delete.png" );
            // Removes the current row; it is hidden while only one row exists, so the list cannot
            // be emptied through this button.
            removeButton = new JButton( new ActionBean().setSmallIcon( icon ).setActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    stopCellEditing();
                    // Removes by index, so row must still point at the row the button was shown
                    // on.
                    baseDnList.remove( row );
                    // Only the deleted row is announced; the table then reads the shorter list
                    // through getRowCount.
                    baseDnTableModel.fireTableRowsDeleted( row, row );
                    updateButtons();
                }
            } ) );
            removeButton.setMaximumSize( new Dimension( icon.getIconWidth() + 18, removeButton.getMaximumSize().height ) );

            icon =
                SDFIconsFactory
                                .getImageIcon( "/com/melritix/lanet/commons/ui/images/class_movedown.png" );
            // Moves the current row one place down; it is hidden on the last row, so row + 1 is
            // always a valid insert position.
            downButton = new JButton( new ActionBean().setSmallIcon( icon ).setActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    stopCellEditing();
                    // Trace: with [A, B, C] and row 0, removing gives [B, C] and inserting at 1
                    // gives [B, A, C].
                    final LdapBaseDn moved = baseDnList.remove( row );
                    baseDnList.add( row + 1, moved );
                    baseDnTableModel.fireTableDataChanged();
                    updateButtons();
                }
            } ) );
            downButton.setMaximumSize( new Dimension( icon.getIconWidth() + 18, downButton.getMaximumSize().height ) );

            icon =
                SDFIconsFactory
                                .getImageIcon( "/com/melritix/lanet/commons/ui/images/class_moveup.png" );
            upButton = new JButton( new ActionBean().setSmallIcon( icon ).setActionListener( new ActionListener() {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    stopCellEditing();
                    // This relies on upButton being hidden on row 0. The entry reinserted is the
                    // current list value, including anything typed since the last updateValue.
                    final LdapBaseDn moved = baseDnList.remove( row );
                    // Trace: with [A, B, C] and row 2, removing gives [A, B] and inserting at 1
                    // gives [A, C, B].
                    baseDnList.add( row - 1, moved );
                    baseDnTableModel.fireTableDataChanged();
                    updateButtons();
                }
            } ) );
            upButton.setMaximumSize( new Dimension( icon.getIconWidth() + 18, upButton.getMaximumSize().height ) );

            // Listeners are attached once here and then detached and reattached around each refill
            // in updateValue.
            baseDnTextField.getDocument().addDocumentListener( documentListener );
            subtreeSearchCheckbox.addActionListener( actionListener );

            // create panel
            panel = new JPanel();
            // MigLayout puts the label, growing text field, checkbox and the four buttons on one
            // line, using gaps to separate the groups.
            panel.setLayout( new MigLayout() );

            panel.add( new JLabel( "Base DN*:" ) );
            panel.add( baseDnTextField, "grow" );
            panel.add( subtreeSearchCheckbox, "gap unrelated" );

            panel.add( addButton, "gap unrelated" );
            panel.add( removeButton );
            panel.add( upButton, "gap unrelated" );
            panel.add( downButton );
        }

        /**
         * Loads one row's entry into the shared widgets and records its index. Listeners are
         * detached first because setText and setSelected fire events, and left attached they would
         * write this row back into the list, turning a null row into an empty entry and calling
         * updateButtons while merely painting.
         */
        private void updateValue( LdapBaseDn baseDn, int row )
        {
            this.row = row;

            // clear listeners and update view
            baseDnTextField.getDocument().removeDocumentListener( documentListener );
            subtreeSearchCheckbox.removeActionListener( actionListener );

            // Button visibility depends on position and size: remove needs more than one row, up
            // is hidden on the first row, down on the last. With three rows, row 0 shows remove
            // and down, row 1 all four, row 2 remove and up.
            removeButton.setVisible( baseDnList.size() > 1 );
            upButton.setVisible( row != 0 );
            downButton.setVisible( row < baseDnList.size() - 1 );

            // A null row is shown as empty text with subtree search checked, so typing into it
            // stores an entry with subtree search on.
            if( baseDn == null )
            {
                baseDnTextField.setText( null );
                subtreeSearchCheckbox.setSelected( true );
            }
            else
            {
                baseDnTextField.setText( baseDn.getBaseDn() );
                subtreeSearchCheckbox.setSelected( baseDn.isSubtreeSearch() );
            }

            // restore listeners
            baseDnTextField.getDocument().addDocumentListener( documentListener );

            subtreeSearchCheckbox.addActionListener( actionListener );
        }

        /**
         * Builds a new LdapBaseDn from the widgets on each call; the listeners store this result
         * in baseDnList.
         */
        public LdapBaseDn getCellEditorValue()
        {
            return new LdapBaseDn( baseDnTextField.getText(), subtreeSearchCheckbox.isSelected() );
        }

        /**
         * Loads the clicked row into the editor panel; the returned panel carries the live
         * listeners for that row.
         */
        public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row,
                                                      int column )
        {
            updateValue( (LdapBaseDn)value, row );

            return panel;
        }

        /**
         * Renders with the same update path as editing; because this is a separate instance,
         * painting other rows moves only the renderer's own row index.
         */
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
        {
            updateValue( (LdapBaseDn)value, row );

            return panel;
        }

    }

}
