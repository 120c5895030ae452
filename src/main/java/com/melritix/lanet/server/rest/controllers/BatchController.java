package com.melritix.lanet.server.rest.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.collect.Iterables;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.ApiUtils;
import com.melritix.lanet.server.rest.CapabilitiesAllowed;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.RolesAllowed;
import com.melritix.lanet.server.rest.responses.ApiErrorResponse;
import com.melritix.lanet.server.rest.responses.BatchOperationResponse;
import com.melritix.lanet.server.rest.responses.BatchOperationResponse.OperationError;
import com.melritix.lanet.server.rest.responses.BatchOperationResponse.OperationResult;
import com.melritix.lanet.server.rest.responses.MultipleCodeLabelsResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.MatchResult;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import org.apache.commons.lang.StringUtils;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.jersey.server.ExtendedResourceContext;
import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceMethod;
import org.glassfish.jersey.uri.UriComponent;

/**
 * Runs each operation of a batch in order, inside this single request. Each operation URL is
 * matched against the Jersey resource model and its handling method is called through reflection.
 * Every operation uses the batch caller's Authorization header and SecurityContext.
 */
@Path("/batch")
@Api(value = "/batch", description = "An endpoint to perform batch operations")
public class BatchController extends AuthenticatedController {

  @Context
  private Providers providers;
  @Context
  private UriInfo uriInfo;
  @Context
  private ExtendedResourceContext rc;
  @Context
  private ServiceLocator serviceLocator;
  /**
   * Used for capability and role checks, and passed to any resource method that declares a
   * SecurityContext parameter, so every operation runs as the batch caller.
   */
  @Context
  private SecurityContext securityContext;
  @Context
  private RemoteServerServices serverServices;

  /** A comparator to sort resources by descending path length. */
  private static final Comparator<Resource> resourceComparator = (r1, r2) -> r2.getPath().length() - r1.getPath().length();

  /**
   * Constructs a new BatchController.
   */
  public BatchController() {
  }

