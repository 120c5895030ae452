/*
 * Converts reporting runtime models to and from the JAXB storage resources written to disk, with
 * one static convert overload per direction chosen by argument type. A report becomes a resource
 * holding its id, category string, parameter list, name and description, and is rebuilt by parsing
 * the category back into a ReportId and the parameter list back into a map. Sharing configs are
 * dispatched on their SharingType in both directions, and time zone configs round-trip through
 * their zone id string. Of these, only the overloads that parse stored strings declare
 * ConversionException.
 */
package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.reporting.rest.ReportConfig;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.core.reporting.rest.TimeZoneConfig;
import com.melritix.lanet.server.rest.reports.ActiveDirectoryConfig;
import com.melritix.lanet.server.rest.reports.EmailConfig;
import com.melritix.lanet.server.rest.reports.ReportCategoryStringer;
import com.melritix.lanet.server.rest.reports.SharingConfig;
import com.melritix.lanet.server.rest.reports.SharingType;
import com.melritix.lanet.server.rest.reports.SharingTypeStringer;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;

/**
 * Functions to convert between ReportStorageResources and runtime models.
 *
 * These functions should be used to manipulate data before being sent to and from the disk.
 *
 */
public class ReportStorageConverter {

    // report conversions

    public static ReportConfigStorageResource convert(ReportConfig report) {
        ValidationUtils.checkNull(report);
        // The category is stored as its string value so the reading overload can parse it back
        // with ReportCategoryStringer.
        return new ReportConfigStorageResource(report.getReportId().getId(), report.getReportId().getReportCategory().getStringValue(), convert(report.getReportParams()), report.getReportName(), report.getReportDescription());
    }

    public static ReportId convert(String id, String category) throws ConversionException {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(category);
        ReportCategoryStringer stringer = new ReportCategoryStringer();
        // ReportId takes the category first and the id second, the reverse of this method's
        // parameters; a category string the stringer cannot parse surfaces as the declared
        // ConversionException.
        return new ReportId(stringer.fromString(category), id);
    }

    public static List<ReportConfig> convert(ReportConfigsStorageResource reports) throws ConversionException {
        ValidationUtils.checkNull(reports);

        List<ReportConfig> result = new ArrayList<>();
        // Output order follows the stored list, and the first entry that fails to convert aborts
        // the whole list by propagating its exception.
        for (ReportConfigStorageResource resource : reports.getReport()) {
            result.add(convert(resource));
        }
        return result;
    }

    public static ReportConfig convert(ReportConfigStorageResource report) throws ConversionException {
        ValidationUtils.checkNull(report);
        return new ReportConfig(convert(report.getId(), report.getCategory()), convert(report.getParameter()), report.getReportName(), report.getReportDescription());
    }

    // parameter conversions

    public static List<ParameterStorageResource> convert(Map<String, Object> parameters) {
        ValidationUtils.checkNull(parameters);

        List<ParameterStorageResource> parameterResources = new ArrayList<>();
        // Each entry becomes one key/value resource with the value object passed through
        // unchanged; list order follows the map's iteration order.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            ParameterStorageResource parameter = new ParameterStorageResource(entry.getKey(), entry.getValue());
            parameterResources.add(parameter);
        }
        return parameterResources;
    }

    public static Map<String, Object> convert(List<ParameterStorageResource> parameters) {
        ValidationUtils.checkNull(parameters);
        Map<String, Object> parameterMap = new HashMap<>();
        for (ParameterStorageResource resource : parameters) {
            // Later entries overwrite earlier ones with the same key, so a stored list holding
            // "limit"=5 and then "limit"=10 yields a map with only "limit"=10.
            parameterMap.put(resource.getKey(), resource.getValue());
        }
        return parameterMap;
    }

    /**
     * sharingConfig conversion.
     */
    public static List<SharingConfig> convert(SharingConfigsStorageResource sharingConfigs) throws ConversionException, AddressException {
        ValidationUtils.checkNull(sharingConfigs);

        List<SharingConfig> result = new ArrayList<>();
        // Entries keep their stored order; an unparseable type or rejected value in any entry
        // stops the conversion and propagates to the caller.
        for (SharingConfigStorageResource resource : sharingConfigs.getSharingConfig()) {
            result.add(convert(resource));
        }
        return result;
    }

    public static SharingConfigStorageResource convert(SharingConfig sharingConfig) {
        ValidationUtils.checkNull(sharingConfig);
        SharingConfigStorageResource result;
        SharingType type = sharingConfig.getType();
        // Both supported kinds share one storage shape, the type string plus a single value field,
        // which holds the address for EMAIL and the entity name for ACTIVE_DIRECTORY.
        switch (type) {
            case EMAIL:
                EmailConfig config = (EmailConfig) sharingConfig;
                result = new SharingConfigStorageResource(config.getType().getStringValue(), config.getAddress(), config.getAttachPdf(), config.getPdfLimit(), config.getAttachCsv());
                break;
            case ACTIVE_DIRECTORY:
                ActiveDirectoryConfig user = (ActiveDirectoryConfig) sharingConfig;
                result = new SharingConfigStorageResource(user.getType().getStringValue(), user.getEntityName(), sharingConfig.getAttachPdf(), sharingConfig.getPdfLimit(), sharingConfig.getAttachCsv());
                break;
            default:
                // Any SharingType other than the two handled above has no storage form here and is
                // rejected.
                throw new IllegalArgumentException("unhandled sharing type: " + type.getStringValue());
        }
        return result;
    }

    public static SharingConfig convert(SharingConfigStorageResource sharingConfig) throws ConversionException, AddressException {
        ValidationUtils.checkNull(sharingConfig);
        SharingConfig result;

        SharingTypeStringer stringer = new SharingTypeStringer();
        // The stored type string selects which concrete SharingConfig is built; the same value
        // field is then read as an address or as an entity name.
        SharingType type = stringer.fromString(sharingConfig.getType());

        switch (type) {
            case EMAIL:
                result = new EmailConfig(sharingConfig.getValue(), sharingConfig.getAttachPdf(), sharingConfig.getPdfLimit(), sharingConfig.getAttachCsv());
                break;
            case ACTIVE_DIRECTORY:
                // attachPdf and attachCsv come from resource getters that report false when the
                // flag is absent, while pdfLimit may still be null.
                result = new ActiveDirectoryConfig(sharingConfig.getValue(), sharingConfig.getAttachPdf(), sharingConfig.getPdfLimit(), sharingConfig.getAttachCsv());
                break;
            default:
                throw new IllegalArgumentException("unhandled sharing type: " + type.getStringValue());
        }
        return result;
    }

    /**
     * TimeZone conversion.
     */
    public static TimeZoneConfigStorageResource convert(TimeZoneConfig timeZoneConfig) {
        ValidationUtils.checkNull(timeZoneConfig);
        // The zone is stored in its ZoneId string form, for example "Europe/Paris", which
        // ZoneId.of accepts when reading back.
        return new TimeZoneConfigStorageResource(timeZoneConfig.getId().toString(), Boolean.valueOf(timeZoneConfig.isEnableDst()));
    }

    public static TimeZoneConfig convert(TimeZoneConfigStorageResource timeZoneConfig) {
        ValidationUtils.checkNull(timeZoneConfig);
        // ZoneId.of throws DateTimeException for a malformed or unknown stored id, and that
        // exception is not caught here.
        return new TimeZoneConfig(ZoneId.of(timeZoneConfig.getZoneId()), timeZoneConfig.getEnableDst());
    }
}
