/*
 * Exposes a fixed set of JmxAttribute and JmxOperation objects as a JMX dynamic MBean. The
 * constructor indexes both lists by name into immutable maps. Each later call from the MBeanServer
 * is a lookup in one of those maps followed by delegation: attribute reads and writes go to get
 * and set, and invocations go to perform. getMBeanInfo builds its description from the same maps
 * and reports no constructors and no notifications.
 */
package com.melritix.commons.management;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

public class SimpleDynamicMBean implements DynamicMBean {

    private final String className;
    private final String classDescription;
    /**
     * Keyed by JmxAttribute.getName; the raw types let get and set take and return plain Object
     * values from the JMX layer.
     */
    private final Map<String, JmxAttribute> attributeMap;
    private final Map<String, JmxOperation> operationMap;

    public SimpleDynamicMBean(String className, String classDescription, List<JmxAttribute<?>> attributes, List<JmxOperation<?>> operations) {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (classDescription == null) {
            throw new IllegalArgumentException("classDescription is null");
        }
        if (attributes == null) {
            throw new IllegalArgumentException("attributes is null");
        }
        if (operations == null) {
            throw new IllegalArgumentException("operations is null");
        }

        this.className = className;
        this.classDescription = classDescription;

        ImmutableMapBuilder<String, JmxAttribute> attributeMap = new ImmutableMapBuilder<>();
        for (JmxAttribute attribute : attributes) {
            attributeMap.put(attribute.getName(), attribute);
        }
        this.attributeMap = attributeMap.freeze();

        ImmutableMapBuilder<String, JmxOperation> operationMap = new ImmutableMapBuilder<>();
        for (JmxOperation<?> operation : operations) {
            operationMap.put(operation.getName(), operation);
        }
        this.operationMap = operationMap.freeze();
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        JmxAttribute att = this.attributeMap.get(attribute);
        if (att == null) {
            // An unknown name is signalled with the standard JMX exception rather than a null
            // value.
            throw new AttributeNotFoundException();
        }
        return att.get();
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
        JmxAttribute att = this.attributeMap.get(attribute.getName());
        if (att == null) {
            throw new AttributeNotFoundException();
        }
        // The value is not type-checked here; any check is left to the attribute's set.
        att.set(attribute.getValue());
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        // Reads each requested name in turn; names that are unknown or whose get throws are left
        // out, so the result can be shorter than the request and callers must match entries by
        // name.
        List<Attribute> atts = new ArrayList<>(attributes.length);
        for (String attribute : attributes) {
            try {
                atts.add(new Attribute(attribute, getAttribute(attribute)));
            } catch (Exception e) {
                // ignore
            }
        }
        return new AttributeList(atts);
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        // Only attributes that were set without an exception are returned, echoing their requested
        // values, so a caller compares the result with its input to find which ones failed.
        List<Attribute> atts = new ArrayList<>(attributes.size());
        for (Attribute attribute : attributes.asList()) {
            try {
                setAttribute(attribute);
                atts.add(attribute);
            } catch (Exception e) {
                // ignore
            }
        }
        return new AttributeList(atts);
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // Operations are found by name only and the signature argument is not consulted, so the
        // map can expose only one operation per name.
        JmxOperation operation = this.operationMap.get(actionName);
        if (operation == null) {
            // An unknown operation is reported as an MBeanException wrapping
            // UnsupportedOperationException.
            throw new MBeanException(new UnsupportedOperationException());
        }

        // Exceptions thrown by perform propagate to the MBeanServer without being wrapped.
        return operation.perform(params);
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        // Built anew on each call, but since the maps are fixed at construction the content does
        // not change.
        return new MBeanInfo(this.className,
                        this.classDescription,
                        getAttributeInfos(this.attributeMap),
                        new MBeanConstructorInfo[] {},
                        getOperationInfos(this.operationMap),
                        new MBeanNotificationInfo[] {});
    }

    @SuppressWarnings("unused")
    private static MBeanConstructorInfo[] getConstructorInfos(Class<?> clazz) {
        Constructor<?>[] constructors = clazz.getConstructors();
        List<MBeanConstructorInfo> infos = new ArrayList<>(constructors.length);
        for (Constructor constructor : constructors) {
            if (Modifier.isPublic(constructor.getModifiers())) {
                String description = String.format("A constructor which creates a new instance of %s", clazz.getName());
                infos.add(new MBeanConstructorInfo(description, constructor));
            }
        }
        return infos.toArray(new MBeanConstructorInfo[infos.size()]);
    }

    private static MBeanAttributeInfo[] getAttributeInfos(Map<String, JmxAttribute> attributeMap) {
        List<MBeanAttributeInfo> infos = new ArrayList<>(attributeMap.size());
        for (JmxAttribute attribute : attributeMap.values()) {
            // The type is reported by class name, for example java.lang.Integer for Integer.class,
            // and the is-getter flag is set only for readable attributes whose type is exactly
            // Boolean.class.
            infos.add(new MBeanAttributeInfo(attribute.getName(),
                            attribute.getType().getName(),
                            attribute.getDescription(),
                            attribute.isReadable(),
                            attribute.isWritable(),
                            attribute.isReadable() && attribute.getType() == Boolean.class));
        }
        return infos.toArray(new MBeanAttributeInfo[infos.size()]);
    }

    private static MBeanOperationInfo[] getOperationInfos(Map<String, JmxOperation> operationMap) {
        List<MBeanOperationInfo> infos = new ArrayList<>();
        for (JmxOperation operation : operationMap.values()) {
            // Each operation's signature array and result type name are carried over into the
            // operation info.
            infos.add(new MBeanOperationInfo(operation.getName(),
                            operation.getDescription(),
                            operation.getSignature(),
                            operation.getType().getName(),
                            operation.getImpact()));
        }
        return infos.toArray(new MBeanOperationInfo[infos.size()]);
    }

}
