/*
 * Immutable value that identifies one IP SLA test by five parts: connection, group id, device test
 * type, instance number and test id. The constructor checks every argument before any field is
 * set. equals and hashCode both use all five parts, so equal ids hash alike and can serve as map
 * or set keys. toString renders a readable multi-line description.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla.Type;

import java.io.Serializable;
import java.util.Objects;

/**
 * Used to uniquely id an IP SLA test.
 */
public class IpSlaSystemTestTestId implements Serializable {

    private final IpSlaSystemTestConnection connection;
    private final String groupId;
    private final Type testType;
    private final int instanceNum;
    private final String testId;

    public IpSlaSystemTestTestId(IpSlaSystemTestConnection connection,
            String groupId,
            Type testType,
            int instanceNum,
            String testId) {

        // All five checks run before the first assignment, so a rejected argument stops
        // construction before any field is stored.
        ValidationUtils.checkNull(connection);
        ValidationUtils.checkEmptyString(groupId);
        ValidationUtils.checkNull(testType);
        ValidationUtils.checkNegative(instanceNum);
        ValidationUtils.checkEmptyString(testId);

        this.connection = connection;
        this.groupId = groupId;
        this.testType = testType;
        this.instanceNum = instanceNum;
        this.testId = testId;

    }

    public IpSlaSystemTestConnection getConnection() {
        return connection;
    }

    public String getGroupId() {
        return groupId;
    }

    public Type getTestType() {
        return testType;
    }

    public int getInstanceNum() {
        return instanceNum;
    }

    public String getTestId() {
        return testId;
    }

    @Override
    public boolean equals(Object obj) {
        // This compares exact classes rather than using instanceof, so an instance of a subclass
        // never equals an instance of this class, and equals stays symmetric.
        if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        } else {
            IpSlaSystemTestTestId other = (IpSlaSystemTestTestId) obj;
            // All five parts must match; instanceNum is a primitive and is compared with ==.
            return Objects.equals(connection, other.getConnection()) && Objects.equals(groupId, other.getGroupId())
                    && Objects.equals(testType, other.getTestType()) && instanceNum == other.getInstanceNum()
                    && Objects.equals(testId, other.getTestId());
        }
    }

    @Override
    public int hashCode() {
        // This multiplies by 59 and adds each part in turn, over the same fields that equals
        // compares; for example, after the connection step the hash is 295 plus the connection's
        // hash, and int overflow simply wraps.
        int hash = 5;
        hash = 59 * hash + (connection != null ? connection.hashCode() : 0);
        hash = 59 * hash + (groupId != null ? groupId.hashCode() : 0);
        hash = 59 * hash + (testType != null ? testType.hashCode() : 0);
        hash = 59 * hash + instanceNum;
        hash = 59 * hash + (testId != null ? testId.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Builds seven labelled lines: source, destination and direction come from the connection,
        // and the test type is shown by its display name.
        return "Source Device: " + connection.getSource().toString()
                + "\nDestination Device: " + connection.getDestination().toString()
                + "\nIs Bidirectional: " + connection.isBidirectional()
                + "\nTest Type: " + testType.getDisplayName()
                + "\nInstance Number: " + instanceNum
                + "\nGroup ID: " + groupId
                + "\nTest ID: " + testId;
    }

}
