<#if hasData>
<p>${beanCount} flows were exported to <a href="${reportName?url}.csv">${reportName?html}.csv</a>.</p>
<#else>
<p>No flows were exported.</p>
</#if>
