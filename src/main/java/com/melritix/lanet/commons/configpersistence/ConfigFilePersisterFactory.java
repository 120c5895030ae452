package com.melritix.lanet.commons.configpersistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.commons.util.ValidationUtils;

import javax.xml.bind.JAXBException;

/**
 * A factory to generate instances of implementers of {@link ConfigFilePersister}.
 */
public final class ConfigFilePersisterFactory {
    /**
     * Static factory only; throwing also blocks instantiation through reflection.
     */
    private ConfigFilePersisterFactory(){
        throw new UnsupportedOperationException();
    }

  /**
   * Returns an persister for reading/persisting XML configs corresponding to class T to a file.
   *
   * @param containerClass class to persist corresponding XML config
   * @param <T>            the class of the object to persist
   * @return an implementation of ConfigFilePersister<T> capable of reading and persisting the config to XML format
   * @throws JAXBException if an error occurred initializing the persister for the container class T
   */
    public static <T> ConfigFilePersister<T> makeXmlFilePersister(final Class<T> containerClass) throws JAXBException {
        ValidationUtils.checkAllNull(containerClass);

        // The XML mapper builds its JAXBContext right away, so a class that JAXB cannot bind fails
        // here with JAXBException, not on the first read.
        return new ConfigFilePersisterImpl<>(new XmlConfigObjectMapper<>(containerClass));
    }

    /**
     * Returns a persister for reading/persisting JSON configs corresponding to class T to a file.
     *
     * @param containerClass class of corresponding JSON config
     * @param objectMapper a Jackson object mapper with proper config for reading/persisting containers of class T
     * @param <T>            the class of the object to persist
     * @return an implementation of ConfigFilePersister<T> capable of reading and persisting the config to JSON format
     */
    public static <T> ConfigFilePersister<T> makeJsonFilePersister(final Class<T> containerClass, final ObjectMapper objectMapper) {
        ValidationUtils.checkAllNull(containerClass, objectMapper);

        // The caller's ObjectMapper is used as is, so its settings decide the JSON layout and
        // which unknown fields are tolerated.
        return new ConfigFilePersisterImpl<>(new JsonConfigObjectMapper<T>(containerClass, objectMapper));
    }

}
