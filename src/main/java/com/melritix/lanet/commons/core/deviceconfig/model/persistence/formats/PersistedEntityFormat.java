/*
 * Wraps a persisted entity in an envelope element that records the file version and an optional
 * description, with the entity itself nested under the element name given to the constructor. The
 * version string selects, through FileFormat, the XmlBinding used to read or write the nested
 * entity, so the envelope and the entity can be handled under different bindings. An unknown
 * version fails both reading and writing with an XMLStreamException that wraps
 * UnsupportedVersionException.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.xml.serial.XmlBinding;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.FileFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.PersistedEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.UnsupportedVersionException;

import java.lang.reflect.Type;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersistedEntityFormat<T> extends XmlFormat<PersistedEntity<T>> {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final Set<String> SUPPORTED_ATTRIBUTES =
            CollectionUtils.toImmutableSet("version", "description");

    private final Class<T> type;
    private final String name;

    public PersistedEntityFormat(Class<T> type, String name) {
        // The cast selects the superclass constructor that takes a Type; the null checks come
        // after it because the super call must be the first statement.
        super((Type) type);

        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (type == null)
            throw new IllegalArgumentException("type is null");

        this.type = type;
        this.name = name;
    }

    @Override
    public PersistedEntity<T> newInstance(InputElement in)
            throws XMLStreamException {
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        String version = in.getAttribute(String.class, "version");
        String description = in.getAttribute(String.class, "description", null);

        // The binding depends on the version attribute just read, so the version has to be read
        // before the nested entity.
        XmlBinding binding = getBinding(version);
        T entity = in.withBinding(binding).getNextElement(type, name);

        return new PersistedEntity<>(entity, version, description);
    }

    @Override
    public void write(OutputElement out, PersistedEntity<T> pe)
            throws XMLStreamException {
        String version = pe.getFileVersion();
        out.setAttribute(String.class, "version", version);

        // The description is optional: it is left out when null and read back with a null default.
        if (pe.getDescription() != null) {
            out.setAttribute(String.class, "description", pe.getDescription());
        }

        out.withBinding(getBinding(version)).addElement(type, name, pe.getEntity());
    }

    /**
     * Any IllegalArgumentException from the version lookup becomes an XMLStreamException; for a
     * version string abc with no matching format, the message is unsupported version: "abc".
     */
    private XmlBinding getBinding(String version) throws XMLStreamException {
        try {
            return FileFormat.getFormatForVersion(version).getBinding();
        } catch (IllegalArgumentException iae) {
            throw new XMLStreamException(
                    new UnsupportedVersionException(
                            String.format("unsupported version: \"%s\"", version),
                            iae));
        }
    }
}
