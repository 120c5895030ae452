/*
 * Concrete key maker whose key template is exactly the four base fields of its parent. That
 * template is built once and shared by all instances, while makeNew returns a fresh instance with
 * its own application helper, which needs its own setServices call.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

/**
 * This class implements a flex data records key maker for
 * Application/ClientIP/ServerIP/ServerPort.
 */
public class FlexAvcApplicationClientServerIpPortKeyMaker
    extends AbstractFlexAvcApplicationClientServerIpPortKeyMaker {

  private static final Template TEMPLATE = getBaseTemplateBuilder().build();

  @SuppressWarnings("unchecked")
  public FlexAvcApplicationClientServerIpPortKeyMaker() {
    super(TEMPLATE, CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(TEMPLATE)));
  }

  @Override
  public FlexKeyMaker makeNew() {
    return new FlexAvcApplicationClientServerIpPortKeyMaker();
  }

}
