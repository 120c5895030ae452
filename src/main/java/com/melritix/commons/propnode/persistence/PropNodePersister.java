/*
 * Maps objects to and from prop nodes by storing a format name under the "FormatType" property and
 * handing the rest of the node to the PropNodeFormat that the binding resolves for that name or
 * class. Each format receives this persister, so it can call read, write, getChild and addChild to
 * store nested objects in child nodes. A null object is stored as the marker name "null" rather
 * than through any format, so writing null and reading it back yields null.
 */
package com.melritix.commons.propnode.persistence;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;

public class PropNodePersister {
  
  private static final String TYPE_PROPERTY = "FormatType";

  private final PropNodeBinding binding;

  public PropNodePersister(PropNodeBinding binding) {
    if (binding == null) {
      throw new IllegalArgumentException("binding is null");
    }

    this.binding = binding;
  }

  public Object read(PropNode node) throws PropNodePersistenceException {
    if (node == null) {
      throw new IllegalArgumentException("node is null");
    }

    try {      
      String typeName = node.getString(TYPE_PROPERTY);
      if (typeName.equals("null")) {
        return null;
      } else {
        // The format is found by the stored name; a NoSuchObjectException or LinkageError raised
        // by the lookup or the read is wrapped in the checked PropNodePersistenceException.
        return binding.getFormat(typeName).read(this, node);
      }
      
    } catch (NoSuchObjectException | LinkageError nsoe) {
      throw new PropNodePersistenceException("failed to read prop node", nsoe);
    }
  }

  public <T> T read(PropNode node, Class<T> type)
      throws PropNodePersistenceException {
    if (node == null) {
      throw new IllegalArgumentException("node is null");
    }
    if (type == null) {
      throw new IllegalArgumentException("type is null");
    }

    Object o = read(node);

    // A stored null is accepted for any requested type; otherwise the decoded object must be of
    // type or a subtype, else an unchecked ClassCastException is thrown, e.g. a stored Integer
    // requested as String.
    if (o == null) {
      return (T) null;
    } else if (type.isAssignableFrom(o.getClass())) {
      return (T) o;
    } else {
      throw new ClassCastException(String.format("%s is not a subclass of %s", o.getClass(), type));
    }
  }

  public void write(PropNode node, Object object)
      throws PropNodePersistenceException {
    if (node == null) {
      throw new IllegalArgumentException("node is null");
    }

    if (object == null) {
      node.putString(TYPE_PROPERTY, "null");
    } else {
      // The format is chosen by the object's runtime class, not the declared type, and its name is
      // stored before format.write runs so that read later resolves the same format.
      @SuppressWarnings("unchecked")
      Class<Object> type = (Class<Object>) object.getClass();
      PropNodeFormat<Object> format = this.binding
          .getFormat(type);
      node.putString(TYPE_PROPERTY, format.getName());
      format.write(this, node, object);
    }
  }

  public <T> T getChild(PropNode parent, String childName, Class<T> type)
      throws PropNodePersistenceException {
    if (parent == null) {
      throw new IllegalArgumentException("parent is null");
    }
    if (childName == null) {
      throw new IllegalArgumentException("childName is null");
    }
    if (type == null) {
      throw new IllegalArgumentException("type is null");
    }

    try {
      // A missing child surfaces as NoSuchObjectException and is rethrown as
      // PropNodePersistenceException; an existing child is decoded with the typed read.
      PropNode node = parent.getChild(childName);
      return read(node, type);
    } catch (NoSuchObjectException nsoe) {
      throw new PropNodePersistenceException("failed to read prop node", nsoe);
    }
  }

  public void addChild(PropNode parent, Object object)
      throws PropNodePersistenceException {
    if (parent == null) {
      throw new IllegalArgumentException("parent is null");
    }

    // The unnamed child is added to parent first and the object is then written into it.
    PropNode childNode = parent.addChild();
    write(childNode, object);
  }

  public void addChild(PropNode parent, String childName, Object object)
      throws PropNodePersistenceException {
    if (parent == null) {
      throw new IllegalArgumentException("parent is null");
    }
    if (childName == null) {
      throw new IllegalArgumentException("childName is null");
    }

    // An IllegalArgumentException from adding the named child or from writing into it becomes a
    // checked PropNodePersistenceException.
    try {
      PropNode childNode = parent.addChild(childName);
      write(childNode, object);
    } catch (IllegalArgumentException iae) {
      throw new PropNodePersistenceException("failed to write prop node", iae);
    }
  }
  
}
