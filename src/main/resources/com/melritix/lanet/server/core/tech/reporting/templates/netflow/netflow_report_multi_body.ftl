<#list datasetNames as datasetName>
<h2>${datasetName?html}</h2>
<canvas id="chart${datasetName?index}" width="720" height="320"></canvas>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows[datasetName?index] as row><tr><#list row as cell><td>${cell}</td></#list></tr></#list>
</table>
</#list>
