/*
 * Precomputes a lookup from interface to service-provider tag out of a UserDefinedEntityProperties
 * instance, so that each later query is a single map get. The constructor does all the work
 * through InterfaceHelperUtils and freezes the result; the map is not changed afterwards.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class IndexedInterfaceToServiceProviderResolver {
	private final ImmutableMap<InterfaceEntityId, EntityTag> interfaceToServiceProvider;
		
	public IndexedInterfaceToServiceProviderResolver( final UserDefinedEntityProperties userDefinedEntityProperties ) {
		ValidationUtils.checkNull( userDefinedEntityProperties );
		
		final Set<String> allServiceProviders = InterfaceHelperUtils.getAllServiceProviders( userDefinedEntityProperties );
		final ImmutableMapBuilder<InterfaceEntityId, EntityTag> immutableMapBuilder = new ImmutableMapBuilder<>();
		// For each provider name the helper is asked for that provider's interfaces alone, and
		// each interface found maps to a SERVICE_PROVIDER tag with that name. For example,
		// provider "P1" with interfaces A and B adds A→P1 and B→P1. Because the interfaces come
		// from a Set, Collectors.toMap never meets a duplicate key within one provider.
		for ( final String serviceProvider : allServiceProviders ) {
			final Set<InterfaceEntityId> interfacesForServiceProvider = 
					InterfaceHelperUtils.getInterfacesForServiceProvider( Collections.singleton( serviceProvider ), userDefinedEntityProperties );
			
			immutableMapBuilder.putAll( interfacesForServiceProvider
				      .stream()
				      .collect( Collectors.toMap( Function.identity(), t -> EntityTag.newServiceProviderInstance( serviceProvider ) ) ) );
		}
		interfaceToServiceProvider = immutableMapBuilder.freeze();
	}
	
	/**
	 * Answers only from the map built at construction, so an interface that no provider listed
	 * then has no entry.
	 */
	public EntityTag getServiceProvider( final InterfaceEntityId interfaceEntityId ) {
		ValidationUtils.checkNull( interfaceEntityId );
		return interfaceToServiceProvider.get( interfaceEntityId );
	}
}
