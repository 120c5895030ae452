<p>Device: ${deviceName?html}</p>
<div id="charts"></div>
<@r.table/>
