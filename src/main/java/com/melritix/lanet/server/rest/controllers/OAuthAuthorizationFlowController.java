/*
 * Implements an OAuth 2.0 authorization server over JAX-RS, backed by the injected oltuProvider,
 * which looks up clients and stores one-time form hashes, code grants and tokens. The browser flow
 * runs in order: authorize parses the request and renders a login page carrying a fresh hash, then
 * login consumes that hash, authenticates through Shiro, creates a code grant and redirects to the
 * client with the code. The token endpoint checks the grant type, client and secret, then
 * dispatches to a private handler per grant type, each of which repeats the client checks and asks
 * oltuProvider for a token. The password and client-credentials handlers reuse the code path
 * internally, creating a code grant and exchanging it at once. get_grant acts as a client itself,
 * posting a code to the referring server's token endpoint.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.commons.core.security.authc.LockedAccountException;
import com.melritix.lanet.commons.core.security.authc.PasswordChangeRequiredException;
import com.melritix.lanet.commons.core.security.login.LoginException;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.security.login.UserDeActivatedException;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.LiveActionErrorCodes;
import com.melritix.lanet.server.web.views.LoginPage;
import com.melritix.lanet.server.websecurity.oauth.OAuth2ClientCredentialsManager;
import com.melritix.lanet.server.websecurity.oauth.OltuOAuth2DataProvider;
import com.melritix.lanet.server.websecurity.oauth.SSLUrlClient;

import freemarker.template.Configuration;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.as.request.OAuthAuthzRequest;
import org.apache.oltu.oauth2.as.request.OAuthTokenRequest;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.domain.client.ClientInfo;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.message.types.ResponseType;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Facilities for OAuth 2.0 authorization flow
 */
@Path("/oauth")
@Api(
    value = "/oauth",
    description = "Login information for clients/users to access the API via OAuth 2"
)
public class OAuthAuthorizationFlowController {
  /**
   * Shared by the static helpers as well as the endpoints: getValidUri logs parse failures as
   * warnings, and the login redirect fallback logs a full stack trace.
   */
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Holds the four grant_type strings the token endpoint accepts; any other value is rejected with
   * 400 before the client is looked up. Filled once by the static block below.
   */
  private static final Set<String> SUPPORTED_GRANT_TYPES;

  /**
   * Central store for every endpoint: client lookup, one-time login-form hashes, code grants, and
   * access and refresh tokens.
   */
  @Inject
  private OltuOAuth2DataProvider oltuProvider;

  /**
   * Used only by get_grant to locate the keystore file in the application data directory.
   */
  @Inject
  private FileLocations fileLocations;

  /**
   * Maps a registered client to the authentication token that acts for it in the client
   * credentials grant.
   */
  @Context
  private OAuth2ClientCredentialsManager oAuth2ClientCredentialsManager;

  /**
   * Passed to every LoginPage so the login form can be rendered from its template.
   */
  @Context
  private Configuration freeMarkerConfig;

  static {
    // The strings come from Oltu's GrantType.toString(), so they are compared directly with the
    // raw grant_type form value.
    ImmutableSetBuilder<String> setBuilder = new ImmutableSetBuilder<>();
    setBuilder.add(GrantType.AUTHORIZATION_CODE.toString());
    setBuilder.add(GrantType.REFRESH_TOKEN.toString());
    setBuilder.add(GrantType.PASSWORD.toString());
    setBuilder.add(GrantType.CLIENT_CREDENTIALS.toString());
    SUPPORTED_GRANT_TYPES = setBuilder.freeze();
  }

