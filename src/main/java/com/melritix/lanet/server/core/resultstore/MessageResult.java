/*
 * Holds a BufferedResult and a message in final fields; the constructor rejects a null result and
 * an empty message.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

public class MessageResult {
    private final BufferedResult bufferedResult;
    private final String message;
    public MessageResult(BufferedResult bufferedResult, String message){
        ValidationUtils.checkNull(bufferedResult);
        ValidationUtils.checkEmptyString(message);
        this.bufferedResult = bufferedResult;
        this.message = message;
    }

    public BufferedResult getBufferedResult(){
        return this.bufferedResult;
    }

    public String getMessage(){
        return this.message;
    }
}
