/*
 * Presents a combo for the title bar security label and a scrollable form of password policy,
 * password restriction and login rows, and writes edits back through the login and session
 * settings managers. The form is filled once from values loaded behind a progress window, and each
 * row is a ParameterPanel stored in parameterMap under a string key. Every checkbox click or
 * committed value in a row reaches the shared ModelUpdater, which calls updateProperties to
 * re-check the form, toggle Apply and rebuild the pending settings. On apply, updateOptions stores
 * the level preference, sends each settings group that differs from its loaded copy, and makes the
 * rows' current contents their new baseline. Durations are shown in days, hours or minutes but
 * carried in milliseconds through each row's unit factor.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.validator.RangeValidator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.SecurityLevel;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.commons.ui.Formatters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Options page for the title bar security level and the authentication settings.
 */
public class SecurityOptionsPage extends AbstractOptionsPage
{
    /**
     * Keys for parameterMap and each row's parameterName. The builders look rows up by these keys
     * and cast them to a fixed panel type, so a key must always be registered with the panel class
     * its reader expects.
     */
    private static final String PASSWORD_EXPIRES = "PasswordExpires";
    private static final String PASSWORD_CHANGE = "PasswordChange";
    private static final String PREV_PASSWORDS = "PrevPasswords";
    private static final String MIN_CHARS = "MinCharacters";
    private static final String MIN_UPCASE = "UpperCase";
    private static final String MIN_LOWCASE = "LowerCase";
    private static final String MIN_NUMERIC = "Numeric";
    private static final String MIN_NONALPHA = "NonAlphaNumeric";
    private static final String TIMEOUT = "Timeout";
    private static final String ALLOWED_ATMPS = "AllowedAttempts";
    private static final String FAILURE_PER = "FailedAlertPeriod";
    private static final String LOGIN_RESULTS = "LoginResults";
    private static final String LOGIN_BANNER = "LoginBanner";
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds SecurityLevel constants. Its selection is compared against the level stored under the
     * "secirutyLevel" preference.
     */
    private JComboBox levelCombo = new JComboBox();
    /**
     * Filled in buildAuthenticationOptionsPanel with one row per key. A later put under the same
     * key would replace the earlier row.
     */
    private Map<String, ParameterPanel> parameterMap = new HashMap<>();
    /**
     * Set by the combo listener. shouldUpdate counts it as a change alongside the rows.
     */
    private boolean titleBarChanged = false;
    private Window parent;

    /**
     * The current* fields hold what was loaded or last sent, and the new* fields hold what the
     * form currently shows. updateOptions sends a group only when both are non-null and differ by
     * equals.
     */
    private com.melritix.lanet.commons.core.user.LoginSettings newLoginSettings;
    private com.melritix.lanet.commons.core.user.LoginSettings currentLoginSettings;
    private PasswordConstraints newPasswordConstraints;
    private PasswordConstraints currentPasswordConstraints;
    private Long currentGlobalSessionTimeoutInterval;
    private Long newGlobalSessionTimeoutInterval;
    private Integer currentMaxStoredPreviousPasswords;
    private Integer newMaxStoredPreviousPasswords;
    /**
     * Both flags are cleared and recomputed from every row on each shouldUpdate call, so they
     * never carry over from an earlier pass.
     */
    private boolean hasChange = false;
    private boolean formError = false;
    /**
     * Stays false while rows are being created, and stays false for good if loading fails. This
     * keeps updateProperties from looking up keys that are not yet in parameterMap, where get
     * would return null.
     */
    private boolean loginOptionsFormBuilt = false;
    private final ClientServices clientServices;
    private final ClientPreferences clientPreferences;
    private final LoginSettingsManager loginSettingsManager;
    private final SessionSettingsManager sessionSettingsManager;
    private final boolean haveAccessToConfigureLoginSettings;
    /**
     * One instance is shared by all rows: each checkbox registers it as an action listener and
     * each value field registers it for "value" changes.
     */
    private ModelUpdater updater = new ModelUpdater();
    private MultiplePageDialog editor;

