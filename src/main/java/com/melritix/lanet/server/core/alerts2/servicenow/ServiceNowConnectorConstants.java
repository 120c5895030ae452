/*
 * Holds the URL scheme, REST paths, query parameter names, record field names and encoded-query
 * operators used against a ServiceNow instance. Paths are composed from BASE_API_PATH, so
 * TABLE_API_PATH is "/api/now/table" and INCIDENT_TABLE_PATH is "/api/now/table/incident".
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

public class ServiceNowConnectorConstants {

    public static final String HTTPS_SCHEME = "https";
    public static final String BASE_API_PATH = "/api/now";
    public static final String TABLE_API_PATH = BASE_API_PATH + "/table";

    /**
     * These paths address ServiceNow metadata tables: table definitions, column dictionary entries
     * and choice list values.
     */
    public static final String SYS_DB_OBJECT_PATH = TABLE_API_PATH + "/sys_db_object";
    public static final String SYS_DICTIONARY_PATH = TABLE_API_PATH + "/sys_dictionary";
    public static final String SYS_CHOICE_PATH = TABLE_API_PATH + "/sys_choice";

    public static final String INCIDENT_TABLE_NAME = "incident";
    public static final String INCIDENT_TABLE_PATH = TABLE_API_PATH + "/" + INCIDENT_TABLE_NAME;
    public static final String SYS_USER_TABLE_NAME = "sys_user";
    public static final String SYS_USER_TABLE_PATH = TABLE_API_PATH + "/" + SYS_USER_TABLE_NAME;

    /**
     * sysparm_fields limits which fields a table query returns. sysparm_query carries an encoded
     * query built with the operators at the end of this class.
     */
    public static final String SN_PARM_FIELDS_KEY = "sysparm_fields";
    public static final String SN_QUERY_KEY = "sysparm_query";

    public static final String NAME_PROPERTY_KEY = "name";
    public static final String USER_NAME_PROPERTY_KEY = "user_name";
    public static final String SYS_ID_PROPERTY_KEY = "sys_id";
    public static final String SUPER_CLASS_PROPERTY_KEY = "super_class";
    public static final String VALUE_PROPERTY_KEY = "value";
    public static final String REFERENCE_PROPERTY_KEY = "reference";
    public static final String COLUMN_LABEL_PROPERTY_KEY = "column_label";
    public static final String DEFAULT_VALUE_PROPERTY_KEY = "default_value";
    public static final String ELEMENT_PROPERTY_KEY = "element";
    public static final String USE_DEPENDENT_FIELD_PROPERTY_KEY = "use_dependent_field";
    public static final String DEPENDENT_ON_FIELD_PROPERTY_KEY = "dependent_on_field";
    public static final String DEPENDENT_VALUE_PROPERTY_KEY = "dependent_value";
    public static final String MANDATORY_PROPERTY_KEY = "mandatory";
    public static final String LABEL_PROPERTY_KEY = "label";

    /**
     * Several of these names also appear as literals in the converter's HARD_CODED_FIELDS set, so
     * renaming one here does not change that set.
     */
    public static final String SEVERITY_PROPERTY_KEY = "severity";
    public static final String CORRELATION_DISPLAY_PROPERTY_KEY = "correlation_display";
    public static final String STATE_PROPERTY_KEY = "state";
    public static final String CORRELATION_ID_PROPERTY_KEY = "correlation_id";
    public static final String DESCRIPTION_PROPERTY_KEY = "description";
    public static final String SHORT_DESCRIPTION_PROPERTY_KEY = "short_description";
    public static final String INTERNAL_TYPE_PROPERTY_KEY = "internal_type";

    public static final String CLOSE_CODE_KEY = "close_code";
    public static final String CLOSE_NOTES_KEY = "close_notes";
    public static final String CALLER_ID_KEY = "caller_id";
    public static final String INCIDENT_STATE_KEY = "incident_state";

    public static final String NUMBER_PROPERTY_KEY = "number";

    /**
     * In ServiceNow, the u_ prefix marks fields added to a table rather than built-in ones.
     */
    public static final String U_NAME_PROPERTY_KEY = "u_name";
    public static final String U_NUMBER_PROPERTY_KEY = "u_number";

    /**
     * Encoded query terms are joined from these constants. For example, NAME_PROPERTY_KEY +
     * EQUALS_OPERATOR + "incident" + OR_OPERATOR + NAME_PROPERTY_KEY + EQUALS_OPERATOR + "task"
     * gives "name=incident^ORname=task".
     */
    public static final String OR_OPERATOR = "^OR";
    public static final String EQUALS_OPERATOR = "=";
}
