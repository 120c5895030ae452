/*
 * Builds a per-site DNA-C health table. execute fetches site health scores as of the end date and
 * keeps area-type sites that SitesManager knows and that match the requested site, writing one row
 * per site. DnaCAssuranceMapper then adds health scores and, for the requested time range, site
 * issue counts computed with the calling username. parseResults formats the recordset through the
 * parser built in the constructor, which shows health as a percentage, hides the cross-launch
 * field and sorts by site. The remote services, entity properties and config manager are passed on
 * to the site helper and to the issue mapping.
 */
package com.melritix.lanet.server.rest.status;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.index.IndexDef;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.apicem.ApicEmConfigManager;
import com.melritix.lanet.server.apicem.ApicEmManagerImpl;
import com.melritix.lanet.server.apicem.DnaCAssuranceMapper;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCEntityHealthScore;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCIssue;
import com.melritix.lanet.server.apicem.apicemmodels.DnaCSiteHealth;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.javers.common.collections.Sets;

public class DnaCSiteHealthReport extends AbstractTypedRestReport<Recordset> {

    private static final String SITE_KEY = "Site";
    private static final String NO_UNITS = "";

    private static final String PERCENTAGE_UNITS = "%";

    private static final String HEALTH_SCORE_DISPLAY = "% Healthy Devices";
    private static final String ISSUE_COUNT_DISPLAY = "Issue Count";

    private final ApicEmManagerImpl apicEmManager;

    private final ApicEmConfigManager apicEmConfigManager;


    private final RestReportTableRecordsetParser parser;
    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager sdfConfigManager;
    private final SitesManager sitesManager;

    public DnaCSiteHealthReport(ApicEmManagerImpl apicEmManager, RemoteServerServices remoteServerServices, UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager sdfConfigManager, SitesManager sitesManager, final ApicEmConfigManager apicEmConfigManager) {
        this.apicEmManager = apicEmManager;
        // The health score is labelled "% Healthy Devices" with a % unit, crossLaunch stays
        // hidden, and rows sort ascending by site name.
        this.parser = new RestReportTableRecordsetParser.Builder()
                .addFieldDisplaySchema("healthScore", HEALTH_SCORE_DISPLAY, PERCENTAGE_UNITS)
                .addFieldDisplaySchema("issueCount", ISSUE_COUNT_DISPLAY, NO_UNITS)
                .hideField("crossLaunch")
                .ascending(SITE_KEY)
                .build();
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.sdfConfigManager = sdfConfigManager;
        this.remoteServerServices = remoteServerServices;
        this.sitesManager = sitesManager;
        this.apicEmConfigManager = apicEmConfigManager;
    }

    @Override
    protected void cancel() {

    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return Sets.asSet(
                QueryParameterType.START_DATE,
                QueryParameterType.END_DATE,
                QueryParameterType.SITE,
                QueryParameterType.EXECUTION_TYPE
        );
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Besides the time range, SiteValidator checks the site parameter and
        // ExecutionTypeValidator checks the execution type against getSupportedChartTypes, which
        // lists only AGGREGATION.
        return Arrays.asList(
                new TimeRangeValidator(),
                new SiteValidator(userDefinedEntityProperties, true),
                new ExecutionTypeValidator(getSupportedChartTypes())
        );
    }

    @Override
    protected Recordset execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        String siteName = getValue(QueryParameterType.SITE);

        long validatedStartTime = startDate.getTime();
        long validatedEndTime = endDate.getTime();

        // The username is passed to the per-site device lookup and to the site issue mapping.
        String username = this.getUsername();

        // When DNA-C is disabled, the call fails with IllegalStateException.
        if (apicEmManager.isDnacEnabled()) {
            Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
            // Site health is requested at the end time alone; the start time is used only for the
            // issue query below.
            List<DnaCSiteHealth> siteHealthScores = apicEmManager.getSiteHealthScores(validatedEndTime);
            // If the list is null, the returned recordset has no fields at all, because the Site
            // field and index are added only inside this branch.
            if (siteHealthScores != null) {
                // A site passes only when it is non-null, has type "area", is known to
                // SitesManager by name, and either equals siteName exactly or the request is "All
                // Sites (All Devices)". Example: for a request of "Branch", with area sites
                // "Branch" and "HQ" both known, only "Branch" stays.
                List<DnaCEntityHealthScore> dnaCEntityHealthScores = siteHealthScores.stream()
                        .filter(Objects::nonNull)
                        .filter(siteHealth -> "area".equals(siteHealth.getSiteType()))
                        .filter(siteHealth -> this.sitesManager.hasSiteByName(siteHealth.getSiteName()))
                        .filter(siteHealth -> {
                            if (!"All Sites (All Devices)".equals(siteName)) {
                                return siteName.equals(siteHealth.getSiteName());
                            } else {
                                return true;
                            }
                        })
                        .collect(Collectors.toList());

                recordset.addField(new FieldDef(SITE_KEY, "string"));
                recordset.setPrimaryIndex(IndexDef.createAscendingIndex(
                        "DnaCSiteStatusIndex",
                        Arrays.asList(SITE_KEY), true));
                // The entity key of each kept site becomes one row's Site value, written and
                // committed through the single appender.
                RecordWriter appender = recordset.createAppender();
                Map<String, Set<DeviceSerial>> siteNameToDeviceSerialsMap = new HashMap<>();
                dnaCEntityHealthScores
                        .forEach(dnaCSiteHealth -> {
                            String dnaCSiteName = dnaCSiteHealth.getEntityKey();
                            appender.setFieldValues(dnaCSiteName);
                            appender.commit();
                            Set<DeviceSerial> viewableDevicesForSite = SiteHelperUtils.getViewableDevicesForSite(dnaCSiteName, username,
                                    this.remoteServerServices.getUserAccountManager(),
                                    this.remoteServerServices.getHistoricalDeviceInfoService(),
                                    this.userDefinedEntityProperties,
                                    this.sdfConfigManager);
                            siteNameToDeviceSerialsMap.put(dnaCSiteName, viewableDevicesForSite);
                        });

                // The mapper gets the device serial-to-DNA-C id map and the current configuration.
                // mapHealthScores returns the recordset used from here on.
                DnaCAssuranceMapper dnaCAssuranceMapper = new DnaCAssuranceMapper(apicEmManager.getDeviceSerialToDnaCIdMap(), this.apicEmConfigManager.getConfiguration());
                recordset = dnaCAssuranceMapper.mapHealthScores(SITE_KEY, recordset, dnaCEntityHealthScores);

                // Issues cover the start-to-end range, and a null result leaves the recordset
                // without issue counts. mapSiteIssueCounts receives the services, entity
                // properties, config manager and username to compute the count for each site.
                List<DnaCIssue> issues = apicEmManager.getIssues(validatedStartTime, validatedEndTime, null);
                if (issues != null) {
                    recordset = dnaCAssuranceMapper.mapSiteIssueCounts(SITE_KEY, recordset, issues, this.remoteServerServices, this.userDefinedEntityProperties,
                            this.sdfConfigManager, username);
                }
            }
            return recordset;
        } else {
            throw new IllegalStateException("DNA-C is not enabled");
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        return parser.parse(results);
    }
}
