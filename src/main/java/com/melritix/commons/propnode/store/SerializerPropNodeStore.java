/*
 * File-backed store that loads its tree with a PropNodeSerializer when constructed and saves it
 * through the same serializer when the superclass runs its background writes. Loading is done by a
 * static readFile called inside the super constructor call; a missing file, or an unreadable one
 * when recreateOnReadFailure is set, yields a new node named rootName. Saving serializes to a
 * temporary sibling file and then moves it over the target.
 */
package com.melritix.commons.propnode.store;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.PropNodeSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * Thread-safe.
 * </p>
 */
@ThreadSafe
public class SerializerPropNodeStore extends AbstractFilePropNodeStore {
  
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * 10 * 1000 = 10000 ms, how long start waits for the store mutex before giving up; the same for
   * every instance of this class.
   */
  private static final long TRANSACTION_TIMEOUT_MILLIS = 10 * 1000L;

  private final File file;
  private final PropNodeSerializer serializer;

  public SerializerPropNodeStore(File file, String rootName, PropNodeSerializer serializer) throws PropNodeStoreException {
    // Defaults to recreateOnReadFailure false; the next constructor adds writeOnClose true.
    this(file, rootName, serializer, false);
  }
  
  public SerializerPropNodeStore(File file, String rootName, PropNodeSerializer serializer, boolean recreateOnReadFailure) throws PropNodeStoreException {
  	this(file, rootName, serializer, recreateOnReadFailure, true);
  }

  public SerializerPropNodeStore(File file, String rootName, PropNodeSerializer serializer, boolean recreateOnReadFailure, boolean writeOnClose) throws PropNodeStoreException {
    // readFile has to run as an argument to super, since the superclass needs the loaded node, so
    // it runs before the rootName check below.
    super(readFile(file, rootName, serializer, recreateOnReadFailure), TRANSACTION_TIMEOUT_MILLIS, writeOnClose);
    
    if (rootName == null) {
      throw new IllegalArgumentException("rootName is null");
    }

    this.file = file;
    this.serializer = serializer;
  }

  private static PropNode readFile(File file, String rootName, PropNodeSerializer serializer, boolean recreateOnReadFailure) throws PropNodeStoreException {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }

    if (file.exists()) {
      try {
    	return readFile(file, serializer);
      } catch (PropNodeStoreException pnse) {
    	// With recreation enabled the read error is logged and dropped and the store starts from a
    	// new root; readFile leaves the file on disk as it is.
    	if(recreateOnReadFailure) {
    	  LOGGER.error("File cannot be read or is corrupted: " + file, pnse);
    	  return new PropNodeImpl(rootName);
    	}
    	throw pnse;
      }
    } else {
      return new PropNodeImpl(rootName);
    }
  }

  @Override
  public void writeFile(PropNode root) throws PropNodeStoreException {
	  // Called by the superclass's WriteTask with a snapshot of the committed model.
	  writeFile(root, this.file, this.serializer);
  }
  
  private static void writeFile(PropNode root, File file, PropNodeSerializer serializer) throws PropNodeStoreException {
    if (root == null) {
      throw new IllegalArgumentException("root is null");
    }
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }

    // Serializing into the file's name plus ".tmp" first means a failure while writing leaves the
    // existing file untouched; only a completed write is moved over it, e.g. store.dat.tmp
    // replaces store.dat.
    final File tempFile = getTempFile(file);
    try (FileOutputStream fout = new FileOutputStream(tempFile);
         OutputStream out = new BufferedOutputStream(fout)) {
      serializer.write(out, root);
    } catch (IOException ioe) {
      throw new PropNodeStoreException(ioe);
    }

    try {
      FileUtils.moveFileWithReplace(tempFile, file);
    } catch (IOException ioe) {
      throw new PropNodeStoreException(String.format(
          "failed to rename %s to %s", tempFile, file), ioe);
    }
  }

  private static PropNode readFile(File file, PropNodeSerializer serializer) throws PropNodeStoreException {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }

    // Any IOException, including one for a missing or unreadable file, becomes a
    // PropNodeStoreException, which the caller may turn into a fresh root.
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      return serializer.read(in);
    } catch (IOException ioe) {
      throw new PropNodeStoreException(ioe);
    }
  }

  private static File getTempFile(File file) {
    if (file == null) {
      throw new IllegalArgumentException("file is null");
    }

    // For a file with no parent directory getParentFile is null, and File(null, name) resolves the
    // temp name the same way as the file itself.
    return new File(file.getParentFile(), file.getName() + ".tmp");
  }
  
}
