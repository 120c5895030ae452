/*
 * Serves read-only JSON endpoints over user and group records held by UserIdManager, and flags
 * each record with whether UserAccountManager knows its account name. Each handler checks its
 * parameters first, then streams manager data through the private filter and converter helpers
 * into a response wrapper. findUsers merges two sources for one IP and time window: logon records
 * from UserIdManager and pxGrid sessions, which it matches to stored users by account name and DN.
 * Request times are multiplied by 1000 before they reach either manager, and every error is built
 * by newException.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.userid.UserIdInfo;
import com.melritix.lanet.server.core.userid.UserIdManager;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.MultipleUserIdRecordsResponse;
import com.melritix.lanet.server.rest.responses.MultipleUserIdRecordsResponseWithTotal;
import com.melritix.lanet.server.rest.responses.MultipleUserIdSummaryRecordsResponse;
import com.melritix.lanet.server.rest.responses.MultipleWmicAddressesResponse;
import com.melritix.lanet.server.rest.responses.UserIdRecordResponse;
import com.melritix.lanet.server.rest.responses.UserIdSummaryRecordResponse;
import com.melritix.lanet.server.rest.responses.WmicAddressResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@Api(value = "/userId", description = "UserID records")
@Path("/userId")
public class UserIdController extends AuthenticatedController {

    @Context
    private UserIdManager userIdManager;

    @Context
    private UserAccountManager userAccountManager;

    @Context
    private PxGridSessionStorageManager pxGridSessionStorageManager;

    /**
     * Only newException reads this, to build the base URI attached to error responses.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * These names serve both as query parameter names and, for LDAP_SERVER_ID, as the path
     * template variable in duplicateUsers/{ldapServerId}, so renaming one must keep that template
     * in step.
     */
    private static final String HAS_EMAIL = "hasEmail";
    private static final String LDAP_SERVER_ID = "ldapServerId";
    private static final String SEARCH_BASE = "searchBase";
    private static final String LIMIT = "limit";
    private static final String OFFSET = "offset";

    @GET
    @Path("users")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets users", notes = "This will return the user records", response = MultipleUserIdRecordsResponseWithTotal.class)
    public MultipleUserIdRecordsResponseWithTotal getUsers(@ApiParam("includes records that have an email address") @QueryParam(HAS_EMAIL) Boolean hasEmail,
                                               @ApiParam("includes records that match a LDAP Server ID") @QueryParam(LDAP_SERVER_ID) String ldapServerId,
                                               @ApiParam("includes records that match a search base") @QueryParam(SEARCH_BASE) String searchBase,
                                               @ApiParam(value = "limit to the number of users returned, a limit of 0 means return all usersrecords.", allowableValues = "range[0,infinity]")
                                               @QueryParam(LIMIT) @DefaultValue("0") int limit,
                                               @ApiParam(value = "offset to start returning users at", allowableValues = "range[0,infinity]")
                                               @QueryParam(OFFSET) @DefaultValue("0") int offset) {
        // Negative values are rejected before any data is read, so the slice arithmetic below only
        // ever sees limit and offset of zero or more.
        if (limit < 0) {
            throw newException(Status.BAD_REQUEST, "Limit must be non-negative");
        }
        if (offset < 0) {
            throw newException(Status.BAD_REQUEST, "Offset must be non-negative");
        }
        // A record passes only if it meets the email filter and has at least one LDAP source
        // matching the server and search base filters; a record with no LDAP sources is dropped
        // even when both of those filters are absent.
        List<UserIdRecordResponse> results = userIdManager.getUserMap().values().stream()
            .filter(u -> isSelected(hasEmail, u.getEmailAddresses()))
            .filter(u -> isMatchLdapSource(ldapServerId, searchBase, u))
            .map(this::toResponse)
            .collect(Collectors.toList());

        // Zero is the "no limit" value: it becomes the full match count, so the slice below
        // returns every record from the offset on.
        if (limit == 0) {
            limit = results.size();
        }
        // This runs after filtering. Offset 0 always passes, so a request whose filters match
        // nothing gets an empty page, not BAD_REQUEST.
        if (offset > 0 && offset >= results.size()) {
            throw newException(Status.BAD_REQUEST, "No users past that offset");
        }
        // Sorting by account name happens after filtering and before slicing, so each page is cut
        // from one fixed order and successive offsets do not overlap.
        results.sort((UserIdRecordResponse u1, UserIdRecordResponse u2) -> u1.getAccountName().compareTo(u2.getAccountName()));
        // The end index is clamped to the list size; for example, with 25 matches, offset 20 and
        // limit 10, min(10, 5) gives 5 and the slice is 20 to 25. The total is the count before
        // paging, here 25.
        return new MultipleUserIdRecordsResponseWithTotal(results.subList(offset, offset + Math.min(limit, results.size() - offset)), results.size());
    }

    @GET
    @Path("users/summary")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets summary of users", notes = "This will return the summary of the user records", response = MultipleUserIdSummaryRecordsResponse.class)
    public MultipleUserIdSummaryRecordsResponse getUsersSummary(@ApiParam("includes records that match a LDAP Server ID") @QueryParam(LDAP_SERVER_ID) String ldapServerId) {
        // Each summary key yields one row: its LDAP server and search base, the stored value, and
        // how many of that key's users UserAccountManager also holds. The server filter is applied
        // after mapping, and a null filter keeps every row.
        List<UserIdSummaryRecordResponse> results = userIdManager.getUsersSummaryMap().entrySet().stream()
            .map(en -> new UserIdSummaryRecordResponse(en.getKey().getLdapServerId(), en.getKey().getSearchBase(), en.getValue(),
                CollectionUtils.setIntersection(userAccountManager.getUsers(), userIdManager.getUsers(en.getKey())).size()))
            .filter(u -> isMatch(ldapServerId, u.getLdapServerId()))
            .collect(Collectors.toList());
        return new MultipleUserIdSummaryRecordsResponse(results);
    }

    @GET
    @Path("users/{id}")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets a user", notes = "This will return the user with the provided ID", response = UserIdRecordResponse.class)
    public UserIdRecordResponse getUser(@ApiParam(value = "ID of user", required = true) @PathParam("id") String id) {
        // A missing id is a 400; an id with no stored record is a 404.
        if (id == null) {
            throw newException(Status.BAD_REQUEST, "ID is null");
        }
        UserIdInfo userIdInfo = userIdManager.getUserMap().get(id);
        if (userIdInfo == null) {
            throw newException(Status.NOT_FOUND, "A user with the provided ID could not be found");
        }
        // The second argument records whether UserAccountManager has an account of the same name.
        return new UserIdRecordResponse(userIdInfo, userAccountManager.hasUser(userIdInfo.getAccountName()));
    }

    @GET
    @Path("groups")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets groups", notes = "This will return the group records", response = MultipleUserIdRecordsResponse.class)
    public MultipleUserIdRecordsResponse getGroups() {
        // Groups take no filters and no sort, so the order is whatever the manager's map values
        // yield.
        List<UserIdRecordResponse> results = userIdManager.getGroupMap().values().stream()
            .map(this::toResponse)
            .collect(Collectors.toList());
        return new MultipleUserIdRecordsResponse(results);
    }

    @GET
    @Path("groups/{id}")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets a group", notes = "This will return the group with the provided ID", response = UserIdRecordResponse.class)
    public UserIdRecordResponse getGroup(@ApiParam(value = "ID of group", required = true) @PathParam("id") String id) {
        if (id == null) {
            throw newException(Status.BAD_REQUEST, "ID is null");
        }
        UserIdInfo userIdInfo = userIdManager.getGroupMap().get(id);
        if (userIdInfo == null) {
            throw newException(Status.NOT_FOUND, "A group with the provided ID could not be found");
        }
        // Groups get the same account-name check against UserAccountManager as users.
        return new UserIdRecordResponse(userIdInfo, userAccountManager.hasUser(userIdInfo.getAccountName()));
    }

    @GET
    @Path("findAddresses")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets a list of source IP addresses of a user", notes = "This will return a list of source IP addresses of a user, logged on within the provided time range", response = MultipleWmicAddressesResponse.class)
    public MultipleWmicAddressesResponse findAddressesBySecurityId(@ApiParam(value = "Security ID of user", required = true) @QueryParam("id") String securityId,
                                                                   @ApiParam(value = "Start time", required = true) @QueryParam("startTime") Long startTime,
                                                                   @ApiParam(value = "End time", required = true) @QueryParam("endTime") Long endTime) {
        if (securityId == null) {
            throw newException(Status.BAD_REQUEST, "Security ID is null");
        }
        if (startTime == null) {
            throw newException(Status.BAD_REQUEST, "Start time is null");
        }
        if (endTime == null) {
            throw newException(Status.BAD_REQUEST, "End time is null");
        }

        // Both bounds are scaled by 1000 before the query, but the two Long values in each
        // returned triple are passed to the response unchanged. Each triple supplies the address
        // and those two values.
        Set<ImmutableTriple<Ipv4Address, Long, Long>> ipAddrs = userIdManager.queryAddressesBySecurityId(securityId, startTime*1000, endTime*1000);
        return new MultipleWmicAddressesResponse(ipAddrs.stream().map(this::toAddressResponse).collect(Collectors.toList()));
    }

    @GET
    @Path("duplicateUsers")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets the duplicate users list", notes = "This will return the duplicate users list", response = MultipleUserIdRecordsResponse.class)
    public MultipleUserIdRecordsResponse getDuplicateUsers() {
        // The one-argument constructor is used here, so unlike the other endpoints no
        // account-presence flag is computed.
        List<UserIdRecordResponse> duplicateUsers = userIdManager.getDuplicateUsersList().stream()
            .map(u -> new UserIdRecordResponse(u))
            .collect(Collectors.toList());
        return new MultipleUserIdRecordsResponse(duplicateUsers);
    }

    @GET
    @Path("duplicateUsers/{ldapServerId}")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets the duplicate users list for ldap server", notes = "This will return the duplicate users list for particular ldap server", response = MultipleUserIdRecordsResponse.class)
    public MultipleUserIdRecordsResponse getDuplicateUsersForLdapServer(@ApiParam("Ldap Server Id")
                                                                          @PathParam(LDAP_SERVER_ID) String ldapServerId) {
        // Unlike the other lookups, the server id is passed to the manager without a null check.
        List<UserIdRecordResponse> duplicateUsers = userIdManager.getDuplicateUsersListForLdapServer(ldapServerId).stream()
            .map(u -> new UserIdRecordResponse(u))
            .collect(Collectors.toList());
        return new MultipleUserIdRecordsResponse(duplicateUsers);
    }


    @GET
    @Path("findUsers")
    @Produces({ "application/json" })
    @ApiOperation(value = "Gets a list of last logon users given an IP address and time range", notes = "This will return a list of last logged on users, up to one user for each domain, from the provided IP address and within the provided time range", response = MultipleUserIdRecordsResponse.class)
    public MultipleUserIdRecordsResponse findUsersByIpAddress(@ApiParam(value = "IP address", required = true) @QueryParam("ip") String ipAddrStr,
                                                              @ApiParam(value = "Start time", required = true) @QueryParam("startTime") Long startTime,
                                                              @ApiParam(value = "End time", required = true) @QueryParam("endTime") Long endTime) {
        if (ipAddrStr == null) {
            throw newException(Status.BAD_REQUEST, "IP address is null");
        }
        if (startTime == null) {
            throw newException(Status.BAD_REQUEST, "Start time is null");
        }
        if (endTime == null) {
            throw newException(Status.BAD_REQUEST, "End time is null");
        }

        // tryParse signals a malformed address by returning null, which becomes a 400 rather than
        // an exception from the query.
        Ipv4Address ipAddr = Ipv4Address.tryParse(ipAddrStr);
        if (ipAddr == null) {
            throw newException(Status.BAD_REQUEST, "Could not parse IP address");
        }

        List<UserIdRecordResponse> userIdRecordResponses = new ArrayList<>();

        // Security IDs from the logon query are looked up as user map keys, and IDs with no stored
        // record are skipped silently.
        for (String securityId : userIdManager.queryLastLogonUsersByIpAddress(ipAddr, startTime*1000, endTime*1000)) {
            UserIdInfo info = userIdManager.getUserMap().get(securityId);

            if (info != null) {
                userIdRecordResponses.add(new UserIdRecordResponse(info.getId(), info.getName(), info.getEmailAddresses(), info.getAccountName(), info.getDn(),
                    info.getLdapSources(), userAccountManager.hasUser(info.getAccountName())));
            }
        }

        // The index is keyed by account name; the merge function keeps the first record met when
        // two share a name, which stops toMap from throwing on duplicate keys.
        Map<String, UserIdInfo> userIdInfoMap = userIdManager.getUserMap().values().stream().collect(Collectors.toMap(UserIdInfo::getAccountName,
            Function.identity(), (account1, account2) -> account1));

        // Session results are appended after the logon results, with no de-duplication, so the
        // same person can appear once from each source.
        for (PxGridSessionInfoDto pxGridSessionInfoDto : pxGridSessionStorageManager.queryLastLogonUsersByIpAddress(ipAddr, startTime * 1000,
            endTime * 1000)) {
            UserIdInfo info = userIdInfoMap.get(pxGridSessionInfoDto.getUserName());

            // A session becomes a stored record only when a user with that account name exists and
            // its DN equals the session's resolved DN. Otherwise the response is built from
            // session data alone, with the session id as id, the user name as both name and
            // account name, and no emails or LDAP sources.
            if (info == null || !info.getDn().equals(pxGridSessionInfoDto.getAdUserResolvedDNs())) {
                userIdRecordResponses.add(new UserIdRecordResponse(pxGridSessionInfoDto.getId().toString(), pxGridSessionInfoDto.getUserName(), null,
                    pxGridSessionInfoDto.getUserName(), pxGridSessionInfoDto.getAdUserResolvedDNs(), null,
                    userAccountManager.hasUser(pxGridSessionInfoDto.getUserName())));
            } else {
                userIdRecordResponses.add(new UserIdRecordResponse(info.getId(), info.getName(), info.getEmailAddresses(), info.getAccountName(),
                    info.getDn(), info.getLdapSources(), userAccountManager.hasUser(info.getAccountName())));
            }
        }

        return new MultipleUserIdRecordsResponse(userIdRecordResponses);
    }

    /**
     * Tri-state filter: null selects everything, false selects only empty sets and true only
     * non-empty ones. For example, hasEmail=true with no addresses gives false.
     */
    private boolean isSelected(Boolean hasValue, Set<String> values) {
        ValidationUtils.checkNull(values);
        return hasValue == null || (!hasValue && values.isEmpty()) || (hasValue && !values.isEmpty());
    }

    /**
     * A null filter matches any value, including a null record value.
     */
    private boolean isMatch(String filterValue, String recordValue) {
        return filterValue == null || filterValue.equals(recordValue);
    }

    /**
     * Both conditions must hold for the same source. For example, sources (A, base1) and (B,
     * base2) with the filter A and base2 return false, because neither single source satisfies
     * both.
     */
    private boolean isMatchLdapSource(String filterLdapServerId, String filterSearchBase, UserIdInfo record) {
        for (UserIdInfo.LdapSource ldapSource : record.getLdapSources()) {
            boolean isLdapServerIdMatch = filterLdapServerId == null || ldapSource.getLdapServerId().equals(filterLdapServerId);
            boolean isSearchBaseMatch = filterSearchBase == null || ldapSource.getSearchBase().equals(filterSearchBase);
            if (isLdapServerIdMatch && isSearchBaseMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by getUsers and getGroups so both carry the same fields and the account-presence flag.
     */
    private UserIdRecordResponse toResponse(UserIdInfo info) {
        ValidationUtils.checkNull(info);
        return new UserIdRecordResponse(info.getId(), info.getName(), info.getEmailAddresses(), info.getAccountName(), info.getDn(),
            info.getLdapSources(), userAccountManager.hasUser(info.getAccountName()));
    }

    /**
     * The address is written out as text with format(); the other two values pass through
     * unchanged.
     */
    private WmicAddressResponse toAddressResponse(ImmutableTriple<Ipv4Address, Long, Long> addrTriple) {
        return new WmicAddressResponse(addrTriple.getFirst().format(), addrTriple.getSecond(), addrTriple.getThird());
    }

    private JsonRestApiException newException(Status status, String message) {
        ValidationUtils.checkNull(message);
        URI baseAggregationsUri = uriInfo.getBaseUriBuilder()
            .path(UriBuilder.fromResource(UserIdController.class).build().getPath())
            .build();
        return new JsonRestApiException(status, message, baseAggregationsUri.toString());
    }
}
