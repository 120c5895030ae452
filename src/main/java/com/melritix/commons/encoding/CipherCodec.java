/*
 * Encrypts on encode and decrypts on decode with one symmetric key and transformation, both
 * checked once at construction. Each wrapped stream owns a lazily created Cipher and collects
 * written bytes in a 256-byte buffer. It passes each full buffer to Cipher.update and forwards
 * whatever output that yields, then calls doFinal on close to emit the rest. Errors surface as
 * IOException, which the surrounding processor and codec turn into EncodingException.
 */
package com.melritix.commons.encoding;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * Codec implementation based on a symmetric cipher.
 * <p>
 * Symmetric ciphers are used in both directions with the same
 * algorithm and cryptographic key.
 */
@ThreadSafe
public class CipherCodec extends AbstractCodec implements Serializable
{

  /** STREAM INPUT BUFFER SIZE. */
  private static final int STREAM_INPUT_BUFFER_SIZE = 256;

  /** STREAM OUTPUT BUFFER SIZE. */
  private static final int STREAM_OUTPUT_BUFFER_SIZE = 256;

  /** CRYPT TRANSFORMATION. */
  private final String cryptTransformation;
  /** SECRET KEY. */
  private final SecretKey secretKey;

  /**
   * Initializes a new instance of {@link CipherCodec}.
   * @param cryptAlgorithm algorithm.
   * @param cryptTransformation transformation.
   * @param cryptKeyspecData cryptographic key spec data.
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws InvalidKeyException
   */
  public CipherCodec(String cryptAlgorithm, String cryptTransformation, byte[] cryptKeyspecData)
    throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
  {
    if(cryptAlgorithm == null) throw new IllegalArgumentException("algorithm is null");
    if(cryptKeyspecData == null) throw new IllegalArgumentException("cryptKeyspecData is null");
    this.cryptTransformation = cryptTransformation;
    this.secretKey = new SecretKeySpec(cryptKeyspecData, cryptAlgorithm);

    // make sure transformation works properly.
    Cipher cipher = Cipher.getInstance(cryptTransformation);
    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
    cipher.init(Cipher.DECRYPT_MODE, secretKey);
  }

  @Override
  public OutputStream encodeWrap(OutputStream out)
  {
    return wrap(cryptTransformation, secretKey, true, out);
  }

  @Override
  public OutputStream decodeWrap(OutputStream out)
  {
    return wrap(cryptTransformation, secretKey, false, out);
  }

  /*
   * HELPERS.
   */
  private static OutputStream wrap(final String cryptTransformation, final SecretKey secretKey, final boolean encrypt, final OutputStream out)
  {
    if(cryptTransformation == null) throw new IllegalArgumentException("cryptTransformation is null");
    if(secretKey == null) throw new IllegalArgumentException("secretKey is null");
    if(out == null) throw new IllegalArgumentException("out is null");

    return
    new OutputStream()
    {
      private Cipher cipher;
      private final byte[] inputBuffer = new byte[STREAM_INPUT_BUFFER_SIZE];
      private byte[] outputBuffer = new byte[STREAM_OUTPUT_BUFFER_SIZE];
      // Number of bytes waiting in inputBuffer; it returns to 0 after every update or finish, so
      // it stays below 256 between writes.
      private int index;

      private Cipher getCipher() throws IOException
      {
        // Created on first use, and each stream gets its own instance because a Cipher holds
        // per-message state.
        if(cipher == null)
        {
          try
          {
            cipher = Cipher.getInstance(cryptTransformation);
            int mode = (encrypt) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            cipher.init(mode, secretKey);
          }
          catch(Exception e)
          {
            throw new IOException(new DataProcessorException("failed to create cipher", e));
          }
        }
        return cipher;
      }

      @Override
      public void write(int b) throws IOException
      {
        inputBuffer[index++] = (byte) b;
        // Example: writing 600 bytes fills the buffer at the 256th and 512th byte, giving two
        // update calls, and leaves 88 bytes buffered for close.
        if(index >= STREAM_INPUT_BUFFER_SIZE)
        {
          update(encrypt);
        }
      }

      @Override
      public void flush() throws IOException
      {
        // Flush forwards only what update returns; a cipher may keep part of a block internally
        // until more input or doFinal arrives.
        update(encrypt);
        out.flush();
      }

      @Override
      public void close() throws IOException
      {
        // doFinal processes the buffered remainder and any padding; the target stream is flushed
        // but left open.
        finish(encrypt);
        out.flush();
      }

      private void update(boolean encrypt) throws IOException
      {
        try
        {
          Cipher cipher = getCipher();
          // getOutputSize gives an upper bound for this call, so the output buffer is enlarged
          // when needed and never shrinks.
          int outputSize = cipher.getOutputSize(index);
          if(outputBuffer.length < outputSize) outputBuffer = new byte[outputSize];
          int byteCountOut = cipher.update(inputBuffer, 0, index, outputBuffer);
          for(int i=0; i<byteCountOut; ++i) out.write(outputBuffer[i]);
          index = 0;
        }
        catch(Exception e)
        {
          String message = (encrypt) ? "failed to encrypt data" : "failed to decrypt data";
          throw new IOException(message, e);
        }
      }

      private void finish(boolean encrypt) throws IOException
      {
        try
        {
          Cipher cipher = getCipher();
          int outputSize = cipher.getOutputSize(index);
          if(outputBuffer.length < outputSize) outputBuffer = new byte[outputSize];
          int byteCountOut = cipher.doFinal(inputBuffer, 0, index, outputBuffer);
          for(int i=0; i<byteCountOut; ++i) out.write(outputBuffer[i]);
          index = 0;
        }
        catch(Exception e)
        {
          String message = (encrypt) ? "failed to encrypt data" : "failed to decrypt data";
          throw new IOException(message, e);
        }
      }
    };
  }
}
