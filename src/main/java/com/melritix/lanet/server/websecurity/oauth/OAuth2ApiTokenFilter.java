/*
 * JAX-RS request and response filter that authenticates each REST call with Apache Shiro, using
 * the bearer access token from the request header. On the request side it resolves a subject,
 * binds it to the current thread and installs a SecurityContext whose role, principal and secure
 * checks delegate to that subject. The subject comes first from a login that treats the token as a
 * permanent token. Failing that, it comes from the OAuth2 data provider's stored subject for a
 * non-expired access token whose session the session manager still accepts; otherwise the thread's
 * unauthenticated subject is used. On the response side, subjects marked by the TOKEN_TYPE_KEY
 * session attribute as permanent-token logins are logged out, and every subject found is unbound
 * from the thread.
 */
package com.melritix.lanet.server.websecurity.oauth;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.core.session.ReplicableSessionManager;
import com.sun.security.auth.UserPrincipal;

import java.io.IOException;
import java.net.URLDecoder;
import java.security.Principal;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.ParameterStyle;
import org.apache.oltu.oauth2.rs.request.OAuthAccessResourceRequest;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

/**
 * This is a Filter that processes REST api requests and handles
 * user authentication and authorization information before the request gets
 * processed by the system.
 * <p>
 * The end client is authenticated for every request using the bearer token from the request header.
 */
@Priority(1000)
public class OAuth2ApiTokenFilter implements ContainerRequestFilter, ContainerResponseFilter
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Session attribute written after a successful permanent-token login and read by the response
     * filter to decide whether to log the subject out.
     */
    private static final String TOKEN_TYPE_KEY = "tokenType";
    private static final String PERMANENT_TOKEN_TYPE = "permanent";

    /**
     * Injected per request by the JAX-RS runtime; getSubject parses the bearer token from it.
     */
    @Context
    private HttpServletRequest request;

    @Context
    private OltuOAuth2DataProvider oAuthProvider;

    @Context
    private ReplicableSessionManager sessionManager;

    @Override
    public void filter( ContainerRequestContext requestContext ) throws IOException
    {
        logDebugInfo(requestContext);

        Subject subject = getSubject();

        // Binding before the resource runs makes SecurityUtils.getSubject() in later code, and in
        // the response filter, return this subject.
        ThreadContext.bind( subject );

        requestContext.setSecurityContext( createSecurityContext( subject ) );
    }

    @Override
    public void filter( ContainerRequestContext requestContext,
                        ContainerResponseContext responseContext ) throws IOException
    {
        Subject subject = SecurityUtils.getSubject();
        if(subject != null)
        {
            if (subject.isAuthenticated())
            {
                // In this filter the attribute is set only after a permanent-token login, so
                // subjects taken from the OAuth provider keep their sessions and are not logged
                // out here.
                String tokenType = (String)subject.getSession().getAttribute( TOKEN_TYPE_KEY );
                // Logout from permanent tokens to destroy the subject otherwise leave it in place. The session should
                // be handled by the session manager
                if(tokenType != null && tokenType.equals(PERMANENT_TOKEN_TYPE))
                {
                    subject.logout();
                    LOGGER.info("API Request using permanent token finished.");
                }
            }
            else
            {
                LOGGER.info("API Request finished.");
            }

            // Unbinding stops this subject from being seen by a later request that runs on the
            // same thread.
            ThreadContext.unbindSubject();
        }
    }

    private Subject getSubject()
    {
        // Assume failure if we can't get a valid token
        // Subject will automatically become subject anonymous if we do not login
        Subject subject = SecurityUtils.getSubject();

        try
        {
            // With ParameterStyle.HEADER the token is read from the Authorization header; a
            // missing or malformed header raises OAuthProblemException, caught below, and the
            // thread's current subject is returned unchanged.
            OAuthAccessResourceRequest oauthRequest = new OAuthAccessResourceRequest(request, ParameterStyle.HEADER);

            String accessToken = oauthRequest.getAccessToken();
            // Check for a permanent token and bind it to a subject
            try
            {
                // A rejected permanent token throws AuthenticationException, which is only logged,
                // leaving the subject unauthenticated so the expiring-token lookup below runs.
                subject.login( new OAuthShiroAuthenticationToken( accessToken ) );
                subject.getSession().setAttribute( TOKEN_TYPE_KEY ,PERMANENT_TOKEN_TYPE);
                LOGGER.debug( "Request made using a valid permanent token" );
                Object principal = subject.getPrincipal();
                if (principal == null)
                {
                    LOGGER.info( "Logged in without a principal on the subject" );
                } else
                {
                    LOGGER.debug( "Logged in with {}", principal );
                }
            }
            catch (AuthenticationException e)
            {
                LOGGER.debug("Failure to authenticate using permanent token", e);
            }
            // Check for an expiring token in subject
            if(!subject.isAuthenticated())
            {
                // Reached only when the permanent login failed; a null result means the provider
                // does not know this token.
                OltuOAuth2DataProvider.OAuthTokenImpl token = oAuthProvider.getAccessToken( accessToken );

                if (token != null)
                {
                    if ( !token.isExpired() )
                    {
                        // Get the stored subject for this token from the oauth provider
                        Subject storedSubject = oAuthProvider.getSubject(token.getAccessToken());
                        if(storedSubject != null)
                        {
                            LOGGER.debug( "Api Request made by a valid access token" );

                            // Validate session in the sessionManager
                            if(sessionManager.validateSession(storedSubject))
                            {
                                subject = storedSubject;
                            }
                            else
                            {
                                LOGGER.warn(String.format("The session [%s] is invalidated by SessionManager but it is existing in OAuthTokenProvider", new SessionId(storedSubject.getSession().getId().toString())));
                            }
                        }
                    }
                    else
                    {
                        LOGGER.info( "Token was found to be expired" );
                    }
                }
                else
                {
                    LOGGER.debug( "Token could not be found" );
                }
            }
        }
        catch ( OAuthProblemException ex )
        {
            LOGGER.info( ex.getDescription() );
        }
        catch ( OAuthSystemException e )
        {
            LOGGER.error( "OAuth System based issue", e );
        }

        return subject;
    }

    private void logDebugInfo(final ContainerRequestContext requestContext)
    {
        if ( LOGGER.isDebugEnabled() )
        {
            String url = "N/A";
            String method = "?";

            try
            {
                final UriInfo uriInfo = requestContext.getUriInfo();
                url = uriInfo.getRequestUri().toASCIIString();
                // Decoding only affects the log line; any failure leaves the defaults "N/A" and
                // "?" in place.
                url = URLDecoder.decode( url, "UTF-8" );
                method = requestContext.getMethod();
                method = ( method == null ) ? "?" : method;
            }
            catch ( final Exception e )
            {
                LOGGER.debug( "Unable to get URL", e );
            }

            LOGGER.debug( "API request ({}): {}", method, url );
        }
    }

    private static SecurityContext createSecurityContext(final Subject subject)
    {
        ValidationUtils.checkNull( subject );

        return new SecurityContext()
        {
            @Override
            public boolean isUserInRole( final String role )
            {
                return subject.hasRole( role );
            }

            @Override
            public boolean isSecure()
            {
                // Here isSecure returns whether the subject is authenticated.
                return subject.isAuthenticated();
            }

            @Override
            public Principal getUserPrincipal()
            {
                final Object principal = subject.getPrincipal();
                // Wraps the string form of the Shiro principal; returns null when no principal is
                // present.
                return principal != null ? new UserPrincipal( principal.toString() ) : null;
            }

            @Override
            public String getAuthenticationScheme()
            {
                return "Bearer";
            }
        };
    }

}
