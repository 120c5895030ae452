<#include "ipsla-table-js.ftl">
<#if chartJson?has_content>drawChart("Operations by threshold", ${chartJson});</#if>