  /**
   * The query parameters are declared for the API docs; the values actually used are read from
   * OAuthAuthzRequest, which parses the servlet request and throws OAuthProblemException when
   * required OAuth parameters are missing. Possible results: 200 with a login page, 400 JSON for
   * an unparseable redirect_uri, a 302 error redirect for a wrong response_type or unknown client,
   * or 500.
   */
  @SuppressWarnings("checkstyle:abbreviationaswordinname")
  @GET
  @Path("authorize")
  @ApiOperation(
      value = "OAuth 2.0 Authorization Endpoint",
      notes = "The authorization endpoint is used to interact with the resource owner and obtain an authorization grant. See the OAuth 2.0 spec for more information."
  )
  public Response handleAuthorizationRequest(
      @Context HttpServletRequest servletRequest,
      @ApiParam(value = "The client identifier.", required = true)
      @QueryParam("client_id")
      @DefaultValue("") String clientIdParam,
      @ApiParam(value = "Value MUST be set to \"code\"", required = true)
      @QueryParam("response_type")
      @DefaultValue("") String responseTypeParam,
      @ApiParam(value = "The redirection endpoint URI.", required = false)
      @QueryParam("redirect_uri")
      @DefaultValue("") String redirectUriParam,
      @ApiParam(value = "An opaque value used by the client to maintain state between the request and callback.  The authorization server includes this value when redirecting the user-agent back to the client.", required = false)
      @QueryParam("state")
      @DefaultValue("") String stateParam) throws URISyntaxException {

    // Two levels of catch: the inner one turns OAuth problems into a JSON body, the outer one
    // turns system errors and NullPointerException into a plain 500 carrying only the exception
    // message.
    try {
      try {
        // dynamically recognize an OAuth profile - Authorization Code Grant
        final OAuthAuthzRequest oauthRequest = new OAuthAuthzRequest(servletRequest);

        // Both values are null when absent from the request; they are carried on unchanged into
        // the login page and any error redirect.
        String state = oauthRequest.getState();
        String redirectUriParameter = oauthRequest.getRedirectURI();
        String redirectUriString = null;
        // redirect_uri is optional here; when absent, redirectUriString stays null and login later
        // falls back to the client's registered URI.
        if (redirectUriParameter != null) {
          URI validRedirectUri = getValidUri(redirectUriParameter);
          if (validRedirectUri == null) {
            String description = String.format("The provided redirect uri '%s' is not a valid URI.", redirectUriParameter);
            // The error is returned as a JSON body instead of a redirect, since the supplied
            // redirect target is itself unusable.
            OAuthResponse resp = OAuthASResponse
                .errorResponse(HttpServletResponse.SC_BAD_REQUEST)
                .setErrorDescription(description)
                .buildJSONMessage();
            return Response.status(resp.getResponseStatus()).entity(resp.getBody()).build();
          }
          redirectUriString = redirectUriParameter;
        }

        // only the authorization code response type is supported
        String responseType = oauthRequest.getResponseType();
        // Only "code" is accepted; a missing response_type gives null, which also fails this test.
        if (!ResponseType.CODE.toString().equals(responseType)) {
          // Unlike the invalid-URI case, this error is reported by redirecting back to the client
          // with error, state and description as query parameters.
          return createGrantErrorResponse("unsupported_response_type",
              redirectUriString, state, String.format("response_type %s not supported", responseType));
        }

        String clientId = oauthRequest.getClientId();
        // A null ClientInfo means the client id is not registered.
        ClientInfo clientInfo = oltuProvider.getClient(clientId);
        if (clientInfo == null) {
          String description = String.format("The provided client id '%s' is not authorized. Please contact LiveAction.", clientId);
          return createGrantErrorResponse("unauthorized_client", redirectUriString, state, description);
        }

        // string that acts as a private hash value, to be included in the login form, so as
        // to ensure that the login form submission is not susceptible to a form tampering attack
        String privateHash = oltuProvider.generateHash();
        // The page receives the client id, the new hash, the redirect URI and the state, so the
        // form it renders can send them back to login; the null final argument means no error
        // message is shown on first display.
        String htmlBody = new LoginPage(freeMarkerConfig, clientId, privateHash, redirectUriString, state, null).generatePage();
        return Response.ok(htmlBody).build();
      } catch (OAuthProblemException ex) {
        // The Oltu problem is serialized into the JSON error body, but with status 500 rather than
        // a 4xx.
        OAuthResponse resp = OAuthASResponse.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
            .error(ex)
            .buildJSONMessage();

        return Response.status(resp.getResponseStatus()).entity(resp.getBody()).build();
      }
    } catch (OAuthSystemException | NullPointerException ex) {
      // Only the exception message is returned, as an untyped body.
      return Response.serverError().entity(ex.getMessage()).build();
    }
  }

