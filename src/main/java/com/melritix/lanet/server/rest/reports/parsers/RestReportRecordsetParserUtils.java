/*
 * Describes recordset fields as InfoElementResources, keyed by field name, for the report parsers.
 * Each field's position in the collection becomes its index, and that index seeds its internal id.
 * When a display schema is registered under the field's name, it supplies the display name, the
 * units and an optional type override. Otherwise the display name comes from splitting the field
 * name at camel case and the units are empty.
 */
package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InternalInfoElementId;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RestReportRecordsetParserUtils {
	private RestReportRecordsetParserUtils() {}

	static Map<String, InfoElementResource> createAllInfoElementMap(
			Collection<FieldDef> fields,
			Map<String,RecordsetFieldDisplaySchema<?>> recordsetFieldNameToDisplaySchema) {
		ValidationUtils.checkNull(fields);
		ValidationUtils.checkNull(recordsetFieldNameToDisplaySchema);

		Map<String, InfoElementResource> fieldNameToInfoElementResource = new HashMap<>();
		// The index follows iteration order, so in the merged time-series-then-summary list the
		// summary fields get the later indices. If a name appears twice, the later field replaces
		// the earlier entry, but the index still advances.
		int fieldIndex = 0;
		for (FieldDef fieldDef : fields) {
			RecordsetFieldDisplaySchema<?> fieldDisplaySchema =
					recordsetFieldNameToDisplaySchema.get(fieldDef.getFieldName());
			InfoElementResource dynamicInfoElementResource = fieldDisplaySchema != null ?
					createDynamicInfoElementResource(fieldIndex, fieldDef, fieldDisplaySchema) :
					createDynamicInfoElementResource(fieldIndex, fieldDef);
			fieldNameToInfoElementResource.put(fieldDef.getFieldName(), dynamicInfoElementResource);
			fieldIndex++;
		}
		return fieldNameToInfoElementResource;
	}

	private static InfoElementResource createDynamicInfoElementResource(
			int fieldIndex,
			FieldDef field,
			RecordsetFieldDisplaySchema<?> fieldDisplaySchema) {
		ValidationUtils.checkNull(field);
		ValidationUtils.checkNull(fieldDisplaySchema);

		InternalInfoElementId dynamicInfoElementId = InternalInfoElementId.createNew(fieldIndex);
		return new InfoElementResource(
				InternalInfoElementId.createNew(fieldIndex), String.valueOf(fieldIndex), "",
				String.valueOf(dynamicInfoElementId.getFieldId()), field.getFieldName(),
				fieldDisplaySchema.getOverridingType() != null ?
						fieldDisplaySchema.getOverridingType() : field.getDataType(), "",
				fieldDisplaySchema.getDisplayName(), fieldDisplaySchema.getUnits());
	}

	public static InfoElementResource createDynamicInfoElementResource(int fieldIndex, FieldDef field) {
		ValidationUtils.checkNull(field);

		InternalInfoElementId dynamicInfoElementId = InternalInfoElementId.createNew(fieldIndex);
		return new InfoElementResource(
				InternalInfoElementId.createNew(fieldIndex), String.valueOf(fieldIndex), "",
				String.valueOf(dynamicInfoElementId.getFieldId()), field.getFieldName(),
				field.getDataType(), "",
				createDefaultFieldDisplayName(field.getFieldName()),
				"");
	}

	static String createDefaultFieldDisplayName(String fieldName) {
		ValidationUtils.checkNull(fieldName);
		// Example: "bytesInTotal" splits into bytes, In and Total, giving "bytes In Total".
		return String.join(" ", StringUtils.splitByCharacterTypeCamelCase(fieldName));
	}
}
