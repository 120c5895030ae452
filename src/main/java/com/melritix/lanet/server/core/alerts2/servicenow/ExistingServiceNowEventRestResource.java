/*
 * Adds a sys_id field, with its getter and setter, to the inherited ServiceNow event resource
 * fields.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

public class ExistingServiceNowEventRestResource extends ServiceNowEventRestResource {

    private String sys_id;

    public String getSys_id() {
        return sys_id;
    }

    public void setSys_id(String sys_id) {
        this.sys_id = sys_id;
    }
}