  /**
   * Handles the login form produced by authorize. Checks run in a fixed order: registered client,
   * redirect URI (falling back to the client's registered URI), one-time hash, then credentials.
   * Only when all pass is a code grant created and the browser sent with 302 to the redirect URI.
   * An empty or missing internal_hash skips all of this and ends in the invalid_request redirect
   * at the bottom.
   */
  @POST
  @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
  @Path("login")
  public Response handleLoginRequest(@Context HttpServletRequest servletRequest,
                                     @FormParam("client_id") @DefaultValue("") String clientId,
                                     @FormParam("internal_hash") @DefaultValue("") String hash,
                                     @FormParam("username") @DefaultValue("") String username,
                                     @FormParam("password") @DefaultValue("") String password,
                                     @FormParam("redirect_uri") String redirectUri,
                                     @FormParam("state") String state,
                                     MultivaluedMap<String, String> formParams
  ) throws OAuthSystemException, URISyntaxException {

    // clientId defaults to "" when the form omits it, which is looked up like any other id; an
    // unknown client gets 401 JSON.
    ClientInfo clientInfo = oltuProvider.getClient(clientId);
    if (clientInfo == null) {
      String description = String.format("The provided client id '%s' is not authorized. Please contact LiveAction.", clientId);
      OAuthResponse resp = OAuthASResponse
          .errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
          .setErrorDescription(description)
          .buildJSONMessage();
      return Response.status(resp.getResponseStatus()).entity(resp.getBody()).build();
    }

    // validRedirectUri is where the code will be sent: the posted value if it parses, otherwise
    // the client's registered URI.
    String validRedirectUri = redirectUri;
    if (redirectUri == null) {
      // If no redirect URI is specified, using the one associated with the registered client
      String defaultClientUrl = clientInfo.getClientUri();
      // The registered client URI must pass the same URL/URI check; if it does not, the 401
      // response echoes the posted state.
      URI defaultClientUri = getValidUri(defaultClientUrl);
      if (defaultClientUri == null) {
        String description = "No default redirect URI was found for this client. Please contact LiveAction.";
        OAuthResponse resp = OAuthASResponse
            .errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
            .setErrorDescription(description)
            .setState(state)
            .buildJSONMessage();
        return Response.status(resp.getResponseStatus()).entity(resp.getBody()).build();
      } else {
        validRedirectUri = defaultClientUrl;
      }
    } else {
      // A posted redirect URI is only checked for validity; the original string, not the parsed
      // URI, is kept in validRedirectUri.
      URI validatedRedirectUri = getValidUri(redirectUri);
      if (validatedRedirectUri == null) {
        String description = String.format("The provided redirect uri '%s' is not a valid URI.", redirectUri);
        OAuthResponse resp = OAuthASResponse
            .errorResponse(HttpServletResponse.SC_BAD_REQUEST)
            .setErrorDescription(description)
            .buildJSONMessage();
        return Response.status(resp.getResponseStatus()).entity(resp.getBody()).build();
      }
    }

    // A non-empty hash is required to reach authentication; otherwise control drops to the final
    // invalid_request redirect.
    if (hash != null && !hash.isEmpty()) {
      // validateAndRemoveHash consumes the hash, so each rendered form can be submitted
      // successfully once. On failure a new page with a fresh hash is returned as 200; it is built
      // with the posted redirectUri, which may be null, rather than the resolved validRedirectUri.
      if (!oltuProvider.validateAndRemoveHash(hash)) {
        String newHash = oltuProvider.generateHash();
        String htmlBody = new LoginPage(
            freeMarkerConfig,
            clientId,
            newHash,
            redirectUri,
            state,
            "Your session timed out. Please enter your credentials again."
        ).generatePage();

        return Response.ok(htmlBody).build();
      }

      // The username is lowercased before authentication, matching the password grant handler, so
      // "Alice" and "alice" authenticate as the same user.
      UsernamePasswordToken token = new UsernamePasswordToken(username.toLowerCase(), password);
      try {
        // Only the thrown exception matters here; the returned AuthenticationInfo is ignored, and
        // the token itself is later stored with the code grant.
        SecurityUtils.getSecurityManager().authenticate(token);
      } catch (AuthenticationException ex) {
        // A new hash is required because the submitted one was already removed by
        // validateAndRemoveHash above.
        String newHash = oltuProvider.generateHash();
        String htmlBody = new LoginPage(
            freeMarkerConfig,
            clientId,
            newHash,
            redirectUri,
            state,
            "Please check your credentials and try again."
        ).generatePage();

        return Response.ok(htmlBody).build();
      }

      // The code is bound to the client id, the resolved redirect URI and the authenticated token;
      // the token endpoint later checks the redirect URI against this binding when exchanging the
      // code.
      String authorizationCode = oltuProvider.createCodeGrant(clientInfo.getClientId(), validRedirectUri, token);
      try {
        final OAuthASResponse.OAuthAuthorizationResponseBuilder responseBuilder =
            OAuthASResponse.authorizationResponse(servletRequest, HttpServletResponse.SC_MOVED_TEMPORARILY)
                .setCode(authorizationCode)
                .location(validRedirectUri);

        final OAuthResponse resp = responseBuilder.buildQueryMessage();
        return Response
            .status(Response.Status.FOUND)
            .location(new URI(resp.getLocationUri()))
            .type(MediaType.APPLICATION_FORM_URLENCODED)
            .build();
      } catch (Exception e) {
        // Fall back to constructing the redirect URI manually
        String stackTrace = ExceptionUtils.getStackTrace(e);
        LOGGER.error(stackTrace);

        UriBuilder manualBuilder =
            UriBuilder.fromUri(validRedirectUri)
              .queryParam("code", authorizationCode);

        if (state != null) {
          manualBuilder = manualBuilder.queryParam("state", state);
        }

        return Response
            .status(Response.Status.FOUND)
            .location(manualBuilder.build())
            .type(MediaType.APPLICATION_FORM_URLENCODED)
            .build();
      }
    }

    // Reached only when internal_hash was missing or empty; the error is delivered by redirect to
    // the resolved redirect URI.
    return createGrantErrorResponse("invalid_request",
        validRedirectUri, state, "Unable to validate internal hash. This may happen when a cross site attack is attempted.");
  }

