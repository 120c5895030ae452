<#include "netflow_js.ftl">
<script>
<#list timeSeriesData as series><#if series??>laChart('chart${series?index}', ${series});</#if>
</#list>
</script>
