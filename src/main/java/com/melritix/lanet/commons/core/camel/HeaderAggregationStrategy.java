/*
 * Keeps one running exchange per aggregation; each incoming exchange's header value is appended to
 * the value gathered so far.
 */
package com.melritix.lanet.commons.core.camel;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Aggregation strategy that joins the values of one header of all aggregated
 * exchanges into a comma-separated list.
 */
public class HeaderAggregationStrategy implements AggregationStrategy {
  private static final Logger LOGGER = LogManager.getLogger();

  //--------------------------------------------------------------------------

  private final String headerName;

  //--------------------------------------------------------------------------

  public HeaderAggregationStrategy(final String headerName) {
    if (headerName == null) throw new IllegalArgumentException("headerName is null");
    this.headerName = headerName;
  }

  //--------------------------------------------------------------------------

  @Override
  public Exchange aggregate(Exchange oldExchange, final Exchange newExchange) {
    // Camel passes no old exchange on the first call, so a new exchange built from newExchange
    // starts the accumulation and then takes newExchange's header value below.
    if (oldExchange == null) {
      oldExchange = new DefaultExchange(newExchange);
    }

    String newValue = newExchange.getIn().getHeader(this.headerName, String.class);
    // An exchange without the header leaves the gathered value unchanged; for example values a, b,
    // none, c give "a,b,c", with no empty entry.
    if (newValue != null) {
      String oldValue = oldExchange.getIn().getHeader(this.headerName, String.class);
      if (oldValue != null) {
        newValue = oldValue + "," + newValue;
      }
      oldExchange.getIn().setHeader(this.headerName, newValue);
    }

    return oldExchange;
  }

}