  /**
   * The client calls this endpoint to exchange the grant, retrieved from the authorization endpoint, for an access token.
   * @param grantTypeParam Type of grant (only authorization_code, password, and refresh_token supported).
   * @param codeParam Authorization code received from the authorization server, for the authorization_code grant type.
   * @param username Resource owner user name, for the resource owner password grant type.
   * @param password Resource owner password, for the resource owner password grant type.
   * @param clientIdParam Client identifier.
   * @param refreshTokenParam The refresh token received from the authorization server, for the refresh_token grant type.
   * @param redirectUriParam Redirection URI, for the authorization_code grant type.
   * @return An access token (along with information on expiration and type, and a refresh token, if allowed)
   * @throws IOException
   */
  @SuppressWarnings("checkstyle:abbreviationaswordinname")
  @POST
  @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
  @Produces(MediaType.APPLICATION_JSON)
  @Path("token")
  @ApiOperation(
      value = "OAuth 2.0 Token Endpoint",
      notes = "The token endpoint is used by the client to obtain an access token by presenting its authorization grant, or username and password. See the OAuth 2.0 spec for more information."
  )
  public Response handleTokenEndpoint(@Context HttpServletRequest servletRequest,
                                      @ApiParam(value = "The type of grant (only authorization_code, password, and refresh_token supported).", required = true)
                                      @FormParam("grant_type") String grantTypeParam,
                                      @ApiParam(value = "The authorization code received from the authorization server for authorization_code type.", required = false)
                                      @FormParam("code") String codeParam,
                                      @ApiParam(value = "The resource owner user name.", required = false)
                                      @FormParam("username") String username,
                                      @ApiParam(value = "The resource owner password.", required = false)
                                      @FormParam("password") String password,
                                      @ApiParam(value = "The client identifier.", required = true)
                                      @FormParam("client_id") String clientIdParam,
                                      @ApiParam(value = "The redirection endpoint URI.", required = false)
                                      @FormParam("redirect_uri") String redirectUriParam,
                                      @ApiParam(value = "The refresh token for refresh_token type.", required = false)
                                      @FormParam("refresh_token") String refreshTokenParam,
                                      @ApiParam(value = "The connection ip.", required = false)
                                      @FormParam("additional_args") String connectionIpParam,
                                      @ApiParam(value = "The client secret.", required = false)
                                      @FormParam("client_secret") String clientSecretParam,
                                      @ApiParam(value = "The client secret.", required = false)
                                      @HeaderParam("Authorization") String authorizationHeader) throws IOException {
    // As in authorize, the annotated parameters mostly document the API; grant data is read from
    // OAuthTokenRequest, and only additional_args and the servlet request are used directly.
    // OAuthProblemException from parsing becomes a 401 JSON error, and OAuthSystemException
    // becomes a 500.
    try {
      try {
        // dynamically recognize an OAuth profile - token endpoint
        OAuthTokenRequest oAuthRequest = new OAuthTokenRequest(servletRequest);

        // check if grant type is supported
        String grantType = oAuthRequest.getGrantType();
        // Unsupported grant types get 400 unsupported_grant_type before any client lookup.
        if (!SUPPORTED_GRANT_TYPES.contains(grantType)) {
          return createAccessErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "unsupported_grant_type",
              String.format("grant_type '%s' is not supported", oAuthRequest.getGrantType()));
        }

        // check if client is registered
        String clientId = oAuthRequest.getClientId();
        // The client and secret are checked here and again inside each handler, because the
        // handlers also call one another directly.
        ClientInfo clientInfo = oltuProvider.getClient(clientId);
        if (clientInfo == null) {
          return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
              String.format("The provided client id '%s' is not authorized. Please contact LiveAction.", clientId));
        }

        // The secret is compared only when the registered client has a non-empty secret; a client
        // stored with a null or "" secret passes whatever secret is sent.
        String clientSecret = clientInfo.getClientSecret();
        if (clientSecret != null && !clientSecret.isEmpty() && !clientSecret.equals(oAuthRequest.getClientSecret())) {
          return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
              String.format("The provided client secret '%s' is not authorized. Please contact LiveAction.", oAuthRequest.getClientSecret()));
        }

