/*
 * Writes certificates, certificate chains and private keys in PEM form. The DER encoding is
 * Base64-encoded, broken into 64-character lines and wrapped in BEGIN/END lines carrying a label.
 * Each kind has three entry points: a Writer variant that does the work through writeBlock, a File
 * variant that opens a US-ASCII writer and delegates to it, and an encode variant that delegates
 * into memory and returns the bytes. Lines end with the platform line separator, so output differs
 * between systems.
 */
package com.melritix.commons.security.cert;

import com.google.common.io.BaseEncoding;
import com.melritix.commons.util.ValidationUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

public final class PemUtils {

    /**
     * Base64 and the armor lines are pure ASCII, so this charset maps each character to one byte.
     */
    private static final Charset CHARSET = StandardCharsets.US_ASCII;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final int LINE_LENGTH = 64;

    private static final String CERTIFICATE_LABEL = "CERTIFICATE";
    private static final String PRIVATE_KEY_LABEL = "PRIVATE KEY";

    private PemUtils() {
    }

    /**
     * The writer is neither flushed nor closed; the caller owns it and must flush before reading
     * what it wraps.
     */
    public static void writeCertificate(final Writer writer, final Certificate cert) throws CertificateEncodingException, IOException {
        ValidationUtils.checkNull(writer);
        ValidationUtils.checkNull(cert);

        writeBlock(writer, cert.getEncoded(), CERTIFICATE_LABEL);
    }

    public static void writeCertificate(final File file, final Certificate cert) throws CertificateEncodingException, IOException {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(cert);

        // Closing the outermost writer flushes it and closes the buffer and file stream beneath
        // it. The file is opened, and an existing one truncated, before the certificate is
        // encoded.
        try (FileOutputStream fout = new FileOutputStream(file);
                BufferedOutputStream bout = new BufferedOutputStream(fout);
                Writer writer = new OutputStreamWriter(bout, CHARSET)) {
            writeCertificate(writer, cert);
        }
    }

    public static byte[] encodeCertificate(final Certificate cert) throws CertificateEncodingException {
        ValidationUtils.checkNull(cert);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                Writer writer = new OutputStreamWriter(out, CHARSET)) {
            writeCertificate(writer, cert);
            // OutputStreamWriter buffers encoded characters, so without this flush the byte array
            // could be empty or cut short.
            writer.flush();
            return out.toByteArray();
        }
        catch (IOException ioe) {
            throw new RuntimeException("unexpected failure", ioe);
        }
    }

    public static void writeCertificateChain(final Writer writer, final Certificate[] certChain) throws CertificateEncodingException, IOException {
        ValidationUtils.checkNull(writer);
        ValidationUtils.checkNull(certChain);
        // Both checks run before anything is written, so a failing check produces no output.
        ValidationUtils.checkEmptyCollection(Arrays.asList(certChain));

        // Certificates are written as consecutive blocks in array order: a two-element chain
        // yields two BEGIN/END CERTIFICATE pairs, first element first.
        for (Certificate cert : certChain) {
            writeCertificate(writer, cert);
        }
    }

    public static void writeCertificateChain(final File file, final Certificate[] certChain) throws CertificateEncodingException, IOException {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(certChain);
        ValidationUtils.checkEmptyCollection(Arrays.asList(certChain));

        // The chain is checked before the file is opened, so a failing check leaves any existing
        // file untouched.
        try (FileOutputStream fout = new FileOutputStream(file);
                BufferedOutputStream bout = new BufferedOutputStream(fout);
                Writer writer = new OutputStreamWriter(bout, CHARSET)) {
            writeCertificateChain(writer, certChain);
        }
    }

    public static byte[] encodeCertificateChain(final Certificate[] certChain) throws CertificateEncodingException {
        // There is no empty check here, since writeCertificateChain applies it.
        ValidationUtils.checkNull(certChain);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                Writer writer = new OutputStreamWriter(out, CHARSET)) {
            writeCertificateChain(writer, certChain);
            writer.flush();
            return out.toByteArray();
        }
        catch (IOException ioe) {
            throw new RuntimeException("unexpected failure", ioe);
        }
    }

    public static void writePrivateKey(final Writer writer, final PrivateKey privateKey) throws IOException {
        ValidationUtils.checkNull(writer);
        ValidationUtils.checkNull(privateKey);

        // The label gives the unencrypted private key header, so the block only matches its label
        // when getEncoded returns PKCS#8.
        writeBlock(writer, privateKey.getEncoded(), PRIVATE_KEY_LABEL);
    }

    public static void writePrivateKey(final File file, final PrivateKey privateKey) throws IOException {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(privateKey);

        try (FileOutputStream fout = new FileOutputStream(file);
                BufferedOutputStream bout = new BufferedOutputStream(fout);
                Writer writer = new OutputStreamWriter(bout, CHARSET)) {
            writePrivateKey(writer, privateKey);
        }
    }

    /**
     * Unlike encodeCertificate, this declares no checked exception, because getEncoded on a key
     * throws none.
     */
    public static byte[] encodePrivateKey(final PrivateKey privateKey) {
        ValidationUtils.checkNull(privateKey);

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
                Writer writer = new OutputStreamWriter(out, CHARSET)) {
            writePrivateKey(writer, privateKey);
            writer.flush();
            return out.toByteArray();
        }
        catch (IOException ioe) {
            throw new RuntimeException("unexpected failure", ioe);
        }
    }

    private static void writeBlock(final Writer writer, final byte[] encoded, final String label) throws IOException {
        ValidationUtils.checkNull(writer);
        ValidationUtils.checkNull(encoded);
        ValidationUtils.checkNull(label);

        // Guava puts the separator between each 64 output characters. A 1000-byte input gives 1336
        // Base64 characters: 20 full lines of 64 and a last line of 56, with no separator after
        // it.
        String encodedBase64 = BaseEncoding.base64().withSeparator(LINE_SEPARATOR, LINE_LENGTH).encode(encoded);
        writer.write(String.format("-----BEGIN %s-----%s", label, LINE_SEPARATOR));
        writer.write(encodedBase64);
        // The body ends without a separator, so this one puts the END line on its own line.
        writer.write(LINE_SEPARATOR);
        writer.write(String.format("-----END %s-----%s", label, LINE_SEPARATOR));
    }

}
