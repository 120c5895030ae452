package com.melritix.lanet.client.ui.options;

/**
 * The pages of the options dialog. toString is the page's title, by which the dialog finds the
 * page to open.
 */
public enum OptionDialogPages {
    PREFERENCES("Preferences"),
    DATABASE("Database"),
    EMAIL("Email"),
    SECURITY("Security");

    private final String title;

    OptionDialogPages(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
