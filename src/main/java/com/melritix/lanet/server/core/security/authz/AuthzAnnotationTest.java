/*
 * Checks capability-based authorization through AnnotationAuthorizingProxy by running one proxied
 * call as several logged-in Shiro subjects and logging each result. main installs a security
 * manager backed by an in-memory realm, then test1 builds a proxy over Interface2 from an
 * implementation and a prototype whose methods carry different @RequiresCapabilities rules. Each
 * subject runs the same task, so the log shows the call's outcome per user. The realm accepts any
 * username with the password it was given and grants at most one role, taken from the upper-cased
 * username. test2 and test3 repeat the proxy setup for two real service interfaces backed by stub
 * implementations.
 */
package com.melritix.lanet.server.core.security.authz;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraintsException;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.OobReplicableUserAccountManager;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccount;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDataEvent;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.commons.remote.request.DataRequest;
import com.melritix.lanet.commons.remote.request.DataStreamRequest;
import com.melritix.lanet.commons.remote.service.DataStreamQueryService;
import com.melritix.lanet.server.core.components.ServiceAuthorizingPrototypes;
import com.melritix.lanet.server.core.security.authz.annotation.RequiresCapabilities;
import com.melritix.lanet.server.core.security.authz.aop.AnnotationAuthorizingProxy;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

public class AuthzAnnotationTest {

   /**
    * getLogger() with no argument names the logger after the calling class.
    */
   private static final Logger LOGGER = LogManager.getLogger();

   public static void main(String...args) {
      // INFO level is enough to show the per-user lines the tasks log.
      Log4jUtils.configureConsoleAppender(Level.INFO);

      // Must run before test1, because Subject.Builder picks up the security manager registered
      // through SecurityUtils when it builds each subject.
      initSecurityManager();

      test1();
   }

   /**
    * Logs in four users and runs the same proxied call as each of them in turn.
    */
   private static void test1() {

      // The proxy is typed as Interface2 and gets Class1 as the implementation and Prototype1 as
      // the prototype; the two annotate getValue with different capability rules.
      Interface2 proxy = AnnotationAuthorizingProxy.createProxy(Interface2.class,
            new Class1(),
            new Prototype1());

      Runnable task = new Runnable() {
         @Override
         public void run() {
            // Inside Subject.execute the subject is bound to the current thread, so this returns
            // the subject running the task, not a global one.
            Subject subject = SecurityUtils.getSubject();
            LOGGER.info("performing task as user: " + subject.getPrincipal());
            // The call goes through Interface1's erased getValue(Object), while the annotations
            // sit on getValue(List); Class1 and Prototype1 get compiler bridge methods for that
            // erased signature.
            LOGGER.info("result: " + proxy.getValue(Arrays.asList(1, 2, 3)));
         }
      };

      Subject admin = new Subject.Builder().buildSubject();
      // The empty password still succeeds because SecurityRealm returns the token's own password
      // as the stored credentials.
      admin.login(new UsernamePasswordToken("admin", ""));

      Subject clerk = new Subject.Builder().buildSubject();
      clerk.login(new UsernamePasswordToken("clerk", ""));

      Subject fullConfig = new Subject.Builder().buildSubject();
      fullConfig.login(new UsernamePasswordToken("full_config", ""));

      Subject partialConfig = new Subject.Builder().buildSubject();
      partialConfig.login(new UsernamePasswordToken("partial_config", ""));

      // Runs one after another on this thread, in this order.
      admin.execute(task);
      clerk.execute(task);
      fullConfig.execute(task);
      partialConfig.execute(task);
   }


   /**
    * Its generic parameter erases to Object, so the interface method's runtime signature is
    * getValue(Object).
    */
   public interface Interface1<T> {
      int getValue(T t);
   }

   /**
    * Fixes T to the raw List type, so implementers declare getValue(List).
    */
   public interface Interface2 extends Interface1<List> {
   }

