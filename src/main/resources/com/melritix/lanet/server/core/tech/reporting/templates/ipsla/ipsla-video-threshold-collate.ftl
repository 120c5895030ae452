<p>Device: ${deviceName?html}</p>
<@r.chartImages names=["DefaultLatency"] prefix=reportCustomName?url("UTF-8") + "-"/>
<@r.printableTable/>
