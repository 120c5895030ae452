package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks two warning rules about shaping, queueing and policing across nested policies. It can
 * fail at the first violation or collect every violation.
 */
public class WarningConfigValidator implements ConfigValidator
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Child mappings of this class are exempt from the queueing requirement.
     */
    private static final String DEFAULT_CLASS_NAME = "class-default";

    /**
     * Specifies which rules are enabled. Defaults to all.
     */
    private final Set< Rule > ruleSet;

    public WarningConfigValidator()
    {
        ruleSet = EnumSet.allOf( Rule.class );
    }

    public WarningConfigValidator( Set< Rule > ruleSet )
    {
        if( ruleSet == null )
        {
            throw new IllegalArgumentException( "ruleSet is null" );
        }
        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
        // itself an EnumSet. Copying also means later changes to the caller's set have no effect
        // here.
        this.ruleSet = EnumSet.copyOf( ruleSet );
    }

    @Override
    public boolean isValidConfig( ConfigModel model )
    {
        return checkValidConfig( model ).getValue();
    }

    @Override
    public AnnotatedBoolean< InvalidConfigException > checkValidConfig( ConfigModel model )
    {
        try
        {
            // A null collection puts checkValid in throwing mode, so only the first violation
            // found is reported.
            checkValid( model, null );
            return AnnotatedBoolean.getTrue();
        }
        catch( InvalidConfigException ice )
        {
            return AnnotatedBoolean.getFalse( new InvalidConfigException( ice ) );
        }
    }

    @Override
    public Set< ValidationError > getValidationErrors( ConfigModel model )
    {
        try
        {
            Set< ValidationError > errors = new HashSet<>();
            // Passing a set puts checkValid in collecting mode. Repeated violations collapse into
            // one entry because RuleError defines equals and hashCode.
            checkValid( model, errors );
            return errors;
        }
        catch( InvalidConfigException ice )
        {
            // should not happen
            throw new RuntimeException( "unexpected exception", ice );
        }
    }

    /**
     * Checks the enabled rules against the model.
     *
     * @param model           Config model
     * @param errorCollection If this param is null, will throw exception when a rule is not respected
     *                        otherwise, will add the errors to the set.
     * @throws InvalidConfigException if a rule is not respected and errorCollection is null
     */
    private void checkValid(ConfigModel model, Set< ValidationError > errorCollection) throws InvalidConfigException
    {
        // shaping on outbound service policies
        // - must have queueing on all descendant "child" mappings (except class-default)
        // Not checked when the device supports HQF.
        if( ruleSet.contains( Rule.REQUIRE_QUEUEING_ON_CHILD_MAPPINGS_OF_SERVICE_POLICY_WITH_SHAPING ) &&
            ( model.getDeviceCapabilities() == null || !model.getDeviceCapabilities().isHqfSupported() ) )
        {
            // Reaching this loop means capabilities are absent or HQF is unsupported. Absent
            // capabilities are treated the same as no HQF.
            for( String servicePolicy : model.getServicePolicyPolicyNames() )
            {
                for( com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping mapping : model.getMappingsForPolicy( servicePolicy ) )
                {
                    // if the mapping has shaping on it
                    if( model.getShaping( mapping ) != null )
                    {
                        // Only child policies nested directly under the shaped mapping are
                        // examined; mappings further down are not.
                        for( Nesting nesting : model.getNestingsForMapping( mapping ) )
                        {
                            // all children (other than class-default) must have a queueing
                            String childPolicy = nesting.getChildPolicyName();
                            for( Mapping childMapping : model.getMappingsForPolicy( childPolicy ) )
                            {
                                // Each child mapping that lacks queueing is reported separately,
                                // keyed by its shaping reference.
                                assertValid( !model.getQueueings( childMapping ).isEmpty() || DEFAULT_CLASS_NAME.equals( childMapping.getClassName() ),
                                    EntityRef.forShaping( childMapping ),
                                    Rule.REQUIRE_QUEUEING_ON_CHILD_MAPPINGS_OF_SERVICE_POLICY_WITH_SHAPING,
                                    errorCollection );
                            }

                        }
                    }
                }
            }
        }

        // shaping on parent outbound service policy if there are policing configuration in descendant nestings
        // (checked one level deep only)
        if( ruleSet.contains( Rule.REQUIRE_SHAPING_ON_PARENT_OUTBOUND_SERVICE_POLICY_FOR_POLICY_WITH_POLICING ) )
        {
            l1: for( ServicePolicy< ? > sp : model.getServicePolicies() )
            {
                // Only output service policies are checked; input policies never trigger this
                // rule.
                if( sp.getInterfaceDirection().equals( InterfaceDirection.OUTPUT ) )
                {
                    String servicePolicyName = sp.getPolicyName();
                    for( Nesting nesting : model.getNestingsForParent( servicePolicyName ) )
                    {
                        Mapping mapping = nesting.getMapping();
                        // A parent mapping that has shaping satisfies the rule, so only unshaped
                        // parent mappings are searched for policing.
                        if( model.getShaping( mapping ) == null )
                        {
                            for( Mapping childMapping : model.getMappingsForPolicy( nesting.getChildPolicyName() ) )
                            {
                                if( model.getPolicing( childMapping ) != null )
                                {
                                    assertValid( false, EntityRef.forMapping( mapping ), Rule.REQUIRE_SHAPING_ON_PARENT_OUTBOUND_SERVICE_POLICY_FOR_POLICY_WITH_POLICING, errorCollection );
                                    // Jumps to the next service policy and skips that policy's
                                    // remaining nestings as well. An output service policy
                                    // therefore yields at most one error, even if several unshaped
                                    // nestings contain policing.
                                    continue l1; // don't keep checking for more policing
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void assertValid( boolean test,
                              EntityRef source,
                              Rule rule,
                              Set< ValidationError > errors )
            throws InvalidConfigException
    {
        assertValid( test, source, rule, null, errors );
    }

    private void assertValid( boolean test,
                              EntityRef source,
                              Rule rule,
                              String errorMessage,
                              Set< ValidationError > errors )
            throws InvalidConfigException
    {
        // A null source is allowed in throwing mode, because only the rule's message is used
        // there. Collecting mode needs it, because RuleError rejects a null source.
        if( errors != null && source == null )
        {
            throw new IllegalArgumentException( "source is null" );
        }
        if( rule == null )
        {
            throw new IllegalArgumentException( "rule is null" );
        }
        // A rule missing from ruleSet never reports anything, even if a caller asserts it
        // directly.
        if( !test && ruleSet.contains( rule ) )
        {
            if( errors == null )
            {
                // The thrown exception carries only the rule's message; the source and the extra
                // errorMessage are not included.
                throw new InvalidConfigException( rule.getErrorMessage() );
            }
            errors.add( new RuleError( source, rule, errorMessage ) );
        }
    }

    /**
     * Set of all Validation Rules.
     */
    public static enum Rule
    {

        REQUIRE_SHAPING_ON_PARENT_OUTBOUND_SERVICE_POLICY_FOR_POLICY_WITH_POLICING( "An output service policy which has descendant policies with policing, should have shaping." ),

        REQUIRE_QUEUEING_ON_CHILD_MAPPINGS_OF_SERVICE_POLICY_WITH_SHAPING( "Descendant policies of a service policy with shaping, should have queueing." );

        private String errorMessage;

        Rule( String errorMessage )
        {
            if( errorMessage == null )
            {
                throw new IllegalArgumentException( "errorMessage is null" );
            }
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage()
        {
            // The constructor rejects null, so this returns the message given in the constant's
            // declaration.
            return errorMessage != null ? errorMessage : name();
        }

    }

    /**
     * Rule validation error.
     */
    private static final class RuleError implements ValidationError
    {
        private final EntityRef source;

        private final Rule rule;

        private final String errorMessage;

        public RuleError( EntityRef source,
                          Rule rule,
                          String errorMessage )
        {
            if( source == null )
            {
                throw new IllegalArgumentException( "source is null" );
            }
            if( rule == null )
            {
                throw new IllegalArgumentException( "rule is null" );
            }
            this.source = source;
            this.rule = rule;
            this.errorMessage = errorMessage;
        }

        @Override
        public EntityRef getSource()
        {
            return source;
        }

        @Override
        public String getErrorMessage()
        {
            // Extra detail is appended after two spaces, for example "<rule message>  <detail>".
            // With no detail, only the rule message is returned.
            return rule.getErrorMessage() + ( errorMessage == null ? "" : "  " + errorMessage );
        }

        @Override
        public String toString()
        {
            return "RuleError[source=" + source + ",rule=" + rule + ",errorMessage=" + errorMessage + "]";
        }

        @Override
        public boolean equals( Object o )
        {
            if( this == o )
            {
                return true;
            }
            if( !( o instanceof RuleError ) )
            {
                return false;
            }
            RuleError v = (RuleError) o;
            return Objects.equals( source, v.source ) &&
                    Objects.equals( rule, v.rule ) &&
                    Objects.equals( errorMessage, v.errorMessage );
        }

        @Override
        public int hashCode()
        {
            // Combines the same three fields that equals compares, so equal errors hash alike.
            // Null fields contribute 0.
            return Objects.hashCode( source ) ^
                    Objects.hashCode( rule ) ^
                    Objects.hashCode( errorMessage );
        }
    }

}
