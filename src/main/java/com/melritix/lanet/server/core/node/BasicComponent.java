package com.melritix.lanet.server.core.node;

import com.melritix.lanet.commons.core.camel.util.AsyncProxyHelper;

import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Endpoint;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.ProxyBuilder;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.RouteDefinition;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base component. On start it adds the subclass's routes, if any, to the shared Camel context and
 * creates a producer template. On stop it undoes both.
 */
public class BasicComponent implements Component {

  private static final Logger LOGGER = LogManager.getLogger();


  private RouteBuilder routeBuilder;
  protected ProducerTemplate producerTemplate;

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public void start(ComponentContext context) throws Exception {
    CamelContext camelContext = context.getCamelContext();

    // The builder is kept so that stop removes exactly the routes this component added.
    this.routeBuilder = getRouteBuilder();

    if (this.routeBuilder != null) {
      camelContext.addRoutes(this.routeBuilder);
    }

    this.producerTemplate = camelContext.createProducerTemplate();
  }

  @Override
  public void stop(ComponentContext context) throws Exception {
    // stop must only follow a successful start, because producerTemplate is assigned there.
    this.producerTemplate.stop();

    CamelContext camelContext = context.getCamelContext();

    if (this.routeBuilder != null) {

      try {
        List<RouteDefinition> routes = this.routeBuilder.getRouteCollection().getRoutes();

        // route removal is serialized on the shared Camel context
        synchronized (camelContext) {
          camelContext.removeRouteDefinitions(routes);
        }

      } finally {
        // The builder is cleared even if route removal throws, so a later stop does not try to
        // remove the routes again.
        this.routeBuilder = null;
      }

    }
  }

  /**
   * Subclasses override this to contribute routes. Returning null means the component adds no
   * routes.
   */
  protected RouteBuilder getRouteBuilder() {
    return null;
  }

  /**
   * Create a synchronous proxy
   */
  protected <T> T createRemoteProxy(CamelContext context, Class<T> interfaceClass, String endpointUrl) throws Exception {
    ProxyBuilder builder = new ProxyBuilder(context);
    return builder.endpoint(endpointUrl).build(interfaceClass);
  }

  /**
   * Create an asynchronous proxy for the given service interface class.
   *
   * @param camelContext   the Camel context
   * @param originalInterface  the service interface that is used for the proxy
   * @param asyncInterface the async service interface that is also used for the proxy
   * @param uri         the endpoint uri where the remote server is listening
   * @return the proxy
   */
  protected <T> T makeAsyncRemoteProxy(CamelContext camelContext, Class<?> originalInterface, Class<T> asyncInterface, String uri) throws Exception {
    Endpoint endpoint = camelContext.getEndpoint(uri);
    return AsyncProxyHelper.createProxy(endpoint, originalInterface, asyncInterface);
  }


}
