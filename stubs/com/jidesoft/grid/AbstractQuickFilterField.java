// Stand-in for JIDE Grids' AbstractQuickFilterField (commercial, not served by Maven Central): the
// search text field behind QuickTableFilterField, QuickListFilterField and QuickTreeFilterField. Typing
// re-applies the filter shortly after; matching is by substring, or by wildcard or regular
// expression, with case, from-start and from-end options in the field's context menu.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.swing.JidePopupMenu;
import com.jidesoft.swing.LabeledTextField;
import com.jidesoft.utils.DefaultWildcardSupport;
import com.jidesoft.utils.WildcardSupport;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.Color;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class AbstractQuickFilterField extends LabeledTextField {

    private static final Color MISMATCH = new Color(255, 200, 200);

    private boolean caseSensitive;
    private boolean fromStart;
    private boolean fromEnd;
    private boolean wildcardEnabled = true;
    private boolean regexEnabled;
    private boolean objectConverterManagerEnabled = true;
    private boolean showMismatchColor;
    private WildcardSupport wildcardSupport = new DefaultWildcardSupport();
    private Timer delay;

    protected AbstractQuickFilterField() {
        delay = new Timer(200, e -> applyFilter());
        delay.setRepeats(false);
        getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                delay.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                delay.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                delay.restart();
            }
        });
    }

    /** Filters the display model with the current searching text. */
    public abstract void applyFilter();

    /** The number of elements left after filtering, for the mismatch colour. */
    protected abstract int getDisplayedCount();

    protected void showMatchResult() {
        boolean mismatch = showMismatchColor && !getSearchingText().isEmpty() && getDisplayedCount() == 0;
        getTextField().setBackground(mismatch ? MISMATCH : javax.swing.UIManager.getColor("TextField.background"));
    }

    public String getSearchingText() {
        return getText() == null ? "" : getText();
    }

    public void setSearchingText(String text) {
        setText(text == null ? "" : text);
        applyFilter();
    }

    @Override
    protected JidePopupMenu createContextMenu() {
        JidePopupMenu menu = super.createContextMenu();
        addOption(menu, "Filter.caseSensitive", "Case Sensitive", caseSensitive, v -> caseSensitive = v);
        addOption(menu, "Filter.fromStart", "Match From Start", fromStart, v -> fromStart = v);
        addOption(menu, "Filter.fromEnd", "Match From End", fromEnd, v -> fromEnd = v);
        menu.addSeparator();
        addOption(menu, "Filter.useWildcards", "Use Wildcards", wildcardEnabled, v -> wildcardEnabled = v);
        menu.addSeparator();
        addOption(menu, "Filter.useRegex", "Use Regular Expression", regexEnabled, v -> regexEnabled = v);
        menu.addSeparator();
        return menu;
    }

    private void addOption(JidePopupMenu menu, String name, String text, boolean selected, java.util.function.Consumer<Boolean> setter) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(text, selected);
        item.setName(name);
        item.addActionListener(e -> {
            setter.accept(item.isSelected());
            applyFilter();
        });
        menu.add(item);
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isFromStart() {
        return fromStart;
    }

    public boolean isFromEnd() {
        return fromEnd;
    }

    public boolean isWildcardEnabled() {
        return wildcardEnabled;
    }

    public boolean isRegexEnabled() {
        return regexEnabled;
    }

    public WildcardSupport getWildcardSupport() {
        return wildcardSupport;
    }

    public void setWildcardSupport(WildcardSupport wildcardSupport) {
        this.wildcardSupport = wildcardSupport;
    }

    /** Whether elements are turned into text by JIDE Common's ObjectConverterManager or by toString(). */
    public void setObjectConverterManagerEnabled(boolean enabled) {
        this.objectConverterManagerEnabled = enabled;
    }

    /** Whether the field turns red when nothing matches. */
    public void setShowMismatchColor(boolean showMismatchColor) {
        this.showMismatchColor = showMismatchColor;
    }

    protected String convertElementToString(Object element) {
        if (element == null) {
            return "";
        }
        return objectConverterManagerEnabled ? ObjectConverterManager.toString(element) : element.toString();
    }

    protected boolean compare(Object element, String searchingText) {
        return compare(convertElementToString(element), searchingText);
    }

    /** Whether the text matches the searching text under the current options; empty text matches all. */
    protected boolean compare(String text, String searchingText) {
        if (searchingText == null || searchingText.isEmpty()) {
            return true;
        }
        if (text == null) {
            return false;
        }
        try {
            String pattern = null;
            if (regexEnabled) {
                pattern = searchingText;
            } else if (wildcardEnabled && wildcardSupport != null && searchingText.matches(".*[*?+].*")) {
                pattern = wildcardSupport.convert(searchingText);
            }
            if (pattern != null) {
                java.util.regex.Matcher m = Pattern.compile(pattern, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
                return fromStart && fromEnd ? m.matches() : fromStart ? m.lookingAt() : fromEnd ? m.find() && m.hitEnd() : m.find();
            }
        } catch (PatternSyntaxException invalid) {
            return false;
        }
        String value = caseSensitive ? text : text.toLowerCase();
        String search = caseSensitive ? searchingText : searchingText.toLowerCase();
        return fromStart && fromEnd ? value.equals(search) : fromStart ? value.startsWith(search) : fromEnd ? value.endsWith(search) : value.contains(search);
    }
}