   public static class Class1 implements Interface2 {
      /**
       * Logical.OR means a subject needs at least one of MANAGE_IP_MAPPING or PORT_ASSIGNMENTS,
       * not both.
       */
      @Override
      @RequiresCapabilities(value = { Capability.MANAGE_IP_MAPPING, Capability.PORT_ASSIGNMENTS }, logical = Logical.OR)
      public int getValue(List t) {
         return 0;
      }
   }

   public static class Prototype1 implements Interface2 {
      /**
       * Requires the single capability MANAGE_OTHER_USER_ACCOUNTS, unlike Class1's either-of-two
       * rule; the body throws UnsupportedOperationException if it is ever invoked.
       */
      @Override
      @RequiresCapabilities(Capability.MANAGE_OTHER_USER_ACCOUNTS)
      public int getValue(List integers) {
         throw new UnsupportedOperationException();
      }
   }


   /**
    * Wraps a stub user account manager, whose methods do nothing or return null or false, with the
    * user account manager prototype, then calls getOobReplicableState as admin.
    */
   private static void test2() {
      // fake implementation
      OobReplicableUserAccountManager service = new OobReplicableUserAccountManager() {
         public void addUserAccountManagerListener(UserAccountManagerListener l) {}
         public void removeUserAccountManagerListener(UserAccountManagerListener l) {}
         public List<String> getUsers() { return null; }
         public List<UserInfo> getUserInfos() { return null; }
         public void removeUsersByLdapServerId(String ldapServerId) {}
         public void addUser(String username, String password, UserDirectory directory, Role role, LdapAuthenticationUserProperties ldapUserProperties, String displayName, String aaaUserName, String ssoUserName, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws UserExistsException, PasswordConstraintsException {}
         public void addUsers(List<LdapFoundUser> usersList, Role role, String ldapServerId, SessionInfo sessionInfo, UserActivitySource userActivitySource){}
         public void removeUser(String username, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {}
         public void removeUsers(List<LdapFoundUser> usersList, SessionInfo sessionInfo, UserActivitySource userActivitySource) {}
         public void resetPassword(String username, String password) {}
         public UserDirectory getDirectory(String username) throws NoSuchUserException { return null; }
         public Role getRole(String username) throws NoSuchUserException { return null; }
         public void setRole(String username, Role role, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {}
         public boolean isUserActivated(String username) throws NoSuchUserException { return false; }
         public void setUserActivated(String username, boolean activated, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {}
         public UserDeviceAccess getUserDeviceAccess(String username) throws NoSuchUserException { return null; }
         public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess, SessionInfo sessionInfo, UserActivitySource userActivitySource) throws NoSuchUserException {}
         public LdapAuthenticationUserProperties getLdapUserProperties(String username) throws NoSuchUserException { return null; }
         public void setLdapUserProperties(String username, LdapAuthenticationUserProperties userProperties) throws NoSuchUserException {}
         public void addOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> runnable) {}
         public void removeOobReplicableListener(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> runnable) {}
         public ReplicableState<List<UserAccount>> getOobReplicableState() { return null; }
         public ReplicableState<List<UserAccount>> getOobReplicableState(ReplicableListener<List<UserAccount>, UserAccountManagerEvent> runnable) { return null; }
         public LdapFoundUsers findAllUsersOnLdapServer() { return null; }
         public String getDisplayName(String username) throws NoSuchUserException { return null; }
         public void setDisplayName(String username, String displayName) throws NoSuchUserException {}
         public boolean hasUser(String username) { return false; }
         public void updateUsers(List<LdapFoundUser> usersList, String ldapServerId) { }
      };

      // Logs the public methods of the interface and of the anonymous class, so the two lists can
      // be compared.
      LOGGER.info("methods on interface: " + Arrays.asList(OobReplicableUserAccountManager.class.getMethods()));
      LOGGER.info("methods on class: " + Arrays.asList(service.getClass().getMethods()));
      LOGGER.info("");

      // The proxy is declared final because the anonymous Runnable below captures it.
      final OobReplicableUserAccountManager proxy = AnnotationAuthorizingProxy.createProxy(OobReplicableUserAccountManager.class,
                                                                                          service,
                                                                                          ServiceAuthorizingPrototypes.OOB_REPLICABLE_USER_ACCOUNT_MANAGER);

      Runnable task = new Runnable() {
         @Override
         public void run() {
            // The stub returns null here, so only the authorization check decides whether "done"
            // is logged.
            proxy.getOobReplicableState();
            LOGGER.info("done");
         }
      };

      Subject admin = new Subject.Builder().buildSubject();
      admin.login(new UsernamePasswordToken("admin", ""));

      admin.execute(task);
   }

   /**
    * Same setup as test2, for a QoS data query service and its prototype.
    */
   private static void test3() {
      DataStreamQueryService<QosChartDataEvent> service = new DataStreamQueryService<QosChartDataEvent>() {
         public void addDataStream(DataStreamRequest req) {}
         public void removeDataStream(DataStreamRequest req) {}
         public QosChartDataEvent getData(DataRequest req) { return null; }
         public QosChartDataEvent getData(DataRequest req, Date from, Date to) { return null; }
         public void addDataListener(DataListener<QosChartDataEvent> listener) { }
         public void removeDataListener(DataListener<QosChartDataEvent> listener) { }
      };

      LOGGER.info("methods on interface: " + Arrays.asList(DataStreamQueryService.class.getMethods()));
      LOGGER.info("methods on class: " + Arrays.asList(service.getClass().getMethods()));
      LOGGER.info("");

      final DataStreamQueryService<QosChartDataEvent> proxy = AnnotationAuthorizingProxy.createProxy(DataStreamQueryService.class,
                                                                                                     service,
                                                                                                     ServiceAuthorizingPrototypes.QOS_DATA_SERVICE);

      Runnable task = new Runnable() {
         @Override
         public void run() {
            // Passing null is harmless to the stub, which ignores the request and returns null.
            proxy.getData(null);
            LOGGER.info("done");
         }
      };

      Subject admin = new Subject.Builder().buildSubject();
      admin.login(new UsernamePasswordToken("admin", ""));

      admin.execute(task);
   }


   /**
    * Registers the manager process-wide through SecurityUtils, so every later Subject.Builder and
    * getSubject call uses this realm.
    */
   private static void initSecurityManager() {
      DefaultSecurityManager securityManager = new DefaultSecurityManager(new SecurityRealm());
      SecurityUtils.setSecurityManager(securityManager);
   }


   /**
    * In-memory realm: no user store, credentials echoed back from the token, and roles derived
    * from the username.
    */
   private static class SecurityRealm extends AuthorizingRealm {

      @Override
      protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authToken) throws AuthenticationException {
         // Other token types yield null, which Shiro treats as no matching account.
         if (authToken instanceof UsernamePasswordToken) {
            UsernamePasswordToken usernamePassword = (UsernamePasswordToken) authToken;
            String username = usernamePassword.getUsername();
            char[] password = usernamePassword.getPassword();
            String realmName = getName();
            // The stored credentials are the submitted password itself, so any password matches
            // for any username, including an empty one.
            return new SimpleAuthenticationInfo(username, password, realmName);
         }
         return null;
      }

      @Override
      protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
         // The primary principal is the username string placed in SimpleAuthenticationInfo at
         // login.
         String username = (String) principals.getPrimaryPrincipal();
         // For example "full_config" becomes "FULL_CONFIG" and "admin" becomes "ADMIN"; a role is
         // granted only if a Role constant has exactly that name.
         String roleName = username.toUpperCase();
         // Linear scan of Role.values(), stopping at the first constant whose name matches.
         for (Role role : Role.values()) {
            if (role.name().equals(roleName)) {
               // Exactly one role name is granted, and no permissions.
               Set<String> roleNames = CollectionUtils.toImmutableSet(roleName);
               return new SimpleAuthorizationInfo(roleNames);
            }
         }
         // An unknown username gets an empty authorization info: no roles and no permissions.
         return new SimpleAuthorizationInfo();
      }
   }

}
