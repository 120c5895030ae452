/*
 * Static helpers for a user-identity feature: they turn logon events into IPFIX flow records and
 * back, push built packets into a flow store, and query LDAP directories for user or group
 * entries. createFlowTemplate defines the four fields that createUserIdEventRecord fills from a
 * WmicEvent and that readWmicEvent reads back, so the three must stay in step. The two LDAP
 * searches share getLdapEnv for the connection, getSearchControls for scope and limits, and the
 * same paged-results loop. Each entry's id comes from getUserId, which prefers a binary objectSid
 * rendered as S-1-... text over POSIX uid or gid numbers.
 */
package com.melritix.lanet.server.core.userid;

import com.google.common.base.Strings;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.security.authc.ldap.LdapSslSocketFactory;
import com.melritix.lanet.server.core.tech.flow.data.packetbuilder.RawPacketBuilder;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserIdUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private UserIdUtils() {
    }

    /**
     * True only off Windows and only when the wmic binary exists at that fixed path and is
     * executable.
     */
    public static boolean isWmicPollerSupported() {
        return !SystemUtils.IS_OS_WINDOWS
                && new File("/usr/local/bin/wmic").canExecute();
    }

    /**
     * Builds an IPFIX template with the given id holding user name, access event, logon id and
     * IPv4 source address. The access event is sized to one byte to match the byte in WmicEvent,
     * while logon id and address use each element's maximum length.
     */
    static Template createFlowTemplate(int templateId) {
        Template.Builder builder = new Template.Builder(FlowVersion.IPFIX, templateId);

        builder.addField(SnmpInfoElements.LIVEACTION_USER_NAME.getId(), null);
        builder.addField(SnmpInfoElements.LIVEACTION_USERID_ACCESS_EVENT.getId(), 1);
        builder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_USERID_LOGON_ID);
        builder.addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR);

        return builder.build();
    }

    /**
     * Fills one data record from the event; the user-name element carries the event's security id.
     * Both arguments must be non-null, and InvalidDataException propagates from the builder.
     */
    static FlowStruct createUserIdEventRecord(Template template,
                                              WmicEvent event) throws InvalidDataException {

        ValidationUtils.checkNull(template);
        ValidationUtils.checkNull(event);

        DataRecordBuilder builder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        builder.addFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME.getId(), event.getSecurityId());
        builder.addFieldValue(SnmpInfoElements.LIVEACTION_USERID_ACCESS_EVENT.getId(), event.getAccessEvent());
        builder.addFieldValue(SnmpInfoElements.LIVEACTION_USERID_LOGON_ID.getId(), event.getLogonId());
        builder.addFieldValue(SnmpInfoElements.IPV4_SRC_ADDR.getId(), event.getIpAddr());

        return builder.buildStruct();
    }

    /**
     * Inserts every packet gathered by the builder. A FlowStoreException is logged and swallowed,
     * so callers get no signal that the insert failed and nothing is retried here.
     */
    static void insertPacketsToStore(FlowStore store,
                                     RawPacketBuilder packetBuilder) {

        ValidationUtils.checkNull(store);
        ValidationUtils.checkNull(packetBuilder);

        try {
            store.insertPackets(packetBuilder.getPackets());
        } catch (FlowStoreException e) {
            LOGGER.error("failed to insert packets to store", e);
        }
    }

    /**
     * Runs a subtree search with filter searchStr under searchBase and returns one UserIdInfo per
     * entry that has both a name and an id; entries lacking either are dropped. isUserQuery picks
     * uidNumber or gidNumber as the fallback id. Results are fetched in pages of up to 1000
     * entries, and the context is closed in finally even when a page fails.
     */
    static List<UserIdInfo> ldapSearch(LdapProviderConfig ldapServer,
                                       String searchBase,
                                       String searchStr,
                                       boolean isUserQuery) throws NamingException, IOException {

        ValidationUtils.checkNull(ldapServer);
        ValidationUtils.checkNull(searchBase);
        ValidationUtils.checkNull(searchStr);

        List<UserIdInfo> userIdInfoList = new ArrayList<>();
        // Create initial context
        LdapContext ctx = new InitialLdapContext(getLdapEnv(ldapServer), null);
        try {
        final int PAGE_SIZE = 1000;             // max number of entries in one page
        // The first request marks paging non-critical, so a server that does not support it may
        // still answer with unpaged results instead of failing.
        ctx.setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE, false)});

        // Activate paged results
        byte[] cookie = null;
        // Each pass fetches one page; the server's response control supplies the cookie for the
        // next page, and when no cookie arrives the loop ends.
        do {
            // Perform the search
            NamingEnumeration<SearchResult> results = ctx.search(searchBase, searchStr, getSearchControls());
            try {

            // Process the results
            while (results.hasMoreElements()) {
                UserIdInfo userIdInfo = extractUserIdInfo(results.next(), isUserQuery, ldapServer.getDisplayNameMapping(), ldapServer.getAccountNameMapping());
                if (userIdInfo != null) {
                    userIdInfoList.add(userIdInfo);
                }
            }
            } finally {
                // Closed in finally so the enumeration is released before the next page is
                // requested, even if extraction throws.
                results.close();
            }

            // Examine the paged results control response
            Control[] controls = ctx.getResponseControls();
            if (controls != null) {
                for (Control c : controls) {
                    if (c instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl prrc = (PagedResultsResponseControl) c;
                        cookie = prrc.getCookie();
                    }
                }
            }

            // Follow-up requests carry the cookie and are marked critical. On the last pass the
            // cookie is null, and this control is set but never sent before the context closes.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE, cookie, true)});

        } while (cookie != null);

        return userIdInfoList;
        } finally {
            ctx.close();
        }
    }

    /**
     * Same paged subtree search as ldapSearch, but it uses the config's user search string and
     * asks only for the three id attributes, so name and mail are not fetched. Ids are resolved as
     * for a user query, and empty ones are skipped. Ids are returned in server order, duplicates
     * included.
     */
    public static List<String> ldapSearchUserIds(LdapProviderConfig config, String searchBase) throws NamingException, IOException {

        List<String> userIdList = new ArrayList<>();
        // Create initial context
        LdapContext ctx = new InitialLdapContext(getLdapEnv(config), null);
        try {
        final int PAGE_SIZE = 1000;             // max number of entries in one page
        ctx.setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE, false)});

        // Activate paged results
        byte[] cookie = null;
        do {
            SearchControls searchControls = getSearchControls();
            String[] attrIDs = new String[]{"objectSid", "uidNumber", "gidNumber"};
            searchControls.setReturningAttributes(attrIDs);

            // Perform the search
            NamingEnumeration<SearchResult> results = ctx.search(searchBase, config.getUserSearchString(), searchControls);
            try {

            // Process the results
            while (results.hasMoreElements()) {
                SearchResult result = results.next();
                String id = getUserId(result.getAttributes(), true);
                if (!StringUtils.isEmpty(id)) {
                    userIdList.add(id);
                }
            }
            } finally {
                results.close();
            }

            // Examine the paged results control response
            Control[] controls = ctx.getResponseControls();
            if (controls != null) {
                for (Control c : controls) {
                    if (c instanceof PagedResultsResponseControl) {
                        PagedResultsResponseControl prrc = (PagedResultsResponseControl) c;
                        cookie = prrc.getCookie();
                    }
                }
            }

            ctx.setRequestControls(new Control[]{new PagedResultsControl(PAGE_SIZE, cookie, true)});

        } while (cookie != null);

        return userIdList;
        } finally {
            ctx.close();
        }
    }

    /**
     * Builds a UserIdInfo from one entry, or returns null when the entry has no usable name or id.
     * Both mapping names must be non-empty. The display name comes from the configured mapping
     * attribute first, then displayName, name and cn, whichever is present first. The account name
     * comes only from accountNameMapping and may be null. Emails are gathered into a set, so
     * duplicates collapse.
     */
    static UserIdInfo extractUserIdInfo(SearchResult searchResult,
                                        boolean isUserQuery,
                                        String displayNameMapping,
                                        String accountNameMapping) throws NamingException {

        ValidationUtils.checkNull(searchResult);
        ValidationUtils.checkEmptyString(displayNameMapping);
        ValidationUtils.checkEmptyString(accountNameMapping);

        Attributes attrs = searchResult.getAttributes();

        String name = attrValue(attrs, displayNameMapping,"displayName", "name", "cn");
        if (name == null) {
            return null;
        }

        String id = getUserId(attrs, isUserQuery);
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        // For proxyAddresses values 'SMTP:abc' and 'smtp:def' this yields {abc, def}. Values with
        // other prefixes are ignored, and mail is added on top.
        Set<String> emailAddresses = extractProxyAddressesWithPrefixes(attrs, "SMTP:", "smtp:");
        String mail = attrValue(attrs, "mail");
        if (mail != null) {
            emailAddresses.add(mail);
        }

        return new UserIdInfo(
                id,
                name,
                emailAddresses,
                attrValue(attrs, accountNameMapping),
                searchResult.getNameInNamespace(),
                Collections.<UserIdInfo.LdapSource>emptySet()
        );
    }

    /**
     * Get user or group id, depending on whether we are querying
     * for users or groups
     *
     * @param attrs
     * @param isUserQuery
     * @return userId or groupId
     * @throws NamingException
     */
    private static String getUserId(Attributes attrs, boolean isUserQuery) throws NamingException {
        // look for sid
        if (attrs.get("objectSid") != null) {
            // The binary-attributes setting in getLdapEnv makes objectSid arrive as byte[], which
            // this cast relies on.
            byte[] objectSidBytes = (byte[]) attrs.get("objectSid").get();
            return convertSidBytesToString(objectSidBytes);
        }
        // check uid
        if (attrs.get("uidNumber") != null && isUserQuery) {
            return attrValue(attrs, "uidNumber");
        }
        // check gid
        if (attrs.get("gidNumber") != null && !isUserQuery) {
            return attrValue(attrs, "gidNumber");
        }
        // An empty id tells both callers to skip the entry; a malformed SID also ends up as empty
        // here.
        return "";
    }

    /**
     * Inverse of createUserIdEventRecord: reads the same four elements and uses the record's own
     * time as the event time. The field lookups may throw the declared exceptions.
     */
    static WmicEvent readWmicEvent(DataRecord record) throws InvalidDataException,
            com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {

        ValidationUtils.checkNull(record);
        // The fields read here are the ones written by createUserIdEventRecord.
        return new WmicEvent(
                record.readFieldValue(SnmpInfoElements.LIVEACTION_USER_NAME),
                record.readFieldValue(SnmpInfoElements.LIVEACTION_USERID_ACCESS_EVENT),
                record.readFieldValue(SnmpInfoElements.LIVEACTION_USERID_LOGON_ID),
                record.readFieldValue(SnmpInfoElements.IPV4_SRC_ADDR),
                record.getTimeMillis()
        );
    }

    /**
     * Subtree scope searches the base entry and everything below it. A count limit of 0 means
     * unlimited in JNDI, so only paging bounds each response.
     */
    private static SearchControls getSearchControls() {
        final int TIME_LIMIT = 3600000;          // 1 hour timeout
        final int COUNT_lIMIT = 0;               // no limit
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setTimeLimit(TIME_LIMIT);
        searchControls.setCountLimit(COUNT_lIMIT);
        return searchControls;
    }

    /**
     * Builds the JNDI environment for a simple bind with the configured identity and credentials
     * against the provider URL. When SSL is enabled, the connection uses the ssl protocol setting
     * and the project's socket factory class.
     */
    private static Hashtable<String, Object> getLdapEnv(LdapProviderConfig ldapServer) {

        ValidationUtils.checkNull(ldapServer);

        Hashtable<String, Object> env = new Hashtable<>();

        // Identify service provider to use
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ldapServer.getIdentity());
        env.put(Context.SECURITY_CREDENTIALS, ldapServer.getCredentials());
        env.put(Context.PROVIDER_URL, ldapServer.getProviderUrl());
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Makes the LDAP provider return objectSid as raw bytes instead of a string, which the
        // byte[] cast in getUserId requires.
        env.put("java.naming.ldap.attributes.binary", "objectSid");

        if (ldapServer.isSslEnabled()) {
            env.put("java.naming.security.protocol", "ssl");
            env.put("java.naming.ldap.factory.socket", LdapSslSocketFactory.class.getName());
        }

        return env;
    }

    /**
     * Renders a binary SID as S-1-<authority>-<sub1>-.... Byte 0 is the revision, byte 1 the
     * sub-authority count, bytes 2..7 the authority in big-endian order, and each following 4-byte
     * group is one sub-authority in little-endian order. Malformed input is logged and yields an
     * empty string rather than an exception.
     */
    private static String convertSidBytesToString(byte[] sid) {

        if (sid == null) {
            LOGGER.error("sid cannot be null");
            return "";
        }

        if (sid.length < 8) {
            LOGGER.error("sid must be at least 8 bytes");
            return "";
        }

        if (sid[0] != 1) {
            LOGGER.error("SID revision must be 1");
            return "";
        }

        StringBuilder stringSidBuilder = new StringBuilder("S-1-");

        int subAuthorityCount = sid[1] & 0xFF;
        // Each sub-authority needs 4 bytes after the 8-byte header, so a count of 2 requires at
        // least 16 bytes. Extra trailing bytes are ignored.
        if (sid.length < 8 + subAuthorityCount*4) {
            LOGGER.error("invalid length of sid for subAuthorityCount of " + subAuthorityCount);
            return "";
        }

        // Next 6 bytes (48 bit) form the IdentifierAuthority.
        long identifierAuthority = 0;
        int offset = 2;
        int size = 6; // 48 bits (6 bytes)
        for (int i = 0; i < size; i++) {
            // Example: authority bytes 00 00 00 00 00 05 give 5.
            identifierAuthority |= ((long) (sid[offset + i] & 0xFF)) << (8 * (size - 1 - i));
        }
        // Build string S-S-R-I here:
        // I = identifierAuthority.
        if (identifierAuthority < Math.pow(2, 32)) {
            // Authorities that fit in 32 bits print in decimal; larger ones print as upper-case
            // hex after 0x.
            stringSidBuilder.append(Long.toString(identifierAuthority));
        } else {
            stringSidBuilder.append("0x").append(Long.toHexString(identifierAuthority).toUpperCase());
        }

        // Loop through next SubAuthorityCount Sub Authorities.
        offset = 8;
        size = 4; // 32 bits (4 bytes)
        for (int i = 0; i < subAuthorityCount; i++) {
            // Masking with 0xFF and widening to long keep each sub-authority unsigned. Bytes 20 00
            // 00 00 give 32, so with the authority above the result is S-1-5-32.
            long subAuthority = 0;
            for (int j = 0; j < size; j++) {
                // & 0xFF  (bitwise AND)  unsign value.
                subAuthority |= ((long) (sid[offset + j] & 0xFF)) << (8 * j); // 2^8
            }
            // Append the subAuthority to S-S-R-I here.
            stringSidBuilder.append("-").append(subAuthority);
            offset += size;
        }
        return stringSidBuilder.toString();
    }

    /**
     * Returns the first value of the first named attribute that exists, cast to String, or null if
     * none exist. The order of names sets the priority.
     */
    private static String attrValue(Attributes attrs, String... attrNames) throws NamingException {

        ValidationUtils.checkNull(attrs);

        for (String attrName : attrNames) {
            if (attrs.get(attrName) != null) {
                return (String) attrs.get(attrName).get();
            }
        }

        return null;
    }

    /**
     * Collects proxyAddresses values that start with any of the prefixes, with the prefix removed.
     * A missing attribute gives an empty mutable set that the caller may add to. Null values
     * become empty strings, so they match no non-empty prefix.
     */
    private static Set<String> extractProxyAddressesWithPrefixes(Attributes attrs, String... prefixes) throws NamingException {

        ValidationUtils.checkNull(attrs);

        final String ATTR_NAME = "proxyAddresses";
        Set<String> strs = new HashSet<>();
        if (attrs.get(ATTR_NAME) == null) {
            return strs;
        }

        for (String prefix : prefixes) {
            for (int i = 0; i < attrs.get(ATTR_NAME).size(); i++) {
                String value = Strings.nullToEmpty((String) attrs.get(ATTR_NAME).get(i));
                if (value.startsWith(prefix)) {
                    strs.add(value.substring(prefix.length()));
                }
            }
        }

        return strs;
    }
}
