package com.melritix.commons.propnode.store;

import com.melritix.commons.propnode.XmlPropNodeSerializer;

import java.io.File;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link SerializerPropNodeStore} that stores its data as XML in a file.
 * 
 * @see SerializerPropNodeStore
 */
@ThreadSafe
public class XmlFilePropNodeStore extends SerializerPropNodeStore {

  //
  // PUBLIC CONSTRUCTOR
  //

  /**
   * Creates a new XML property store with the specified file and root element name.
   * 
   * @param file the file path
   * @param rootName the name of the root element
   * @throws PropNodeStoreException if the store can't be created
   */
  public XmlFilePropNodeStore(final File file, final String rootName) throws PropNodeStoreException {
    // Only this constructor uses the four-argument superclass form; the other constructors pass
    // the close policy explicitly.
    super(file, rootName, new XmlPropNodeSerializer(true), false);
  }

  /**
   * Creates a new XML property store with the specified file and root element name.
   * 
   * @param file the file path
   * @param rootName the name of the root element
   * @param recreateOnReadFailure whether or not to recreate the file if it already exists but can't
   *        be read
   * @throws PropNodeStoreException if the store can't be created
   */
  public XmlFilePropNodeStore(final File file, final String rootName,
      final boolean recreateOnReadFailure) throws PropNodeStoreException {
    // writeOnClose is fixed to true here. Use the four-flag constructor to turn it off.
    super(file, rootName, new XmlPropNodeSerializer(true), recreateOnReadFailure, true);
  }

  /**
   * Creates a new XML property store with the specified file and root element name, and with the
   * specified read failure and close policies.
   * 
   * @param file the file path
   * @param rootName the name of the root element
   * @param recreateOnReadFailure whether or not to recreate the file if it already exists but can't
   *        be read
   * @param writeOnClose whether or not the data is automatically written out when
   *        {@link #close()} is called
   * @throws PropNodeStoreException if the store can't be created
   */
  public XmlFilePropNodeStore(final File file, final String rootName,
      final boolean recreateOnReadFailure, final boolean writeOnClose)
      throws PropNodeStoreException {
    // Each constructor creates its own XmlPropNodeSerializer, so no serializer instance is shared
    // between stores.
    super(file, rootName, new XmlPropNodeSerializer(true), recreateOnReadFailure, writeOnClose);
  }
}
