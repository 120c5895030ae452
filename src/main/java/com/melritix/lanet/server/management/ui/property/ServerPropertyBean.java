/*
 * Wraps a named server setting as a grid Property and picks its type and editor or converter
 * context from the name through ServerPropertyDescriptor. getServerPropertyBean is the factory.
 * The constructors and setValue reject null, so getValue, getStringValue and toString can read the
 * value without a check. Inside an OVA, proxy-related settings are made read-only and get an
 * explanatory description.
 */
package com.melritix.lanet.server.management.ui.property;

import com.jidesoft.grid.FolderNameCellEditor;
import com.jidesoft.grid.Property;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.ova.OvaUtils;
import com.melritix.lanet.server.management.controller.ServerPropertyDescriptor;

public class ServerPropertyBean extends Property {

    private String name;
    /**
     * The property's value lives in this field, and getValue and setValue read and write it
     * directly.
     */
    private Object value;
    /**
     * Only assigned by the constructor that takes a type.
     */
    private Class type;

    private ServerPropertyBean(final String name, String description, Object value, final String category) {
        super(name, description, String.class, category);
        ValidationUtils.checkNull(value);
        this.name = name;
        this.value = value;
    }

    private ServerPropertyBean(final String name, String description, final Class type, Object value, final String category) {
        super(name, description, type, category);
        ValidationUtils.checkNull(value);
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public static ServerPropertyBean getServerPropertyBean(String name, Object value) {
        ServerPropertyBean bean = null;
        if (ServerPropertyDescriptor.isBoolean(name)) {
            // Only the text "true", in any letter case, gives true. For example "TRUE" gives true,
            // while "yes" or "1" give false.
            Boolean b = Boolean.valueOf(value.toString().toLowerCase());
            // Stores a Boolean rather than the original text, so getStringValue later returns
            // "true" or "false".
            bean = new ServerPropertyBean(name, "", Boolean.class, b.booleanValue(), "");
        } else if (ServerPropertyDescriptor.isDirectory(name)) {
            bean = new ServerPropertyBean(name, "", String.class, value, "");
            bean.setEditorContext(FolderNameCellEditor.CONTEXT);
        } else if (ServerPropertyDescriptor.isPortNumber(name)) {
            bean = new ServerPropertyBean(name, "", String.class, value, "");
            // The port converter only takes effect because ServerPropertyPaneContainer registers
            // PortNumberObjectConverter under this same context.
            bean.setConverterContext(PortNumberObjectConverter.CONTEXT);
        } else if (ServerPropertyDescriptor.isHostname(name)) {
            bean = new ServerPropertyBean(name, "", String.class, value, "");
            bean.setConverterContext(HostnameObjectConverter.CONTEXT);
        } else {
            bean = new ServerPropertyBean(name, "", String.class, value, "");
        }

        // Runs after the type branches, so the read-only rule applies whichever kind of bean was
        // built.
        if (OvaUtils.isInOva() && ServerPropertyDescriptor.isHttpProxyRelated(name)) {
            bean.setDescription("Proxy setting is not configurable through Management Console in OVA. Please use web UI to configure it.");
            bean.setEditable(false);
        }

        return bean;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    public String getStringValue() {
        return this.value.toString();
    }

    public void setValue(Object value) {
        ValidationUtils.checkNull(value);
        this.value = value;
    }

    @Override
    public String toString() {
        return "Name=" + this.getName() + ", Value=" + this.value.toString();
    }
}
