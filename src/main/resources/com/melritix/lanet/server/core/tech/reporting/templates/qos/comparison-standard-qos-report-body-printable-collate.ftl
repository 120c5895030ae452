<table>
  <tr><th>Compared with</th><td>${deviceName2?html}</td></tr>
  <tr><th>Interface</th><td>${(interfaces2!"")?html}</td></tr>
  <tr><th>Direction</th><td>${(direction2!"")?html}</td></tr>
  <tr><th>Policy</th><td>${(policy2!"")?html}</td></tr>
</table>
<#if hasData>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows as row><tr><#list row as cell><td>${cell}</td></#list></tr></#list>
</table>
<table>
  <tr><#list tableHeaders2 as header><th>${header?html}</th></#list></tr>
  <#list rawRows2 as row><tr><#list row as cell><td>${cell}</td></#list></tr></#list>
</table>
<#else>
<p>No data for this time range.</p>
</#if>
