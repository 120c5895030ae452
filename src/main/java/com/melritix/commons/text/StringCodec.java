package com.melritix.commons.text;

import com.melritix.commons.encoding.EncodingException;

import net.jcip.annotations.ThreadSafe;

/**
 * Reversible text transformation: decode accepts the output of encode and returns the original
 * text.
 */
@ThreadSafe
public interface StringCodec {

	/**
	 * Encodes the given text to another String.
	 *
	 * @param text
	 * 		the text to encode
	 * @return the encoded text
	 */
	public String encode(String text);

	/**
	 * Decodes the given text to the corresponding String.
	 *
	 * @param encoded
	 * 		a text encoded by {@link #encode}
	 * @return the decoded text
	 * @throws EncodingException
	 * 		if the text cannot be decoded
	 */
	public String decode(String encoded) throws EncodingException;

}
