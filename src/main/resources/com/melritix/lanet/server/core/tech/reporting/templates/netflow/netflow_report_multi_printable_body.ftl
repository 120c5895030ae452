<#list imgFiles as imgFile>
<h2>${((datasetNames[imgFile?index])!"")?html}</h2>
<p><img src="${imgFile?html}" alt="chart"/></p>
<#if showTable?? && rawRows[imgFile?index]??>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows[imgFile?index] as row><tr><#list row as cell><td>${cell}</td></#list></tr></#list>
</table>
</#if>
</#list>
