/*
 * Checked exception for a record whose insert clashed with an existing key, carrying that record's
 * id.
 */
package com.melritix.lanet.server.audit;

import com.melritix.commons.util.ValidationUtils;

public class MongoDuplicateKeyException extends Exception {

    private String id;

    public MongoDuplicateKeyException(String id, String msg) {
        super(msg);
        ValidationUtils.checkNull(msg);

        this.id = id;
    }

    public String getId() {
        return id;
    }

}