    /**
     * services must not be null, because all three managers and the preferences are taken from it
     * here. The other arguments are stored as given. editor owns the progress windows used on
     * apply, and parent owns the one used while loading.
     */
    public SecurityOptionsPage(final Window parent, final ClientServices services, final MultiplePageDialog editor, final boolean haveAccessToConfigureLoginSettings)
    {
        super(OptionDialogPages.SECURITY.toString(), SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/options_security.png"));

        if (services == null)
        {
            throw new IllegalArgumentException("services is null");
        }

        this.clientServices = services;
        this.clientPreferences = services.getClientPreferences();
        this.loginSettingsManager = services.getLoginSettingsManager();
        this.sessionSettingsManager = services.getSessionSettingsManager();

        this.haveAccessToConfigureLoginSettings = haveAccessToConfigureLoginSettings;
        this.editor = editor;
        this.parent = parent;
    }

    /**
     * Builds the label section first and then the authentication section. The second step blocks
     * on loading the current settings before its rows exist.
     */
    @Override
    protected JComponent createContentPane()
    {
        final JPanel securityBorderPanel = new JPanel();
        securityBorderPanel.setBorder(new TitledBorder(new LineBorder(Color.lightGray), "Title Bar Security Label"));
        securityBorderPanel.setLayout(new MigLayout("inset 10", "[grow]", ""));

        final JPanel panel = new JPanel();
        panel.setLayout(new MigLayout("inset 10", "[grow]", ""));

        MultilineLabel descriptionLabel = new MultilineLabel();
        descriptionLabel.append("Select the security level to be displayed in the Application Title.\n");
        descriptionLabel.append("Click on Apply to set the level.");
        descriptionLabel.setSize(new Dimension(100, 40));

        levelCombo.addItem(SecurityLevel.None);
        levelCombo.addItem(SecurityLevel.Unclassified);
        levelCombo.addItem(SecurityLevel.Classified);
        levelCombo.addItem(SecurityLevel.Secret);
        levelCombo.addItem(SecurityLevel.TopSecret);
        levelCombo.setSize(new Dimension(40, 20));
        // The stored level name selects the starting item. The same preference is read again on
        // every combo change and on a refused apply.
        String securityLevelName = clientPreferences.getGeneralStringPreference("secirutyLevel");
        levelCombo.setSelectedItem(SecurityLevel.getEnumForName(securityLevelName));

        levelCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Re-reading the preference, rather than caching it, means that after an apply the
                // comparison is against the level just stored.
                String securityLevelName = clientPreferences.getGeneralStringPreference("secirutyLevel");
                SecurityLevel currentSecurityLevel = SecurityLevel.getEnumForName(securityLevelName);
                JComboBox combo = (JComboBox) e.getSource();
                // Enum constants are singletons, so comparing references is enough. Picking the
                // stored level again clears the flag.
                titleBarChanged = currentSecurityLevel != (SecurityLevel) combo.getSelectedItem();
                // Apply is enabled only when something changed, no row is invalid, and the page
                // was opened with configuration access.
                if (shouldUpdate() && haveAccessToConfigureLoginSettings)
                {
                    enableApplyButton();
                }
                else
                {
                    disableApplyButton();
                }
            }
        });

        securityBorderPanel.add(descriptionLabel, "growx, wrap");
        securityBorderPanel.add(levelCombo, "wrap");

        panel.add(securityBorderPanel, "growx, wrap");
        panel.add(buildAuthenticationOptionsPanel(), "growx, wrap");

        return panel;
    }

    /**
     * Has side effects as well as a result. Each optional row's text field, and the banner button,
     * is enabled or disabled to follow its checkbox before the row is checked. The method returns
     * true only if the title bar or any row changed and no row is invalid. For example, if the
     * required timeout field is emptied, formError becomes true and the result is false even when
     * the combo changed.
     */
    private boolean shouldUpdate()
    {
        hasChange = false;
        formError = false;
        for (ParameterPanel panel : parameterMap.values())
        {
            if (panel instanceof ValueParameterPanel)
            {
                // Required rows have a hidden checkbox, so their field is never disabled here.
                if (!((ValueParameterPanel) (panel)).requiredParameter)
                {
                    ((ValueParameterPanel) (panel)).panelText.setEnabled(panel.enableCheckBox.isSelected());
                }
            }
            else if (panel instanceof ButtonParameterPanel)
            {
                ((ButtonParameterPanel) (panel)).panelButton.setEnabled(panel.enableCheckBox.isSelected());
            }


            // The loop does not stop early at the first change, because every row still needs its
            // enablement synced.
            if (panel.hasChange())
            {
                hasChange = true;
            }

            // Validity is checked after the field's enablement is set in the same pass, so an
            // unchecked optional row with empty text does not count as an error.
            if (!panel.isFieldValid())
            {
                formError = true;
            }
        }

        return (titleBarChanged || hasChange) && !formError;
    }

    /**
     * Runs on every row event once the form is built. It toggles Apply, then rebuilds all four
     * pending values from the rows, so the new* fields always mirror the form, even while Apply is
     * disabled.
     */
    private void updateProperties()
    {
        if (this.loginOptionsFormBuilt)
        {
            if (shouldUpdate() && haveAccessToConfigureLoginSettings)
            {
                enableApplyButton();
            }
            else
            {
                disableApplyButton();
            }

            newLoginSettings = buildNewLoginSettings();
            newPasswordConstraints = buildNewPasswordConstraints();
            // getValue already multiplies by the row unit. For example, 15 minutes gives 900000
            // ms.
            newGlobalSessionTimeoutInterval = ((ValueParameterPanel) (parameterMap.get(TIMEOUT))).getValue();
            // The previous-passwords row keeps unit 1, so its value is the plain count.
            newMaxStoredPreviousPasswords = (int) ((ValueParameterPanel) (parameterMap.get(PREV_PASSWORDS))).getValue();
        }
    }

    /**
     * Re-runs shouldUpdate so nothing is sent unless a change exists and every row is valid.
     * Without MANAGE_OTHER_USER_ACCOUNTS, only the combo is put back to the stored level. Row
     * edits are left as they are and nothing is stored.
     */
    @Override
    protected void updateOptions()
    {
        if (shouldUpdate())
        {
            if (clientServices.getClientActions().requireCapabilities(null, Capability.MANAGE_OTHER_USER_ACCOUNTS))
            {
                final SecurityLevel levelOfSecurity = (SecurityLevel) levelCombo.getSelectedItem();
                // Stores the enum name, which getEnumForName reads back when the page is rebuilt.
                clientPreferences.putGeneralStringPreference("secirutyLevel", levelOfSecurity.name());

                // newLoginSettings stays null if the form was never built or loading failed. In
                // that case this group, like the three below, is skipped.
                if ((newLoginSettings != null) && (currentLoginSettings != null) && !newLoginSettings.equals(currentLoginSettings))
                {
                    // Runs behind a progress window owned by editor. The current copy is replaced
                    // only after this call returns, so the next apply compares against what was
                    // just sent.
                    UiUtils.runWithProgressWindow(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loginSettingsManager.setLoginSettings(newLoginSettings);
                        }
                    }, editor, "Setting login...");

                    currentLoginSettings = newLoginSettings;
                }

                if ((newPasswordConstraints != null) && (currentPasswordConstraints != null) && !newPasswordConstraints.equals(currentPasswordConstraints))
                {
                    UiUtils.runWithProgressWindow(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loginSettingsManager.setPasswordConstraints(newPasswordConstraints);
                        }
                    }, editor, "Setting password...");

                    currentPasswordConstraints = newPasswordConstraints;
                }

                if ((newGlobalSessionTimeoutInterval != null) && (currentGlobalSessionTimeoutInterval != null) && !newGlobalSessionTimeoutInterval
                        .equals(currentGlobalSessionTimeoutInterval))
                {
                    UiUtils.runWithProgressWindow(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            sessionSettingsManager.setGlobalSessionTimeoutInterval(newGlobalSessionTimeoutInterval);
                        }
                    }, editor, "Setting timeout...");

                    currentGlobalSessionTimeoutInterval = newGlobalSessionTimeoutInterval;
                }

                if ((newMaxStoredPreviousPasswords != null) && (currentMaxStoredPreviousPasswords != null) && !newMaxStoredPreviousPasswords
                        .equals(currentMaxStoredPreviousPasswords))
                {
                    UiUtils.runWithProgressWindow(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loginSettingsManager.setMaxStoredPreviousPasswords(newMaxStoredPreviousPasswords);
                        }
                    }, editor, "Setting password...");

                    currentMaxStoredPreviousPasswords = newMaxStoredPreviousPasswords;
                }

                // Makes every row's present contents its baseline, so hasChange reports false
                // until the next edit.
                for (ParameterPanel panel : parameterMap.values())
                {
                    panel.resetOriginal();
                }
            }
            else
            {
                String securityLevelName = clientPreferences.getGeneralStringPreference("secirutyLevel");
                levelCombo.setSelectedItem(SecurityLevel.getEnumForName(securityLevelName));
            }
        }
    }

    /**
     * Reads five rows in screen order but passes them in the constructor order upper, lower,
     * numeric, special, then minimum length. An unchecked optional row reads as 0; for example,
     * unticking the uppercase row yields a requirement of 0.
     */
    private PasswordConstraints buildNewPasswordConstraints()
    {
        int requiredUpperCase = (int) ((ValueParameterPanel) parameterMap.get(MIN_UPCASE)).getValue();
        int requiredLowerCase = (int) ((ValueParameterPanel) parameterMap.get(MIN_LOWCASE)).getValue();
        int requiredNumeric = (int) ((ValueParameterPanel) parameterMap.get(MIN_NUMERIC)).getValue();
        int requiredNonAlphaNumeric = (int) ((ValueParameterPanel) parameterMap.get(MIN_NONALPHA)).getValue();
        int requiredMinimumLength = (int) ((ValueParameterPanel) parameterMap.get(MIN_CHARS)).getValue();
        return new PasswordConstraints(requiredUpperCase, requiredLowerCase, requiredNumeric, requiredNonAlphaNumeric, requiredMinimumLength);
    }

    /**
     * Periods come back in milliseconds from the day- and hour-unit rows. The two booleans are the
     * checkbox states of the results and banner rows. No row edits the LDAP flag, so it is copied
     * from currentLoginSettings, which must already be loaded.
     */
    private com.melritix.lanet.commons.core.user.LoginSettings buildNewLoginSettings()
    {
        int allowedNumberOfLoginAttempts = (int) ((ValueParameterPanel) parameterMap.get(ALLOWED_ATMPS)).getValue();
        long failedPasswordRestrictionPeriod = (((ValueParameterPanel) parameterMap.get(FAILURE_PER))).getValue();
        long passwordChangeRestrictionPeriod = (((ValueParameterPanel) parameterMap.get(PASSWORD_CHANGE))).getValue();
        long passwordLifetime = (((ValueParameterPanel) parameterMap.get(PASSWORD_EXPIRES))).getValue();
        boolean showLoginResults = (((BooleanParameterPanel) parameterMap.get(LOGIN_RESULTS))).isParameterEnabled();
        boolean showLoginBanner = (((ButtonParameterPanel) parameterMap.get(LOGIN_BANNER))).isParameterEnabled();
        boolean ldapEnabled = currentLoginSettings.isLdapAuthenticationEnabled();

        return new LoginSettings(allowedNumberOfLoginAttempts, failedPasswordRestrictionPeriod, passwordChangeRestrictionPeriod, passwordLifetime,
                showLoginResults, showLoginBanner, ldapEnabled);
    }

    /**
     * Loads the four stored values behind a progress window owned by parent, then builds three
     * titled groups of rows and wraps them in a scroll pane. If loading throws, the error is
     * logged and an empty panel is returned. In that case loginOptionsFormBuilt stays false and no
     * rows are registered.
     */
    private JComponent buildAuthenticationOptionsPanel()
    {
        loginOptionsFormBuilt = false;

        AuthenticationsPanelModel authenticationPanelModel = null;
        try
        {
            authenticationPanelModel = UiUtils.runWithProgressWindow(new Callable<AuthenticationsPanelModel>()
            {
                @Override
                public AuthenticationsPanelModel call()
                {
                    // Bundles the four values so that all of them arrive as the single result of
                    // the Callable.
                    AuthenticationsPanelModel model = new AuthenticationsPanelModel();
                    model.currentLoginSettings = loginSettingsManager.getLoginSettings();
                    model.currentPasswordConstraints = loginSettingsManager.getPasswordConstraints();
                    model.maxStoredPreviousPasswords = loginSettingsManager.getMaxStoredPreviousPasswords();
                    model.globalSessionTimeoutInterval = sessionSettingsManager.getGlobalSessionTimeoutInterval();
                    return model;
                }
            }, parent, "Loading settings...");
        }
        catch (Exception e1)
        {
            LOGGER.error("unable to construct panel", e1);
            return new JPanel();
        }

        // These loaded values become the baseline that updateOptions compares its pending values
        // against.
        currentLoginSettings = authenticationPanelModel.currentLoginSettings;
        currentPasswordConstraints = authenticationPanelModel.currentPasswordConstraints;
        currentGlobalSessionTimeoutInterval = authenticationPanelModel.globalSessionTimeoutInterval;
        currentMaxStoredPreviousPasswords = authenticationPanelModel.maxStoredPreviousPasswords;

        JPanel authenticationOptionsPanel = new JPanel();
        authenticationOptionsPanel.setLayout(new MigLayout("inset 10", "[grow]", ""));
        authenticationOptionsPanel.add(new JLabel("Required properties are indicated with an '*'"), "growx, wrap");

        JPanel passwordPolicyPanel = new JPanel();
        passwordPolicyPanel.setBorder(new TitledBorder(new LineBorder(Color.lightGray), "Password Policy"));
        passwordPolicyPanel.setLayout(new GridLayout(0, 1));
        // The constructor's last argument is only a placeholder value, because setValue just below
        // overwrites it with the stored setting. The validator limits the field to 1 to 9999 days.
        ValueParameterPanel paramPanel = new ValueParameterPanel(PASSWORD_EXPIRES, "Password expires after", "days    ", false,
                (new RangeValidator<Long>(1L, 9999L, false)), 60);
        // one day in milliseconds
        paramPanel.setUnits(86400000);
        // The stored lifetime in milliseconds is divided by the unit. For example, 5184000000 /
        // 86400000 shows 60 days. A stored value of 0 or less leaves the optional checkbox
        // unticked.
        paramPanel.setValue(currentLoginSettings.getPasswordLifetime());
        passwordPolicyPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(PASSWORD_CHANGE, "Allow password change once in", "day(s)  ", false,
                (new RangeValidator<Long>(1L, 9999L, false)), 1);
        paramPanel.setUnits(86400000);
        paramPanel.setValue(currentLoginSettings.getPasswordChangeRestrictionPeriod());
        passwordPolicyPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(PREV_PASSWORDS, "Number of previous passwords to save", "previous", false,
                (new RangeValidator<Long>(1L, 50L, false)), 3);
        // Uses unit 1, so the stored count is shown as is, widened from int to long.
        paramPanel.setValue(currentMaxStoredPreviousPasswords);
        passwordPolicyPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        authenticationOptionsPanel.add(passwordPolicyPanel, "growx, wrap");

        JPanel passwordRestrictionPanel = new JPanel();
        passwordRestrictionPanel.setBorder(new TitledBorder(new LineBorder(Color.lightGray), "Password Restriction"));
        passwordRestrictionPanel.setLayout(new GridLayout(0, 1));
        // Required rows show a star instead of a checkbox, and setValue always enables them.
        paramPanel = new ValueParameterPanel(MIN_CHARS, "Minimum characters required", "chars.   ", true,
                (new RangeValidator<Long>(1L, 10L, false)), 5);
        paramPanel.setValue(currentPasswordConstraints.getRequiredMinimumLength());
        passwordRestrictionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(MIN_UPCASE, "Number of uppercase characters required", "chars.   ", false,
                (new RangeValidator<Long>(1L, 10L, false)), 1);
        paramPanel.setValue(currentPasswordConstraints.getRequiredUpperCase());
        passwordRestrictionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(MIN_LOWCASE, "Number of lowercase characters required", "chars.   ", false,
                (new RangeValidator<Long>(1L, 10L, false)), 1);
        paramPanel.setValue(currentPasswordConstraints.getRequiredLowerCase());
        passwordRestrictionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(MIN_NUMERIC, "Number of numeric characters required", "chars.   ", false,
                (new RangeValidator<Long>(1L, 10L, false)), 1);
        paramPanel.setValue(currentPasswordConstraints.getRequiredNumeric());
        passwordRestrictionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(MIN_NONALPHA, "Number of special characters required\nSpecial chars: `~!@#$%^&*( ) - =_+[ ]{ }\\|;':\", ./< >?<space>", "chars.   ", false, (
                new RangeValidator<Long>(1L, 10L, false)), 1);
        paramPanel.setValue(currentPasswordConstraints.getRequiredNonAlphaNumeric());
        passwordRestrictionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        authenticationOptionsPanel.add(passwordRestrictionPanel, "growx, wrap");

        JPanel loginOptionPanel = new JPanel();
        loginOptionPanel.setBorder(new TitledBorder(new LineBorder(Color.lightGray), "Login Options"));
        loginOptionPanel.setLayout(new GridLayout(0, 1));
        paramPanel = new ValueParameterPanel(TIMEOUT, "Default session timeout", "minutes", true, (new RangeValidator<Long>(1L, 9999L, false)),
                15);
        // one minute in milliseconds
        paramPanel.setUnits(60000);
        // The stored interval is shown in minutes. For example, 900000 / 60000 gives 15.
        paramPanel.setValue(currentGlobalSessionTimeoutInterval);
        loginOptionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(ALLOWED_ATMPS, "Number of failed consecutive login attempts", "attempts", true, (
                new RangeValidator<Long>(1L, 9999L, false)), 100);
        paramPanel.setValue(currentLoginSettings.getAllowedNumberOfLoginAttempts());
        loginOptionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        paramPanel = new ValueParameterPanel(FAILURE_PER, "Lock user if number of failed attempts occur in ", "hour(s) ", false, (
                new RangeValidator<Long>(1L, 9999L, false)), 1);
        // one hour in milliseconds
        paramPanel.setUnits(3600000);
        // A stored 7200000 ms shows as 2 hours. Integer division truncates, so 5400000 ms would
        // also show as 1 hour.
        paramPanel.setValue(currentLoginSettings.getFailedPasswordRestrictionPeriod());
        loginOptionPanel.add(paramPanel);
        parameterMap.put(paramPanel.parameterName, paramPanel);

        // Has only the checkbox and no value component. The tick itself is the setting.
        BooleanParameterPanel boolParamPanel = new BooleanParameterPanel(LOGIN_RESULTS, "Show recent login results", "", false, false);
        // setEnableProperty does not update this panel's baseline, so the stored value is made the
        // baseline here.
        boolParamPanel.setEnableProperty(currentLoginSettings.isShowLoginResults());
        boolParamPanel.resetOriginal();
        loginOptionPanel.add(boolParamPanel);
        parameterMap.put(boolParamPanel.parameterName, boolParamPanel);

        ButtonParameterPanel btnParamPanel = new ButtonParameterPanel(LOGIN_BANNER, "Show login banner", false, "Edit", false);
        // Each click opens a freshly built banner editor, packed and centred. Banner text is
        // edited there, not through this page's apply.
        btnParamPanel.addButtonListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                LoginBannerEditor bannerEditor = new LoginBannerEditor(editor, "Edit Login Banner", clientServices, haveAccessToConfigureLoginSettings);
                bannerEditor.pack();
                UiUtils.centerWindow(bannerEditor);
                bannerEditor.setVisible(true);
            }
        });
        // As with the results row, setEnableProperty here leaves the baseline alone, so
        // resetOriginal is needed. Without it, a stored true would read as a pending change.
        btnParamPanel.setEnableProperty(currentLoginSettings.isShowLoginBanner());
        btnParamPanel.resetOriginal();
        loginOptionPanel.add(btnParamPanel);
        parameterMap.put(btnParamPanel.parameterName, btnParamPanel);
        authenticationOptionsPanel.add(loginOptionPanel, "growx, wrap");
        authenticationOptionsPanel.add(new JLabel("Required properties are indicated with an '*'"), "growx, wrap");


        JScrollPane authScrollPane = new JScrollPane(authenticationOptionsPanel);
        // Scrolls 16 pixels per arrow step instead of the default, so the long form moves at a
        // usable pace.
        authScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        authScrollPane.setBorder(new TitledBorder(new LineBorder(Color.LIGHT_GRAY), "Authentication Options"));

        // Set only after every key is in parameterMap. From here on, row events rebuild the
        // pending settings.
        loginOptionsFormBuilt = true;
        return authScrollPane;
    }

    /**
     * A value holder filled on the loading call and read once when the form is built.
     */
    private class AuthenticationsPanelModel
    {
        private LoginSettings currentLoginSettings;
        private PasswordConstraints currentPasswordConstraints;
        private int maxStoredPreviousPasswords;
        private long globalSessionTimeoutInterval;
    }

    /**
     * One form row. Column 0 holds either a checkbox for optional rows or a star for required
     * ones, with the description in the same cell. Subclasses add a value component in column 1
     * through setValueComponent. Checkbox clicks go to the shared updater.
     */
    private abstract class ParameterPanel extends JPanel
    {
        protected String parameterName;
        protected JCheckBox enableCheckBox = new JCheckBox();
        private GridBagConstraints gbc = new GridBagConstraints();
        protected MultilineLabel parameterDescription = new MultilineLabel();
        protected boolean requiredParameter = false;

        public ParameterPanel(final String parameterName, final String description, final boolean requiredParameter)
        {
            this.setLayout(new GridBagLayout());
            this.parameterName = parameterName;
            this.requiredParameter = requiredParameter;
            parameterDescription.setText(description);
            parameterDescription.setColumns(36);
            enableCheckBox.setVisible(!requiredParameter);
            // Optional rows start ticked. setValue or setEnableProperty then sets the stored
            // state.
            enableCheckBox.setSelected(true); // all parameters start with enabled checkbox
            enableCheckBox.addActionListener(updater);

            gbc.anchor = GridBagConstraints.LINE_START;

            // The marker and the description share cell 0,0. The 25-pixel left inset on the
            // description keeps it from overlapping the checkbox or star.
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.weightx = 0.2;
            gbc.fill = GridBagConstraints.NONE;

            if (!requiredParameter)
            {
                this.add(enableCheckBox, gbc);
            }
            else
            {
                // The 5-pixel inset lines the star up near where a checkbox would sit.
                gbc.insets = new Insets(0, 5, 0, 0);
                this.add(new JLabel("*"), gbc);
            }

            gbc.insets = new Insets(0, 25, 0, 0);
            gbc.weightx = 0.4;
            gbc.gridx = 0;
            gbc.gridy = 0;
            this.add(parameterDescription, gbc);
        }

        protected boolean isParameterEnabled()
        {
            return enableCheckBox.isSelected();
        }

        protected abstract void setEnableProperty(boolean isEnabled);

        protected abstract boolean hasChange();

        protected abstract boolean isFieldValid();

        protected abstract void resetOriginal();

        /**
         * Puts the component, followed by its unit label, in a nested panel in column 1. The gbc
         * fields are reset here because the constructor left them set for the description.
         */
        protected void setValueComponent(JComponent component, String unitLabel)
        {
            gbc.gridy = 0;
            gbc.gridx = 1;
            gbc.weightx = 0.4;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.anchor = GridBagConstraints.LINE_START;
            gbc.fill = GridBagConstraints.NONE;

            JPanel componentPanel = new JPanel();
            componentPanel.setLayout(new MigLayout("inset 10", "", ""));
            componentPanel.add(component);
            // An empty unit gets an empty label, so either way the nested panel holds the
            // component plus one label.
            if (!unitLabel.isEmpty())
            {
                componentPanel.add(new JLabel(unitLabel), "growx");
            }
            else
            {
                componentPanel.add(new JLabel(""), "growx");
            }
            this.add(componentPanel, gbc);
        }
    }

    /**
     * The change is detected only by comparing the checkbox against the baseline, and the row is
     * always valid.
     */
    private class BooleanParameterPanel extends ParameterPanel
    {
        private boolean originalSetting;

        public BooleanParameterPanel(final String parameterName, final String parameterDescription, final String unitLabel, final boolean required, final boolean originalSetting)
        {
            super(parameterName, parameterDescription, required);
            this.originalSetting = originalSetting;
        }

        @Override
        protected void setEnableProperty(boolean isEnabled)
        {
            this.enableCheckBox.setSelected(isEnabled);
        }

        @Override
        protected boolean hasChange()
        {
            // The baseline comes from the constructor argument until resetOriginal copies the
            // current tick into it.
            return originalSetting != this.enableCheckBox.isSelected();
        }


        @Override
        protected boolean isFieldValid()
        {
            return true;
        }

        @Override
        protected void resetOriginal()
        {
            originalSetting = this.enableCheckBox.isSelected();
        }
    }

    /**
     * A numeric row. The baseline is kept as the enabled state plus initialValue in display units,
     * while getValue works in milliseconds times the unit. The formatter is built from the given
     * range validator.
     */
    private class ValueParameterPanel extends ParameterPanel
    {
        /**
         * This initial field is replaced in the constructor by one that carries the formatter.
         */
        private JFormattedTextField panelText = new JFormattedTextField();

        private long unit = 1;
        private boolean originalSetting;
        private long initialValue;

        public ValueParameterPanel(final String parameterName, final String parameterDescription, final String unitLabel, final boolean required,
                final RangeValidator<Long> validator, final long initialValue)
        {
            super(parameterName, parameterDescription, required);
            panelText = new JFormattedTextField(Formatters.getLongFormatter(validator));
            this.initialValue = initialValue;
            this.setValueComponent(panelText, unitLabel);
            panelText.setColumns(4);
            panelText.setValue(initialValue);
            // Registered after the initial setValue, so that call does not reach the updater. A
            // formatted field raises "value" when an edit is committed, not on each keystroke.
            panelText.addPropertyChangeListener("value", updater);
        }

        @Override
        protected boolean hasChange()
        {
            // Ticking or unticking the box counts as a change whatever the text says.
            if (originalSetting != this.enableCheckBox.isSelected())
            {
                return true;
            }
            else
            {
                if (this.enableCheckBox.isSelected())
                {
                    // The baseline is scaled back to milliseconds for the comparison. For example,
                    // a baseline of 60 days against a typed 90 compares 5184000000 with
                    // 7776000000, which is a change.
                    return initialValue*unit != getValue();
                }
                else
                {
                    return false;
                }
            }
        }


        @Override
        protected boolean isFieldValid()
        {
            boolean valid = true;
            // Only empty text is rejected here. Disabled optional rows are skipped, and required
            // rows are always checked.
            if (this.requiredParameter || this.panelText.isEnabled())
            {
                if (this.panelText.getText().isEmpty())
                {
                    valid = false;
                }
            }
            return valid;
        }

        @Override
        protected void resetOriginal()
        {
            originalSetting = this.enableCheckBox.isSelected();
            // If the box is unticked, getValue returns 0, so the baseline becomes 0.
            initialValue = getValue()/unit;
        }

        @Override
        protected void setEnableProperty(boolean isEnabled)
        {
            // Unlike the other two panel types, this also moves the enabled baseline.
            originalSetting = isEnabled;
            this.enableCheckBox.setSelected(isEnabled);
            this.panelText.setEnabled(isEnabled);
        }

        private void setUnits(long unit)
        {
            this.unit = unit;
        }

        /**
         * Takes a stored value in milliseconds and shows it in display units. An optional row is
         * ticked only for values above 0. Any non-zero value, negative included, is written as its
         * absolute value divided by the unit; for example, -172800000 with a one-day unit leaves
         * the box unticked and shows 2. A value of 0 leaves the text unchanged.
         */
        private void setValue(long value)
        {
            if (requiredParameter)
            {
                setEnableProperty(true);
                this.panelText.setText("" + Math.abs(value) / unit);
            }
            else
            {
                setEnableProperty(value > 0);
                if (value != 0)
                {
                    this.panelText.setText("" + Math.abs(value) / unit);
                }
            }
            // The shown value becomes the baseline, so a freshly loaded row reports no change.
            resetOriginal();
        }

        /**
         * Returns the typed number times the unit. It returns 0 when the box is unticked, when the
         * text is empty, or when parsing fails, which is also logged. For example, "3" with a
         * one-hour unit gives 10800000.
         */
        private long getValue()
        {
            long textValue = 0;
            if (isParameterEnabled())
            {
                if (!this.panelText.getText().isEmpty())
                {
                    try
                    {
                        textValue = Long.parseLong(this.panelText.getText());
                    }
                    catch (NumberFormatException nfe)
                    {
                        LOGGER.warn("Bad Number format");
                    }
                }
            }

            return textValue * unit;
        }
    }

    /**
     * The checkbox is the setting, and it also governs whether the Edit button can be pressed.
     */
    private class ButtonParameterPanel extends ParameterPanel
    {
        JButton panelButton = new JButton();
        private boolean originalSetting;

        public ButtonParameterPanel(final String parameterName, final String parameterDescription, final boolean required, final String buttonText, final boolean originalSetting)
        {
            super(parameterName, parameterDescription, required);
            panelButton.setText(buttonText);
            this.setValueComponent(panelButton, "");
            this.originalSetting = originalSetting;
        }

        @Override
        protected void setEnableProperty(boolean isEnabled)
        {
            this.enableCheckBox.setSelected(isEnabled);
            this.panelButton.setEnabled(isEnabled);
        }

        @Override
        protected boolean hasChange()
        {
            return originalSetting != this.enableCheckBox.isSelected();
        }


        @Override
        protected boolean isFieldValid()
        {
            return true;
        }

        @Override
        protected void resetOriginal()
        {
            originalSetting = this.enableCheckBox.isSelected();
        }

        protected void addButtonListener(ActionListener actionListener)
        {
            panelButton.addActionListener(actionListener);
        }
    }


    /**
     * Rejects an insertion that would make the text longer than maxSize. It throws
     * BadLocationException and inserts nothing; for example, with a limit of 4 and a length of 3,
     * inserting "ab" gives 5 and is refused.
     */
    private class FixedSizePlainDocument extends PlainDocument
    {
        int maxSize;

        public FixedSizePlainDocument(final int limit)
        {
            maxSize = limit;
        }

        @Override
        public void insertString(final int offs, final String text, final AttributeSet attributes) throws BadLocationException
        {
            if (getLength() + text.length() <= maxSize)
            {
                super.insertString(offs, text, attributes);
            }
            else
            {
                throw new BadLocationException("Insertion exceeds max size of document", offs);
            }
        }
    }

    /**
     * Implements several listener interfaces so one instance can be attached to any kind of
     * component. Every callback does the same thing: it ignores the event and rechecks the whole
     * form.
     */
    protected class ModelUpdater implements ActionListener, DocumentListener, ItemListener, ChangeListener, PropertyChangeListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            update();
        }

        @Override
        public void insertUpdate(DocumentEvent e)
        {
            update();
        }

        @Override
        public void removeUpdate(DocumentEvent e)
        {
            update();
        }

        @Override
        public void changedUpdate(DocumentEvent e)
        {
            update();
        }

        @Override
        public void itemStateChanged(ItemEvent e)
        {
            update();
        }

        @Override
        public void stateChanged(ChangeEvent e)
        {
            update();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            update();
        }

        /**
         * updateProperties does nothing until the form is fully built, so events raised during
         * construction are harmless.
         */
        private void update()
        {
            updateProperties();
        }

    }
}