        // For the code, password and client credentials grants the connection id is the
        // additional_args form value when non-empty, else the caller's remote address, and it is
        // passed through to createAccessToken.
        if (GrantType.AUTHORIZATION_CODE.toString().equals(grantType)) {
          String connectionId = StringUtils.isNullOrEmptyString(connectionIpParam)
              ? servletRequest.getRemoteAddr()
              : connectionIpParam;
          return handleAuthorizationGrantToAccessToken(
              oAuthRequest.getCode(),
              oAuthRequest.getRedirectURI(),
              oAuthRequest.getClientId(),
              oAuthRequest.getClientSecret(),
              connectionId
          );
        }
        else if (GrantType.PASSWORD.toString().equals(grantType)) {
          String connectionId = StringUtils.isNullOrEmptyString(connectionIpParam)
              ? servletRequest.getRemoteAddr()
              : connectionIpParam;
          return handlePasswordGrantToAccessToken(
              oAuthRequest.getUsername(),
              oAuthRequest.getPassword(),
              oAuthRequest.getRedirectURI(),
              oAuthRequest.getClientId(),
              oAuthRequest.getClientSecret(),
              connectionId
          );
        }
        else if (GrantType.CLIENT_CREDENTIALS.toString().equals(grantType)) {
          String connectionId = StringUtils.isNullOrEmptyString(connectionIpParam)
              ? servletRequest.getRemoteAddr()
              : connectionIpParam;
          return handleClientCredentialsToAccessToken(
              oAuthRequest.getRedirectURI(),
              oAuthRequest.getClientId(),
              oAuthRequest.getClientSecret(),
              connectionId
          );
        }
        else if (GrantType.REFRESH_TOKEN.toString().equals(grantType)) {
          // The refresh grant takes no connection id.
          return handleRefreshToken(
              oAuthRequest.getRefreshToken(),
              oAuthRequest.getClientId(),
              oAuthRequest.getClientSecret()
          );
        } else {
          // Every value in SUPPORTED_GRANT_TYPES has a branch above, so this is reached only if
          // the set gains a type with no matching branch.
          return createAccessErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "unsupported_grant_type",
              String.format("grant_type '%s' is not supported", oAuthRequest.getGrantType()));
        }
      } catch (OAuthProblemException ex) {
        // Parsing problems such as missing required parameters are reported as 401 with Oltu's
        // JSON error body.
        OAuthResponse errorResponse = OAuthResponse
            .errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
            .error(ex)
            .buildJSONMessage();

        return Response
            .status(Response.Status.UNAUTHORIZED)
            .entity(errorResponse.getBody())
            .type(MediaType.APPLICATION_JSON)
            .build();
      }
    } catch (OAuthSystemException ex) {
      // The body is built by string formatting with the exception message as the error value and
      // sent with status 500.
      String jsonString = String.format("{ \"%s\" : \"%s\"", "error", ex.getMessage());
      return Response
          .serverError()
          .entity(jsonString)
          .type(MediaType.APPLICATION_JSON)
          .build();
    }
  }

  /**
   * Re-checks the client and its secret, then asks oltuProvider to exchange the refresh token for
   * a new token set. A rejected refresh token gives 400 invalid_grant; success gives 200 JSON with
   * access token, expiry, refresh token and type "bearer".
   */
  private Response handleRefreshToken(String refreshToken, String clientId, String clientSecret) throws OAuthSystemException {
    ClientInfo clientInfo = oltuProvider.getClient(clientId);
    if (clientInfo == null) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client id '%s' is not authorized. Please contact LiveAction.", clientId));
    }

    String storedClientSecret = clientInfo.getClientSecret();
    if (storedClientSecret != null && !storedClientSecret.isEmpty() && !storedClientSecret.equals(clientSecret)) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client secret '%s' is not authorized. Please contact LiveAction.", clientSecret));
    }

    OAuthToken token = null;
    try {
      token = oltuProvider.refreshAccessToken(clientInfo.getClientId(), refreshToken);
    } catch (OltuOAuth2DataProvider.OAuthRefreshTokenInvalidException e) {

      return createAccessErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "invalid_grant",
          String.format("Refresh token '%s' is invalid", refreshToken));
    }

    // Oltu serializes the token fields as a JSON body with status 200.
    OAuthResponse response = OAuthASResponse
        .tokenResponse(HttpServletResponse.SC_OK)
        .setAccessToken(token.getAccessToken())
        .setExpiresIn(token.getExpiresIn().toString())
        .setRefreshToken(token.getRefreshToken())
        .setTokenType("bearer")
        .buildJSONMessage();

    return Response
        .status(response.getResponseStatus())
        .entity(response.getBody())
        .build();
  }

  /**
   * Exchanges an authorization code for an access token.
   *
   * @param authorizationCode Authorization code for the specific user
   * @param redirectUri URI where the token should be sent
   * @param clientId Identifier for one of the clients on this server
   * @return An access token (along with information on expiration and type, and a refresh token, if allowed)
   * @throws OAuthSystemException
   */
  private Response handleAuthorizationGrantToAccessToken(
          String authorizationCode,
          String redirectUri,
          String clientId,
          String clientSecret,
          String connectionId) throws OAuthSystemException {
    // The client and secret checks repeat those in the token endpoint because
    // handleClientCredentialsToAccessToken calls this method directly with a freshly created code.
    ClientInfo clientInfo = oltuProvider.getClient(clientId);
    if (clientInfo == null) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client id '%s' is not authorized. Please contact LiveAction.", clientId));
    }

    String storedClientSecret = clientInfo.getClientSecret();
    if (storedClientSecret != null && !storedClientSecret.isEmpty() && !storedClientSecret.equals(clientSecret)) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client secret '%s' is not authorized. Please contact LiveAction.", clientSecret));
    }

    OAuthToken token = null;
    try {
      // createAccessToken validates the code for this client and redirect URI; a redirect URI that
      // differs from the one bound to the code raises the mismatch exception and gives 400
      // invalid_grant.
      token = oltuProvider.createAccessToken(clientInfo.getClientId(), authorizationCode, redirectUri, connectionId);
    } catch (OltuOAuth2DataProvider.OAuthRedirectUriMismatchException ex) {
      return createAccessErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "invalid_grant",
          String.format("Redirect URI '%s' does not match original", redirectUri));
    } catch (Exception ex) {
      // For any other failure, the description prefers the cause's message when a cause exists,
      // and the response is 401.
      String message = ex.getCause() == null
              ? ex.getMessage()
              : ex.getCause().getMessage();
      OAuthResponse resp = OAuthASResponse
              .errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
              .setErrorDescription(message)
              .buildJSONMessage();
      return Response.status(resp.getResponseStatus()).entity(resp.getBody()).build();
    }

    OAuthResponse response = OAuthASResponse
        .tokenResponse(HttpServletResponse.SC_OK)
        .setAccessToken(token.getAccessToken())
        .setExpiresIn(token.getExpiresIn().toString())
        .setRefreshToken(token.getRefreshToken())
        .setTokenType("bearer")
        .buildJSONMessage();

    return Response
        .status(response.getResponseStatus())
        .entity(response.getBody())
        .build();
  }

  /**
   * Exchanges a username and password for an access token.
   *
   * @param username Identifier for a user
   * @param password Plaintext password
   * @param redirectUri Redirect URI provided by the Token endpoint
   * @param clientId Identifier for one of the clients on this server
   * @return An access token (along with information on expiration and type, and a refresh token, if allowed)
   * @throws OAuthSystemException
   */
  private Response handlePasswordGrantToAccessToken(
          String username,
          String password,
          String redirectUri,
          String clientId,
          String clientSecret,
          String connectionId) throws OAuthSystemException {
    // Performs the password grant by creating a code grant from the credentials and immediately
    // exchanging it, so password and code grants share one token-issuing path. The credentials are
    // not checked when the grant is created; a login failure surfaces as LoginException from
    // createAccessToken and is translated into a specific error code.
    ClientInfo clientInfo = oltuProvider.getClient(clientId);
    if (clientInfo == null) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client id '%s' is not authorized. Please contact LiveAction.", clientId));
    }

    String storedClientSecret = clientInfo.getClientSecret();
    if (storedClientSecret != null && !storedClientSecret.isEmpty() && !storedClientSecret.equals(clientSecret)) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client secret '%s' is not authorized. Please contact LiveAction.", clientSecret));
    }

    // Usernames are case-insensitive, so always lowercase for lookup
    UsernamePasswordToken token = new UsernamePasswordToken(username.toLowerCase(), password);
    // The username and password are stored with the grant as given; the authorization code never
    // leaves this method.
    String authorizationCode = oltuProvider.createCodeGrant(clientInfo.getClientId(), redirectUri, token);

    OAuthToken accessToken = null;
    try {
      accessToken = oltuProvider.createAccessToken(clientInfo.getClientId(), authorizationCode, redirectUri, connectionId);
    } catch (OltuOAuth2DataProvider.OAuthRedirectUriMismatchException ex) {
      return createAccessErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "invalid_grant",
          String.format("Redirect URI '%s' does not match original", redirectUri));
    } catch (LoginException loginEx) {
      String description = "The provided username or password is not correct. Please check your credential.";
      LiveActionErrorCodes errorCodes = LiveActionErrorCodes.INVALID_CREDENTIALS;
      Throwable loginExCause = loginEx.getCause();
      if (loginExCause != null && loginExCause.getCause() != null) {
        Throwable rootCause = loginExCause.getCause();
        if (rootCause instanceof LockedAccountException) {
          description = "This account has been temporarily locked. Please contact your administrator or try again later.";
          errorCodes = LiveActionErrorCodes.LOCKED_OUT;
        } else if (rootCause instanceof PasswordChangeRequiredException) {
          description = "First time users must change password before logging in.";
          errorCodes = LiveActionErrorCodes.FIRST_TIME_LOGIN;
        } else if (rootCause instanceof UserDeActivatedException) {
          description = "This account has been deactivated. Please contact your administrator to activate the account.";
          errorCodes = LiveActionErrorCodes.DEACTIVATED;
        }
      }
      // Sent as 400 invalid_grant with the numeric error code added as the LA_ERROR_CODE
      // parameter.
      return createAccessErrorResponse(HttpServletResponse.SC_BAD_REQUEST, "invalid_grant", description, errorCodes);
    } catch (Exception ex) {
      String message = ex.getCause() == null
              ? ex.getMessage()
              : ex.getCause().getMessage();
      OAuthResponse resp = OAuthASResponse
              .errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
              .setErrorDescription(message)
              .buildJSONMessage();
      return Response.status(resp.getResponseStatus()).entity(resp.getBody()).build();
    }

    OAuthResponse response = OAuthASResponse
        .tokenResponse(HttpServletResponse.SC_OK)
        .setAccessToken(accessToken.getAccessToken())
        .setExpiresIn(accessToken.getExpiresIn().toString())
        .setRefreshToken(accessToken.getRefreshToken())
        .setTokenType("bearer")
        .buildJSONMessage();

    return Response
        .status(response.getResponseStatus())
        .entity(response.getBody())
        .build();
  }

  /**
   * One fixed client id is refused outright, compared case-insensitively, before the usual client
   * and secret checks. The credentials manager then supplies the token that acts for the client: a
   * username/password token goes through the password grant, and any other token type is stored in
   * a code grant and exchanged through the authorization code handler.
   */
  private Response handleClientCredentialsToAccessToken(
          String redirectUri,
          String clientId,
          String clientSecret,
          String connectionId) throws OAuthSystemException {
    if ("liveaction".equalsIgnoreCase(clientId)) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The client id '%s' is not valid when using the client credentials grant.", clientId));
    }
    ClientInfo clientInfo = oltuProvider.getClient(clientId);
    if (clientInfo == null) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client id '%s' is not authorized. Please contact LiveAction.", clientId));
    }

    String storedClientSecret = clientInfo.getClientSecret();
    if (storedClientSecret != null && !storedClientSecret.isEmpty() && !storedClientSecret.equals(clientSecret)) {
      return createAccessErrorResponse(HttpServletResponse.SC_UNAUTHORIZED, "unauthorized_client",
          String.format("The provided client secret '%s' is not authorized. Please contact LiveAction.", clientSecret));
    }

    AuthenticationToken clientCredentialsToken = oAuth2ClientCredentialsManager.getClientCredentialsToken(clientInfo);
    if (clientCredentialsToken instanceof UsernamePasswordToken) {
      UsernamePasswordToken clientCredentialsUserToken = (UsernamePasswordToken) clientCredentialsToken;
      return handlePasswordGrantToAccessToken(
          clientCredentialsUserToken.getUsername(),
          new String(clientCredentialsUserToken.getPassword()),
          redirectUri,
          clientId,
          clientSecret,
          connectionId
      );
    }
    else {
      // The generated code is bound to the same redirectUri that is then passed to the exchange,
      // so the redirect check in createAccessToken compares it with itself.
      String authorizationCode = oltuProvider.createCodeGrant(clientInfo.getClientId(), redirectUri, clientCredentialsToken);
      return handleAuthorizationGrantToAccessToken(authorizationCode, redirectUri, clientId, clientSecret, connectionId);
    }
  }

  private static URI getValidUri(String potentialUriString) {
    URI redirectUri = null;
    try {
      URL potentialUrl = new URL(potentialUriString);
      redirectUri = potentialUrl.toURI();
    } catch (MalformedURLException | URISyntaxException e) {
      LOGGER.warn(e);
    }
    return redirectUri;
  }

  /**
   * Builds a 302 error whose location is uriString with error, plus state and error_description
   * only when they are non-empty, added as query parameters. The resulting location string is
   * parsed again through getValidUri before being set on the response.
   */
  private static Response createGrantErrorResponse(String errorCode, String uriString, String state, String description) throws OAuthSystemException {
    OAuthResponse.OAuthErrorResponseBuilder builder =
        OAuthResponse.errorResponse(HttpServletResponse.SC_MOVED_TEMPORARILY)
            .setError(errorCode)
            .location(uriString);
    if (state != null && !state.isEmpty()) {
      builder.setState(state);
    }
    if (description != null && !description.isEmpty()) {
      builder.setErrorDescription(description);
    }
    OAuthResponse errorResponse = builder.buildQueryMessage();
    URI uri = getValidUri(errorResponse.getLocationUri());
    return Response.status(Response.Status.FOUND).location(uri).build();
  }

  /**
   * Same JSON error without a product-specific error code.
   */
  private static Response createAccessErrorResponse(int httpErrorCode, String errorCode, String description) throws OAuthSystemException {
    return createAccessErrorResponse(httpErrorCode, errorCode, description, null);
  }

  /**
   * Produces a JSON error body with the given HTTP status, the OAuth error code and an error_uri
   * pointing at the Swagger path. A non-null laErrorCode adds LA_ERROR_CODE as the decimal string
   * of its code.
   */
  private static Response createAccessErrorResponse(int httpErrorCode, String errorCode, String description, LiveActionErrorCodes laErrorCode) throws OAuthSystemException {
    OAuthResponse.OAuthErrorResponseBuilder builder =
        OAuthResponse.errorResponse(httpErrorCode)
            .setError(errorCode)
            .setErrorUri(HttpRestApiBundleActivator.getSwaggerPath());
    if (description != null && !description.isEmpty()) {
      builder.setErrorDescription(description);
    }
    if (laErrorCode != null) {
      builder.setParam("LA_ERROR_CODE", Integer.toString(laErrorCode.getCode()));
    }
    OAuthResponse errorResponse = builder.buildJSONMessage();
    return Response
        .status(errorResponse.getResponseStatus())
        .entity(errorResponse.getBody())
        .type(MediaType.APPLICATION_JSON_TYPE)
        .build();
  }

  /**
   * Exchanges the given authorization code for an access token by calling the token endpoint
   * of the referring server.
   *
   * @param servletRequest The raw HTTP servlet request (used to read the referring URL)
   * @param authorizationCode The authorization code to use to attempt to retrieve the token
   * @return An access_token and other information
   */
  @SuppressWarnings({"checkstyle:abbreviationaswordinname", "checkstyle:designforextension"})
  @GET
  @Path("get_grant")
  public Response testCodeForTokenExchange(
      @Context HttpServletRequest servletRequest,
      @QueryParam("code") @DefaultValue("") String authorizationCode) {

    String referringUrl = servletRequest.getHeader("referer");
    String baseReferringUrl = referringUrl.substring(0, referringUrl.indexOf("/v1"));
    InetAddress inetAddress = null;

    try {
      // Only this server's host address is needed, to build the redirect URI the token request
      // must repeat.
      inetAddress = InetAddress.getLocalHost();
    } catch (UnknownHostException e) {
      String stackTrace = ExceptionUtils.getStackTrace(e);
      LOGGER.warn(stackTrace);
    }

    // This server's address on the fixed port 8093, or localhost when the local host cannot be
    // resolved; the "/v1/oauth/get_grant" path is appended to form the redirect URI sent with the
    // code.
    String thisIpAddress = (inetAddress != null ?
        String.format("https://%s:8093", inetAddress.getHostAddress()) :
        "https://localhost:8093"
    );

    OAuthClientRequest request = null;
    try {
      // Builds a form-encoded authorization_code request to the referring server's token endpoint
      // with fixed client credentials; if building fails, the error is logged and request remains
      // null.
      request = OAuthClientRequest
          .tokenLocation(String.format("%s/v1/oauth/token", baseReferringUrl))
          .setGrantType(GrantType.AUTHORIZATION_CODE)
          .setClientId("liveaction")
          .setClientSecret("secret")
          .setRedirectURI(String.format("%s/v1/oauth/get_grant", thisIpAddress))
          .setCode(authorizationCode)
          .buildBodyMessage();
    } catch (OAuthSystemException e) {
      String stackTrace = ExceptionUtils.getStackTrace(e);
      LOGGER.warn(stackTrace);
    }

    // The SSL client is given the absolute path of the http.keystore file in the application data
    // directory.
    OAuthClient oAuthClient = new OAuthClient(
        new SSLUrlClient(FileUtils.getFileForPath(fileLocations.getAppDataDir(), "http.keystore").getAbsolutePath()));
    OAuthJSONAccessTokenResponse accessToken = null;
    try {
      // Both Oltu exception types are logged and answered with 500 and the exception message.
      accessToken = oAuthClient.accessToken(request);
    } catch (OAuthSystemException e) {
      LOGGER.error("", e);
      return Response.serverError().entity(e.getMessage()).build();
    } catch (OAuthProblemException e) {
      LOGGER.error("", e);
      return Response.serverError().entity(e.getMessage()).build();
    }

    // On success the referring server's JSON token response is returned as-is with status 200.
    return Response.ok(accessToken.getBody()).build();
  }
}
