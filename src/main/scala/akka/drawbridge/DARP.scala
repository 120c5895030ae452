/*
 * Registers an Akka extension exposing the system's Drawbridge provider, its transport's
 * connection manager, and dispatcher setup from the provider's remote settings.
 */
package akka.drawbridge

import akka.actor._

object DARP extends ExtensionId[DARP] with ExtensionIdProvider {
  override def lookup = DARP

  override def createExtension(system: ExtendedActorSystem): DARP =
    // The cast throws ClassCastException when the system was started with any other actor ref
    // provider.
    new DARP(system.provider.asInstanceOf[DrawbridgeActorRefProvider])
}

case class DARP(val provider: DrawbridgeActorRefProvider) extends Extension {

  /**
   * The connection manager actor of the provider's transport.
   */
  lazy val connectionManager = provider.transport.connectionManager

  def configureDispatcher(props: Props): Props =
    provider.remoteSettings.configureDispatcher(props)
}
