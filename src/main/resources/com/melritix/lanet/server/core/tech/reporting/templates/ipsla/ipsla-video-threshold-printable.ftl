<p>Device: ${deviceName?html}</p>
<@r.chartImages names=["DefaultLatency"]/>
<@r.printableTable/>
