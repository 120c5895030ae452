package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;

import java.util.EventObject;
import java.util.Set;

/**
 * Indicates the validation errors associated with a
 * {@link com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel ConfigModel}, and the validation errors
 * which were added and removed as a result of changes to that model. Clients should examine the set
 * of added errors as well as the set of removed errors to account for changes to the model.
 */
public final class ValidationChangeEvent extends EventObject
{

    /**
     * errors is the full current set; addedErrors and removedErrors are the deltas. Nothing here
     * checks that the deltas are consistent with errors or with each other.
     */
    private final ImmutableSet< ValidationError > errors;

    private final ImmutableSet< ValidationError > addedErrors;

    private final ImmutableSet< ValidationError > removedErrors;

    /**
     * Constructs a validation change event.
     * 
     * @param source the source of the validation change; typically a configuration model
     * @param errors the new set of validation errors associated with the model
     * @param addedErrors the validation errors which have been added
     * @param removedErrors the validation errors which have been removed
     * @throws IllegalArgumentException if any argument is null
     */
    public ValidationChangeEvent( Object source, Set< ValidationError > errors, Set< ValidationError > addedErrors, Set< ValidationError > removedErrors )
    {
        // EventObject's constructor already throws IllegalArgumentException for a null source. A
        // null source therefore fails here, before the checks below run.
        super( source );
        if( source == null )
        {
            throw new IllegalArgumentException( "source is null" );
        }
        if( errors == null )
        {
            throw new IllegalArgumentException( "errors is null" );
        }
        if( addedErrors == null )
        {
            throw new IllegalArgumentException( "addedErrors is null" );
        }
        if( removedErrors == null )
        {
            throw new IllegalArgumentException( "removedErrors is null" );
        }
        // Each set is stored as an ImmutableSet. The getters return these fields directly, so
        // every listener receives the same instances.
        this.errors = CollectionUtils.toImmutableSet( errors );
        this.addedErrors = CollectionUtils.toImmutableSet( addedErrors );
        this.removedErrors = CollectionUtils.toImmutableSet( removedErrors );
    }

    /**
     * Returns the new set of validation errors associated with the model.
     * 
     * @return the new set of validation errors associated with the model;
     * will not be null
     */
    public Set< ValidationError > getErrors()
    {
        return errors;
    }

    /**
     * Returns the validation errors which have been added as a result of a model change.
     * 
     * @return the validation errors which have been added; will not be null
     */
    public Set< ValidationError > getAddedErrors()
    {
        return addedErrors;
    }

    /**
     * Returns the validation errors which have been removed as a result of a model change.
     * 
     * @return the validation errors which have been removed; will not be null
     */
    public Set< ValidationError > getRemovedErrors()
    {
        return removedErrors;
    }

}
