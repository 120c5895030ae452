/*
 * Wraps one byte array for transfer; the constructor passes it to ValidationUtils.checkNull and
 * then stores it.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class IpAddressPropertiesStateDto implements Serializable {

    private final byte[] byteArray;

    /**
     * @param byteArray Byte array.
     */
    public IpAddressPropertiesStateDto(final byte[] byteArray) {
        ValidationUtils.checkNull(byteArray);

        this.byteArray = byteArray;
    }

    /**
     * Returns the stored array itself, so a caller's writes to it change this object's contents.
     */
    public byte[] getByteArray() {
        return byteArray;
    }

}
