package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.TemplateSource;

import java.util.Collection;

import net.jcip.annotations.Immutable;

/**
 * A flow set carrying templates, flagged as flow or options templates.
 */
@Immutable
public interface TemplateSet extends Set {
	boolean isFlowTemplateSet();

	boolean isOptionsTemplateSet();

	/**
	 * Gets the templates contained in this set. Errors are reported to the handler.
	 *
	 * @return  The templates contained in this set.
	 */
	Collection<Template> getTemplates(
			int exporterId,
			PacketErrorHandler packetErrorHandler);

	/**
	 * Gets template sources contained in this set. Errors are reported to the
	 * handler.
	 *
	 * @return  The template sources contained in this set.
	 */
	Collection<TemplateSource> getTemplateSources(
			int exporterId,
			PacketErrorHandler packetErrorHandler);
}
