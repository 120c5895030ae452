package com.melritix.commons.xml.serial.formats;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * A list written as an element named after the list, holding one element per item, as in
 * {@code <port-numbers><port-number>80</port-number>...</port-numbers>}. It serves
 * {@code List<E>} under the list's element name only. Items of a list of several subtypes each get
 * the element name of their subtype, which picks the subtype on reading.
 */
public class ListFormat<E> extends XmlFormat<List<E>> {

    /** Item element names by item class, in the order given. */
    private final Map<Class<?>, String> itemNames;

    public ListFormat(Class<E> itemType, String itemName, String listName) {
        this(itemType, Collections.singletonList(ImmutablePair.makePair(itemType, itemName)), listName);
    }

    /**
     * @param subtypeItemNames pairs of an item subtype and the element name of its items
     */
    @SuppressWarnings("rawtypes")
    public ListFormat(Class<E> itemType, List<? extends ImmutablePair> subtypeItemNames, String listName) {
        super(new ParameterizedTypeImpl(List.class, null, itemType), listName);
        if (listName == null) {
            throw new IllegalArgumentException("listName is null");
        }
        this.itemNames = toItemNames(itemType, subtypeItemNames);
    }

    /**
     * The subtype pairs and the list name in one list: each pair gives a subtype and its item
     * element name, and the one String in it is the list's element name.
     */
    public ListFormat(Class<E> itemType, List<?> subtypeItemNamesAndListName) {
        this(itemType, pairs(subtypeItemNamesAndListName), listName(subtypeItemNamesAndListName));
    }

    @SuppressWarnings("rawtypes")
    private static List<ImmutablePair> pairs(List<?> entries) {
        List<ImmutablePair> pairs = new ArrayList<>();
        for (Object entry : entries) {
            if (entry instanceof ImmutablePair) {
                pairs.add((ImmutablePair) entry);
            } else if (!(entry instanceof String)) {
                throw new IllegalArgumentException("neither a subtype pair nor a list name: " + entry);
            }
        }
        return pairs;
    }

    private static String listName(List<?> entries) {
        String listName = null;
        for (Object entry : entries) {
            if (entry instanceof String) {
                if (listName != null) {
                    throw new IllegalArgumentException("more than one list name: " + listName + ", " + entry);
                }
                listName = (String) entry;
            }
        }
        if (listName == null) {
            throw new IllegalArgumentException("no list name");
        }
        return listName;
    }

    @SuppressWarnings("rawtypes")
    private static Map<Class<?>, String> toItemNames(Class<?> itemType, List<? extends ImmutablePair> subtypeItemNames) {
        if (subtypeItemNames == null || subtypeItemNames.isEmpty()) {
            throw new IllegalArgumentException("no item names");
        }
        Map<Class<?>, String> itemNames = new LinkedHashMap<>();
        for (ImmutablePair pair : subtypeItemNames) {
            if (!(pair.getFirst() instanceof Class) || !(pair.getSecond() instanceof String)) {
                throw new IllegalArgumentException("not a pair of a subtype and an item name: " + pair);
            }
            Class<?> subtype = (Class<?>) pair.getFirst();
            if (!itemType.isAssignableFrom(subtype)) {
                throw new IllegalArgumentException(subtype.getName() + " is not a " + itemType.getName());
            }
            itemNames.put(subtype, (String) pair.getSecond());
        }
        return itemNames;
    }

    @Override
    public List<E> newInstance(InputElement in) throws XMLStreamException {
        in.restrictAttributes(Collections.emptySet());
        List<E> list = new ArrayList<>();
        while (in.hasNextElement()) {
            String itemName = in.getNextElementName();
            list.add(in.getNextElement(getItemClass(itemName), itemName));
        }
        return list;
    }

    @Override
    public void write(OutputElement out, List<E> list) throws XMLStreamException {
        for (E item : list) {
            Class<?> itemClass = getItemClass(item);
            out.addElement(itemClass, itemNames.get(itemClass), item);
        }
    }

    private Class<?> getItemClass(String itemName) throws XMLStreamException {
        for (Map.Entry<Class<?>, String> entry : itemNames.entrySet()) {
            if (entry.getValue().equals(itemName)) {
                return entry.getKey();
            }
        }
        throw new XMLStreamException(String.format("unexpected item \"%s\" in list \"%s\"", itemName, getName()));
    }

    /**
     * The item's own class if listed, or else the first listed class it is an instance of.
     */
    private Class<?> getItemClass(E item) throws XMLStreamException {
        if (item == null) {
            throw new XMLStreamException(String.format("null item in list \"%s\"", getName()));
        }
        if (itemNames.containsKey(item.getClass())) {
            return item.getClass();
        }
        for (Class<?> itemClass : itemNames.keySet()) {
            if (itemClass.isInstance(item)) {
                return itemClass;
            }
        }
        throw new XMLStreamException(String.format("no item name for %s in list \"%s\"", item.getClass().getName(), getName()));
    }
}
