package com.melritix.lanet.commons.core.msi;

import java.io.Serializable;

/**
 * Credentials for one MSI endpoint. Which fields carry values depends on the authentication type;
 * the others are set to empty strings.
 */
public class MsiAuthenticationProperties implements Serializable {

  /**
   * uniqueId is kept apart from ordinal(); map stored ids back with getEnumFromUniqueId.
   */
  public enum AuthenticationType {
    CERTIFICATE(0),
    USERNAME_PASSWORD(1),
    USERNAME_PASSWORD_PROXY(2),
    CA_CERTIFICATE(3);

    private int uniqueId;

    private AuthenticationType(int id) {
      uniqueId = id;
    }

     /**
     * Returns Matching AuthenticationType based on the given unique ID parameter.
     *
     * <p>{@code null} Will be return in case of no match found.
     *
     * @param id  of an {@link AuthenticationType} to find
     * @return  Matching AuthenticationType based on the given unique ID parameter.
     */
    public static AuthenticationType getEnumFromUniqueId(int id) {
      // An id that matches no constant yields null rather than an exception, so callers must check
      // the result.
      for (AuthenticationType authType : AuthenticationType.values()) {
        if (authType.uniqueId == id) {
          return authType;
        }
      }
      return null;
    }

    /**
     * Gets the unique ID of this {@link MsiAuthenticationProperties.AuthenticationType}.
     *
     * @return  The unique ID of this {@link MsiAuthenticationProperties.AuthenticationType}.
     */
    public int getUniqueId() {
      return this.uniqueId;
    }
  }

  private AuthenticationType authenticationType;
  private String userName;
  private String password;
  private String certificatePath;
  private String certificateKeyPath;

  /**
   * endpointIp is not stored. For CERTIFICATE, name is the certificate path and the password is
   * kept; for the username types, name is the user name.
   */
  public MsiAuthenticationProperties(String endpointIp, String name, String password, AuthenticationType type) {
    this.authenticationType = type;

    // A null type throws NullPointerException at this switch.
    switch (type) {
      case CERTIFICATE:
        this.certificatePath = name;
        this.certificateKeyPath = "";
        this.userName = "";
        this.password = password;
        break;
      case USERNAME_PASSWORD:
      case USERNAME_PASSWORD_PROXY:
        this.certificatePath = "";
        this.certificateKeyPath = "";
        this.userName = name;
        this.password = password;
        break;
      // CA_CERTIFICATE ends up here, so the given name and password are dropped and every field is
      // empty.
      default:
        this.certificatePath = "";
        this.userName = "";
        this.password = "";
        this.certificateKeyPath = "";
    }
  }

  public AuthenticationType getAuthenticationType() {
    return authenticationType;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

   /** Return path of the device certificate. */
  public String getCertificatePath() {
    return certificatePath;
  }

    /** Return path of the device certificate key. */
  public String getCertificateKeyPath() {
    return certificateKeyPath;
  }
}
