/*
 * Result of a key-pairs data query that carries the original request, the start and end times and
 * the matching data. It holds info for the pair type and for the key and pair data types,
 * converted from resources when it is built, along with the key data and pair rows as given.
 * Equality, hashing and toString cover all eight of its own fields.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.requests.KeyPairsDataRequest;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class KeyPairsDataResponse extends MetadataWrappedResponse {

    private KeyPairsDataRequest request;
    /**
     * Start and end times are stored as strings exactly as given; nothing here parses them.
     */
    private String startTime;
    private String endTime;
    private InfoElementResponse keyPairTypeInfo;
    private List<InfoElementResponse> keyDataTypeInfo;
    private List<InfoElementResponse> keyPairDataTypeInfo;
    private List<KeyData> keyData;
    private List<KeyPairsData> keyPairs;

    public KeyPairsDataResponse() {

    }

    /**
     * The three info arguments are converted to responses right away, while keyData and keyPairs
     * are stored by reference without copying.
     */
    public KeyPairsDataResponse(KeyPairsDataRequest request, String startTime, String endTime, InfoElementResource keyPairTypeInfo,
            List<InfoElementResource> keyDataTypeInfo, List<InfoElementResource> keyPairDataTypeInfo, List<KeyData> keyData, List<KeyPairsData> keyPairs) {
        this.request = request;
        this.startTime = startTime;
        this.endTime = endTime;
        this.keyPairTypeInfo = new InfoElementResponse(keyPairTypeInfo);
        // A null keyDataTypeInfo or keyPairDataTypeInfo throws NullPointerException from stream(),
        // and list order is kept in both.
        this.keyDataTypeInfo = keyDataTypeInfo.stream()
                .map((dataTypeInfo) -> new InfoElementResponse(dataTypeInfo))
                .collect(Collectors.toList());
        this.keyPairDataTypeInfo = keyPairDataTypeInfo.stream()
                .map((dataTypeInfo) -> new InfoElementResponse(dataTypeInfo))
                .collect(Collectors.toList());
        this.keyData = keyData;
        this.keyPairs = keyPairs;
    }

    public KeyPairsDataRequest getRequest() {
        return request;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public InfoElementResponse getKeyPairTypeInfo() {
        return keyPairTypeInfo;
    }

    public List<InfoElementResponse> getKeyDataTypeInfo() {
        return keyDataTypeInfo;
    }

    public List<InfoElementResponse> getKeyPairDataTypeInfo() {
        return keyPairDataTypeInfo;
    }

    public List<KeyData> getKeyData() {
        return keyData;
    }

    public List<KeyPairsData> getKeyPairs() {
        return keyPairs;
    }

    @Override
    public int hashCode() {
        // Seed 3 with multiplier 47 over eight fields: with everything null the product 3*47^8
        // exceeds the int range and wraps, which Java allows and keeps deterministic.
        int hash = 3;
        hash = 47 * hash + Objects.hashCode(this.request);
        hash = 47 * hash + Objects.hashCode(this.startTime);
        hash = 47 * hash + Objects.hashCode(this.endTime);
        hash = 47 * hash + Objects.hashCode(this.keyPairTypeInfo);
        hash = 47 * hash + Objects.hashCode(this.keyDataTypeInfo);
        hash = 47 * hash + Objects.hashCode(this.keyPairDataTypeInfo);
        hash = 47 * hash + Objects.hashCode(this.keyData);
        hash = 47 * hash + Objects.hashCode(this.keyPairs);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        // The exact-class check excludes subclasses, and only the eight fields declared here are
        // compared, so any state held in the superclass plays no part.
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final KeyPairsDataResponse other = (KeyPairsDataResponse) obj;
        if (!Objects.equals(this.request, other.request)) {
            return false;
        }
        if (!Objects.equals(this.startTime, other.startTime)) {
            return false;
        }
        if (!Objects.equals(this.endTime, other.endTime)) {
            return false;
        }
        if (!Objects.equals(this.keyPairTypeInfo, other.keyPairTypeInfo)) {
            return false;
        }
        if (!Objects.equals(this.keyDataTypeInfo, other.keyDataTypeInfo)) {
            return false;
        }
        if (!Objects.equals(this.keyPairDataTypeInfo, other.keyPairDataTypeInfo)) {
            return false;
        }
        if (!Objects.equals(this.keyData, other.keyData)) {
            return false;
        }
        if (!Objects.equals(this.keyPairs, other.keyPairs)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Includes the whole request and every list, so the text grows with the size of the data.
        return getClass().getSimpleName() + "[request=" + request + ", startTime=" + startTime + ", endTime=" + endTime + ", keyPairTypeInfo=" + keyPairTypeInfo + ", keyDataTypeInfo=" + keyDataTypeInfo + ", keyPairDataTypeInfo=" + keyPairDataTypeInfo + ", keyData=" + keyData + ", keyPairs=" + keyPairs + "]";
    }

}
