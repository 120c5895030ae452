/*
 * Simulates a network transport inside one process. Binding records a listener promise for an
 * address in a shared registry. Connecting builds a linked pair of connection objects, a client
 * side and a server side, and registers it under both address orders. The server side is passed to
 * the bound listener as an InboundConnection event once that listener's promise completes.
 * Listener promises not completed within ListenerPromiseTimeout cause the binding or connection to
 * be closed, and connect only succeeds for an address that has already been bound.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import com.melritix.drawbridge.Utils
import com.typesafe.scalalogging.LazyLogging

import scala.collection.JavaConverters._
import scala.concurrent.{Future, Promise}
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.util.{Failure, Try}
import scala.concurrent.ExecutionContext.Implicits.global
import akka.actor.ActorSystem

class InMemTransport(val registry: InMemConnectionRegistry)(implicit system: ActorSystem) extends Transport with LazyLogging {

  import Transport._
  import Utils._
  import BindingEvent._

  /**
   * A missing binding fails the returned future at once. Otherwise the pair is built on the global
   * execution context, and the client connection is returned without waiting for the binding
   * listener to be set.
   */
  override def connect(remoteAddress: Address, connectTimeout: FiniteDuration = 60.seconds): Future[Connection] = {
    registry.bindingListenerPromiseFor(remoteAddress) match {
      case Some(bindingListenerPromise) => Future(connectToBindingListener(bindingListenerPromise.future, remoteAddress))
      case None => Future.failed(new ConnectionException(s"Remote address $remoteAddress not bound"))
    }
  }

  override def bind(localAddress: Address, bindTimeout: FiniteDuration = 60.seconds): Future[Binding] = {
    // The plain promise goes to InMemBinding, but the registry stores the timed copy, so
    // connecting clients and the failure handler below both see a timeout failure.
    val bindingListenerPromise = Promise[BindingListener]()
    val bindingListenerPromiseWithTimeout = Promise[BindingListener]()
    bindingListenerPromiseWithTimeout.completeWith(bindingListenerPromise.future.withTimeout(ListenerPromiseTimeout))

    // registry.bind throws for unresolved or already-bound addresses; Try turns that into a failed
    // future instead of an exception thrown from bind.
    Try(registry.bind(localAddress, bindingListenerPromiseWithTimeout)) match {
      case Failure(e) =>
        Future.failed(e)

      case _ =>
        val binding = new InMemBinding(localAddress, bindingListenerPromise, registry)

        // Close binding and disconnect all when binding listener registration fails
        bindingListenerPromiseWithTimeout.future.onFailure {
          // Since both address orders are stored, disconnectAll on the bound address reaches every
          // connection touching it.
          case e: Throwable =>
            logger.error("Binding listener promise timeout", e)
            binding.close()
            registry.disconnectAll(binding.address)
        }

        Future.successful(binding)
    }
  }

  private def connectToBindingListener(bindingListenerFuture: Future[BindingListener], remoteAddress: Address): Connection = {
    // Ensures that the local address is not in use by an existing connection
    var localAddress = registry.nextLocalAddress()
    // Only pairs with this remoteAddress count as in use. The check and the later registration are
    // separate steps, so registerConnection can still throw on a race.
    while (registry.existsConnection(localAddress, remoteAddress)) {
      localAddress = registry.nextLocalAddress()
    }

    // Create local connection (client role)
    val localConnListenerPromise = Promise[ConnectionListener]()
    val localConn = new InMemConnection(ConnectionRole.Client, localAddress, remoteAddress, localConnListenerPromise, registry)

    // Closes local connection on connection listener registration timeout
    val localConnListenerFuture = localConnListenerPromise.future.withTimeout(ListenerPromiseTimeout)
    localConnListenerFuture.onFailure {
      case e: Throwable =>
        logger warn("Local connection listener promise timeout", e)
        localConn.shutdown()
    }

    // Create remote connection (server role)
    val remoteConnListenerPromise = Promise[ConnectionListener]()
    // The server side mirrors the client: its local address is the bound address and its remote
    // address is the generated client address.
    val remoteConn = new InMemConnection(ConnectionRole.Server, remoteAddress, localAddress, remoteConnListenerPromise, registry)

    // Closes remote connection on connection listener registration timeout
    val remoteConnListenerFuture = remoteConnListenerPromise.future.withTimeout(ListenerPromiseTimeout)
    remoteConnListenerFuture.onFailure {
      case e: Throwable =>
        logger warn("Remote connection listener promise timeout", e)
        remoteConn.shutdown()
    }

    // Register connection
    registry.registerConnection(localAddress, localConnListenerPromise, localConn, remoteAddress, remoteConnListenerPromise, remoteConn)

    // Send remote connection to binding
    bindingListenerFuture.foreach(_.notify(InboundConnection(remoteConn)))

    localConn
  }
}

