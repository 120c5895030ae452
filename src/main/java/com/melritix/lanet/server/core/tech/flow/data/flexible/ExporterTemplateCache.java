package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache of templates keyed by exporter & template id.
 * 
 */
@NotThreadSafe
//not synchronized, use an external mechanism
public final class ExporterTemplateCache
{
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Entries are only ever added or replaced, never removed, so the map grows with each distinct
     * key; removal just marks an entry invalid.
     */
    private final Map<TemplateKey,TemplateEntry> templateCacheMap = new HashMap<TemplateKey,TemplateEntry>();

    /**
     * Returns the cached template for the specified exporter and set/template id,
     * or null if no valid template is cached.  
     * 
     * @param flowVersion version of flow being processed
     * @param observationDomainId the observation domain id for this exporter
     * @param templateId the set/template id
     * @return the cached template or null
     */
    public Template getTemplate(FlowVersion flowVersion,
                                int observationDomainId,
                                int templateId)
    {
        if (flowVersion == null)
        {
            throw new IllegalArgumentException("flowVersion is null"); 
        }
        TemplateKey key = new TemplateKey(flowVersion, observationDomainId, templateId);
        TemplateEntry templateEntry = templateCacheMap.get(key);
        // Returns null both for an unknown key and for an entry that is invalid, including one
        // whose template failed to parse.
        return ((templateEntry != null) && (templateEntry.isValid()))
            ? templateEntry.getTemplate()
            : null;
    }

    /**
     * Updates the cache with the specified template source.  Before a 
     * template source is updated, a check is made to see if the source has
     * changed.  If so, a definition for the templates in new source is made
     * and the  validity of the template is determined by applying
     * the specified template filter.  This  allows re-enabling a template if it
     * is deleted but later reintroduced. 
     * 
     * @param flowVersion version of flow being processed
     * @param observationDomainId the observation domain id for this exporter
     * @param templateSource the source template
     * @param templateFilter filters templates, or null to accept all
     */
    public void updateTemplate(FlowVersion flowVersion,
                               int observationDomainId,
                               TemplateSource templateSource,
                               TemplateFilter templateFilter)
    {
        if (flowVersion == null)
        {
            throw new IllegalArgumentException("flowVersion is null"); 
        }
        if (templateSource == null)
        {
            throw new IllegalArgumentException("templateSource is null"); 
        }
        
        TemplateKey key = new TemplateKey(flowVersion, observationDomainId, templateSource.getTemplateId());
        TemplateEntry templateEntry = templateCacheMap.get(key);
        // A template is rebuilt only when no entry exists or the source differs; resending an
        // identical source reuses the parsed template.
        if ((templateEntry == null) || !templateSource.equals(templateEntry.getTemplateSource()))
        {
            try
            {
                Template template = templateSource.createTemplate();
                // The filter sees the bare template, and a null filter accepts everything.
                boolean accepted = (templateFilter == null) || templateFilter.accept(template.getBareTemplate());
                templateCacheMap.put(key, new TemplateEntry(templateSource, template, accepted));
            }
            catch (InvalidDataException ide)
            {
                LOGGER.warn("invalid template record", ide);
                // A bad source is still cached, so resending the same source is not parsed or
                // logged again and its entry stays invalid.
                templateCacheMap.put(key, new TemplateEntry(templateSource, null, false));
            }
        }
        else if (templateEntry.getTemplate() != null)
        {
            // Re-running the filter here lets a template cleared by removeTemplate come back when
            // the same definition is resent.
            templateEntry.setValid((templateFilter == null) || templateFilter.accept(templateEntry.getTemplate().getBareTemplate()));
        }
    }

    /**
     * Removes a template from the cache by marking it invalid.  To reuse this id,
     * a subsequent template definition is needed.
     * 
     * @param flowVersion version of flow being processed
     * @param observationDomainId the observation domain id for this exporter
     * @param templateId the template or set id for the template to remove
     */
    public void removeTemplate(FlowVersion flowVersion,
                               int observationDomainId,
                               int templateId)
    {
        if (flowVersion == null)
        {
            throw new IllegalArgumentException("flowVersion is null"); 
        }
        
        TemplateKey key = new TemplateKey(flowVersion, observationDomainId, templateId);
        TemplateEntry templateEntry = templateCacheMap.get(key);
        if (templateEntry != null)
        {
            // The entry stays in the map, so an identical resend goes through the filter branch in
            // updateTemplate rather than a fresh parse.
            templateEntry.setValid(false);
        }
    }

    /**
     * Must stay immutable; changing a field after insertion would lose the entry in the HashMap.
     */
    @Immutable
    private static final class TemplateKey
    {
        private final FlowVersion flowVersion;
        private final int observationDomainId;
        private final int templateId;
        
        public TemplateKey(FlowVersion flowVersion,
                           int observationDomainId,
                           int templateId)
        {
            if (flowVersion == null)
            {
                throw new IllegalArgumentException("flowVersion is null");
            }
            this.flowVersion = flowVersion;
            this.observationDomainId = observationDomainId;
            this.templateId = templateId;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof TemplateKey))
            {
                return false;
            }
            
            TemplateKey tk = (TemplateKey)o;
            return (observationDomainId ==  tk.observationDomainId) &&
                   (templateId == tk.templateId) &&
                   flowVersion.equals(tk.flowVersion);
        }
        
        @Override
        public int hashCode()
        {
            // The XOR can collide, e.g. domain 1 with template 256 and domain 256 with template 1
            // both give 257 before the version hash. That only slows lookups; equals still tells
            // the keys apart.
            return flowVersion.hashCode() ^ observationDomainId ^ templateId;
        }
    }
    
    /**
     * Rule kept by the constructor and setValid: valid is true only with a non-null template, so
     * getTemplate never returns null for a valid entry.
     */
    private static class TemplateEntry
    {
        private final TemplateSource templateSource;
        private final Template template;
        private boolean valid;
        
        public TemplateEntry(TemplateSource templateSource, Template template, boolean valid)
        {
            if (templateSource == null)
            {
                throw new IllegalArgumentException("templateSource is null");
            }
            if (valid && (template == null))
            {
                throw new IllegalArgumentException("if valid == true, template must be non-null");
            }
            this.templateSource = templateSource;
            this.template = template;
            this.valid = valid;
        }

        public TemplateSource getTemplateSource()
        {
            return templateSource;
        }

        public Template getTemplate()
        {
            return template;
        }

        public boolean isValid()
        {
            return valid;
        }

        public void setValid(boolean valid)
        {
            if (valid && (template == null))
            {
                throw new IllegalArgumentException("if valid == true, template must be non-null");
            }
            this.valid = valid;
        }
    }
}
