<p>Device: ${deviceName?html}<br/>${(chartBy.displayName?html)!""}</p>
<@r.chartImages names=["Latency", "Jitter", "Loss"]/>
<@r.printableTable/>
