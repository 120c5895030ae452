<p>Device: ${deviceName?html}<br/>${(chartBy.displayName?html)!""}</p>
<div id="charts"></div>
<@r.table/>
