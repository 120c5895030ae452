<#include "ipsla-table-js.ftl">
drawChart("Latency", ${latencyJson});
drawChart("Jitter", ${jitterJson});
drawChart("Loss", ${lossJson});
