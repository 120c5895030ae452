/*
 * Immutable serializable value that names a Windows domain account by objectSid, user name and
 * domain. Each of the three goes through ValidationUtils.checkEmptyString at construction.
 * Equality, hashing and the string form all use those three fields.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class WindowsDomainAccount implements Serializable {
    private final String objectSid;
    private final String userName;
    private final String domain;

    public WindowsDomainAccount(String objectSid, String userName, String domain) {
        ValidationUtils.checkEmptyString(objectSid);
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(domain);

        this.objectSid = objectSid;
        this.userName = userName;
        this.domain = domain;
    }

    public String getObjectSid() {
        return objectSid;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Hashes the same three fields that equals compares, so equal accounts always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.objectSid, this.userName, this.domain);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // WindowsDomainAccount.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final WindowsDomainAccount other = (WindowsDomainAccount) obj;
        // String comparison is case-sensitive; for example, two accounts with the same SID and
        // domain but user names differing only in case are unequal.
        return Objects.equals(this.objectSid, other.objectSid) && Objects.equals(this.userName, other.userName) && Objects.equals(this.domain, other.domain);
    }

    @Override
    public String toString() {
        return "WindowsDomainAccount[" + "objectSid=" + this.objectSid + ",userName=" + this.userName + ",domain=" + this.domain + "]";
    }
}
