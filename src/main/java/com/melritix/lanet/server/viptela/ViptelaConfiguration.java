/*
 * Value holder for one Viptela controller connection: hostname, username, a char-array password
 * and a list of extra authentication headers. The constructors reject a null hostname, username or
 * password and store the headers as an immutable list. The from method builds a separate instance
 * whose headers are each rebuilt by AdditionalAuthenticationHeader.from.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

@Immutable
public class ViptelaConfiguration {
  private final String hostname;
  private final String username;
  private final char[] password;
  private final List<AdditionalAuthenticationHeader> additionalAuthenticationHeaders;

  public ViptelaConfiguration(String hostname, String username, char[] password) {
    this(
        hostname,
        username,
        password,
        Collections.<AdditionalAuthenticationHeader>emptyList());
  }

  public ViptelaConfiguration(
      String hostname,
      String username,
      char[] password,
      List<AdditionalAuthenticationHeader> additionalAuthenticationHeaders) {
    ValidationUtils.checkNull(hostname);
    ValidationUtils.checkNull(username);
    ValidationUtils.checkNull(password);
    this.hostname = hostname;
    this.username = username;
    this.password = password;
    // A null header list is stored as an empty list, which lets readers such as isValidConfig and
    // writeConfigs call isEmpty on it directly.
    this.additionalAuthenticationHeaders =
            additionalAuthenticationHeaders == null
                    ? Collections.emptyList()
                    : CollectionUtils.toImmutableList(additionalAuthenticationHeaders);
  }

  public static ViptelaConfiguration from(ViptelaConfiguration config) {
    ValidationUtils.checkNull(config);
    List<AdditionalAuthenticationHeader> authenticationHeaders =
            config.getAdditionalAuthenticationHeaders();
    // Hostname, username and the password array are passed on as they are; only the header list
    // and its elements are rebuilt.
    return new ViptelaConfiguration(
            config.getHostname(),
            config.getUsername(),
            config.getPassword(),
            authenticationHeaders.stream()
                    .map(AdditionalAuthenticationHeader::from)
                    .collect(Collectors.toList()));
  }

  public String getHostname() {
    return hostname;
  }

  public String getUsername() {
    return username;
  }

  public char[] getPassword() {
    return password;
  }

  public List<AdditionalAuthenticationHeader> getAdditionalAuthenticationHeaders() {
    return additionalAuthenticationHeaders;
  }
}
