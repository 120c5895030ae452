/*
 * Turns Java interfaces into dynamic proxies whose method calls are sent as JMS object messages to
 * a request queue named after the service provider, with replies arriving on a temporary queue.
 * Each call takes an id from a counter and is registered in pendingInvocations. The calling thread
 * then blocks until the response listener finds its invocation by that id and releases it, or
 * until the timeout passes with no heartbeat. The connection opens lazily on the first call after
 * start(). It is closed by stop() or by a failed send, and closing fails every pending invocation.
 * Connection fields are guarded by the instance lock, while the maps are concurrent.
 */
package com.melritix.commons.distributed.remoting.jms;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.distributed.remoting.RemoteInvocationException;
import com.melritix.commons.distributed.remoting.RemotingException;
import com.melritix.commons.distributed.remoting.ServiceImporter;
import com.melritix.commons.lang.reflect.ProxyUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class JmsServiceImporter implements ServiceImporter {

  private static final Logger LOGGER = LogManager.getLogger();
  
  /**
   * Milliseconds a caller may wait with neither a response nor a heartbeat before its call fails,
   * that is 20 seconds.
   */
  private static final long REQUEST_TIMEOUT_MILLIS = 20000;
  
  private final ConnectionFactory connectionFactory;
  /**
   * Only sendInvocationRequest checks this flag, so start() alone opens no connection.
   */
  private boolean started;
  /**
   * This field and the next three are all set together by openConnection and all cleared together
   * by closeConnection; a null connection means closed.
   */
  private Connection connection;
  private Session requestSession;
  private Queue responseQueue;
  private MessageProducer requestProducer;
  /**
   * One ImportedService per interface, so repeated imports of a type return the same proxy.
   */
  private final ConcurrentMap<Class<?>, ImportedService> importedServices = new ConcurrentHashMap<>();
  private final String serviceProviderName;
  /**
   * Ids start at 0 and, after Integer.MAX_VALUE, getAndIncrement wraps to negative values.
   */
  private final AtomicInteger nextRequestId = new AtomicInteger();
  /**
   * An entry lives from just before its request is sent until the calling invoke returns.
   */
  private final ConcurrentMap<Integer, Invocation> pendingInvocations = new ConcurrentHashMap<>();

  public JmsServiceImporter(ConnectionFactory connectionFactory, String serviceProviderName) {
    if (connectionFactory == null) {
      throw new IllegalArgumentException("connectionFactory is null");
    }
    if (serviceProviderName == null) {
      throw new IllegalArgumentException("serviceProviderName is null");
    }
    this.connectionFactory = connectionFactory;
    this.serviceProviderName = serviceProviderName;
  }
  
  @Override
  public synchronized void start() throws RemotingException {
    started = true;
  }

  @Override
  public synchronized void stop() throws RemotingException {
    started = false;
    closeConnection();
  }
  
  /**
   * Everything is built in locals and copied to the fields only after every step succeeds, so a
   * failure leaves connection null and the next call tries again.
   */
  private synchronized void openConnection() throws RemotingException {
    if (connection != null) {
      return;
    }
    Connection connection = null;
    Session requestSession;
    MessageProducer requestProducer;
    TemporaryQueue responseQueue;
    try {
      connection = connectionFactory.createConnection();
      // Starting the connection is what lets the response consumer receive deliveries.
      connection.start();
      requestSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      String requestQueueName = String.format("sdf.rpc.request.%s", serviceProviderName);
      Queue requestQueue = requestSession.createQueue(requestQueueName);
      requestProducer = requestSession.createProducer(requestQueue);
      // A second session keeps the asynchronous response listener apart from the session that
      // callers use to send requests.
      Session responseSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      responseQueue = responseSession.createTemporaryQueue();
      MessageConsumer responseConsumer = responseSession.createConsumer(responseQueue);
      responseConsumer.setMessageListener(new MessageListener() {
        @Override
        public void onMessage(Message msg) {
          try {
            Object payload = ((ObjectMessage) msg).getObject();
            if (payload instanceof Response) {
              Response response = (Response) payload;
              // A missing id means the caller already returned, through timeout or connection
              // close, and removed its entry.
              Invocation invocation = pendingInvocations.get(response.getRequestId());
              if (invocation == null) {
                LOGGER.error("received a response for which there is no pending request");
              } else {
                invocation.setResult(response.getResult(), response.getException());
              }
            } else if (payload instanceof Heartbeat) {
              Heartbeat heartbeat = (Heartbeat) payload;
              for (int requestId : heartbeat.getRequestIds()) {
                Invocation invocation = pendingInvocations.get(requestId);
                if (invocation == null) {
                  LOGGER.error("received a heartbeat for which there is no pending request");
                } else {
                  invocation.updateLastHeartbeatTime();
                }
              }
            } else {
              LOGGER.error("unexpected response message type: " + payload.getClass().getName());
            }
          } catch (JMSException jmse) {
            LOGGER.error("error accessing response message", jmse);
          }
        }
      });
    } catch (JMSException jmse) {
      // Closing the connection also releases the sessions and producer created before the failure.
      if (connection != null) {
        try {
          connection.close();
        } catch (JMSException e) {
          LOGGER.warn("failed to close connection", e);
        }
      }
      throw new RemotingException("failed to start service importer", jmse);
    }
    this.connection = connection;
    this.requestSession = requestSession;
    this.responseQueue = responseQueue;
    this.requestProducer = requestProducer;
  }
  
  private synchronized void closeConnection() throws RemotingException {
    if (connection == null) {
      return;
    }
    try {
      connection.close();
    } catch (JMSException jmse) {
      throw new RemotingException("exception while closing jms connection", jmse);
    } finally {
      // Clearing in finally leaves the importer marked closed even when close itself throws.
      connection = null;
      requestSession = null;
      requestProducer = null;
      responseQueue = null;
    }
    // Every waiting caller is released with the same "connection closed" exception and its entry
    // removed.
    if (!pendingInvocations.isEmpty()) {
      RemoteInvocationException exception = new RemoteInvocationException("connection closed");
      Iterator<Map.Entry<Integer, Invocation>> iter = pendingInvocations.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<Integer, Invocation> entry = iter.next();
        entry.getValue().setResult(null, exception);
        iter.remove();
      }
    }
  }
  
  @Override
  public <T> T importService(Class<T> serviceType) throws RemotingException {
    if (serviceType == null) {
      throw new IllegalArgumentException("serviceType is null");
    }
    if (!serviceType.isInterface()) {
      throw new RemotingException("serviceType is not an interface");
    }
    // Two threads may each build an ImportedService for the same type; putIfAbsent keeps only the
    // first, and both return that one's proxy.
    ImportedService<T> importedService = importedServices.get(serviceType);
    if (importedService == null) {
      importedService = new ImportedService<>(serviceType);
      ImportedService oldService = importedServices.putIfAbsent(serviceType, importedService);
      if (oldService != null) {
        importedService = oldService;
      }
    }
    return importedService.getServiceProxy();
  }
  
  @Override
  public void unimportService(Class<?> serviceType) throws RemotingException {
    if (serviceType == null) {
      throw new IllegalArgumentException("serviceType is null");
    }
    throw new UnsupportedOperationException("not implemented yet");
  }
  
  /**
   * Synchronized so that sending and opening or closing the connection never interleave between
   * callers.
   */
  private synchronized void sendInvocationRequest(int requestId, String serviceName, String methodDescriptor, 
      Object[] args) throws RemoteInvocationException {
    
    if (serviceName == null) {
      throw new IllegalArgumentException("serviceName is null");
    }
    if (methodDescriptor == null) {
      throw new IllegalArgumentException("methodDescriptor is null");
    }
    if (!started) {
      throw new RemoteInvocationException("service importer not started");
    }
    
    if (connection == null) {
      try {
        openConnection();
      } catch (Exception e) {
        throw new RemoteInvocationException("failed to send invocation request (failed to connect)", e);
      }
    }
    
    try {
      ObjectMessage msg = requestSession.createObjectMessage();
      // The reply-to header tells the provider which temporary queue this importer listens on.
      msg.setJMSReplyTo(responseQueue);
      msg.setObject(new Request(requestId, serviceName, methodDescriptor, args));
      requestProducer.send(msg);
    } catch (Exception e) {
      // Closing after a failed send makes the next call build a fresh connection.
      try {
        closeConnection();
      } catch (Exception e2) {
        LOGGER.warn("failed to close connection", e2);
      }
      throw new RemoteInvocationException("failed to send invocation request", e);
    }
  }

  private class ImportedService<T> implements InvocationHandler {
    
    private final String serviceName;
    private final T serviceProxy;
    
    public ImportedService(Class<T> serviceType) {
      if (serviceType == null) {
        throw new IllegalArgumentException("serviceType is null");
      }
      this.serviceName = serviceType.getName();
      // Calls on the proxy are dispatched to invoke below.
      this.serviceProxy = (T) ProxyUtils.newProxyInstance(this, new Class<?>[] { serviceType });
    }
    
    public T getServiceProxy() {
      return serviceProxy;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (proxy == null) {
        throw new IllegalArgumentException("proxy is null");
      }
      if (method == null) {
        throw new IllegalArgumentException("method is null");
      }
      // For example, the first call through any proxy of this importer gets id 0 and the next gets
      // 1.
      int requestId = nextRequestId.getAndIncrement();
      String methodDescriptor = JmsRemotingUtils.encodeMethodDescriptor(method);
      Invocation invocation = new Invocation<>();
      // Registered before sending so that a fast response can already find it.
      pendingInvocations.put(requestId, invocation);
      try {
        sendInvocationRequest(requestId, serviceName, methodDescriptor, args);
        return invocation.getResult();
      } finally {
        // Removed whether the call returned a result, threw, or timed out.
        pendingInvocations.remove(requestId);
      }
    }
  }
  
  /**
   * One-shot holder for a single call's outcome: the listener thread sets it once and the calling
   * thread waits on the latch.
   */
  private static class Invocation<T> {
    
    private final CountDownLatch latch = new CountDownLatch(1);
    private T result;
    private Throwable e;
    /**
     * Volatile because the listener thread writes it while the caller reads it.
     */
    private volatile long lastHeartbeatTime;
    
    public Invocation() {
      lastHeartbeatTime = System.currentTimeMillis();
    }
    
    public T getResult() throws Throwable {
      // A timed-out wait is not final, because a heartbeat may have moved the window. For example,
      // with creation at t=0, a heartbeat at t=15000 and a wait ending at t=20000, getWaitTime
      // gives 20000-(20000-15000)=15000, so the caller waits again.
      while (true) {
        long waitTime = getWaitTime();
        if (waitTime <= 0) {
          // The timeout is stored in e and thrown below like a remote error.
          e = new RemoteInvocationException("remote service invocation timed out");
          break;
        }
        boolean timedOut = !ThreadUtils.awaitUninterruptibly(latch, waitTime, TimeUnit.MILLISECONDS);
        if (!timedOut) {
          break;
        }
      }
      if (e != null) {
        throw e;
      }
      return result;
    }
    
    // each heartbeat restarts the timeout window, measured from creation or the last heartbeat received
    private long getWaitTime() {
      return Math.max(0, REQUEST_TIMEOUT_MILLIS - (System.currentTimeMillis() - lastHeartbeatTime));
    }

    /**
     * A non-null exception wins and the result is left null; countDown wakes the waiter, and
     * further calls do not reopen the latch.
     */
    public void setResult(T result, Throwable e) {
      if (e != null) {
        this.e = e;
      } else {
        this.result = result;
      }
      latch.countDown();
    }
    
    public void updateLastHeartbeatTime() {
      lastHeartbeatTime = System.currentTimeMillis();
    }
  }
}
