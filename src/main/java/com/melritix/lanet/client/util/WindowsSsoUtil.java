/*
 * Signs on the current Windows user through Kerberos by running both sides of an SSPI handshake in
 * this process with the Waffle library. authenticate builds a client context for the current user
 * and passes its tokens to an auth provider until the exchange completes, then returns the
 * resulting identity. singleSignOnUsingKerberos turns that identity into a WindowsDomainAccount by
 * splitting its domain-qualified name, and disposes the identity afterwards. Failures surface as
 * the two Kerberos exception types, with the ticket exception wrapped by the sign-on one.
 */
package com.melritix.lanet.client.util;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.login.WindowsDomainAccount;
import com.sun.jna.platform.win32.Sspi;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsComputer;
import waffle.windows.auth.IWindowsCredentialsHandle;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.IWindowsSecurityContext;
import waffle.windows.auth.impl.WindowsAccountImpl;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;
import waffle.windows.auth.impl.WindowsCredentialsHandleImpl;
import waffle.windows.auth.impl.WindowsSecurityContextImpl;

public class WindowsSsoUtil {

	private static final String KERBEROS_SECURITY_PACKAGE = "Kerberos";
	private static final String CONNECTION_ID = "client-connection";
	private static final String NET_SETUP_DOMAIN_NAME = "NetSetupDomainName";
	private static final int MAX_RETRY_COUNT = 3;
	
	private static final Logger LOGGER = LogManager.getLogger();

	public static boolean isConnectedToDomain() {
		IWindowsAuthProvider provider = new WindowsAuthProviderImpl();
		IWindowsComputer computer = provider.getCurrentComputer();
		// True only when a current computer is found and reports the join status
		// NetSetupDomainName; any other status, or no computer, gives false.
		return (computer != null && computer.getJoinStatus().equals(NET_SETUP_DOMAIN_NAME));
	}

	private static String[] extractUserNameAndDomain(String fullyQualifiedName) throws KerberosSingleSignOnException {
		ValidationUtils.checkEmptyString(fullyQualifiedName);
		String[] userNameAndDomainArray = fullyQualifiedName.split("\\" + "\\");
		if (userNameAndDomainArray.length > 1) {
			return userNameAndDomainArray;
		} else {
			String message = "Failed to extract user name from fully qualified name";
			LOGGER.error(message);
			throw new KerberosSingleSignOnException(message);
		}
	}

	public static WindowsDomainAccount singleSignOnUsingKerberos() throws KerberosSingleSignOnException {
		IWindowsIdentity windowsIdentity = null;
		try {
			windowsIdentity = authenticate();
			if (windowsIdentity == null) {
				String message = "Single Sign using Kerberos failed due to service ticket being null.";
				LOGGER.error(message);
				throw new KerberosSingleSignOnException(message);
			}
			return convertToWindowsDomainAccount(windowsIdentity);

		} catch (KerberosServiceTicketException e) {
			throw new KerberosSingleSignOnException(e.getMessage(), e);
		} catch (Exception e) {
			String message = "Failed to validate and parsing kerberos service ticket.";
			LOGGER.error(message, e);
			throw new KerberosSingleSignOnException(message, e);
		} finally {
			// Once obtained, the identity is disposed on every path, after the account has been
			// built from strings read from it.
			if (windowsIdentity != null) {
				windowsIdentity.dispose();
			}
		}
	}

	private static WindowsDomainAccount convertToWindowsDomainAccount(IWindowsIdentity windowsIdentity) throws KerberosSingleSignOnException {
		ValidationUtils.checkNull(windowsIdentity);
		try {
			String[] userNameAndDomainArray = extractUserNameAndDomain(windowsIdentity.getFqn());
			return new WindowsDomainAccount(windowsIdentity.getSidString(), userNameAndDomainArray[1], userNameAndDomainArray[0]);
		} catch (Exception e) {
			String message = "Error while accessing user details.";
			LOGGER.error(message, e);
			throw new KerberosSingleSignOnException(message, e);
		}
	}

	private static IWindowsIdentity authenticate() throws KerberosServiceTicketException {
		IWindowsCredentialsHandle clientCredentials = null;
		WindowsSecurityContextImpl clientContext = null;
		IWindowsSecurityContext securityContext = null;

		try {
			// The target is the current user's own name, so the client requests a ticket for
			// itself and this same process accepts it.
			String target = WindowsAccountImpl.getCurrentUsername();
			clientCredentials = WindowsCredentialsHandleImpl.getCurrent(KERBEROS_SECURITY_PACKAGE);
			clientCredentials.initialize();
			clientContext = new WindowsSecurityContextImpl();
			clientContext.setCredentialsHandle(clientCredentials);
			// The first initialize has no prior handle or input token and produces the opening
			// client token.
			clientContext.initialize(null, null, target);

			WindowsAuthProviderImpl provider = new WindowsAuthProviderImpl();

			// The do-while runs at least once and retryCount rises after each accept. With
			// MAX_RETRY_COUNT 3 there are at most four accept calls: after the fourth, retryCount
			// is 4 and the condition fails.
			int retryCount = 0;
			do {
				// On later rounds the provider's reply token is fed back into the same client
				// handle so the client can produce its next token.
				if (securityContext != null && securityContext.isContinue()) {
					Sspi.SecBufferDesc continueToken = new Sspi.SecBufferDesc(Sspi.SECBUFFER_TOKEN, securityContext.getToken());
					clientContext.initialize(clientContext.getHandle(), continueToken, target);
				}
				securityContext = provider.acceptSecurityToken(WindowsSsoUtil.CONNECTION_ID, clientContext.getToken(), WindowsSsoUtil.KERBEROS_SECURITY_PACKAGE);
				retryCount++;
			} while (clientContext.isContinue() && retryCount <= MAX_RETRY_COUNT);

			// Any non-null context yields its identity, even when the loop stopped at the retry
			// limit.
			if (securityContext != null) {
				return securityContext.getIdentity();
			}
			String message = "Failed to authenticate user.";
			LOGGER.error(message);
			throw new KerberosServiceTicketException(message);
		} catch (KerberosServiceTicketException e) {
			// Rethrown unchanged so its own message is not replaced by the generic catch below.
			throw e;
		} catch (Exception e) {
			String message = "Error generating service ticket for kerberos sso using SSPI.";
			LOGGER.error(message, e);
			throw new KerberosServiceTicketException(message, e);
		} finally {
			// Handles are disposed in reverse order of creation on every path; on success the
			// identity has already been taken from securityContext, and the caller disposes it.
			if (securityContext != null) {
				securityContext.dispose();
			}
			if (clientContext != null) {
				clientContext.dispose();
			}
			if (clientCredentials != null) {
				clientCredentials.dispose();
			}
		}
	}
}
