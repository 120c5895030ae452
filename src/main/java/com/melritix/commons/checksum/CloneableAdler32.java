/*
 * Exposes Adler32 with a public clone returning this type, so a running checksum can be copied
 * through the CloneableChecksum interface.
 */
package com.melritix.commons.checksum;

import java.util.zip.Adler32;

public class CloneableAdler32 extends Adler32 implements CloneableChecksum
    {
    @Override
    public CloneableAdler32 clone()
        {
        try
            {
            return (CloneableAdler32)super.clone();
            }
        catch( CloneNotSupportedException ex )
            {
            throw new RuntimeException( "clone unexpectedly failed", ex );
            }
        }
    }
