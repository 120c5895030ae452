/*
 * Lists the supported key-pair types, each with the info for the pair type and the info elements
 * allowed as key data and as pair data. The nested type converts its two resource lists into
 * response lists when it is built. Both classes compare by value over all their fields, hash
 * consistently with that equality and print every field in toString. Their no-arg constructors
 * leave the fields null.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class KeyPairReturnTypesResponse {

    private List<KeyPairTypeValueType> supportedKeyTypes;

    public KeyPairReturnTypesResponse() {

    }

    /**
     * Stores the caller's list reference without copying it, so later changes made by the caller
     * show through.
     */
    public KeyPairReturnTypesResponse(List<KeyPairTypeValueType> supportedKeyTypes) {
        this.supportedKeyTypes = supportedKeyTypes;
    }

    public List<KeyPairTypeValueType> getSupportedKeyTypes() {
        return supportedKeyTypes;
    }

    @Override
    public int hashCode() {
        // Seed 3 times 67 plus the list hash: a null list hashes as 0, giving 201, so every
        // instance with a null list hashes the same.
        int hash = 3;
        hash = 67 * hash + Objects.hashCode(this.supportedKeyTypes);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // There is no identity shortcut, and the exact-class check makes an instance of a subclass
        // never equal to this type.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final KeyPairReturnTypesResponse other = (KeyPairReturnTypesResponse) obj;
        // Objects.equals treats two null lists as equal; non-null lists follow the List contract
        // of order-sensitive, element-wise comparison.
        if (!Objects.equals(this.supportedKeyTypes, other.supportedKeyTypes)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // For example, an instance with no list prints as
        // "KeyPairReturnTypesResponse[supportedKeyTypes=null]".
        return getClass().getSimpleName() + "[supportedKeyTypes=" + supportedKeyTypes + "]";
    }

    /**
     * Static nested class, so it can be created and deserialised without an outer instance.
     */
    public static class KeyPairTypeValueType {

        private InfoElementResponse keyPairTypeInfo;
        private List<InfoElementResponse> supportedKeyDataTypes;
        private List<InfoElementResponse> supportedPairDataTypes;

        public KeyPairTypeValueType() {

        }

        /**
         * The pair-type info arrives as a response, but both lists arrive as resources and are
         * mapped one-to-one in order; a null list throws NullPointerException from stream().
         */
        public KeyPairTypeValueType(InfoElementResponse keyPairTypeInfo, List<InfoElementResource> supportedKeyDataTypes, List<InfoElementResource> supportedPairDataTypes) {
            this.keyPairTypeInfo = keyPairTypeInfo;
            this.supportedKeyDataTypes = supportedKeyDataTypes.stream()
                    .map((supportedKeyDataType) -> new InfoElementResponse(supportedKeyDataType))
                    .collect(Collectors.toList());

            this.supportedPairDataTypes = supportedPairDataTypes.stream()
                    .map((supportedPairDataType) -> new InfoElementResponse(supportedPairDataType))
                    .collect(Collectors.toList());
        }

        public InfoElementResponse getKeyPairTypeInfo() {
            return keyPairTypeInfo;
        }

        public List<InfoElementResponse> getSupportedKeyDataTypes() {
            return supportedKeyDataTypes;
        }

        public List<InfoElementResponse> getSupportedPairDataTypes() {
            return supportedPairDataTypes;
        }

        @Override
        public int hashCode() {
            // Hash chain with seed 7 and multiplier 23: with all three fields null the result is
            // 7*23*23*23 = 85169.
            int hash = 7;
            hash = 23 * hash + Objects.hashCode(this.keyPairTypeInfo);
            hash = 23 * hash + Objects.hashCode(this.supportedKeyDataTypes);
            hash = 23 * hash + Objects.hashCode(this.supportedPairDataTypes);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Compares the fields in declaration order and returns false at the first mismatch.
            final KeyPairTypeValueType other = (KeyPairTypeValueType) obj;
            if (!Objects.equals(this.keyPairTypeInfo, other.keyPairTypeInfo)) {
                return false;
            }
            if (!Objects.equals(this.supportedKeyDataTypes, other.supportedKeyDataTypes)) {
                return false;
            }
            if (!Objects.equals(this.supportedPairDataTypes, other.supportedPairDataTypes)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[keyPairTypeInfo=" + keyPairTypeInfo + ", supportedKeyDataTypes=" + supportedKeyDataTypes + ", supportedPairDataTypes=" + supportedPairDataTypes + "]";
        }

    }

}
