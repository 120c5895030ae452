/*
 * Immutable class-map match statement that pairs a required interface name with the type and match
 * flag held by MatchStatement, and uses all three for equality.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An 'input-interface' class-map subcommand match statement
 */
@Immutable
public final class InputInterfaceMatch extends MatchStatement {

   private final String interfaceName;

   /**
    * Rejects a null name with IllegalArgumentException. Because of this, equals and hashCode can
    * call methods on interfaceName without a null guard.
    */
   public InputInterfaceMatch(boolean match, String interfaceName) {
      super(MatchStatement.Type.INPUT_INTERFACE, match);

      if (interfaceName == null) {
         throw new IllegalArgumentException("interfaceName is null");
      }

      this.interfaceName = interfaceName;
   }

   /**
    * Interface name
    */
   public String getInterfaceName() {
      return interfaceName;
   }

   // =========================================================================
   // toString

   @Override
   public String toString() {
      return "InputInterfaceMatch[Type=" + getType() + ",match=" + isMatch() + ",interfaceName=" + interfaceName + "]";
   }

   // =========================================================================
   // equals / hashcode

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      if (!(o instanceof InputInterfaceMatch)) {
         return false;
      }

      InputInterfaceMatch i = (InputInterfaceMatch) o;
      return getType().equals(i.getType())
             && interfaceName.equals(i.interfaceName)
             && isMatch() == i.isMatch();
   }

   @Override
   public int hashCode() {
      // XORs together the type hash, 1 for a positive match, and the name hash. Two statements
      // that differ only in the match flag therefore differ in the lowest bit.
      return Objects.hashCode(getType()) ^ (isMatch() ? 1 : 0) ^ interfaceName.hashCode();
   }
}
