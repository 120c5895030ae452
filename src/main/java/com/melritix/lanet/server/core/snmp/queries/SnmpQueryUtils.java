/*
 * Small helpers for walking one table column on an SnmpTarget and for extracting a row index from
 * a result OID.
 */
package com.melritix.lanet.server.core.snmp.queries;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.List;

public class SnmpQueryUtils
{
    public static List<SnmpVarBind> getTableColumn(final SnmpTarget target, final Oid oid) throws SnmpException {
        // This overwrites any OID set earlier on the target.
        target.setOid(oid);
        return target.getColumn();
    }

    public static Oid getOidKeyValue(final Oid queryOid, final Oid resultOid) {
        ValidationUtils.checkNull(queryOid);
        ValidationUtils.checkNull(resultOid);
        // For example, <column>.7 yields the key 7.
        return resultOid.removeHead(queryOid);
    }
}
