/*
 * Evaluates a test packet against a named route map in a device configuration model and reports
 * which entry matched and where traffic would be rerouted. evaluateRouteMap walks the entries in
 * ascending key order and stops at the first one that isRouteMapEntryMatches accepts, or at the
 * first check whose error is not valid. An entry's match clauses are tried in turn, by ACL through
 * AclEngine or by packet length range, and the first satisfied clause decides the entry. For the
 * winning entry getRerouting picks the first plain and the first default reroute set. All methods
 * are static and keep no state between calls.
 */
package com.melritix.lanet.client.ui.routing.routemap;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.client.ui.routing.routemap.RouteMapResults.RerouteResults;
import com.melritix.lanet.client.ui.routing.routemap.RouteMapResults.RerouteResults.RerouteType;
import com.melritix.lanet.client.ui.routing.routemap.RouteMapResults.RouteMapEngineError;
import com.melritix.lanet.client.ui.routing.routemap.acl.AclEngine;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchAddress;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatchLength;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetDefaultNextHop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetInterface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSetNextHop;

import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RouteMapEngine
{
   private static final Logger LOGGER = LogManager.getLogger ( );

   /**
    * Requires all three arguments non-null. Returns a matched result carrying the entry, the
    * satisfying clause and both reroute results; an unmatched result with NO_ERROR when no entry
    * matches; or an unmatched result carrying the error when a clause check produced an invalid
    * error.
    */
   public static RouteMapResults evaluateRouteMap(final ConfigModel configModel, final String routeMapName,
         final TestPacket testPacket)
   {
      if ( configModel == null )
      {
         throw new IllegalArgumentException ( "configModel is null" ); //$NON-NLS-1$
      }

      if ( routeMapName == null )
      {
         throw new IllegalArgumentException ( "routeMapName is null" ); //$NON-NLS-1$
      }

      if ( testPacket == null )
      {
         throw new IllegalArgumentException ( "testPacket is null" ); //$NON-NLS-1$
      }

      // TreeMap iterates by ascending Integer key, so the lowest-keyed matching entry wins; with
      // keys 10 and 20 both matching, entry 10 is returned.
      final TreeMap<Integer, RouteMapEntry> entries = configModel.getRouteMapEntries ( routeMapName );

      for ( final RouteMapEntry entry : entries.values ( ) )
      {
         final ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> results = isRouteMapEntryMatches (
               configModel, entry, testPacket );

         // UNKNOWN_ERROR and PACKET_LENGTH_ERROR stop the whole evaluation here, so later entries
         // are never tried; ACL_MISSING and IMPLICIT_MATCH_ANY count as valid and fall through to
         // the match test.
         if ( !results.getSecond ( ).isResultsValid ( ) )
         {
            return new RouteMapResults ( results.getSecond ( ), testPacket );
         }

         if ( results.getFirst ( ) )
         {
            // Reroute targets are looked up only for the winning entry.
            final ImmutablePair<RerouteResults, RerouteResults> reroutingResults = getRerouting ( configModel, entry );

            return new RouteMapResults ( results.getSecond ( ), testPacket, entry, results.getThird ( ),
                  reroutingResults.getFirst ( ), reroutingResults.getSecond ( ) );
         }
      }

      return new RouteMapResults ( RouteMapEngineError.NO_ERROR, testPacket );
   }

   /**
    * Returns the plain reroute first and the default reroute second; each stays NONE with a null
    * value when the entry has no set of that kind.
    */
   private static ImmutablePair<RerouteResults, RerouteResults> getRerouting(final ConfigModel configModel,
         final RouteMapEntry entry)
   {
      RerouteResults rerouteResults = new RerouteResults ( RerouteType.NONE, null );
      RerouteResults defaultRerouteResults = new RerouteResults ( RerouteType.NONE, null );

      final Set<RouteMapSet> sets = configModel.getRouteMapSets ( entry );

      // Only the first INTERFACE_TYPE or IP_NEXT_HOP set met in the set's iteration order is used;
      // the foundSet check ends the loop, since a break inside the switch only leaves the switch.
      for ( final RouteMapSet set : sets )
      {
         boolean foundSet = false;

         switch ( set.getType ( ) )
         {
         case INTERFACE_TYPE:
            final RouteMapSetInterface setInterface = ( RouteMapSetInterface ) set;
            rerouteResults = new RerouteResults ( RerouteType.INTERFACE, setInterface.getInterfaceName ( ) );
            foundSet = true;
            break;
         case IP_NEXT_HOP:
            final RouteMapSetNextHop setNextHop = ( RouteMapSetNextHop ) set;
            // Only the first next hop in the list is kept, stored as the list element itself; an
            // empty list would throw IndexOutOfBoundsException.
            rerouteResults = new RerouteResults ( RerouteType.ADDRESS, setNextHop.getNextHops ( ).get ( 0 ) );
            foundSet = true;
            break;
         default:
            break;
         }

         if ( foundSet )
         {
            break;
         }
      }

      // A second pass over the same sets looks for the default variants, independent of what the
      // first pass found.
      for ( final RouteMapSet set : sets )
      {
         boolean foundSet = false;

         switch ( set.getType ( ) )
         {
         case DEFAULT_INTERFACE_TYPE:
            final RouteMapSetDefaultInterface setInterface = ( RouteMapSetDefaultInterface ) set;
            defaultRerouteResults = new RerouteResults ( RerouteType.INTERFACE, setInterface.getDefaultInterfaceName ( ) );
            foundSet = true;
            break;
         case IP_DEFAULT_NEXT_HOP:
            final RouteMapSetDefaultNextHop setNextHop = ( RouteMapSetDefaultNextHop ) set;
            // Unlike the plain next hop, the default next hop is stored as its toString text.
            defaultRerouteResults = new RerouteResults ( RerouteType.ADDRESS, setNextHop.getDefaultNextHops ( ).get ( 0 )
                  .toString ( ) );
            foundSet = true;
            break;
         default:
            break;
         }

         if ( foundSet )
         {
            break;
         }
      }

      return new ImmutablePair<RerouteResults, RerouteResults> ( rerouteResults, defaultRerouteResults );
   }

   /**
    * Returns whether the entry matched, the error to report and the clause that matched. Clauses
    * act as alternatives: the first satisfied one returns, and false with NO_ERROR comes back only
    * when none is satisfied.
    */
   private static ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> isRouteMapEntryMatches(
         final ConfigModel configModel, final RouteMapEntry entry, final TestPacket testPacket)
   {
      final Set<RouteMapMatch> matches = configModel.getRouteMapMatches ( entry );

      // An entry with no match clauses matches every packet; the null clause tells callers that no
      // specific clause was responsible.
      if ( matches.size ( ) == 0 )
      {
         // implicit match any
         return new ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> ( true,
               RouteMapEngineError.IMPLICIT_MATCH_ANY, null );
      }

      for ( final RouteMapMatch match : matches )
      {
         switch ( match.getType ( ) )
         {
         case ADDRESS:
            final RouteMapMatchAddress addressMatch = ( RouteMapMatchAddress ) match;
            final ImmutablePair<RouteMapEngineError, Boolean> addressResult = isRouteMapMatchAddressMatches ( configModel,
                  addressMatch, testPacket );

            // An invalid error is returned with a true flag and no clause; evaluateRouteMap tests
            // the error first, so the flag is not read in that case.
            if ( !addressResult.getFirst ( ).isResultsValid ( ) )
            {
               return new ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> ( true,
                     addressResult.getFirst ( ), null );
            }

            if ( addressResult.getSecond ( ) )
            {
               return new ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> ( true,
                     addressResult.getFirst ( ), match );
            }
            break;
         case LENGTH:
            final RouteMapMatchLength lengthMatch = ( RouteMapMatchLength ) match;
            final ImmutablePair<RouteMapEngineError, Boolean> lengthResult = isRouteMapMatchLengthMatches ( lengthMatch,
                  testPacket );

            if ( !lengthResult.getFirst ( ).isResultsValid ( ) )
            {
               return new ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> ( true,
                     lengthResult.getFirst ( ), null );
            }

            if ( lengthResult.getSecond ( ) )
            {
               return new ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> ( true,
                     lengthResult.getFirst ( ), match );
            }
            break;
         default:
            // A clause of any type other than ADDRESS or LENGTH ends the check with UNKNOWN_ERROR,
            // which is invalid and ends the whole evaluation.
            LOGGER.info ( "RouteMapEngine.isRouteMapEntryMatches : checking an unknown match type" ); //$NON-NLS-1$
            return new ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> ( true,
                  RouteMapEngineError.UNKNOWN_ERROR, null );
         }
      }

      return new ImmutableTriple<Boolean, RouteMapEngineError, RouteMapMatch> ( false, RouteMapEngineError.NO_ERROR,
            null );
   }

   /**
    * Matches when any listed ACL permits the packet, checked in list order; an empty name list
    * gives false with NO_ERROR.
    */
   private static ImmutablePair<RouteMapEngineError, Boolean> isRouteMapMatchAddressMatches(
         final ConfigModel configModel, final RouteMapMatchAddress match, final TestPacket testPacket)
   {
      for ( final String aclId : match.getAclNames ( ) )
      {
         try
         {
            if ( !AclEngine.isPermitted ( configModel, testPacket, aclId ) )
            {
               continue;
            }
            else
            {
               return new ImmutablePair<RouteMapEngineError, Boolean> ( RouteMapEngineError.NO_ERROR, true );
            }
         }
         catch ( final NoSuchObjectException nsoe )
         {
            // A missing ACL returns at once with ACL_MISSING and a true flag, so the entry counts
            // as matched and the remaining ACL names are not checked.
            return new ImmutablePair<RouteMapEngineError, Boolean> ( RouteMapEngineError.ACL_MISSING, true );
         }
      }

      return new ImmutablePair<RouteMapEngineError, Boolean> ( RouteMapEngineError.NO_ERROR, false );
   }

   private static ImmutablePair<RouteMapEngineError, Boolean> isRouteMapMatchLengthMatches(
         final RouteMapMatchLength lengthMatch, final TestPacket testPacket)
   {
      // A missing packet length or bound gives PACKET_LENGTH_ERROR, which is invalid and stops
      // evaluateRouteMap.
      if ( testPacket.getPacketLength ( ) == null || lengthMatch.getMinLength ( ) == null
            || lengthMatch.getMaxLength ( ) == null )
      {
         return new ImmutablePair<RouteMapEngineError, Boolean> ( RouteMapEngineError.PACKET_LENGTH_ERROR, false );
      }

      // Both bounds are inclusive: with minimum 64 and maximum 1500, lengths 64 and 1500 match
      // while 63 and 1501 do not.
      final boolean matches = testPacket.getPacketLength ( ) >= lengthMatch.getMinLength ( )
            && testPacket.getPacketLength ( ) <= lengthMatch.getMaxLength ( );

      return new ImmutablePair<RouteMapEngineError, Boolean> ( RouteMapEngineError.NO_ERROR, matches );
   }
}
