<#include "netflow_js.ftl">
<script>
<#list {"apr": aprData!"", "clientDelay": clientDelayData!"", "serverDelay": serverDelayData!"", "numSessions": numSessionsData!"", "totalVolume": totalVolumeData!"", "numRetrans": numRetransData!""} as id, points>
<#if points?has_content>laChart('${id}', {'${id}': {data: ${points}}});</#if>
</#list>
</script>
