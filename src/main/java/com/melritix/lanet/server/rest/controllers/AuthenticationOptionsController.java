/*
 * Exposes REST endpoints under /authenticationOptions that read and write three groups of
 * authentication settings: password lifetime policy, password character constraints, and login
 * options including the global session timeout. Each GET reads current values from LoginManager,
 * LoginSettingsManager or the session settings manager and turns stored millisecond durations into
 * days, hours or minutes. Each POST validates its body and converts it back to stored units. It
 * then merges the result with the current LoginSettings fields it does not own, writes only the
 * parts that differ, logs the new values and echoes the request. Validation failures are thrown as
 * the JsonRestApiException that newException builds.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.PasswordConstraints;
import com.melritix.lanet.commons.core.security.login.LoginSettingsManager;
import com.melritix.lanet.commons.core.user.LoginSettings;
import com.melritix.lanet.server.core.security.login.LoginManager;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.AuthenticationRequired;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.responses.LoginOptionsResponse;
import com.melritix.lanet.server.rest.responses.LoginSettingsConfigResponse;
import com.melritix.lanet.server.rest.responses.PasswordRestrictionResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/authenticationOptions", description = "Authentication Options")
@Path("/authenticationOptions")
public class AuthenticationOptionsController {
    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    LoginSettingsManager loginSettingsManager;

    /**
     * Provides the session settings manager, which holds the global session timeout in
     * milliseconds that the loginOptions endpoints read and write.
     */
    @Context
    RemoteServerServices remoteServerServices;

    /**
     * Used only by newException to build the resource URI placed in error responses.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Source of the current LoginSettings for reads, for the equality checks before saving, and
     * for the fields each converter carries over unchanged.
     */
    @Context
    private LoginManager loginManager;

    @GET
    @Path("passwordPolicy")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets configuration related to general login settings",
            notes = "This will return the login settings general configuration",
            response = LoginSettingsConfigResponse.class
    )
    public LoginSettingsConfigResponse getLoginSettingsConfig() {
        // The stored-password count is not part of LoginSettings, so it is fetched separately from
        // LoginSettingsManager and combined here.
        return convertToLoginSettingsConfigResponse(loginManager.getLoginSettings(), loginSettingsManager.getMaxStoredPreviousPasswords());
    }

    @POST
    @AuthenticationRequired
    @Path("passwordPolicy")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Saves the password policy options and replaces the old one",
            notes = "This will save the Password Policy options and replaces the old one",
            response = LoginSettingsConfigResponse.class
    )
    public LoginSettingsConfigResponse savePasswordPolicyOptions(
            @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true)
            @HeaderParam("Authorization") final String authorization,
            @ApiParam(value = "The data to set Password Policy", required = true)
            LoginSettingsConfigResponse request) {
        // A null body is rejected with 400 before any getter is called.
        if (request == null) throw newException(Response.Status.BAD_REQUEST, "Missing Request Body");
        // Lifetime, restriction period and stored-password count are each passed to
        // ValidationUtils.checkNegative before anything is converted or saved.
        ValidationUtils.checkNegative(request.getPasswordLifetime());
        ValidationUtils.checkNegative(request.getPasswordChangeRestrictionPeriod());
        ValidationUtils.checkNegative(request.getMaxStoredPreviousPasswords());
        // Equal values pass, but a restriction period longer than the lifetime is refused:
        // lifetime 30 days with restriction 45 days gives 400, while 30 and 30 is accepted.
        if (request.getPasswordChangeRestrictionPeriod() > request.getPasswordLifetime()) {
            throw newException(Response.Status.BAD_REQUEST, "Password expiration period cannot be less than password change restriction period");
        }
        // The converted settings keep the current login-attempt, lockout, banner, results and LDAP
        // fields, so this endpoint changes only the two password periods.
        LoginSettings passwordPolicies = convertToLoginSettings(request);
        int maxStoredPreviousPasswords = request.getMaxStoredPreviousPasswords();
        // The stored-password count is compared and saved on its own because it lives outside
        // LoginSettings; when both already match, nothing is written or logged.
        if (!(passwordPolicies.equals(loginManager.getLoginSettings())) || maxStoredPreviousPasswords != loginSettingsManager.getMaxStoredPreviousPasswords()) {
            if (!(passwordPolicies.equals(loginManager.getLoginSettings()))) {
                loginSettingsManager.setLoginSettings(passwordPolicies);
            }
            if (maxStoredPreviousPasswords != loginSettingsManager.getMaxStoredPreviousPasswords()) {
                loginSettingsManager.setMaxStoredPreviousPasswords(maxStoredPreviousPasswords);
            }
            LOGGER.info("Password Policy is updated :\n" +
                    "Password expires after: " + request.getPasswordLifetime() + "\n" +
                    "Allowed password change once in: " + request.getPasswordChangeRestrictionPeriod() + "\n" +
                    "Number of previous passwords to save: " + request.getMaxStoredPreviousPasswords());
        }
        // Echoes the request in days rather than re-reading the stored settings.
        return request;
    }

    @GET
    @Path("passwordRestriction")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the Password Constraints",
            notes = "This will return the Password Constraints",
            response = PasswordRestrictionResponse.class
    )
    public PasswordRestrictionResponse getPasswordConstraints() {
        // Maps the stored PasswordConstraints field by field; the response constructor takes its
        // arguments in a different order, handled in convertToRestrictionResponse.
        return convertToRestrictionResponse(loginSettingsManager.getPasswordConstraints());
    }


    @POST
    @AuthenticationRequired
    @Path("passwordRestriction")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sets the Password Constraints",
            notes = "This will save the Password Constraints",
            response = PasswordRestrictionResponse.class
    )
    public PasswordRestrictionResponse setPasswordConstraints(
            @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true)
            @HeaderParam("Authorization") final String authorization,
            @ApiParam(value = "The data to set Password Constraints", required = true)
            final PasswordRestrictionResponse request) {
        if (request == null) throw newException(Response.Status.BAD_REQUEST, "Missing Request Body");
        // Only an exact zero length is rejected here with 400; the four character-class counts are
        // then passed to checkNegative.
        if (request.getMinimumRequiredLength() == 0) {
            throw newException(Response.Status.BAD_REQUEST, "Password length must be greater than zero");
        }
        ValidationUtils.checkNegative(request.getRequiredUpperCase());
        ValidationUtils.checkNegative(request.getRequiredLowerCase());
        ValidationUtils.checkNegative(request.getRequiredNumeric());
        ValidationUtils.checkNegative(request.getRequiredNonAlphaNumeric());
        PasswordConstraints passRestrictions = convertToPasswordConstraints(request);
        // PasswordConstraints equality decides whether to save and log, so an identical submission
        // changes nothing but still returns the request.
        if (!(passRestrictions.equals(loginSettingsManager.getPasswordConstraints()))) {
            loginSettingsManager.setPasswordConstraints(passRestrictions);
            LOGGER.info("Password Constraints are updated :\n" +
                    "Minimum characters required: " + request.getMinimumRequiredLength() + "\n" +
                    "Number of upper case characters required: " + request.getRequiredUpperCase() + "\n" +
                    "Number of lower case characters required: " + request.getRequiredLowerCase() + "\n" +
                    "Number of numeric characters required:" + request.getRequiredNumeric() + "\n" +
                    "Number of special characters required: " + request.getRequiredNonAlphaNumeric());
        }
        return request;
    }

    @GET
    @Path("loginOptions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Gets the login option settings",
            notes = "This will return the login option settings",
            response = LoginOptionsResponse.class
    )
    public LoginOptionsResponse getLoginOptions() {
        // Session timeout comes from the session settings manager in milliseconds and is converted
        // to minutes alongside the LoginSettings fields.
        return convertSettingsToLoginOptionsResponse(loginManager.getLoginSettings(), remoteServerServices.getSessionSettingsManager().getGlobalSessionTimeoutInterval());
    }


    @POST
    @AuthenticationRequired
    @Path("loginOptions")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Sets the login options",
            notes = "This will save the login options",
            response = LoginOptionsResponse.class
    )
    public LoginOptionsResponse setLoginOptions(
            @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.", required = true)
            @HeaderParam("Authorization") final String authorization,
            @ApiParam(value = " The data to set login options", required = true)
            final LoginOptionsResponse request) {
        if (request == null) throw newException(Response.Status.BAD_REQUEST, "Missing Request Body");
        // Zero timeout and zero login attempts are each rejected with 400 before the lockout
        // period is passed to checkNegative.
        if (request.getSessionTimeout() == 0) {
            throw newException(Response.Status.BAD_REQUEST, "Session Timeout must be greater than zero");
        }
        if (request.getAllowedNumberOfLoginAttempts() == 0) {
            throw newException(Response.Status.BAD_REQUEST, "Login Attempts must be greater than zero");
        }
        ValidationUtils.checkNegative(request.getFailedPasswordRestrictionPeriod());
        // Builds settings that carry over the current password periods and LDAP flag, so the
        // passwordPolicy fields are left as they are by this endpoint.
        LoginSettings loginOptions = convertOptionsToLoginSettings(request);
        // Minutes to milliseconds: a 30-minute timeout becomes 30 * 60 * 1000 = 1,800,000.
        long sessionTimeout = request.getSessionTimeout() * 60 * 1000L;

        // The timeout lives in the session settings manager, not in LoginSettings, so each part is
        // compared and written separately, and nothing happens when both already match.
        if (!loginOptions.equals(loginManager.getLoginSettings()) || sessionTimeout != remoteServerServices.getSessionSettingsManager().getGlobalSessionTimeoutInterval()) {

            if (!loginOptions.equals(loginManager.getLoginSettings())) {
                loginSettingsManager.setLoginSettings(loginOptions);
            }

            if (sessionTimeout != remoteServerServices.getSessionSettingsManager().getGlobalSessionTimeoutInterval()) {
                remoteServerServices.getSessionSettingsManager().setGlobalSessionTimeoutInterval(sessionTimeout);
            }
            LOGGER.info("Login options are updated: \n" +
                    "Default session timeout: " + request.getSessionTimeout() + "\n" +
                    "Number of failed consecutive login attempts: " + request.getAllowedNumberOfLoginAttempts() + "\n" +
                    "Failed login attempts period: " + request.getFailedPasswordRestrictionPeriod() + "\n" +
                    "Show recent login results: " + request.isShowLoginResults() + "\n" +
                    "Show login banner: " + request.isShowLoginBanner());
        }
        // The response repeats the request values in minutes and hours, not the converted
        // milliseconds.
        return request;
    }

    /**
     * Hours to milliseconds for the lockout period, so 2 hours becomes 2 * 60 * 60 * 1000 =
     * 7,200,000. The three carried-over fields each come from a separate getLoginSettings call.
     */
    private LoginSettings convertOptionsToLoginSettings(LoginOptionsResponse request) {
        ValidationUtils.checkNull(request);
        return new LoginSettings(
                request.getAllowedNumberOfLoginAttempts(),
                request.getFailedPasswordRestrictionPeriod() * 60 * 60 * 1000L,
                loginManager.getLoginSettings().getPasswordChangeRestrictionPeriod(),
                loginManager.getLoginSettings().getPasswordLifetime(),
                request.isShowLoginResults(),
                request.isShowLoginBanner(),
                loginManager.getLoginSettings().isLdapAuthenticationEnabled());
    }

    /**
     * Stored milliseconds become whole minutes and hours by integer division, so fractions are
     * dropped: a 90,000 ms timeout reports as 1 minute. A negative timeout is reported by its
     * magnitude and a negative lockout period as 0.
     */
    private LoginOptionsResponse convertSettingsToLoginOptionsResponse(LoginSettings loginSettings, long globalSessionTimeoutInterval) {
        ValidationUtils.checkNull(loginSettings);
        return new LoginOptionsResponse(
                Math.abs(globalSessionTimeoutInterval) / (60 * 1000L),
                loginSettings.getAllowedNumberOfLoginAttempts(),
                Math.max(0l, loginSettings.getFailedPasswordRestrictionPeriod()) / (60 * 60 * 1000L),
                loginSettings.isShowLoginResults(),
                loginSettings.isShowLoginBanner());
    }

    /**
     * Converts both stored periods to whole days by integer division, so 129,600,000 ms (36 hours)
     * reports as 1 day. A negative lifetime is reported by its magnitude, while a negative
     * restriction period is clamped to 0.
     */
    private LoginSettingsConfigResponse convertToLoginSettingsConfigResponse(LoginSettings loginSettings, int maxStoredPreviousPasswords) {
        ValidationUtils.checkNull(loginSettings);
        return new LoginSettingsConfigResponse(
                Math.abs(loginSettings.getPasswordLifetime()) / (24 * 60 * 60 * 1000L),
                Math.max(0l, loginSettings.getPasswordChangeRestrictionPeriod()) / (24 * 60 * 60 * 1000L),
                maxStoredPreviousPasswords);
    }

    /**
     * Days to milliseconds for both password periods: 90 days becomes 90 * 86,400,000 =
     * 7,776,000,000. Every other field is copied from the current settings so the loginOptions
     * values are kept.
     */
    private LoginSettings convertToLoginSettings(LoginSettingsConfigResponse request) {
        ValidationUtils.checkNull(request);
        return new LoginSettings(
                loginManager.getLoginSettings().getAllowedNumberOfLoginAttempts(),
                loginManager.getLoginSettings().getFailedPasswordRestrictionPeriod(),
                request.getPasswordChangeRestrictionPeriod() * 24 * 60 * 60 * 1000L,
                request.getPasswordLifetime() * 24 * 60 * 60 * 1000L,
                loginManager.getLoginSettings().isShowLoginResults(),
                loginManager.getLoginSettings().isShowLoginBanner(),
                loginManager.getLoginSettings().isLdapAuthenticationEnabled());
    }

    /**
     * PasswordConstraints takes the minimum length as its last argument, after the four
     * character-class counts.
     */
    private PasswordConstraints convertToPasswordConstraints(PasswordRestrictionResponse response) {
        ValidationUtils.checkNull(response);
        return new PasswordConstraints(response.getRequiredUpperCase(), response.getRequiredLowerCase(), response.getRequiredNumeric(),
                response.getRequiredNonAlphaNumeric(), response.getMinimumRequiredLength());
    }

    /**
     * The response constructor takes the minimum length first, the reverse of the
     * PasswordConstraints order.
     */
    private PasswordRestrictionResponse convertToRestrictionResponse(PasswordConstraints passwordConstraints) {
        return new PasswordRestrictionResponse(passwordConstraints.getRequiredMinimumLength(), passwordConstraints.getRequiredUpperCase(),
                passwordConstraints.getRequiredLowerCase(), passwordConstraints.getRequiredNumeric(),
                passwordConstraints.getRequiredNonAlphaNumeric());
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw newException(...). The
     * URI is the request's base URI with this class's /authenticationOptions path appended.
     */
    private JsonRestApiException newException(final Response.Status status, final String message) {
        final URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(AuthenticationOptionsController.class).build().getPath()).build();
        final JsonRestApiException exception = new JsonRestApiException(status, message, baseAggregationsUri.toString());
        return exception;
    }
}
