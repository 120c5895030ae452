/*
 * Saves and loads config, policy and ACL models as UTF-8 XML. Each public method names a model
 * type and its element name, then delegates to the private write or read pair; the File and URL
 * overloads open and close the stream around a Reader or Writer overload. Writing wraps the
 * serialized model in a "snapshot" element stamped with the current file format's version, and
 * serializes it with that format's binding. Reading builds a one-format binding for the requested
 * type and returns the snapshot as a PersistedEntity. XML stream errors surface as IOException.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.xml.serial.XmlBinding;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.commons.xml.serial.XmlObjectReader;
import com.melritix.commons.xml.serial.XmlObjectWriter;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats.PersistedEntityFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringEscapeUtils;

public class ConfigModelPersistence {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private ConfigModelPersistence() {
    }

    public static void writeConfigModel(File file, ConfigModel model) throws IOException {
        // A null description leaves the description attribute out of the snapshot element.
        writeConfigModel(file, model, null);
    }

    public static void writeConfigModel(File file, ConfigModel model, String description) throws IOException {
        write(file, ConfigModel.class, "config-model", description, model);
    }

    public static PersistedEntity<ConfigModel> readConfigModel(File file)
            throws UnsupportedVersionException, IOException {
        return read(file, ConfigModel.class, "config-model");
    }

    public static void writePolicyModel(File file, PolicyModel model) throws IOException {
        writePolicyModel(file, model, null);
    }

    public static void writePolicyModel(File file, PolicyModel model, String description) throws IOException {
        write(file, PolicyModel.class, "policy-model", description, model);
    }

    public static PersistedEntity<PolicyModel> readPolicyModel(File file)
            throws UnsupportedVersionException, IOException {
        return read(file, PolicyModel.class, "policy-model");
    }

    public static PersistedEntity<PolicyModel> readPolicyModel(InputStream inputStream)
            throws UnsupportedVersionException, IOException {
        // The stream is decoded as UTF-8. This overload opens no stream of its own, so the stream
        // stays the caller's to manage.
        return read(new InputStreamReader(inputStream, "UTF-8"), PolicyModel.class, "policy-model");
    }

    public static PersistedEntity<PolicyModel> readPolicyModel(URL url) throws UnsupportedVersionException, IOException {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        // The reader is closed only on success, while the finally block closes the underlying
        // stream even when read throws.
        final InputStream in = url.openStream();
        try {
            final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            final PersistedEntity<PolicyModel> policy = read(reader, PolicyModel.class, "policy-model");
            reader.close();
            return policy;
        } finally {
            in.close();
        }
    }

    public static void writeAclModel(File file, AclModel model) throws IOException {
        // ACL snapshots are always written without a description.
        write(file, AclModel.class, "acl", null, model);
    }

    public static PersistedEntity<AclModel> readAclModel(File file) throws UnsupportedVersionException, IOException {
        return read(file, AclModel.class, "acl");
    }

    private static <T> void write(File file, Class<T> type, String name, String description, T value)
            throws IOException {
        final FileOutputStream fout = new FileOutputStream(file);
        try {
            // The inner write closes this writer on success. If it throws, only the file stream is
            // closed here, so any text still buffered in the writer is dropped.
            write(new OutputStreamWriter(fout, "UTF-8"), type, name, description, value);
        } finally {
            fout.close();
        }
    }

    private static <T> void write(Writer writer, Class<T> type, String name, String description, T value)
            throws IOException {
        try {
            // Writes always use the current format, so the version attribute and the binding that
            // serializes the value both come from it.
            final FileFormat format = FileFormat.getCurrentFileFormat();
            final XmlBinding binding = format.getBinding();
            final String version = format.getVersion();
            // the value is wrapped in an element carrying the file format version and description
            writer.write(String.format("<%s version=\"%s\"", WRAPPER_NAME, version));
            // Escaping keeps quotes, ampersands and angle brackets in the description from
            // breaking the attribute. For example, a"b is written as a&quot;b.
            if (description != null) {
                writer.write(String.format(" description=\"%s\"", StringEscapeUtils.escapeXml(description)));
            }
            writer.write(">\n");
            final XmlObjectWriter xmlWriter = new XmlObjectWriter(binding, writer, true);
            xmlWriter.write(type, name, value);
            // The closing tag is written straight to the writer, so the XML writer must first push
            // everything it holds; otherwise the tag could land before the model's content.
            xmlWriter.flush();
            writer.write(String.format("\n</%s>", WRAPPER_NAME));
            writer.close();
        } catch (XMLStreamException xmlse) {
            throw new IOException(xmlse);
        }
    }

    private static <T> PersistedEntity<T> read(File file, Class<T> type, String name)
            throws UnsupportedVersionException, IOException {
        final FileInputStream fin = new FileInputStream(file);
        try {
            return read(new InputStreamReader(fin, "UTF-8"), type, name);
        } finally {
            fin.close();
        }
    }

    private static <T> PersistedEntity<T> read(Reader reader, Class<T> type, String name)
            throws IOException, UnsupportedVersionException {
        try {
            final XmlBinding binding = makeWrapperBinding(type, name);
            final XmlObjectReader xmlReader = new XmlObjectReader(binding, reader);
            // The whole snapshot element is read through the wrapper binding. The cast depends on
            // that binding's only format yielding a PersistedEntity for the requested type.
            final PersistedEntity<T> entity = (PersistedEntity<T>) xmlReader.read(type, WRAPPER_NAME);
            xmlReader.close();
            return entity;
        } catch (XMLStreamException xmlse) {
            // rethrow wrapped I/O errors (e.g. UnsupportedVersionException) as they are
            final Throwable cause = xmlse.getCause();
            if (cause instanceof IOException) {
                throw (IOException) cause;
            } else {
                // Any other XML failure is wrapped, keeping the original exception as the cause.
                throw new IOException(xmlse);
            }
        }
    }

    /**
     * A fresh binding is built for every read, holding only the one entity format plus the
     * standard string converter.
     */
    private static XmlBinding makeWrapperBinding(Class<?> type, String name) {
        return new XmlBinding(
                Arrays.<XmlFormat>asList(
                        new PersistedEntityFormat<>(type, name)
                ),
                StringUtils.getStandardStringConverter()
        );
    }

    /**
     * Write and read share this root element name, so a file written under another root name would
     * not be read back.
     */
    private static final String WRAPPER_NAME = "snapshot";

}
