package com.melritix.lanet.server.core.tech.flow.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;

/**
 * A wrapper TemplateFilter that caches the results of the accept() method
 *
 */
public final class CachingTemplateFilter implements TemplateFilter {

    /**
     * weakKeys makes the cache compare templates by identity, not equals. Equal but distinct
     * template instances are each evaluated, and an entry can go once its template is no longer
     * referenced. maximumSize must not be negative.
     */
    private final LoadingCache<BareTemplate, Boolean> cache;



    /**
     * Constructor
     *
     * @param templateFilter a non-null template filter to wrap
     * @param maxCacheSize a positive max cache size
     */
    public CachingTemplateFilter(
            final TemplateFilter templateFilter,
            int maxCacheSize) {
        super();

        // Checks
        if (templateFilter == null) throw new IllegalArgumentException("filter is null");

        // Init
        this.cache = CacheBuilder
                .newBuilder()
                .maximumSize(maxCacheSize)
                .weakKeys()
                .build(new CacheLoader<BareTemplate, Boolean>() {
                    @Override public Boolean load(BareTemplate template) throws Exception {
                        // Evaluated once per cached template. A wrapped filter whose answer
                        // changes later is not asked again until the entry is evicted.
                        return templateFilter.accept(template);
                    }
                });
    }


    @Override
    public boolean accept(BareTemplate template) {
        // getUnchecked wraps an exception thrown by the wrapped filter in an unchecked exception.
        return cache.getUnchecked(template);
    }

}