  /**
   * The Batch API mechanism for performing multiple operations with one HTTP request.
   * See {@link BatchOperationResponse}.
   *
   * @param request the JSON string request
   * @return
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Performs the batch operations",
          notes = "This is the Batch API mechanism for performing multiple operations with one HTTP request.",
          response = MultipleCodeLabelsResponse.class)
  public BatchOperationResponse batch(
          @ApiParam(value = "The bearer token for this request. Format should be 'Bearer <TOKEN>' where <TOKEN> is replaced with an actual token generated from the client or the OAuth handshake.",
                  defaultValue = "Bearer 123XYZ", required = true) @HeaderParam(HttpHeaders.AUTHORIZATION) String authorization,
          @ApiParam(value = "The JSON string request", required = true) String request) {

    if (request == null) {
      throw newException(Status.BAD_REQUEST, "request is null");
    }
    if (authorization == null) {
      throw newException(Status.BAD_REQUEST, "authorization is null");
    }

    List<OperationResult> results = new ArrayList<>();

    try {
      JsonNode opsNode = objectMapper().readTree(request).get("ops");

      if (opsNode == null || !(opsNode instanceof ArrayNode)) {
        throw newException(Status.BAD_REQUEST, "invalid batch request");
      }

      // Operations run one after another. An empty "ops" array returns an empty result list. A
      // missing method or url aborts the whole batch with 400, but operations before it have
      // already run and their effects stay.
      for (JsonNode opNode : opsNode) {
        JsonNode httpMethodNode = opNode.get("method");
        if (httpMethodNode == null) {
          throw newException(Status.BAD_REQUEST, "http method is null");
        }
        // Upper-cased so that "get" matches the "GET" of a resource method.
        String httpMethod = httpMethodNode.asText().toUpperCase();

        JsonNode urlNode = opNode.get("url");
        if (urlNode == null) {
          throw newException(Status.BAD_REQUEST, "url is null");
        }
        String url = urlNode.asText();

        // "params" and "body" are optional and arrive here as null when absent.
        Object result = invokeByUri(authorization, url, httpMethod, opNode.get("params"), opNode.get("body"));

        // A failed operation does not stop the batch. It is recorded with its own status and with
        // the href the error carries.
        if (result instanceof OperationError) {
          OperationError err = (OperationError) result;
          results.add(new OperationResult(err.getStatus(), null, err.getMessage(), err.getUserMessage(), httpMethod, err.getHref()));
        } else {
          // A success is always reported as 200, whatever status the resource method itself would
          // have set.
          results.add(new OperationResult(Status.OK.getStatusCode(), result, null, null, httpMethod, url));
        }
      }
    }
    catch (IOException e) {
      // Also reached when the request body is not valid JSON.
      throw newException(Status.BAD_REQUEST, "invalid request format");
    }
    catch(IllegalStateException e) {
      throw newException(Status.INTERNAL_SERVER_ERROR, e.getMessage());
    }
    return new BatchOperationResponse(results);
  }

  /**
   * Invokes a resource method given a URI.
   *
   * @param authorization the authorization header
   * @param uri the request URI
   * @param httpMethod the HTTP method
   * @param paramsNode the JSON request parameters
   * @param bodyNode the JSON request body
   * @return
   */
  private Object invokeByUri(String authorization, String uri, String httpMethod, JsonNode paramsNode, JsonNode bodyNode) {
    ValidationUtils.checkNull(authorization);
    ValidationUtils.checkEmptyString(uri);
    ValidationUtils.checkEmptyString(httpMethod);

    try {
      // Only the raw, still percent-encoded path is used, so a query string or fragment in the url
      // is ignored. Query values must come through "params". Path values are decoded later, in
      // getPathArgsFromMappings.
      String path = new URI(uri).getRawPath();
      Resource match = findMatchingResource(rc.getResourceModel().getRootResources(), path);

      if (match == null) {
        return new OperationError(Status.BAD_REQUEST.getStatusCode(), uri + " did not match any registered resource",
                null, path);
      }

      return invokeResourceTree(authorization, match, path, httpMethod, paramsNode, bodyNode);
    }
    catch (URISyntaxException e) {
      // For example, a url that contains a space.
      return new OperationError(Status.BAD_REQUEST.getStatusCode(), "invalid url", null, uri);
    }
    catch (Exception e) {
      return new OperationError(Status.INTERNAL_SERVER_ERROR.getStatusCode(),
              "Failed to invoke by URI with unexpected exception: " + e, null, uri);
    }
  }

  /**
   * Given a list of resources and a request URI, find the matching resource.
   *
   * @param resources an input list of resources
   * @param path the request URI
   * @return
   */
  private Resource findMatchingResource(List<Resource> resources, String path) {
    ValidationUtils.checkNull(resources);
    ValidationUtils.checkEmptyString(path);

    // Literal paths are tried before templated ones, and within each group the longest path comes
    // first. For example, "/status" is tried before "/{id}", so a request for /status does not
    // bind to the template. The first match wins, and null means nothing matched.
    Map<Boolean, List<Resource>> partitioned = resources.stream().collect(
            Collectors.partitioningBy(r -> r.getPath().contains("{")));
    Stream.of(true, false).forEach(b -> partitioned.get(b).sort(resourceComparator));
    for (Resource resource : Iterables.concat(partitioned.get(false), partitioned.get(true))) {
      Resource match = findOneMatching(resource, path);
      if (match != null) {
        return match;
      }
    }
    return null;
  }

  /**
   * Does the actual matching of the resource and the URI parameters.
   *
   * @param resource the resource
   * @param path the request URI
   * @return
   */
  private Resource findOneMatching(Resource resource, String path) {
    ValidationUtils.checkNull(resource);
    ValidationUtils.checkEmptyString(path);

    MatchResult matcher = resource.getPathPattern().match(path);
    if (matcher != null) {
      // The last group of a Jersey path pattern holds the unmatched right-hand remainder of the
      // path.
      String remaining = matcher.group(matcher.groupCount());

      if (remaining != null) {
        remaining = remaining.trim();
      }

      // If nothing but an optional "/" remains, this resource is the target. Otherwise the
      // remainder must match a child resource. If no child matches, the result is null, not this
      // resource.
      if (remaining == null || remaining.isEmpty() || remaining.equals("/")) {
        return resource;
      }
      Resource descendant = findMatchingResource(resource.getChildResources(), remaining);
      if (descendant != null) {
        return descendant;
      }
    }
    return null;
  }

