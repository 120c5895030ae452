/*
 * Gathers object identifiers under the 1.3.6.1.4.1.9.9.166 subtree as enum constants, grouped
 * under comments by table prefix. Each constant's constructor turns its varargs subidentifiers
 * into one Oid when the enum class initializes, and every getOid call returns that same instance.
 * toString delegates to Oid.format, so printing or concatenating a constant gives the formatted
 * identifier, not the constant name. valueOf still matches constant names only, so a dotted
 * identifier string cannot be turned back into a constant that way.
 */
package com.melritix.lanet.commons.mib;

import com.melritix.lanet.commons.core.snmp.Oid;

public enum CiscoClassBasedQosMib implements OidContainer {

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.1
    ///////////////////////////////////////////////////
    cbQosIfType(1,3,6,1,4,1,9,9,166,1,1,1,1,2),
    /**
     * The columns in this group share the prefix 1.3.6.1.4.1.9.9.166.1.1.1.1 and differ only in
     * the last subidentifier (2, 4 and 14 here); cbQosPolicyDirection at the end of the enum is
     * column 3 of the same prefix.
     */
    cbQosIfIndex(1,3,6,1,4,1,9,9,166,1,1,1,1,4),
    cbQosTunDstAddr(1,3,6,1,4,1,9,9,166,1,1,1,1,14),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.5: cbQosObjectsTable
    ///////////////////////////////////////////////////
    cbQosConfigIndex(1,3,6,1,4,1,9,9,166,1,5,1,1,2),
    /**
     * Object table columns 2, 3 and 4 sit under 1.3.6.1.4.1.9.9.166.1.5.1.1, each 14
     * subidentifiers long, so each names a single column rather than the whole table.
     */
    cbQosObjectsType(1,3,6,1,4,1,9,9,166,1,5,1,1,3),
    cbQosParentObjectsIndex(1,3,6,1,4,1,9,9,166,1,5,1,1,4),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.7: cbQosCMCfgTable
    // classmap
    ///////////////////////////////////////////////////
    cbQosCMName(1,3,6,1,4,1,9,9,166,1,7,1,1,1),

    cbQosCMDesc(1,3,6,1,4,1,9,9,166,1,7,1,1,2),
    cbQosCMInfo(1,3,6,1,4,1,9,9,166,1,7,1,1,3),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.8: cbQosMatchStmtCfgTable
    // match stmt
    ///////////////////////////////////////////////////
    cbQosMatchStmtName(1,3,6,1,4,1,9,9,166,1,8,1,1,1),
    cbQosMatchStmntInfo(1,3,6,1,4,1,9,9,166,1,8,1,1,2),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.12: cbQosPoliceCfgTable
    // police stmt
    ///////////////////////////////////////////////////
    cbQosPoliceCfgRate(1,3,6,1,4,1,9,9,166,1,12,1,1,1),
    cbQosPoliceCfgBurstSize(1,3,6,1,4,1,9,9,166,1,12,1,1,2),
    cbQosPoliceCfgExtBurstSize(1,3,6,1,4,1,9,9,166,1,12,1,1,3),
    cbQosPoliceCfgConformAction(1,3,6,1,4,1,9,9,166,1,12,1,1,4),
    cbQosPoliceCfgConformSetValue(1,3,6,1,4,1,9,9,166,1,12,1,1,5),
    cbQosPoliceCfgExceedAction(1,3,6,1,4,1,9,9,166,1,12,1,1,6),
    cbQosPoliceCfgExceedSetValue(1,3,6,1,4,1,9,9,166,1,12,1,1,7),
    cbQosPoliceCfgViolateAction(1,3,6,1,4,1,9,9,166,1,12,1,1,8),
    cbQosPoliceCfgViolateSetValue(1,3,6,1,4,1,9,9,166,1,12,1,1,9),
    cbQosPoliceCfgPir(1,3,6,1,4,1,9,9,166,1,12,1,1,10),
    cbQosPoliceCfgRate64(1,3,6,1,4,1,9,9,166,1,12,1,1,11),
    cbQosPoliceCfgRateType(1,3,6,1,4,1,9,9,166,1,12,1,1,12),
    cbQosPoliceCfgPercentRateValue(1,3,6,1,4,1,9,9,166,1,12,1,1,13),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.9: cbQosQueueingCfgTable
    ///////////////////////////////////////////////////
    cbQosQueueingCfgBandwidth(1,3,6,1,4,1,9,9,166,1,9,1,1,1),
    /**
     * This group comes after the police group although its table number 9 is lower than 12;
     * values() and ordinal() follow declaration order, so code that needs numeric identifier order
     * cannot rely on iterating the enum.
     */
    cbQosQueueingCfgBandwidthUnits(1,3,6,1,4,1,9,9,166,1,9,1,1,2),
    cbQosQueueingCfgFlowEnabled(1,3,6,1,4,1,9,9,166,1,9,1,1,3),
    cbQosQueueingCfgPriorityEnabled(1,3,6,1,4,1,9,9,166,1,9,1,1,4),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.13: cbQosTSCfgTable
    ///////////////////////////////////////////////////
    cbQosTSCfgRate(1,3,6,1,4,1,9,9,166,1,13,1,1,1),

