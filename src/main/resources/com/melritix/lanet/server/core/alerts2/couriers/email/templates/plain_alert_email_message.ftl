${title}

Status: ${status}
Severity: ${severity}
Time: ${alertTime}
<#if alertSummary?has_content>

${alertSummary}
</#if>

<#list alertPropertiesMap?keys as name>
${name}: ${alertPropertiesMap[name]!""}
</#list>
<#if footnotes?has_content>

<#list footnotes as footnote>
${footnote}
</#list>
</#if>
