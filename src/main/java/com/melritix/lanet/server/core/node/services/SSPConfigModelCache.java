/*
 * Exposes a ConfigModelCache to remote clients. Lookups and loads keyed by device serial pass
 * straight through to the cache. Cache events reach client streams through a bean-invocation
 * sender over one recipient list, which the constructor registers as the cache's listener.
 * addConfigModelCacheStream adds a client's stream and then fires the cache state, and
 * removeConfigModelCacheStream takes the stream out.
 */
package com.melritix.lanet.server.core.node.services;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;
import com.melritix.lanet.remote.service.ConfigModelCacheService;

public class SSPConfigModelCache implements ConfigModelCacheService {

  private final ConfigModelCache configModelCache;
  private final ClientStreamSender.RecipientList listeners;
  private final ClientStreamSender sender;

  public SSPConfigModelCache(ConfigModelCache configModelCache, ClientStreamSender sender) {
    checkNull(configModelCache);
    checkNull(sender);
    this.configModelCache = configModelCache;
    this.sender = sender;
    this.listeners = this.sender.createRecipientList();
    this.configModelCache.addConfigModelCacheListener(listeners.getBeanInvocationSender(ConfigModelCacheListener.class));
  }

  @Override
  public ConfigModel getValue(DeviceSerial key) {
    checkNull(key);
    try {
      return configModelCache.getValue(key);
    } catch (AsyncCacheLoadException e) {
      // The checked AsyncCacheLoadException is rethrown as a RuntimeException with the original as
      // its cause, because this method declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  public ConfigModel loadValue(DeviceSerial key) {
    checkNull(key);
    try {
      return configModelCache.loadValue(key);
    } catch (AsyncCacheLoadException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void loadCachedValue(DeviceSerial key) {
    checkNull(key);
    configModelCache.loadCachedValue(key);
  }

  @Override
  public void reloadCachedValue(DeviceSerial key) {
    checkNull(key);
    configModelCache.reloadCachedValue(key);
  }

  @Override
  public void addConfigModelCacheStream(ConfigModelCacheListener listener) {
    listeners.addRecipient(sender.getClientStreamId(listener));
    // The stream is added before the state fires, so the new stream is already a recipient when
    // that state is sent.
    configModelCache.fireState();
  }

  @Override
  public void removeConfigModelCacheStream(ConfigModelCacheListener listener) {
    checkNull(listener);
    listeners.removeRecipient(sender.getClientStreamId(listener));
  }
}
