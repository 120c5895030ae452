/*
 * Wraps another current-user manager, passing every query and account call to it unchanged, and
 * replaces its listener handling with push over client streams. No listener object from a client
 * is kept: each is turned into a stream id built from the caller's session id and the listener's
 * collection size, and that id is added to a recipient list held per username. The first listener
 * for a username creates the list and registers one forwarding proxy from it on the wrapped
 * manager. Plain listeners and out-of-band replicable listeners use separate maps and separate
 * proxies.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeSuspendedException;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ReusedPasswordException;
import com.melritix.lanet.commons.core.security.authc.SameOldNewPasswordException;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.core.user.OobReplicableCurrentUserManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.shiro.SecurityUtils;

/**
 * {@link SSPReplicableCurrentUserManager} is a OobCurrentUserManager SSP implementation of ReplicableCurrentUserManager<br>
 * <br>
 * When listeners are added, they are registered as recipients of a per-user recipient list which is itself
 * registered once on the wrapped manager.<br>
 * <br>
 * SSP : Single Session Push<br>
 * OOB : Out Of Band<br>
 */
public class SSPReplicableCurrentUserManager implements OobReplicableCurrentUserManager {

  private final OobReplicableCurrentUserManager currentUserManager;
  private final ClientStreamSender sender;

  /**
   * Per-username recipient lists for CurrentUserManagerListener streams. Each entry's proxy is
   * registered on the wrapped manager once, when the entry is first put, and the entry stays after
   * its recipients are removed.
   */
  private final ConcurrentMap<String, ClientStreamSender.RecipientList> recipientListMap = new ConcurrentHashMap<>();
  /**
   * Same scheme as recipientListMap, but for out-of-band ReplicableListener streams, so each kind
   * of listener gets its own proxy on the wrapped manager.
   */
  private final ConcurrentMap<String, ClientStreamSender.RecipientList> replicableRecipientListMap = new ConcurrentHashMap<>();

  /**
   * A null argument is rejected with IllegalArgumentException. Nothing is registered on the
   * wrapped manager until a client adds a listener.
   */
  public SSPReplicableCurrentUserManager(OobReplicableCurrentUserManager currentUserManager, ClientStreamSender sender) {
    if (currentUserManager == null) {
      throw new IllegalArgumentException("currentUserManager is null");
    }
    if (sender == null) {
      throw new IllegalArgumentException("sender is null");
    }
    this.currentUserManager = currentUserManager;
    this.sender = sender;
  }

  /**
   * Builds the client stream id from the current session id and the size of the given client stream object.<br>
   * The client stream object is expected to be a {@link Collection}.<br>
   *
   * @param clientStreamObject the client stream object to get the clientStreamID from
   * @return a {@link ClientStreamId}
   */
  private static ClientStreamId getClientStreamId(Object clientStreamObject) {
    // The Shiro session id is cast to String, so an id of any other type throws ClassCastException
    // here.
    String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
    // The listener must be a Collection, or this cast throws. Its current size becomes the stream
    // number: a listener holding 3 elements in session S gives stream 3 of S. Add and remove only
    // match when the size is the same at both calls.
    int streamId = ((Collection<?>) clientStreamObject).size();
    return new ClientStreamId(sessionId, streamId);
  }

  @Override
  public void addCurrentUserManagerListener(CurrentUserManagerListener currentUserManagerListener) {
    // Lists are keyed by the logged-in username, not by session, so several sessions of one user
    // share one list and differ only in their stream ids.
    String username = CurrentSession.getUsername();
    ClientStreamSender.RecipientList recipientList = recipientListMap.get(username);
    if (recipientList == null) {
      ClientStreamSender.RecipientList newRecipientList = sender.createRecipientList();
      // When two threads both miss the get, only the thread whose putIfAbsent gets null registers
      // a proxy, so the wrapped manager gets one proxy per username. The other thread leaves its
      // new list unused and adds its stream to the winner's list.
      ClientStreamSender.RecipientList oldRecipientList = recipientListMap.putIfAbsent(username, newRecipientList);
      if (oldRecipientList == null) {
        currentUserManager.addCurrentUserManagerListener(newRecipientList.getBeanInvocationSender(CurrentUserManagerListener.class));
      }
      recipientList = oldRecipientList != null ? oldRecipientList : newRecipientList;
    }
    recipientList.addRecipient(getClientStreamId(currentUserManagerListener));
  }

  @Override
  public void removeCurrentUserManagerListener(CurrentUserManagerListener currentUserManagerListener) {
    String username = CurrentSession.getUsername();
    // If the user never added a listener, there is no list and nothing happens. Removing a stream
    // leaves the list and its proxy registered on the wrapped manager.
    ClientStreamSender.RecipientList recipientList = recipientListMap.get(username);
    if (recipientList != null) {
      recipientList.removeRecipient(getClientStreamId(currentUserManagerListener));
    }
  }