/**
 * Under key (a, b), localConnection is the end at a, remoteConnection the end at b, and
 * remoteListenerPromise is the listener promise of the end at b.
 */
case class RegisteredConnection(remoteListenerPromise: Promise[ConnectionListener],
    localConnection: InMemConnection, remoteConnection: InMemConnection)

/**
  * For a given connection, both directions are stored:
  * mapping[localAddress -> remoteAddress] and mapping[remoteAddress -> localAddress].
  */
class InMemConnectionRegistry(val startingDynamicPort: Int) {

  private val bindingTable = new ConcurrentHashMap[Address, Promise[BindingListener]]()
  private val connectionTable = new ConcurrentHashMap[(Address, Address), RegisteredConnection]()

  /**
   * Because nextLocalAddress uses incrementAndGet, the first generated port is startingDynamicPort
   * + 1.
   */
  private val dynamicPort = new AtomicInteger(startingDynamicPort)

  def bind(localAddress: Address, bindingListenerPromise: Promise[BindingListener]): Unit = {
    // Detect fake unresolved addresses
    if (localAddress.toInetSocketAddress.isUnresolved) {
      throw new BindingException(s"Unresolved address $localAddress")
    }

    // putIfAbsent is atomic, so when two binds race for one address exactly one succeeds and the
    // other sees the earlier promise.
    val oldBindingListenerFuture = bindingTable.putIfAbsent(localAddress, bindingListenerPromise)

    // Binding to an existing local address is forbidden
    if (oldBindingListenerFuture != null) {
      throw new BindingException(s"Address $localAddress already bound")
    }
  }

  def unbind(localAddress: Address): Unit = {
    bindingTable.remove(localAddress)
  }

  def bindingListenerPromiseFor(address: Address): Option[Promise[BindingListener]] = {
    Option(bindingTable.get(address))
  }

  def registerConnection(
      localAddress: Address,
      localListener: Promise[ConnectionListener],
      localHandle: InMemConnection,
      remoteAddress: Address,
      remoteListener: Promise[ConnectionListener],
      remoteHandle: InMemConnection): Unit = {

    // Try a first insertion
    val oldRemoteListener = connectionTable.putIfAbsent((localAddress, remoteAddress), RegisteredConnection(remoteListener, localHandle, remoteHandle))
    // If the forward key exists nothing has been written yet, so throwing leaves the table
    // unchanged.
    if (oldRemoteListener != null) {
      throw new IllegalStateException(s"Connection $localAddress to $remoteAddress already exists")
    }

    // Try a second insertion (for address inversion)
    val oldLocalListener = connectionTable.putIfAbsent((remoteAddress, localAddress), RegisteredConnection(localListener, remoteHandle, localHandle))
    // The reverse key was taken after the forward key was inserted, so the forward entry is
    // removed to keep both orders present or both absent.
    if (oldLocalListener != null) {
      // Cleanup previous insertion
      connectionTable.remove((localAddress, remoteAddress))
      throw new IllegalStateException(s"Connection $remoteAddress to $localAddress already exists")
    }
  }

  def getRegisteredConnection(localAddress: Address, remoteAddress: Address): Option[RegisteredConnection] = {
    Option(connectionTable.get((localAddress, remoteAddress)))
  }

  /**
   * Only the end at remoteAddress is closed. Both keys are then removed even if no entry was
   * found.
   */
  def disconnect(localAddress: Address, remoteAddress: Address): Unit = {
    // Get the registered connection
    getRegisteredConnection(localAddress, remoteAddress).foreach { registeredConnection =>
      // Closes the connection
      registeredConnection.remoteConnection.close()
    }

    // Removes connection from the table of live connections
    connectionTable.remove((localAddress, remoteAddress))
    connectionTable.remove((remoteAddress, localAddress))
  }

  def disconnectAll(address: Address): Unit = {
    connectionTable.asScala.keys.filter(k => k._1 == address).foreach { k =>
      disconnect(k._1, k._2)
    }
  }

  def existsConnection(localAddress: Address, remoteAddress: Address): Boolean = {
    connectionTable.containsKey((localAddress, remoteAddress))
  }

  def nextLocalAddress(): Address = {
    // With startingDynamicPort 5000, successive calls yield localhost:5001, then localhost:5002.
    Address("localhost", dynamicPort.incrementAndGet())
  }
}
