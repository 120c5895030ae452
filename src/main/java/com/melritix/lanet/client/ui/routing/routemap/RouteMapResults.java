/*
 * Holds the outcome of one route map evaluation: the packet tested, an error code with its
 * validity, and, when an entry matched, that entry, its permit or deny criteria, the satisfying
 * clause and the plain and default reroute targets. The two package-private constructors build it,
 * one for no match and one for a match, so isMatched tells which getters may return null.
 */
package com.melritix.lanet.client.ui.routing.routemap;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;

import net.jcip.annotations.Immutable;

@Immutable
public class RouteMapResults
{
   private final RouteMapEngineError error;
   private final boolean resultsValid;
   private final boolean matched;
   private final TestPacket testPacket;
   private final MatchCriteria matchCriteria;
   private final RouteMapEntry matchedEntry;
   private final RouteMapMatch matchedMatch;
   private final RerouteResults rerouteResults;
   private final RerouteResults defaultRerouteResults;

   public enum MatchCriteria
   {
      PERMIT, DENY;

      /**
       * Maps an entry's permit flag to PERMIT when true and DENY when false.
       */
      static MatchCriteria getMatchCriteria(final boolean bool)
      {
         return bool ? PERMIT : DENY;
      }
   }

   /**
    * Each code carries whether results are still usable: NO_ERROR, ACL_MISSING and
    * IMPLICIT_MATCH_ANY are valid, while UNKNOWN_ERROR and PACKET_LENGTH_ERROR are not.
    */
   public enum RouteMapEngineError
   {
      NO_ERROR ( true ),
      UNKNOWN_ERROR ( false ),
      PACKET_LENGTH_ERROR ( false ),
      ACL_MISSING ( true ),
      IMPLICIT_MATCH_ANY ( true ),;

      // a warning of some sort does not constitute results not being valid
      private boolean resultsValid;

      RouteMapEngineError(final boolean resultsValid)
      {
         this.resultsValid = resultsValid;
      }

      public boolean isResultsValid()
      {
         return this.resultsValid;
      }
   }

   /**
    * The value holds an interface name for INTERFACE, a next hop for ADDRESS, and null for NONE.
    */
   public static class RerouteResults
   {
      private final RerouteType type;
      private final Object value;

      public enum RerouteType
      {
         ADDRESS, INTERFACE, NONE;
      }

      RerouteResults(final RerouteType type, final Object value)
      {
         this.type = type;
         this.value = value;
      }

      public RerouteType getRerouteType()
      {
         return this.type;
      }

      public Object getValue()
      {
         return this.value;
      }
   }

   /**
    * No-match form: matched is false and the criteria, entry, clause and both reroute fields are
    * null. The error must be non-null because its validity is read at once; testPacket is not
    * checked.
    */
   RouteMapResults(final RouteMapEngineError error, final TestPacket testPacket)
   {
      this.matched = false;
      this.error = error;
      this.resultsValid = this.error.isResultsValid ( );

      this.testPacket = testPacket;
      this.matchCriteria = null;
      this.matchedEntry = null;
      this.matchedMatch = null;

      this.rerouteResults = null;
      this.defaultRerouteResults = null;
   }

   /**
    * Match form: every argument except matchedMatch must be non-null; matchedMatch is null when
    * the entry had no clauses.
    */
   RouteMapResults(final RouteMapEngineError error, final TestPacket testPacket, final RouteMapEntry matchedEntry,
         final RouteMapMatch matchedMatch, final RerouteResults rerouteResults,
         final RerouteResults defaultRerouteResults)
   {
      if ( error == null )
      {
         throw new IllegalArgumentException ( "error is null" ); //$NON-NLS-1$
      }

      if ( testPacket == null )
      {
         throw new IllegalArgumentException ( "testPacket is null" ); //$NON-NLS-1$
      }

      if ( matchedEntry == null )
      {
         throw new IllegalArgumentException ( "matchedEntry is null" ); //$NON-NLS-1$
      }

      if ( rerouteResults == null )
      {
         throw new IllegalArgumentException ( "rerouteResults is null" ); //$NON-NLS-1$
      }

      if ( defaultRerouteResults == null )
      {
         throw new IllegalArgumentException ( "defaultRerouteResults is null" ); //$NON-NLS-1$
      }

      this.matched = true;
      this.error = error;
      this.resultsValid = this.error.isResultsValid ( );

      this.testPacket = testPacket;
      // Derived from the entry, so a permit entry yields PERMIT and a deny entry yields DENY.
      this.matchCriteria = MatchCriteria.getMatchCriteria ( matchedEntry.isPermit ( ) );
      this.matchedEntry = matchedEntry;
      this.matchedMatch = matchedMatch;

      this.rerouteResults = rerouteResults;
      this.defaultRerouteResults = defaultRerouteResults;
   }

   public RouteMapEngineError getError()
   {
      return this.error;
   }

   public boolean isResultsValid()
   {
      return this.resultsValid;
   }

   public boolean isMatched()
   {
      return this.matched;
   }

   public TestPacket getTestPacket()
   {
      return this.testPacket;
   }

   public MatchCriteria getMatchCriteria()
   {
      return this.matchCriteria;
   }

   public RouteMapEntry getMatchedEntry()
   {
      return this.matchedEntry;
   }

   public RouteMapMatch getMatchedMatch()
   {
      return this.matchedMatch;
   }

   public RerouteResults getRerouteResults()
   {
      return this.rerouteResults;
   }

   public RerouteResults getDefaultRerouteResults()
   {
      return this.defaultRerouteResults;
   }
}
