/*
 * A Swing text field for typing flex search expressions. Each edit is checked locally and
 * coloured, Enter hands the trimmed text to the registered FlexSearchListeners, and updateHistory
 * runs it through the shared FlexFilterEvaluator before recording it in FlexSearchHistoryManager.
 * The inner FlexStatementValidator splits the expression on & and | and checks each attribute's
 * data type. It uses a FlexTaxonomyFactory that it shares with the autocomplete hints.
 * prevSearchString holds the last accepted search; it drives the background cue and is restored by
 * Escape. While the hint popup is showing, Enter and Escape are left to the popup.
 */
package com.melritix.lanet.client.ui.flexsearch;

import com.jidesoft.swing.OverlayTextField;
import com.jidesoft.swing.SelectAllUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEvaluator;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.ip.IpUtils;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.server.core.flexsearch.taxonomy.FlexTaxonomyFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexSearchTextField extends OverlayTextField {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Built once per field from the services and shared by the hint list and the validator.
     */
    private FlexTaxonomyFactory flexTaxonomyFactory;

    private FlexListDataIntelliHints hint;
    private FlexStatementValidator validator;

    private List<FlexSearchListener> flexSearchListeners;

    private boolean entityOnly;

    private Action focusAction;
    /**
     * Light grey shown while the trimmed text equals the last accepted search; white marks edits
     * that have not been applied.
     */
    private Color appliedBg = new Color(245, 245, 245);

    /**
     * The last search accepted by updateHistory, or empty after an empty search. Escape restores
     * it and updateVisualCue compares against it.
     */
    private String prevSearchString = "";

    private final FlexFilterEvaluator flexFilterEvaluator;

    /**
     * Result of the latest local syntax check, refreshed on every document change. It starts true,
     * so a new, untouched field reports valid input.
     */
    private boolean isValid;

    /**
     * entityOnly and disableClear both default to false through the constructor chain.
     */
    public FlexSearchTextField(final ClientServices services, final boolean historical) {
        this(services, historical, false);
    }

    public FlexSearchTextField(final ClientServices services, final boolean historical, final boolean entityOnly) {
        this(services, historical, entityOnly, false);
    }

    public FlexSearchTextField(final ClientServices services, final boolean historical, final boolean entityOnly, final boolean disableClear) {
        super();
        // Starts grey because the empty text matches the empty prevSearchString.
        setBackground(appliedBg);
        this.entityOnly = entityOnly;
        this.flexFilterEvaluator = services.getFlexFilterEvaluator();
        flexSearchListeners = new ArrayList<>();

        ImageIcon imageIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/remove.png");

        setLayout(new BorderLayout());

        // The clear icon sits at the east edge. Clicking it empties the text, which fires the
        // document listener and so refreshes the colours, and then refocuses the field.
        if (!disableClear) {
            JLabel clear = new JLabel(imageIcon);
            clear.setOpaque(false);
            add(clear, BorderLayout.EAST);

            clear.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent e) {
                    // A click is ignored while the field is disabled.
                    if (isEnabled()) {
                        setText("");
                        focus();
                    }
                }

                @Override
                public void mouseEntered(final MouseEvent e) {
                    // This is the text field's own setCursor, so the arrow shows while the mouse
                    // is over the icon and the text cursor comes back on exit.
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                @Override
                public void mouseExited(final MouseEvent e) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                }
            });
        }

        flexTaxonomyFactory = new FlexTaxonomyFactory(services);

        SelectAllUtils.install(this);

        // The hints get the same taxonomy factory and the current user name, and historical and
        // entityOnly pass straight through.
        hint = new FlexListDataIntelliHints(this, flexTaxonomyFactory, services.getCurrentUserManager().getUsername(), historical, entityOnly);
        hint.setCaseSensitive(false);
        hint.setFollowCaret(true);

        // Set before the document listener exists, so the value holds until the first edit.
        isValid = true;
        validator = new FlexStatementValidator(flexTaxonomyFactory, historical);

        focusAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                focus();
            }
        };

        // Every insert, removal or attribute change reruns validation and recolours the field, so
        // the cue follows each keystroke.
        getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                updateVisualCue();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                updateVisualCue();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                updateVisualCue();
            }
        });

        addKeyListener(new KeyListener() {

            // Popup state captured in keyPressed, before the key takes effect; keyTyped and
            // keyReleased for the same stroke reuse it.
            boolean isHintPopupVisible = false;

            @Override
            public void keyTyped(final KeyEvent e) {
                // Auto-popup is switched off while the text is empty, so hints appear only after
                // something has been typed.
                hint.setAutoPopup(!getText().isEmpty());
                if (!isSpecialKey(e)) {
                    // When an ordinary key leaves the text empty, for example Backspace on the
                    // last character, an open popup is closed.
                    if (getText().isEmpty() && isHintPopupVisible) {
                        hint.hidePopup();
                    }
                }
            }

            @Override
            public void keyReleased(final KeyEvent e) {
                hint.setAutoPopup(!getText().isEmpty());

                if (!isSpecialKey(e)) {
                    if (getText().isEmpty() && isHintPopupVisible) {
                        hint.hidePopup();
                    }
                }
            }

            @Override
            public void keyPressed(final KeyEvent e) {

                // Read first so that Enter and Escape meant for the open popup are left to the
                // hint list.
                isHintPopupVisible = hint.isHintsPopupVisible();


                // With no popup open, Escape throws away the edits by restoring the last accepted
                // search. Consuming the event stops it from reaching other handlers.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE && !isHintPopupVisible) {
                    setText(prevSearchString);
                    e.consume();
                }
                // With no popup open, Enter runs the search; while the popup is open, Enter picks
                // a hint instead.
                if (e.getKeyCode() == KeyEvent.VK_ENTER && !isHintPopupVisible) {
                    updateAndExecute();
                }

                hint.setAutoPopup(!getText().isEmpty());

                if (!isSpecialKey(e)) {
                    if (getText().isEmpty() && isHintPopupVisible) {
                        hint.hidePopup();
                    }
                }
            }
        });

        String key = "focusFlexAction";
        // Registered in the window-wide input map, so pressing F2 anywhere in the window focuses
        // this field.
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), key);
        getActionMap().put(key, focusAction);
    }

    /**
     * Reports only the last local syntax check, not the result of the evaluator.
     */
    public boolean isValidInput() {
        return isValid;
    }

    /**
     * Enter is special, and so is any key whose key code equals that of one of the hint list's
     * delegate keystrokes; modifiers are not compared.
     */
    private boolean isSpecialKey(final KeyEvent e) {
        boolean specialKey = e.getKeyCode() == KeyEvent.VK_ENTER;
        if (!specialKey) {
            for (KeyStroke ks : hint.getDelegateKeyStrokes()) {
                if (e.getKeyCode() == ks.getKeyCode()) {
                    specialKey = true;
                    return specialKey;
                }
            }
        } else {
            return specialKey;
        }
        return specialKey;
    }

    /**
     * The text is trimmed before both the check and the comparison, so trailing spaces neither
     * fail validation nor mark the search as changed. For example, with prev "a=1" and text "a=1
     * ", the background stays grey.
     */
    private void updateVisualCue() {
        final String searchString = getText().trim();
        isValid = validator.validateStatement(searchString);

        setForeground(isValid ? Color.BLACK : Color.RED);
        final boolean updated = !searchString.equals(prevSearchString.trim());

        setBackground(updated ? Color.WHITE : appliedBg);
    }

    /**
     * The caret is moved to the end of the text once focus has been requested.
     */
    public void focus() {
        requestFocus();
        setCaretPosition(getText().length());
    }

    /**
     * Only passes the trimmed text to the FlexSearchListeners; history and prevSearchString are
     * left for updateHistory to change.
     */
    public void updateAndExecute() {
        final String newSearchString = getText().trim();
        notifyListenersEnterKeyPushed(newSearchString);
    }

    public boolean isEntityOnly() {
        return entityOnly;
    }

    /**
     * Runs the evaluator on the trimmed text and lets its exceptions reach the caller, without
     * changing any state of the field.
     */
    public void evaluateFlexSearchString() throws InvalidFlexExpressionException, ConversionException {
        final String newSearchString = getText().trim();
        flexFilterEvaluator.evaluateFlexSearchString(newSearchString);
    }

    /**
     * Empty text resets prevSearchString without touching the history. Otherwise the text is
     * recorded, and becomes prevSearchString, only if the evaluator accepts it. On
     * InvalidFlexExpressionException or ConversionException, prevSearchString is kept and focus
     * goes back to the field so the user can correct it.
     */
    public void updateHistory() {
        boolean evaluationError = false;
        final String newSearchString = getText().trim();
        if (newSearchString.isEmpty()) {
            prevSearchString = newSearchString;
        } else {
            try {
                flexFilterEvaluator.evaluateFlexSearchString(newSearchString);
                FlexSearchHistoryManager.addHistory(newSearchString);
                prevSearchString = newSearchString;
            } catch (final InvalidFlexExpressionException e) {
                evaluationError = true;
            } catch (final ConversionException e) {
                evaluationError = true;
            }
        }
        // Grey after a success or an empty search, white after a failed evaluation.
        setBackground(evaluationError ? Color.white : appliedBg);
        if (evaluationError) {
            focus();
        }
    }

    /**
     * Listeners run in registration order, on the thread that made the call.
     */
    private void notifyListenersEnterKeyPushed(final String search) {
        for (FlexSearchListener listener : flexSearchListeners) {
            listener.enterKeyPushed(search);
        }
    }

    public boolean isHintsPopupVisible() {
        return hint.isHintsPopupVisible();
    }

    /**
     * Popup listeners are attached to the hint list, not to this field.
     */
    public void addHintPopupListener(final PopupMenuListener listener) {
        hint.addPopupMenuListener(listener);
    }

    /**
     * Removes from the hint list, the same target that addHintPopupListener uses.
     */
    public void removePopupMenuListener(final PopupMenuListener listener) {
        hint.removePopupMenuListener(listener);
    }

    public void addFlexSearchListener(final FlexSearchListener listener) {
        flexSearchListeners.add(listener);
    }

    public void removeFlexSearchListener(final FlexSearchListener listener) {
        flexSearchListeners.remove(listener);
    }

    /**
     * Checks the expression's syntax locally, without calling the evaluator. The parenthesis count
     * must balance. Each part between & or | must then be a known attribute with a value of its
     * data type, or the bare WAN tag name.
     */
    class FlexStatementValidator {
        private FlexTaxonomyFactory flexTaxonomyFactory;
        private boolean historical;

        public FlexStatementValidator(final FlexTaxonomyFactory flexTaxonomyFactory, final boolean historical) {
            this.flexTaxonomyFactory = flexTaxonomyFactory;
            this.historical = historical;
        }

        /**
         * Empty text passes, because splitting "" yields one empty part, which is skipped.
         * Example: name="a&b" | port=80 becomes name="a_b" | port=80 and splits into two
         * assignments; the first invalid one ends the loop.
         */
        private boolean validateStatement(String statement) {
            boolean valid = matchParentheses(statement);
            // Runs after the parenthesis count, so parentheses inside quotes are still counted;
            // only & and | are masked.
            statement = replaceSpecialCharactersInQuotes(statement);

            if (!valid) {
                return valid;
            }

            // Splits on & or | together with any surrounding whitespace. != contains neither, so
            // it stays inside one assignment.
            final String statementOp = "\\s*[&|]\\s*";
            final String[] assignments = statement.split(statementOp);
            for (String assignment : assignments) {
                assignment = trimAssignmentString(assignment);
                if (assignment.isEmpty()) {
                    continue;
                }
                valid = validateAssignment(assignment);
                if (!valid) {
                    return valid;
                }
            }
            return valid;
        }

        private String replaceSpecialCharactersInQuotes(final String statement) {
            String clean = "";
            boolean inQuotes = false;
            // replace '&' and '|' inside quotes with an underscore so they are not split on as operators
            final char[] charArray = statement.toCharArray();
            for (char c : charArray) {
                if (c == '"') {
                    inQuotes = !inQuotes;
                } else if (inQuotes) {
                    if (c == '&' | c == '|') {
                        c = '_';
                    }
                }
                clean += c;
            }
            return clean;
        }

        /**
         * After trimming the outer spaces, every leading and trailing parenthesis is stripped; for
         * example, "((port=80))" gives "port=80". A space between a parenthesis and the text is
         * left in place.
         */
        private String trimAssignmentString(String s) {
            s = s.trim();

            while (s.startsWith("(") || s.startsWith(")")) {
                s = s.substring(1);
            }

            while (s.endsWith("(") || s.endsWith(")")) {
                s = s.substring(0, s.length() - 1);
            }

            return s;
        }

        /**
         * Adds one for each opening and subtracts one for each closing parenthesis over the whole
         * string, and passes only if the total is zero; for example, "(a=1" ends at 1 and fails.
         */
        private boolean matchParentheses(final String statement) {
            int openP = 0;
            for (int i = 0; i < statement.length(); i++) {
                if (statement.charAt(i) == '(') {
                    openP++;
                } else if (statement.charAt(i) == ')') {
                    openP--;
                }
            }

            return openP == 0;
        }

        private boolean validateAssignment(final String assignment) {
            boolean valid = true;
            // != comes before = in the alternation, so a not-equals is split as a single operator.
            final String assignmentOp = "\\s*(!=|=|<|>)\\s*";
            final String[] fields = assignment.split(assignmentOp);
            // Java's split drops trailing empty parts. So "port=" gives one field and falls to the
            // standalone case, "=" alone gives none, and "a=b=c" gives three and fails.
            switch (fields.length) {
                case 0:
                    return false;
                case 1: // no operator, only a standalone attribute
                    valid = validateNoOpAttribute(fields[0]);
                    break;
                case 2:
                    final Class<?> validAttributeDataType = getValidAttributeDataType(fields[0].trim());
                    if (validAttributeDataType == null) {
                        valid = false;
                    } else {
                        valid = validateValue(validAttributeDataType, fields[1].trim());
                    }
                    break;
                default:
                    return false;
            }
            return valid;
        }

        /**
         * The only attribute accepted without an operator is the display name of the WAN entity
         * tag, compared without regard to case.
         */
        private boolean validateNoOpAttribute(String attribute) {
            boolean valid = true;
            valid = attribute.trim().equalsIgnoreCase(EntityTag.EntityTagType.WAN.getDisplayName());
            return valid;
        }

        /**
         * An attribute containing an inner space is rejected before the lookup. A null type from
         * the factory also makes the assignment invalid.
         */
        private Class<?> getValidAttributeDataType(final String attribute) {
            if (attribute.contains(" ")) {
                return null;
            }
            return flexTaxonomyFactory.getValidAttributeDataType(attribute.trim());
        }

        private boolean validateValue(final String value) {
            boolean valid = value != null && !value.isEmpty();
            if (valid) {
                final String quotes = "\"[^\"]*\"|\\w*";
                if (!value.matches(quotes)) {
                    valid = !value.contains(" ");
                }
            }
            return valid;
        }

        /**
         * After the general check, the value must also parse as the attribute's type, and types
         * not listed here keep the general result. A quoted value fails the numeric types, because
         * the quote marks reach the parser.
         */
        private boolean validateValue(final Class<?> clazz, final String value) {
            boolean valid = validateValue(value);
            if (valid) {
                if (clazz.equals(Integer.class)) {
                    try {
                        Integer.parseInt(value);
                        valid = true;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                } else if (clazz.equals(Short.class)) {
                    try {
                        Short.parseShort(value);
                        valid = true;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                } else if (clazz.equals(Long.class)) {
                    try {
                        Long.parseLong(value);
                        valid = true;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                } else if (clazz.equals(Float.class)) {
                    try {
                        Float.parseFloat(value);
                        valid = true;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                } else if (clazz.equals(Double.class)) {
                    try {
                        Double.parseDouble(value);
                        valid = true;
                    } catch (NumberFormatException e) {
                        valid = false;
                    }
                } else if (clazz.equals(Boolean.class)) {
                    // Accepts only true or false, in any letter case.
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                        valid = false;
                    } else {
                        valid = true;
                    }
                } else if (clazz.equals(Ipv6Address.class)) {
                    // This branch is tested before the IpAddress one, so an Ipv6Address attribute
                    // must pass the strict IPv6 parse.
                    try {
                        Ipv6Address.parse(value);
                        valid = true;
                    } catch (final ParseException e) {
                        valid = false;
                    }
                } else if (IpAddress.class.isAssignableFrom(clazz)) {
                    // Any other IpAddress type accepts text that matches the IPv4 range pattern,
                    // or that Ipv6Address.tryParse turns into a non-null value.
                    final Matcher patternMatcher = IpUtils.IPV4_RANGE_PATTERN.matcher(value);
                    valid = patternMatcher.matches() || Ipv6Address.tryParse(value) != null;
                } else if (clazz.equals(MacAddress.class)) {
                    try {
                        MacAddress.parse(value);
                        valid = true;
                    } catch (ParseException e) {
                        valid = false;
                    }
                }
            }
            return valid;
        }
    }
}