  @Override
  public String getUsername() {
    // This and the later queries and account operations go straight to the wrapped manager, with
    // no checks or listener work of their own.
    return currentUserManager.getUsername();
  }

  @Override
  public String getApiKey() {
    return currentUserManager.getApiKey();
  }

  @Override
  public Role getRole() {
    return currentUserManager.getRole();
  }

  @Override
  public Set<Capability> getCapabilities() {
    return currentUserManager.getCapabilities();
  }

  @Override
  public boolean hasCapabilities(Capability... requiredCapabilities) {
    return currentUserManager.hasCapabilities(requiredCapabilities);
  }

  @Override
  public boolean hasCapabilities(List<Capability> requiredCapabilities) {
    return currentUserManager.hasCapabilities(requiredCapabilities);
  }

  @Override
  public boolean hasAnyCapabilities(Capability... requiredCapabilities) {
    return currentUserManager.hasAnyCapabilities(requiredCapabilities);
  }

  @Override
  public boolean hasAnyCapabilities(List<Capability> requiredCapabilities) {
    return currentUserManager.hasAnyCapabilities(requiredCapabilities);
  }

  @Override
  public UserDeviceAccess getDeviceAccess() {
    return currentUserManager.getDeviceAccess();
  }

  @Override
  public boolean isUsingLdap() {
    return currentUserManager.isUsingLdap();
  }

  @Override
  public boolean isPasswordChangeSuspended() {
    return currentUserManager.isPasswordChangeSuspended();
  }

  /**
   * Change user password
   */
  @Override
  public boolean changePassword(String oldPassword, String newPassword) throws PasswordConstraintsException, ReusedPasswordException,
      PasswordChangeSuspendedException, SameOldNewPasswordException {
    // The wrapped manager's result and its password exceptions are returned and thrown unchanged.
    return currentUserManager.changePassword(oldPassword, newPassword);
  }

  @Override
  public boolean generateApiKey() {
    return currentUserManager.generateApiKey();
  }

  @Override
  public boolean removeApiKey() {
    return currentUserManager.removeApiKey();
  }

  @Override
  public boolean isRestApiEnabled() {
    return currentUserManager.isRestApiEnabled();
  }

  @Override
  public SessionInfo getSessionInfo() {
    return currentUserManager.getSessionInfo();
  }

  @Override
  public void addOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
    addOobReplicableListenerInternal(listener);
  }

  /**
   * Registers the listener for the current user, creating the user's recipient list on first use.
   *
   * @see #addOobReplicableListener(com.melritix.lanet.commons.core.replication.ReplicableListener)
   */
  private void addOobReplicableListenerInternal(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
    String username = CurrentSession.getUsername();
    ClientStreamSender.RecipientList recipientList = replicableRecipientListMap.get(username);
    if (recipientList == null) {
      ClientStreamSender.RecipientList newRecipientList = sender.createRecipientList();
      // Same putIfAbsent race handling as addCurrentUserManagerListener, but the one proxy per
      // username is registered through addOobReplicableListener.
      ClientStreamSender.RecipientList oldRecipientList = replicableRecipientListMap.putIfAbsent(username, newRecipientList);
      if (oldRecipientList == null) {
        currentUserManager.addOobReplicableListener(newRecipientList.getBeanInvocationSender(ReplicableListener.class));
      }
      recipientList = oldRecipientList != null ? oldRecipientList : newRecipientList;
    }
    recipientList.addRecipient(getClientStreamId(listener));
  }

  @Override
  public void removeOobReplicableListener(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
    String username = CurrentSession.getUsername();
    // Looks only in the replicable map, so a stream added through addCurrentUserManagerListener is
    // not removed here.
    ClientStreamSender.RecipientList recipientList = replicableRecipientListMap.get(username);
    if (recipientList != null) {
      recipientList.removeRecipient(getClientStreamId(listener));
    }
  }

  @Override
  public ReplicableState<CurrentUserManagerEvent> getOobReplicableState() {
    // Returns the wrapped state without subscribing anything; the overload that takes a listener
    // also subscribes it.
    return currentUserManager.getOobReplicableState();
  }

  @Override
  public ReplicableState<CurrentUserManagerEvent> getOobReplicableState(ReplicableListener<CurrentUserManagerEvent, CurrentUserManagerEvent> listener) {
    // Registration happens before the state is read. A change made after the stream joins the list
    // is therefore pushed, not lost in a gap; at worst it is both pushed and included in the
    // returned state.
    addOobReplicableListenerInternal(listener);
    return currentUserManager.getOobReplicableState();
  }
}
