<h2>${avcReportType?html}</h2>
<#if hasData>
<h3>Application performance rate</h3><canvas id="apr" width="720" height="200"></canvas>
<h3>Client delay</h3><canvas id="clientDelay" width="720" height="200"></canvas>
<h3>Server delay</h3><canvas id="serverDelay" width="720" height="200"></canvas>
<h3>Sessions</h3><canvas id="numSessions" width="720" height="200"></canvas>
<h3>Total volume</h3><canvas id="totalVolume" width="720" height="200"></canvas>
<h3>Retransmissions</h3><canvas id="numRetrans" width="720" height="200"></canvas>
<table>
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows as row>
  <tr><#list row as cell><td<#if isBlackListed(cell)> class="blacklist" style="color: red"</#if>>${cell?html}</td></#list></tr>
  </#list>
</table>
<#else>
<p>No data for this time range.</p>
</#if>
