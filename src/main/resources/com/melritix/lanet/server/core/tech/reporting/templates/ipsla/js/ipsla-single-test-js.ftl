<#include "ipsla-table-js.ftl">
<#list {"chartJson": "Latency", "latencyJson": "Latency", "latencySDJson": "Latency (Src -> Dst)", "latencyDSJson": "Latency (Dst -> Src)",
    "jitterJson": "Jitter", "jitterSDJson": "Jitter (Src -> Dst)", "jitterDSJson": "Jitter (Dst -> Src)",
    "lossJson": "Loss", "lossSDJson": "Loss (Src -> Dst)", "lossDSJson": "Loss (Dst -> Src)", "mosJson": "MOS"} as key, title>
<#if .vars[key]?has_content>drawChart("${title}", ${.vars[key]});</#if>
</#list>
