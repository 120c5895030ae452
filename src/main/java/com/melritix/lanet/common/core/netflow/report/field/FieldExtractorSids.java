/*
 * Holds the Sid constants that name the services a field extractor may look up in a ServiceMap,
 * one per service type. Ten are keyed by their class alone. The two whose declared types carry
 * type arguments also pass a name string.
 */
package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.service.Sid;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.interfaces.DeviceToInterfaceInfoMap;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoLookup;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.wan.WanInterfaceResolver;
import com.melritix.lanet.commons.core.wan.WanService;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr.Pfrv3FieldsToLaSemanticsMapper;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;

public final class FieldExtractorSids {

    /**
     * Private and empty, so the class is never instantiated and only its static constants are
     * used.
     */
    private FieldExtractorSids() {}

    public static final Sid<CountryLookup>
        COUNTRY_LOOKUP_SID = Sid.of(CountryLookup.class);

    public static final Sid<UserDefinedEntityProperties>
        USER_DEFINED_ENTITY_PROPERTIES_SID = Sid.of(UserDefinedEntityProperties.class);

    public static final Sid<CustomApplicationResolver>
        CUSTOM_APPLICATION_RESOLVER_SID = Sid.of(CustomApplicationResolver.class);

    public static final Sid<SiteResolver>
        SITE_RESOLVER_SID = Sid.of(SiteResolver.class);

    public static final Sid<Pfrv3FieldsToLaSemanticsMapper>
        PFRV3_FIELDS_TO_LA_SEMANTICS_MAPPER_SID = Sid.of(Pfrv3FieldsToLaSemanticsMapper.class);

    public static final Sid<InterfaceInfoLookup>
        INTERFACE_INFO_LOOKUP_SID = Sid.of(InterfaceInfoLookup.class);

    public static final Sid<DeviceToInterfaceInfoMap>
        DEVICE_TO_INTERFACE_INFO_MAP_SID = Sid.of(DeviceToInterfaceInfoMap.class);

    public static final Sid<WanService>
        WAN_SERVICE_SID = Sid.of(WanService.class);

    public static final Sid<WanInterfaceResolver>
        WAN_INTERFACE_RESOLVER_SID = Sid.of(WanInterfaceResolver.class);

    public static final Sid<CapacityService>
        CAPACITY_SERVICE_SID = Sid.of(CapacityService.class);

    /**
     * Sid.of receives the raw KeyValueProperties class, which cannot express the
     * ApplicationGroupKey and ApplicationGroupDefinition type arguments, so the name string goes
     * with it.
     */
    public static final Sid<KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition>>
        APP_GROUP_SERVICE_SID = Sid.of(KeyValueProperties.class, "AppGroupService");

    /**
     * Likewise, the raw ImmutableMap class says nothing of the Byte keys and String values, so a
     * name is given here too.
     */
    public static final Sid<ImmutableMap<Byte, String>>
        DSCP_TO_APP_GROUP_NAME_SID = Sid.of(ImmutableMap.class, "DscpToAppGroupName");
}
