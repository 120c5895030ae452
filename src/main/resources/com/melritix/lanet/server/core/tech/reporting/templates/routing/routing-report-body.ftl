<#if deviceName?has_content><p>Device: ${deviceName?html} (${ipAddress?html})</p></#if>
<#if sortByDisplayName?has_content><p>Sorted by ${sortByDisplayName?html}</p></#if>
<@r.table/>
