<#assign charts = {"JITTER": ["Latency", "Jitter", "Loss", "MOS"], "VIDEO": ["Latency", "Jitter", "Loss"]}[ipslaType.name()]!["Latency"]>
<p>Test: ${testId?html}<br/>Device: ${deviceName?html}</p>
<@r.chartImages names=charts prefix=reportCustomName?url("UTF-8") + "-"/>
<@r.printableTable/>
