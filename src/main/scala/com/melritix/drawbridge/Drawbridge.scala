/*
 * Registers the Akka extension: createExtension builds a DrawbridgeExtension, which parses
 * DrawbridgeSettings from the system config when constructed, so a bad setting fails extension
 * creation.
 */
package com.melritix.drawbridge

import akka.actor._
import akka.ConfigurationException

import scala.reflect.ClassTag

/**
 * ExtensionId and ExtensionProvider for the Drawbridge extension.
 */
object Drawbridge extends ExtensionId[DrawbridgeExtension] with ExtensionIdProvider {
  override def lookup = Drawbridge
  override def createExtension(system: ExtendedActorSystem): DrawbridgeExtension = new DrawbridgeExtension(system)
}

class DrawbridgeExtension(system: ExtendedActorSystem) extends Extension {
  /**
   * INTERNAL API
   */
  private val settings: DrawbridgeSettings = new DrawbridgeSettings(system.settings.config)

  private def getClassOrThrow[A: ClassTag](fqcn: String): Class[_ <: A] =
    system.dynamicAccess.getClassFor[A](fqcn).recover({
      // Any lookup failure, such as an unknown class or the wrong subtype, becomes a
      // ConfigurationException naming both classes, which .get then throws.
      case e => throw new ConfigurationException(s"Failed to get class [$fqcn] as subtype of [${implicitly[ClassTag[A]].runtimeClass.getName}]", e)
    }).get
}
