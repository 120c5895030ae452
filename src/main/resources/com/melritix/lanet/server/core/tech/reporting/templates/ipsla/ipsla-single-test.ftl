<p>Test: ${testId?html}<br/>Device: ${deviceName?html}</p>
<div id="charts"></div>
<@r.table/>