    /**
     * The shaping constants use columns 1, 7 and 8 of the prefix ending 1.13.1.1.
     */
    cbQosTSCfgRateType(1,3,6,1,4,1,9,9,166,1,13,1,1,7),
    cbQosTSCfgPercentRateValue(1,3,6,1,4,1,9,9,166,1,13,1,1,8),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.14: cbQosSetCfgTable
    ///////////////////////////////////////////////////
    cbQosSetCfgFeature(1,3,6,1,4,1,9,9,166,1,14,1,1,1),
    cbQosSetCfgIpDSCPValue(1,3,6,1,4,1,9,9,166,1,14,1,1,2),

    cbQosSetCfgIpPrecedenceValue(1,3,6,1,4,1,9,9,166,1,14,1,1,3),
    cbQosSetCfgQosGroupValue(1,3,6,1,4,1,9,9,166,1,14,1,1,4),
    cbQosSetCfgL2CosValue(1,3,6,1,4,1,9,9,166,1,14,1,1,5),
    cbQosSetCfgMplsExpValue(1,3,6,1,4,1,9,9,166,1,14,1,1,6),

    cbQosSetCfgDiscardClassValue(1,3,6,1,4,1,9,9,166,1,14,1,1,7),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.10: cbQosREDCfgTable
    ///////////////////////////////////////////////////   
    cbQosREDCfgExponWeight(1,3,6,1,4,1,9,9,166,1,10,1,1,1),
    /**
     * RED columns 1 to 4 share the prefix ending 1.10.1.1.
     */
    cbQosREDCfgMeanQsize(1,3,6,1,4,1,9,9,166,1,10,1,1,2),
    cbQosREDCfgDscpPrec(1,3,6,1,4,1,9,9,166,1,10,1,1,3),
    cbQosREDCfgECNEEnabled(1,3,6,1,4,1,9,9,166,1,10,1,1,4),
    
    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.15: cbQosCMStatsTable
    ///////////////////////////////////////////////////    
    cbQosCMStatsTable(1,3,6,1,4,1,9,9,166,1,15,1),
    /**
     * The table constant has 12 subidentifiers and the entry constant 13, so both are prefixes of
     * every column constant below, which has 14; a subtree walk rooted at either returns all
     * columns, while a column constant selects just one.
     */
    cbQosCMStatsEntry(1,3,6,1,4,1,9,9,166,1,15,1,1),
    cbQosCMPrePolicyPkt(1,3,6,1,4,1,9,9,166,1,15,1,1,2),
    cbQosCMPrePolicyPkt64(1,3,6,1,4,1,9,9,166,1,15,1,1,3),
    cbQosCMPrePolicyByte(1,3,6,1,4,1,9,9,166,1,15,1,1,5),
    cbQosCMPrePolicyByte64(1,3,6,1,4,1,9,9,166,1,15,1,1,6),
    cbQosCMPrePolicyBitRate(1,3,6,1,4,1,9,9,166,1,15,1,1,7),
    cbQosCMPostPolicyByte(1,3,6,1,4,1,9,9,166,1,15,1,1,9),
    cbQosCMPostPolicyByte64(1,3,6,1,4,1,9,9,166,1,15,1,1,10),
    cbQosCMPostPolicyBitRate(1,3,6,1,4,1,9,9,166,1,15,1,1,11),
    
