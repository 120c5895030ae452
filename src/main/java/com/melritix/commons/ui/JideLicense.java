package com.melritix.commons.ui;

import java.lang.reflect.InvocationTargetException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Installs the JIDE licence of this installation, once, before any JIDE component is created.
 * <p>
 * No licence ships with the product: it is read from the system properties
 * {@value #COMPANY_PROPERTY}, {@value #PROJECT_PROPERTY} and {@value #KEY_PROPERTY}, and handed to
 * JIDE's own licence verification, which decides whether it is valid. Without them, or without
 * JIDE's verifier on the class path, nothing is installed and JIDE keeps its own unlicensed
 * behaviour.
 */
public final class JideLicense {

	private static final Logger LOGGER = LogManager.getLogger();

	public static final String COMPANY_PROPERTY = "jide.license.company";
	public static final String PROJECT_PROPERTY = "jide.license.project";
	public static final String KEY_PROPERTY = "jide.license.key";

	private static final String VERIFIER_CLASS_NAME = "com.jidesoft.utils.Lm";
	private static final String VERIFIER_METHOD_NAME = "verifyLicense";

	private static boolean installed;

	private JideLicense() {
	}

	public static synchronized void install() {
		// Later calls, from other entry points of the same process, change nothing.
		if (installed) {
			return;
		}
		installed = true;

		String company = System.getProperty(COMPANY_PROPERTY);
		String project = System.getProperty(PROJECT_PROPERTY);
		String key = System.getProperty(KEY_PROPERTY);
		if (company == null || project == null || key == null) {
			LOGGER.warn(String.format("no JIDE licence configured (system properties %s, %s, %s)", COMPANY_PROPERTY, PROJECT_PROPERTY, KEY_PROPERTY));
			return;
		}

		try {
			Class.forName(VERIFIER_CLASS_NAME)
					.getMethod(VERIFIER_METHOD_NAME, String.class, String.class, String.class)
					.invoke(null, company, project, key);
			LOGGER.info("JIDE licence handed to JIDE for " + company + " / " + project);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			LOGGER.warn("JIDE licence verification is not available; no licence installed");
		} catch (InvocationTargetException e) {
			LOGGER.warn("JIDE refused the configured licence", e.getCause());
		} catch (IllegalAccessException e) {
			LOGGER.warn("JIDE licence verification is not accessible; no licence installed", e);
		}
	}
}