  /**
   * Given a resource, return its associated class type.
   *
   * @param resource
   * @return
   */
  private Class<?> getType(Resource resource)  {
    ValidationUtils.checkNull(resource);

    try {
      ResourceMethod resourceLocator = resource.getResourceLocator();

      if (resourceLocator != null) {
        // For a sub-resource locator, the class comes from the locator's response type, which must
        // be a plain Class for this cast to succeed.
        return (Class<?>) resourceLocator.getInvocable().getResponseType();
      }
      else {
        for (String name : resource.getNames()) {
          // Names that are empty or do not start with a letter are skipped. The first one left is
          // loaded as a class name.
          if (!name.isEmpty() && Character.isAlphabetic(name.charAt(0))) {
            return Class.forName(name, true, getClass().getClassLoader());
          }
        }

        throw new IllegalStateException("Resources must have at least one name: " + resource);
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Given a tree of resources representing an ancestor chain, invoke the resource method for the last resource in that chain.
   *
   * @param authorization the authorization header
   * @param resource the resource ancestor chain
   * @param path the request URI
   * @param httpMethod the HTTP method
   * @param paramsNode the JSON request parameters
   * @param bodyNode the JSON request body
   * @return
   */
  private Object invokeResourceTree(String authorization, Resource resource, String path, String httpMethod, JsonNode paramsNode,
                                    JsonNode bodyNode) {
    ValidationUtils.checkNull(authorization);
    ValidationUtils.checkNull(resource);
    ValidationUtils.checkEmptyString(path);
    ValidationUtils.checkEmptyString(httpMethod);

    List<Resource> resourceTree = getAncestorTree(resource);
    Resource rootResource = resourceTree.get(0);

    // The root resource instance is obtained from HK2 by its class. Child levels are produced by
    // invoking the methods along the chain.
    Object rootService = serviceLocator.getService(getType(rootResource));
    String remaining = getRemainingPath(rootResource, path);
    if (resourceTree.size() == 1) {
      return invokeResource(authorization, rootService, rootResource, path, path, httpMethod, paramsNode, bodyNode);
    }

    Object parentResource = rootService;
    for (Resource currentResource : resourceTree.subList(1, resourceTree.size())) {
      // Each level's method is called on the object returned by the level above. Its path
      // parameters are read from the remainder left after the parent's pattern.
      parentResource = invokeResource(authorization, parentResource, currentResource, remaining, path, httpMethod, paramsNode, bodyNode);

      if (parentResource instanceof OperationError) {
        return parentResource;
      }

      remaining = getRemainingPath(currentResource, remaining);
    }
    // invokeResource returns its target unchanged when no method has the requested HTTP method, so
    // still holding the root object means nothing was invoked.
    if (parentResource == rootService) {
      return new OperationError(Status.BAD_REQUEST.getStatusCode(),
              "http method did not match any registered resource methods", null, path);
    }
    return parentResource;
  }

  /**
   * Invokes a resource method.
   *
   * @param authorization the authorization header
   * @param parentResource the parent object of the resource method
   * @param currentResource the resource to be invoked
   * @param remaining the remaining URI path
   * @param path the full request URI path
   * @param httpMethod the HTTP method
   * @param paramsNode the JSON request parameters
   * @param bodyNode the JSON request body
   * @return
   */
  private Object invokeResource(String authorization, Object parentResource, Resource currentResource, String remaining,
                                String path,  String httpMethod, JsonNode paramsNode, JsonNode bodyNode) {
    ValidationUtils.checkNull(authorization);
    ValidationUtils.checkNull(parentResource);
    ValidationUtils.checkNull(currentResource);
    ValidationUtils.checkEmptyString(path);
    ValidationUtils.checkEmptyString(httpMethod);

    final List<String> pathArgs = getPathParamArguments(currentResource, remaining, httpMethod);

    // When no method matches, the loop leaves parentResource untouched and it is returned as is.
    // invokeResourceTree relies on this.
    for (ResourceMethod resourceMethod : currentResource.getResourceMethods()) {
      if (resourceMethod.getHttpMethod().equals(httpMethod)) {

        Method method = resourceMethod.getInvocable().getHandlingMethod();

        // Permissions are checked before any argument is built, so a denied operation never parses
        // its params or body.
        if (!isMethodAllowed(method)) {
          return new OperationError(Status.FORBIDDEN.getStatusCode(), "forbidden", null, path);
        }

        Object[] arguments;
        try {
          arguments = buildArguments(method, pathArgs, authorization, paramsNode, bodyNode);
        } catch (JsonProcessingException e) {
          Throwable c = e.getCause();
          // The cause's message is used when it has one; otherwise a generic text is used.
          String msg = (c != null && StringUtils.isNotEmpty(c.getMessage())) ? c.getMessage() : "invalid request body";
          return new OperationError(Status.BAD_REQUEST.getStatusCode(), msg,null, path);
        }

        try {
          return method.invoke(parentResource, arguments);
        } catch (ReflectiveOperationException e) {
          if (e instanceof InvocationTargetException) {
            InvocationTargetException ite = (InvocationTargetException) e;
            // A JsonRestApiException thrown by the resource method keeps its own status and
            // messages. Any other failure becomes a 500.
            if (ite.getTargetException() instanceof JsonRestApiException) {
              JsonRestApiException ex = (JsonRestApiException) ite.getTargetException();
              ApiErrorResponse er = ex.getApiErrorResponse();
              return new OperationError(er.getStatusCode(), er.getMessage(), er.getUserMessage(), path);
            }
          }
          return new OperationError(Status.INTERNAL_SERVER_ERROR.getStatusCode(),
                  "Resource method failed with unexpected exception: " + e, null, path);
        }
      }
    }
    return parentResource;
  }

  /**
   * Returns the subpath that remains after the match defined by the string is run against the path.
   *
   * For example if the resource has the pattern /foo/{id}/bar and the path is /foo/1/bar/baz then the
   * remaining path is /baz.
   *
   * @param resource the resource
   * @param path the path to match against
   *
   * @return the remaining subpath, or null.
   */
  private String getRemainingPath(Resource resource, String path) {
    ValidationUtils.checkNull(resource);

    MatchResult matcher = resource.getPathPattern().match(path);
    // The path must match this resource's pattern. Callers only pass paths that
    // findMatchingResource has already matched.
    return matcher.group(matcher.groupCount());
  }

  /**
   * Returns a List containing the path annotated parameter values ordered by the
   * order they would be specified in the signature for the ResourceMethod with the specified http method.
   *
   * @param resource an input resource
   * @param path the actual path (typically a subpath after the resource path pattern, but could be the absolute path)
   * @param httpMethod the http method to match with.
   *
   * @return the list of arguments.
   */
  private List<String> getPathParamArguments(Resource resource, String path, String httpMethod) {
    ValidationUtils.checkNull(resource);
    ValidationUtils.checkEmptyString(httpMethod);

    final Map<String, String> pathParamMap = buildPathParamMap(resource, path);
    // Path arguments come from the first resource method with this HTTP method. If there is none,
    // the list is empty.
    return resource.getResourceMethods().stream()
            .filter(res -> res.getHttpMethod().equals(httpMethod))
            .findFirst()
            .map(resourceMethod -> getPathArgsFromMappings(resourceMethod, pathParamMap))
            .orElse(Collections.emptyList());
  }

  /**
   * Builds a map of path parameter arguments where the key represents name, and the value represents value, of the path parameter.
   *
   * @param resource an input resource
   * @param path the request URI path
   * @return
   */
  private Map<String, String> buildPathParamMap(Resource resource, String path) {
    ValidationUtils.checkNull(resource);

    final MatchResult match = resource.getPathPattern().match(path);
    final List<String> pathParamKeys = resource.getPathPattern().getTemplate().getTemplateVariables();
    final Map<String, String> pathParamMap = new HashMap<>();
    for (int i = 0, size = pathParamKeys.size(); i < size; i++) {
      // Group indexes map the i-th template variable to its capture group. For example, for
      // "/{id}/items/{itemId}" and "/7/items/9", the map is id=7 and itemId=9.
      pathParamMap.put(pathParamKeys.get(i), match.group(resource.getPathPattern().getGroupIndexes()[i]));
    }
    return pathParamMap;
  }

  /**
   * Extracts pathArgs given mapping of path parameter names.
   *
   * @param resourceMethod a resource method
   * @param pathParamMap a map of path parameters
   * @return
   */
  private List<String> getPathArgsFromMappings(ResourceMethod resourceMethod, Map<String, String> pathParamMap) {
    Method method = resourceMethod.getInvocable().getHandlingMethod();
    // Values are listed in the order of the @PathParam parameters in the signature. buildArguments
    // consumes them in that same order, so both loops must agree.
    List<String> args = new ArrayList<>(method.getParameters().length);

    for (Parameter parameter : method.getParameters()) {
      PathParam annotation = parameter.getAnnotation(PathParam.class);
      if (annotation != null) {
        String key = annotation.value();
        String value = pathParamMap.get(key);
        // Percent-decoded as a path segment, so "a%20b" becomes "a b".
        args.add(UriComponent.decode(value, UriComponent.Type.PATH));
      }
    }
    return args;
  }

  /**
   * Tests whether the given array of annotations has a PathParam annotation.
   *
   * @param annotations an input array of annotations
   * @return
   */
  private boolean isPathParam(Annotation[] annotations) {
    ValidationUtils.checkNull(annotations);

    for (Annotation annotation : annotations) {
      if (annotation instanceof PathParam) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the query parameter name for the given array of annotations.
   *
   * @param annotations an input array of annotations
   * @return the query parameter name, or null
   */
  private String getQueryParamName(Annotation[] annotations) {
    ValidationUtils.checkNull(annotations);

    for (Annotation annotation : annotations) {
      if (annotation instanceof QueryParam) {
        return ((QueryParam) annotation).value();
      }
    }
    return null;
  }

  /**
   * Tests whether the given array of annotations has a HeaderParam annotation with the matching Authorization header value.
   *
   * @param annotations an input array of annotations
   * @return
   */
  private boolean isAuthorization(Annotation[] annotations) {
    ValidationUtils.checkNull(annotations);

    for (Annotation annotation : annotations) {
      // Only a header parameter named Authorization gets the header. Other header parameters are
      // not filled in this pass.
      if (annotation instanceof HeaderParam && ((HeaderParam) annotation).value().equals(HttpHeaders.AUTHORIZATION)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds an ancestor tree relative to the given resource.
   *
   * Given the resources A, A/B, A/B/C, the ancestor tree of resource C is [ A, B, C ].
   *
   * See {@link Resource}.
   *
   * @param resource an input resource
   * @return
   */
  private List<Resource> getAncestorTree(Resource resource) {
    ValidationUtils.checkNull(resource);

    List<Resource> result = new ArrayList<>(10);
    Resource current = resource;
    do {
      result.add(current);
      current = current.getParent();
    } while (current != null);
    // Reversed so that the root comes first. For example, [C, B, A] becomes [A, B, C].
    Collections.reverse(result);
    return result;
  }

  /**
   * Converts a string representing a path parameter to its expected primitive type.
   *
   * @param value a path parameter value
   * @param type a primitive type
   * @return
   */
  private Object parsePathParam(String value, Class<?> type) {
    ValidationUtils.checkNull(value);
    ValidationUtils.checkNull(type);

    // The String check must stay first: isAssignableFrom also holds for Object and CharSequence,
    // and those parameters receive the raw string.
    if (type.isAssignableFrom(String.class)) {
      return value;
    }
    else if (type.isAssignableFrom(boolean.class) || type.isAssignableFrom(Boolean.class)) {
      // Any text other than "true", in any letter case, gives false.
      return Boolean.valueOf(value);
    }
    else if (type.isAssignableFrom(char.class) || type.isAssignableFrom(Character.class)) {
      // Only the first character is used, so "xyz" becomes 'x'.
      return value.charAt(0);
    }
    else if (type.isAssignableFrom(byte.class) || type.isAssignableFrom(Byte.class)) {
      // Parse failures throw NumberFormatException here and in the numeric branches below.
      // invokeByUri reports them as a 500 for the operation.
      return Byte.valueOf(value);
    }
    else if (type.isAssignableFrom(short.class) || type.isAssignableFrom(Short.class)) {
      return Short.valueOf(value);
    }
    else if (type.isAssignableFrom(int.class) || type.isAssignableFrom(Integer.class)) {
      return Integer.valueOf(value);
    }
    else if (type.isAssignableFrom(long.class) || type.isAssignableFrom(Long.class)) {
      return Long.valueOf(value);
    }
    else if (type.isAssignableFrom(float.class) || type.isAssignableFrom(Float.class)) {
      return Float.valueOf(value);
    }
    else if (type.isAssignableFrom(double.class) || type.isAssignableFrom(Double.class)) {
      return Double.valueOf(value);
    }
    else if (type.isAssignableFrom(UUID.class)) {
      return UUID.fromString(value);
    }
    else {
      // invokeByUri reports this as a 500 for the operation.
      throw new IllegalStateException("Unexpected type: " + type);
    }
  }

  /**
   * Converts an object representing a query parameter to its expected primitive type.
   *
   * @param param a JSON object representing the query parameter
   * @param type a primitive type
   * @return
   */
  private Object parseQueryParam(Object param, Class<?> type) {
    ValidationUtils.checkNull(param);
    ValidationUtils.checkNull(type);

    // Values come from a JSON-to-Map conversion, so only an exact runtime class match is accepted,
    // plus Integer widened to Long. JSON 5 is an Integer, so it fits Integer or Long parameters.
    // 5.0 is a Double and yields null.
    if (param.getClass().equals(type)) {
      return param;
    }
    else if (param.getClass().equals(Integer.class) && type.equals(Long.class)) {
      return Long.valueOf((Integer) param);
    }
    return null;
  }

  /**
   * Checks whether the subject is allowed to invoke the resource method by asserting the combination of:
   *
   * 1. isMethodAllowedByCapabilities
   * 2. isMethodAllowedByRoles
   *
   * @param method an input resource method
   * @return
   */
  private boolean isMethodAllowed(Method method) {
    ValidationUtils.checkNull(method);

    // Both checks must pass. A method without either annotation is allowed.
    return isMethodAllowedByCapabilities(method) && isMethodAllowedByRoles(method);
  }

  /**
   * Checks whether the subject is allowed to invoke the resource method based on the CapabilitiesAllowed annotation of the method.
   *
   * @param method an input resource method
   * @return
   */
  private boolean isMethodAllowedByCapabilities(Method method) {
    ValidationUtils.checkNull(method);

    if (method.isAnnotationPresent(CapabilitiesAllowed.class)) {
      Capability[] capabilities = method.getAnnotation(CapabilitiesAllowed.class).value();
      return ApiUtils.hasCapabilitiesAllowed(securityContext, capabilities);
    }
    return true;
  }

  /**
   * Checks whether the subject is allowed to invoke the resource method based on the RolesAllowed annotation of the method.
   *
   * @param method an input resource method
   * @return
   */
  private boolean isMethodAllowedByRoles(Method method) {
    ValidationUtils.checkNull(method);

    if (method.isAnnotationPresent(RolesAllowed.class)) {
      Role[] roles = method.getAnnotation(RolesAllowed.class).value();
      return ApiUtils.hasRolesAllowed(securityContext, roles);
    }
    return true;
  }

  /**
   * Converts an array of JSON parameters to its corresponding Method arguments.
   *
   * @param method a resource method
   * @param pathArgs the resource path params
   * @param authorization the authorization header
   * @param paramsNode the JSON request parameters
   * @param bodyNode the JSON request body
   * @return
   *
   * @throws JsonProcessingException
   */
  private Object[] buildArguments(Method method, List<String> pathArgs, String authorization, JsonNode paramsNode, JsonNode bodyNode)
          throws JsonProcessingException {
    ValidationUtils.checkNull(method);
    ValidationUtils.checkNull(pathArgs);
    ValidationUtils.checkNull(authorization);

    Class<?>[] parameterTypes = method.getParameterTypes();
    Object[] arguments = new Object[parameterTypes.length];
    Annotation[][] paramAnnotations = method.getParameterAnnotations();
    int pathArgIdx = 0;

    for (int argIdx = 0; argIdx < arguments.length; argIdx++) {
      // Order of precedence: the Authorization header first, then the injected context types
      // matched by exact type, then path parameters. Any other parameter stays null unless params
      // or body fill it.
      if (isAuthorization(paramAnnotations[argIdx])) {
        arguments[argIdx] = authorization;
      }
      else if (parameterTypes[argIdx].equals(SecurityContext.class)) {
        arguments[argIdx] = securityContext;
      }
      else if (parameterTypes[argIdx].equals(UriInfo.class)) {
        arguments[argIdx] = uriInfo;
      }
      else if (parameterTypes[argIdx].equals(RemoteServerServices.class)) {
        arguments[argIdx] = serverServices;
      }
      else if (isPathParam(paramAnnotations[argIdx])) {
        arguments[argIdx] = parsePathParam(pathArgs.get(pathArgIdx++), parameterTypes[argIdx]);
      }
    }

    // Only @QueryParam parameters whose name is present in "params" are set. A value of the wrong
    // type is skipped, and the argument keeps its earlier value.
    if (paramsNode != null) {
      Map<String, Object> paramsMap = objectMapper().convertValue(paramsNode, new TypeReference<Map<String, Object>>() {});
      for (int argIdx = 0; argIdx < arguments.length; argIdx++) {
        final String queryParamName = getQueryParamName(paramAnnotations[argIdx]);
        if (queryParamName != null && paramsMap.containsKey(queryParamName)) {
          Object queryParamValue = parseQueryParam(paramsMap.get(queryParamName), parameterTypes[argIdx]);
          if (queryParamValue != null) {
            arguments[argIdx] = queryParamValue;
          }
        }
      }
    }

    if (bodyNode != null) {
      // The body is always bound to the last declared parameter, converted to its declared type,
      // and replaces anything set there before. A conversion failure throws
      // JsonProcessingException, which invokeResource turns into a 400.
      arguments[arguments.length-1] = objectMapper().treeToValue(bodyNode, parameterTypes[parameterTypes.length-1]);
    }

    return arguments;
  }

  /**
   * Returns an object mapper provider.
   *
   * @return a configured object mapper.
   */
  private ObjectMapper objectMapper() {
    // The mapper is the one registered for JSON through the JAX-RS context resolver, so request
    // parsing and argument conversion share its configuration.
    return providers.getContextResolver(ObjectMapper.class, MediaType.APPLICATION_JSON_TYPE).getContext(Object.class);
  }

  /**
   * Creates an exception given an HTTP status code and a message.
   *
   * @param status the HTTP status code
   * @param message the exception message
   * @return
   */
  private JsonRestApiException newException(Status status, String message) {
    // The error href points at this controller's base path, the base URI followed by "/batch".
    final URI baseAggregationsUri = uriInfo.getBaseUriBuilder().path(UriBuilder.fromResource(BatchController.class).build().getPath())
            .build();
    return new JsonRestApiException(status, message, baseAggregationsUri.toString());
  }
}