    /**
     * Drop counters continue in the same stats entry with columns 13, 14, 16, 17, 18, 20 and 21,
     * so the column numbers are not contiguous.
     */
    cbQosCMDropPkt(1,3,6,1,4,1,9,9,166,1,15,1,1,13),
    cbQosCMDropPkt64(1,3,6,1,4,1,9,9,166,1,15,1,1,14),
    cbQosCMDropByte(1,3,6,1,4,1,9,9,166,1,15,1,1,16),
    cbQosCMDropByte64(1,3,6,1,4,1,9,9,166,1,15,1,1,17),
    cbQosCMDropBitRate(1,3,6,1,4,1,9,9,166,1,15,1,1,18),
    cbQosCMNoBufDropPkt(1,3,6,1,4,1,9,9,166,1,15,1,1,20),
    cbQosCMNoBufDropPkt64(1,3,6,1,4,1,9,9,166,1,15,1,1,21),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.16: cbQosMatchStmtStatsTable
    ///////////////////////////////////////////////////
    cbQosMatchStmtStatsTable(1,3,6,1,4,1,9,9,166,1,16,1),
    /**
     * Same table, entry and column layout as the class-map stats above, rooted at 1.16 instead of
     * 1.15; the first column used here is 3.
     */
    cbQosMatchStmtStatsEntry(1,3,6,1,4,1,9,9,166,1,16,1,1),
    cbQosMatchPrePolicyPkt64(1,3,6,1,4,1,9,9,166,1,16,1,1,3),
    cbQosMatchPrePolicyByte(1,3,6,1,4,1,9,9,166,1,16,1,1,5),
    cbQosMatchPrePolicyByte64(1,3,6,1,4,1,9,9,166,1,16,1,1,6),
    cbQosMatchPrePolicyBitRate(1,3,6,1,4,1,9,9,166,1,16,1,1,7),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.6.1.1
    ///////////////////////////////////////////////////
    cbQosPolicyMapName(1,3,6,1,4,1,9,9,166,1,6,1,1,1),
    /**
     * Policy-map name and description are columns 1 and 2 of the prefix ending 1.6.1.1.
     */
    cbQosPolicyMapDesc(1,3,6,1,4,1,9,9,166,1,6,1,1,2),

    /////////////////////////////////////////////////
    // 1.3.6.1.4.1.9.9.166.1.1.1.1.3
    ///////////////////////////////////////////////////
    cbQosPolicyDirection(1,3,6,1,4,1,9,9,166,1,1,1,1,3)
    ;

    /**
     * Assigned once in the constructor and final; because enum constants are singletons, all
     * callers share this one Oid per constant.
     */
    private final Oid oid;

    private CiscoClassBasedQosMib(Integer... subidentifiers) {
        // Integer varargs means each literal is autoboxed and passed to Oid unchanged; no length
        // or range check happens here.
        oid = new Oid(subidentifiers);
    }

    @Override
    public Oid getOid() {
        return oid;
    }

    @Override
    public String toString() {
        // Returns whatever Oid.format produces, so string output follows the Oid class, not the
        // enum name.
        return oid.format();
    }
}
