<p>Device: ${deviceName?html}<br/>${(chartBy.displayName?html)!""}</p>
<@r.chartImages names=["Latency", "Jitter", "Loss"] prefix=reportCustomName?url("UTF-8") + "-"/>
<@r.printableTable/>
