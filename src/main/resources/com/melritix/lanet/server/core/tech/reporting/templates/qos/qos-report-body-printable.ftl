<#-- The collated report passes the chart image names; the printable report has top.png and bottom.png beside it. -->
<#if hasData>
<p><img src=${chartTopPng!'"top.png"'} alt="chart"/></p>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows as row><tr><#list row as cell><td>${cell}</td></#list></tr></#list>
</table>
<#if hasBottomChart>
<p><img src=${chartBottomPng!'"bottom.png"'} alt="chart"/></p>
<table>
  <tr><#list tableHeaders2 as header><th>${header?html}</th></#list></tr>
  <#list rawRows2 as row><tr><#list row as cell><td>${cell}</td></#list></tr></#list>
</table>
</#if>
<#else>
<p>No data for this time range.</p>
</#if>
