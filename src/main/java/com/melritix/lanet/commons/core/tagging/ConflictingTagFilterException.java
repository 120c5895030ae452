/*
 * Checked exception whose message is the tag behind a conflicting tag filter.
 */
package com.melritix.lanet.commons.core.tagging;

@SuppressWarnings ( "serial" )
public class ConflictingTagFilterException extends Exception {
    
    public ConflictingTagFilterException( final String tag ) {
        super( tag );
    }
}
