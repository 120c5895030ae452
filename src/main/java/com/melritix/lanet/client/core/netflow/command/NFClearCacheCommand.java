/*
 * Clears the model's device cache and its playback device cache, each only when the model reports
 * that the cache type exists. Other cache types, such as interface caches, are left untouched.
 */
package com.melritix.lanet.client.core.netflow.command;

import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFClearCacheCommand extends NFCommandImpl<NFController, NFModel, NFRequest, CommandResult> {

    public NFClearCacheCommand(NFController controller, NFModel model, NFRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {
        NFModel model = getModel();

        NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
        // The hasCache check lets the command run on a model where either cache was never created.
        if (model.hasCache(cacheTypeKey)) {
            model.clearCache(cacheTypeKey);
        }

        cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.PLAYBACK_DEVICE);
        if (model.hasCache(cacheTypeKey)) {
            model.clearCache(cacheTypeKey);
        }

        // No result is produced; callers always get null.
        return null;
    }
}
