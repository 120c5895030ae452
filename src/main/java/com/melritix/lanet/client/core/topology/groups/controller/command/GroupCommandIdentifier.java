package com.melritix.lanet.client.core.topology.groups.controller.command;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.CommandId;

import java.util.UUID;

/**
 * A group command ID class used to identify group actions.
 */
public class GroupCommandIdentifier implements CommandId {

   private final UUID id;
   private final GroupCommands type;

   /**
    * Creates a group command identifier.
    *
    * @param uuid the universally unique identifier for this group command.
    * @param type the action for this group command identifier.
    *
    * @throws NullPointerException if id or type are null.
    */
   public GroupCommandIdentifier(UUID uuid, GroupCommands type) {
      ValidationUtils.checkNull(uuid);
      ValidationUtils.checkNull(type);

      this.id = uuid;
      this.type = type;
   }

   @Override
   public UUID getId() {
      return id;
   }

   /**
    * Returns the group action associated with this group command identifier.
    *
    * @return the group action associated with this group command identifier.
    */
   public GroupCommands getType() {
      return type;
   }

   @Override
   public int hashCode() {
      final int prime = 47;
      int result = 1;
      // The constructor rejects nulls, so both fields are always set; the null checks keep the
      // hash defined regardless.
      result = prime * result + (id == null ? 0 : id.hashCode());
      result = prime * result + (type == null ? 0 : type.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object object) {
      if( this == object ) {
         return true;
      }

      // Comparing classes means a subclass instance is never equal to this class.
      if( object == null || getClass() != object.getClass() ) {
         return false;
      }

      GroupCommandIdentifier other = (GroupCommandIdentifier)object;

      // Equality uses the same two fields as hashCode, so equal identifiers hash alike.
      if( !this.id.equals(other.getId()) ) {
         return false;
      }

      if( !this.type.equals(other.type) ) {
         return false;
      }

      return true;
   }
}
