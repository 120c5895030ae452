/*
 * Converts config objects to and from XML with JAXB, building one JAXBContext for the container
 * class in the constructor and creating a fresh Unmarshaller or Marshaller on each call. Reads go
 * through a StAX stream reader with DTD support and external entities turned off, then check the
 * result's type before casting. JAXB and StAX failures are rethrown as IOException, so callers
 * handle only that type.
 */
package com.melritix.lanet.commons.configpersistence;

import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

// not public
class XmlConfigObjectMapper<T> implements ConfigObjectMapper<T> {

    private final Class<T> containerClass;
    private final JAXBContext context;

    public XmlConfigObjectMapper(final Class<T> containerClass) throws JAXBException {
        ValidationUtils.checkNull(containerClass);

        this.containerClass = containerClass;
        // Context creation fails fast with JAXBException if the class cannot be bound, and the
        // factory passes that exception on to its caller.
        this.context = JAXBContext.newInstance(containerClass);
    }

    @Override
    public T readStream(final InputStream inputStream) throws IOException {
        ValidationUtils.checkNull(inputStream);

        try {
            // Unmarshallers are not thread safe, so one is made per call while the context is
            // shared.
            final Unmarshaller um = context.createUnmarshaller();
            // parse without DTDs or external entities
            final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            // Turning off DTDs and external entities keeps the parser from processing entity
            // declarations or fetching outside resources named in the input.
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            final Object unmarshalledObject = um.unmarshal(inputFactory.createXMLStreamReader(inputStream));

            // If the root element binds to another class known to the context, the result is
            // rejected with IOException instead of causing a ClassCastException at the caller.
            if (!containerClass.isAssignableFrom(unmarshalledObject.getClass())) throw
                    new IOException("Unable to cast result to " + containerClass.getSimpleName());

            return containerClass.cast(unmarshalledObject);
        } catch (final JAXBException | XMLStreamException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void writeStream(final T object, final OutputStream outputStream) throws IOException {
        ValidationUtils.checkAllNull(object, outputStream);

        try {
            final Marshaller m = context.createMarshaller();
            // Formatted output indents the XML, so the written file can be read line by line.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(object, outputStream);
        } catch (final JAXBException e) {
            throw new IOException(e);
        }
    }
}
