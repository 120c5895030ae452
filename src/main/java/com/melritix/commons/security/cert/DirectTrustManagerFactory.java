/*
 * Exposes a fixed set of trust managers through the standard TrustManagerFactory API, so code that
 * only accepts a factory gets exactly the managers it was given. The list goes to a private SPI
 * that ignores both init calls and answers getTrustManagers from that list. The provider and
 * algorithm name are taken once from the platform's default factory.
 */
package com.melritix.commons.security.cert;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import net.jcip.annotations.Immutable;

public class DirectTrustManagerFactory extends TrustManagerFactory {

    private static final String ALGORITHM = TrustManagerFactory.getDefaultAlgorithm();
    private static final Provider PROVIDER;

    static {
        try {
            // The provider is only reported by this factory and never creates the managers. If the
            // default algorithm cannot be resolved, the RuntimeException fails class
            // initialization, so no instance can be built.
            PROVIDER = TrustManagerFactory.getInstance(ALGORITHM).getProvider();
        } catch (Exception e) {
            throw new RuntimeException("failed to get trust manager for default algorithm", e);
        }
    }

    public DirectTrustManagerFactory(TrustManager... trustManagers) {
        this(Arrays.asList(trustManagers));
    }

    public DirectTrustManagerFactory(List<TrustManager> trustManagers) {
        super(new DirectTrustManagerFactorySpi(CollectionUtils.toImmutableList(trustManagers)), PROVIDER, ALGORITHM);

        ValidationUtils.checkNull(trustManagers);
    }

    @Immutable
    private static class DirectTrustManagerFactorySpi extends TrustManagerFactorySpi {

        private final ImmutableList<TrustManager> trustManagers;

        public DirectTrustManagerFactorySpi(ImmutableList<TrustManager> trustManagers) {
            ValidationUtils.checkNull(trustManagers);

            this.trustManagers = trustManagers;
        }

        /**
         * Both init overloads do nothing, so calling init never changes the managers handed in at
         * construction.
         */
        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
            // no-op
        }

        @Override
        protected void engineInit(ManagerFactoryParameters managerFactoryParameters) throws InvalidAlgorithmParameterException {
            // no-op
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            // A new array is built on each call, so a caller writing into it cannot change what
            // later callers receive.
            return trustManagers.toArray(new TrustManager[trustManagers.size()]);
        }
    }
}
