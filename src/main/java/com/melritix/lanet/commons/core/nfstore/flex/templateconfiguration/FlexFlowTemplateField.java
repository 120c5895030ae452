/*
 * Describes one template field: its info element id, display data, optional options key, and the
 * NetFlowEntry method used to read its value. The constructor uses reflection to look for a public
 * no-argument method named getMethodName on NetFlowEntry. If that is missing, it falls back to the
 * generic getFieldValue(InfoElement, FlexFlowFieldValue) and records that the field is not
 * statically defined. The resolved Method is transient, so after deserialization
 * getFieldValueMethod repeats the same lookup lazily. Every public constructor funnels into the
 * private nine-argument one.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.lang.reflect.Method;

public class FlexFlowTemplateField implements Serializable {

    private final InfoElementId infoElementId;
    private final String units;
    /**
     * viewName is the only constructor argument that can be changed later, through setViewName.
     */
    private String viewName;

    private final String getMethodName;
    /**
     * The getter is always looked up on NetFlowEntry itself, never on a subclass.
     */
    private final Class<? extends NetFlowEntry> entryClass = com.melritix.lanet.commons.remote.netflow.NetFlowEntry.class;
    private final Class<? extends FlexFlowFieldValue<?,?>> returnType;
    /**
     * Transient because java.lang.reflect.Method is not Serializable. It is null after
     * deserialization until getFieldValueMethod runs.
     */
    private transient Method getFieldValueMethod;

    /**
     * True when a dedicated no-argument getter was found, and false when the generic getFieldValue
     * is used.
     */
    private boolean isStaticallyDefined;

    private final FlexFlowTemplateFieldViewComponents viewComponents;
    private final String description;
    private final String optionsKeyType;
    private final InfoElementId optionsKeyId;

    public FlexFlowTemplateField(InfoElementId infoElementId, String viewName, String getMethodName,
                                 String description, Class<? extends FlexFlowFieldValue<?, ?>> returnType) {
        this(infoElementId, null, viewName, getMethodName, description, returnType, null);
    }

        public FlexFlowTemplateField(InfoElementId infoElementId, String viewName, String getMethodName,
                Class<? extends FlexFlowFieldValue> returnType,
                FlexFlowTemplateFieldViewComponents viewComponents) {
            // The raw Class cast lets this overload accept a raw FlexFlowFieldValue subclass.
            // Units and description stay null.
            this(infoElementId, null, viewName, getMethodName, null, (Class) returnType, viewComponents);
        }

    public FlexFlowTemplateField(InfoElementId infoElementId, String units, String viewName, String getMethodName,
            String description, Class<? extends FlexFlowFieldValue<?, ?>> returnType,
            FlexFlowTemplateFieldViewComponents viewComponents) {
        this(infoElementId, units, viewName, getMethodName, description, returnType, null, null, viewComponents);
    }

    public FlexFlowTemplateField(InfoElementId infoElementId, String viewName, String getMethodName, String description,
            Class<? extends FlexFlowFieldValue<?, ?>> returnType, FlexFlowTemplateFieldViewComponents viewComponents) {
        this(infoElementId, null, viewName, getMethodName, description, returnType, viewComponents);
    }

    public FlexFlowTemplateField(InfoElementId infoElementId, String viewName, String getMethodName,
                                 Class<? extends FlexFlowFieldValue<?, ?>> returnType, String optionsKeyType,
                                 InfoElementId optionsKeyId, FlexFlowTemplateFieldViewComponents viewComponents) {
        // This overload sets an options key type and id, and leaves units and description null.
        this(infoElementId, null, viewName, getMethodName, null, returnType, optionsKeyType, optionsKeyId, viewComponents);
    }

    private FlexFlowTemplateField(InfoElementId infoElementId, String units, String viewName, String getMethodName,
                                  String description, Class<? extends FlexFlowFieldValue<?, ?>> returnType, String optionsKeyType,
                                  InfoElementId optionsKeyId, FlexFlowTemplateFieldViewComponents viewComponents) {
        // Values are stored without validation. However, a null getMethodName makes getMethod
        // throw NullPointerException, which is not caught here.
        this.infoElementId = infoElementId;
        this.units = units;
        this.viewName = viewName;
        this.getMethodName = getMethodName;
        this.description = description;
        this.optionsKeyType = optionsKeyType;
        this.optionsKeyId = optionsKeyId;

        Method tempMethod = null;
        boolean isStatic = false;
        try {
            // A null parameter-type array is treated as no parameters, so this finds only a
            // no-argument method.
            Class<?>[] classes = null;
            tempMethod = entryClass.getMethod(getMethodName, classes);
            // Reached only when the dedicated getter exists.
            isStatic = true;
        } catch (NoSuchMethodException e) {
        }
        if (tempMethod == null) {
            try {
                // The generic getter must exist on NetFlowEntry, or construction fails with
                // IllegalArgumentException.
                tempMethod = entryClass.getMethod("getFieldValue", InfoElement.class, FlexFlowFieldValue.class);
                isStatic = false;
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("unable to assign getMethod", e);
            }
        }

        // Both fields are assigned only after one of the two lookups has succeeded.
        isStaticallyDefined = isStatic;
        getFieldValueMethod = tempMethod;

        this.returnType = returnType;
        this.viewComponents = viewComponents;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public InfoElementId getInfoElementId() {
        return infoElementId;
    }

    public String getUnits() {
        return units;
    }

    public String getMethodName() {
        return getMethodName;
    }

    public boolean isStaticallyDefined() {
        return isStaticallyDefined;
    }

    /**
     * Resolves the method lazily after deserialization, using the same two lookups as the
     * constructor. It also refreshes isStaticallyDefined, which keeps its serialized value until
     * then.
     */
    public Method getFieldValueMethod() {

        if (getFieldValueMethod == null) {

            Method tempMethod = null;
            boolean isStatic = false;
            try {
                Class<?>[] classes = null;
                tempMethod = entryClass.getMethod(getMethodName, classes);
                isStatic = true;
            } catch (NoSuchMethodException e) {
                // this could just mean its not static
            }
            if (tempMethod == null) {
                try {
                    tempMethod = entryClass.getMethod("getFieldValue", InfoElement.class, FlexFlowFieldValue.class);
                    isStatic = false;
                } catch (NoSuchMethodException e) {
                    throw new IllegalArgumentException("unable to assign getMethod", e);
                }
            }

            isStaticallyDefined = isStatic;
            getFieldValueMethod = tempMethod;

        }
        return getFieldValueMethod;
    }

    public Class<? extends FlexFlowFieldValue<?, ?>> getReturnType() {
        return returnType;
    }

    public FlexFlowTemplateFieldViewComponents getViewComponents() {
        return viewComponents;
    }

    public String getDescription() {
        return description;
    }

    public String getOptionsKeyType() {
        return optionsKeyType;
    }

    public InfoElementId getOptionsKeyId() {
        return optionsKeyId;
    }

    @Override
    public String toString() {
        // Prints the raw getFieldValueMethod field, which may still be null after deserialization
        // because toString does not trigger resolution.
        return "FlexFlowTemplateField{" +
                "infoElementId=" + infoElementId +
                ", units='" + units + '\'' +
                ", viewName='" + viewName + '\'' +
                ", getMethodName='" + getMethodName + '\'' +
                ", returnType=" + returnType +
                ", getFieldValueMethod=" + getFieldValueMethod +
                ", isStaticallyDefined=" + isStaticallyDefined +
                ", viewComponents=" + viewComponents +
                ", description='" + description + '\'' +
                ", optionsKeyType='" + optionsKeyType + '\'' +
                ", optionsKeyId=" + optionsKeyId +
                '}';
    }
}
