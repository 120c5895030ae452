/*
 * Derives a per-user AES cipher codec from a password. The password's UTF-8 bytes drive an
 * XorCodec that transforms a fixed key template into the cipher key. Only the password feeds the
 * key; the username passed to generate plays no part.
 */
package com.melritix.lanet.server.core.security.usercodec;

import com.melritix.commons.encoding.CipherCodec;
import com.melritix.commons.encoding.Codec;
import com.melritix.commons.encoding.Encoder;
import com.melritix.commons.encoding.XorCodec;
import com.melritix.commons.text.StringUtils;

public class UserCodecGeneratorImpl implements UserCodecGenerator {
    private static final String PRIVATE_CODEC_ALGORITHM = "AES";
    private static final String PRIVATE_CODEC_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final byte[] PRIVATE_CODEC_KEY_TEMPLATE = StringUtils.decodeBase64("wvslNdq4XdCfnOsRSZzsxg==");

    /* (non-Javadoc)
     * @see com.melritix.lanet.server.core.security.usercodec.UserCodecGenerator#generate(java.lang.String, java.lang.String)
     */
    @Override
    public Codec generate(String username, String password) {
        return makeUserPrivateCodec(password);
    }

    private static Codec makeUserPrivateCodec(String password) {
        // A null password is rejected before the try, so it surfaces as IllegalArgumentException
        // rather than being wrapped.
        if (password == null) throw new IllegalArgumentException("password is null");
        try {
            // use the user password to mangle the key template
            Encoder keyGenerator = new XorCodec(StringUtils.toUtf8Bytes(password));
            byte[] key = keyGenerator.encode(PRIVATE_CODEC_KEY_TEMPLATE);
            // The algorithm name and the full transformation are passed separately; the XOR result
            // must have a length AES accepts as a key for this to succeed.
            return new CipherCodec(PRIVATE_CODEC_ALGORITHM, PRIVATE_CODEC_TRANSFORMATION, key);
        }
        catch (Exception e) {
            // Any exception from building the key or the cipher codec is rethrown unchecked, so
            // generate declares nothing.
            throw new RuntimeException("failed to create user-private codec", e);
        }
    }


}
