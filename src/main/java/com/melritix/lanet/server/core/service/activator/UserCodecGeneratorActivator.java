/*
 * Registers a new UserCodecGeneratorImpl under USER_CODEC_GENERATOR_SID. It depends on no other
 * service, so the first SID list is empty.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.security.usercodec.UserCodecGenerator;
import com.melritix.lanet.server.core.security.usercodec.UserCodecGeneratorImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;

public final class UserCodecGeneratorActivator extends AutoBundleActivator {

    public UserCodecGeneratorActivator() {
        super(
                sids(),
                sids(
                        ServerServicesSids.USER_CODEC_GENERATOR_SID
                )
        );
    }

    @Override
    public void doStart(BundleContext context) throws Exception {
        // The instance is typed to the UserCodecGenerator interface and held by no field, so
        // doStop has no instance to act on.
        UserCodecGenerator userCodecGenerator = new UserCodecGeneratorImpl();

        register(userCodecGenerator, ServerServicesSids.USER_CODEC_GENERATOR_SID);
    }

    @Override
    public void doStop(BundleContext context) throws Exception {
    }

}
