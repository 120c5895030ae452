/*
 * Holds the names of resource folders as shared string constants, so code refers to these fields
 * instead of retyping the names.
 */
package com.melritix.lanet.commons.core.resources;

public class FolderNames {
    public static final String NATIVE_LIB = "native_lib";
    public static final String SERVICE = "service";
    public static final String GNO_IMAGE_DIR = "gno-images";
    public static final String JRE = "jre";
    public static final String HTML_REPORT_TEMPLATE_FOLDER = "templates";
}
