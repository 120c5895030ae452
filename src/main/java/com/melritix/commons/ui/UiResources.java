/*
 * Reads look-and-feel values from UIManager by key and falls back to a default given by the caller
 * when the key yields nothing, so the result is null only if that default is null.
 */
package com.melritix.commons.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class UiResources {

	private UiResources() {
	}

	/**
	 * UIManager returns null for a missing key or for a value of another type, and those are the
	 * only cases that select the default.
	 */
	public static Border getBorder(String key, Border defaultValue) {
		Border value = UIManager.getBorder(key);
		return value != null ? value : defaultValue;
	}

	public static Color getColor(String key, Color defaultValue) {
		Color value = UIManager.getColor(key);
		return value != null ? value : defaultValue;
	}

	public static Dimension getDimension(String key, Dimension defaultValue) {
		Dimension value = UIManager.getDimension(key);
		return value != null ? value : defaultValue;
	}

	public static Font getFont(String key, Font defaultValue) {
		Font value = UIManager.getFont(key);
		return value != null ? value : defaultValue;
	}

	public static Icon getIcon(String key, Icon defaultValue) {
		Icon value = UIManager.getIcon(key);
		return value != null ? value : defaultValue;
	}

	public static Insets getInsets(String key, Insets defaultValue) {
		Insets value = UIManager.getInsets(key);
		return value != null ? value : defaultValue;
	}
}
