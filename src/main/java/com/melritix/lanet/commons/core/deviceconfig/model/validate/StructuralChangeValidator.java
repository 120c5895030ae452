package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapInstanceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;

import java.util.Set;

/**
 * Refuses structural changes that would leave something in the model pointing at an item that no
 * longer exists, or that would clash with an existing item. Each check stops at the first blocking
 * dependency found and reports only that one. Op types not overridden here are judged by
 * AbstractChangeValidator.
 */
public class StructuralChangeValidator extends AbstractChangeValidator
{

    public StructuralChangeValidator()
    {
        // The parent is a new SanityChangeValidator. The second argument is
        // AbstractChangeValidator's defaultValue.
        super( new SanityChangeValidator(), true );
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemoveAclOp change )
    {
        String aclId = change.getAclId();
        // An ACL can be removed only after all of its entries have been removed.
        if( model.hasAclCommands( aclId ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove acl with acl entries" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemoveFrameRelayMapClassOp change )
    {
        // A map class is still in use if a service policy references it or if any interface's
        // frame relay names it. Either one blocks removal.
        if( model.hasServicePolicyForFrameRelayMapClass( change.getMapClassName() ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove frame relay map class which has a service policy" ) );
        }
        // Every interface is scanned, so the cost grows with the number of interfaces.
        for( String interfaceName : model.getInterfaceNames() )
        {
            FrameRelay frameRelay = model.getFrameRelay( interfaceName );
            String mapClassName;
            // Interfaces without frame relay, or whose frame relay has no map class, are skipped
            // before equals is called. The assignment inside the condition keeps the getter to one
            // call per interface.
            if( frameRelay != null && ( mapClassName = frameRelay.getMapClassName() ) != null
                && mapClassName.equals( change.getMapClassName() ) )
            {
                return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove frame relay map class which has a frame relay" ) );
            }
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemoveInterfaceOp change )
    {
        String interfaceName = change.getInterfaceName();
        // Dependencies are checked in this fixed order. The returned message names only the first
        // one found, even if several are present.
        if( model.hasInterfaceRelation( interfaceName ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove interface which is related to another interface" ) );
        }
        if( model.getPppMultilink( interfaceName ) != null )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove interface with ppp multilink" ) );
        }
        if( model.getFrameRelay( interfaceName ) != null )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove interface with frame relay" ) );
        }
        if( model.hasServiceAclForInterface( interfaceName ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove interface with service acls" ) );
        }
        if( model.hasServicePolicyForInterface( interfaceName ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove interface with service policies" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemovePolicyOp change )
    {
        String policyName = change.getPolicyName();
        // A policy can be removed only when no mappings, nestings or service policies refer to it.
        // Mappings are checked first.
        if( model.hasMappingForPolicy( policyName ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove policy with mappings" ) );
        }
        if( model.hasNestingForPolicy( policyName ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove policy with nestings" ) );
        }
        if( model.isPolicyServicePolicy( policyName ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove policy with service policies" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemoveClassOp change )
    {
        String className = change.getClassName();
        // Match statements, mappings and nestings must all be cleared before a class can be
        // removed.
        if( model.hasMatchStatements( className ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove class with match statements" ) );
        }
        if( model.hasMappingForClass( className ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove class with mappings" ) );
        }
        if( model.hasNestingForClass( className ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove class with nestings" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemoveFlowTopTalkersOp change )
    {
        // Removal is allowed only when the match list is empty.
        if( model.getFlowTopTalkersMatches().size() != 0 )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove flow-top-talkers with match statements" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    public AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                        RemoveMappingOp change )
    {
        Mapping mapping = change.getMapping();
        // A mapping must lose its feature actions and nestings before it can be removed.
        if( model.hasFeatureActionForMapping( mapping ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove mapping with feature actions" ) );
        }
        if( model.hasNestingForMapping( mapping ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove mapping with nestings" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           AddServiceAclOp change )
    {
        ServiceAcl sa = change.getServiceAcl();
        // A service port can hold at most one service ACL. Any existing ACL on the port blocks the
        // add, even one identical to the new ACL.
        if( model.hasServiceAclForServicePort( sa.getServicePort() ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't add service acl for service port already in use" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           AddServicePolicyOp change )
    {
        ServicePolicy< ? > sp = change.getServicePolicy();
        // A service port can hold at most one service policy. This is checked the same way as
        // service ACLs.
        if( model.hasServicePolicyForServicePort( sp.getServicePort() ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't add service policy for service port already in use" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           AddNestingOp change )
    {
        Nesting nesting = change.getNesting();
        // Asks whether the new child is already an ancestor of the new parent. For example, if A
        // already nests B, adding "B nests A" would close a loop and is refused.
        if( model.isNestedAncestor( nesting.getChildPolicyName(), nesting.getParentPolicyName() ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't add nesting resulting in a cyclic relation" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           AddRouteMapMatchOp change )
    {
        // Only LENGTH matches are limited, to one per route map entry. Other match types pass
        // without looking up the entry.
        if( change.getRouteMapMatch().getType() == RouteMapMatch.Type.LENGTH )
        {
            RouteMapEntry entry = model.getRouteMapEntry( change.getRouteMapName(), change.getRouteMapSequence() );
            Set< RouteMapMatch > matches = model.getRouteMapMatches( entry );
            for( RouteMapMatch match : matches )
            {
                if( match.getType() == RouteMapMatch.Type.LENGTH )
                {
                    return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't add multiple match length matches" ) );
                }
            }
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemoveRouteMapEntryOp change )
    {
        // An applied route map must keep at least one entry. When exactly one entry exists, it is
        // treated as the entry being removed.
        if( model.isRouteMapUsed( change.getRouteMapEntry().getRouteMapName() ) && model.getRouteMapEntries( change.getRouteMapEntry().getRouteMapName() ).size() == 1 )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove last route map entry when route map is applied" ) );
        }
        // Matches and sets must be removed from an entry before the entry itself can be removed.
        if( model.getRouteMapMatches( change.getRouteMapEntry() ).size() > 0 )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove route map entry with matches" ) );
        }
        if( model.getRouteMapSets( change.getRouteMapEntry() ).size() > 0 )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove route map entry with sets" ) );
        }
        return AnnotatedBoolean.getTrue();
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           RemoveRouteMapOp change )
    {
        // Always refused, whatever the model holds. The message says route maps are removed only
        // through cascading changes.
        return AnnotatedBoolean.getFalse( new InvalidChangeException( "can't remove route map directly - cascading change only" ) );
    }

    @Override
    protected AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                           AddRouteMapInstanceOp change )
    {
        // An interface can have at most one route map applied.
        if( model.hasRouteMapApplied( change.getInterfaceName() ) )
        {
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "interface already has route map applied" ) );
        }
        return AnnotatedBoolean.getTrue();
    }
}
