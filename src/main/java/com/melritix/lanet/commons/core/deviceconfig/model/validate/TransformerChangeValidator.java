package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.CompoundChangeOp;

import java.util.Iterator;
import java.util.List;

/**
 * Validates a CompoundChangeOp one step at a time. Each op is checked against the state produced
 * by applying all the ops before it.
 */
public class TransformerChangeValidator extends AbstractChangeValidator
{

    private ChangeTransformer changeTransformer;

    public TransformerChangeValidator( ChangeTransformer changeTransformer,
                                       ChangeValidator parent,
                                       boolean defaultValue )
    {
        super( parent, defaultValue );
        this.changeTransformer = changeTransformer;
    }

    @Override
    public AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                        CompoundChangeOp change )
    {
        try
        {
            // temp starts as the caller's model. After each step it is replaced by the result of
            // performChange.
            ConfigModel temp = model;
            List< ChangeOp > changes = change.getChangeOps();
            Iterator< ChangeOp > iter = changes.iterator();
            while( iter.hasNext() )
            {
                ChangeOp op = iter.next();
                // evaluate op vs current (temp) model
                AnnotatedBoolean< InvalidChangeException > check = checkValidChange( temp, op );
                // The first failing op ends the loop. Its annotation is wrapped as the cause of
                // the returned exception.
                if( !check.getValue() )
                {
                    return AnnotatedBoolean.getFalse( new InvalidChangeException( "component validation failed", check.getAnnotation() ) );
                }
                // transform op and perform op to update only for next validation ops
                if( iter.hasNext() )
                {
                    temp = changeTransformer.transformChange( temp, op ).performChange( temp );
                }
            }
            return AnnotatedBoolean.getTrue();
        }
        catch( Exception e )
        {
            // Any exception from checking, transforming or performing an op is reported as an
            // invalid change instead of being thrown.
            return AnnotatedBoolean.getFalse( new InvalidChangeException( "validation failed traversing/performing compound changes", e ) );
        }
    }

}
