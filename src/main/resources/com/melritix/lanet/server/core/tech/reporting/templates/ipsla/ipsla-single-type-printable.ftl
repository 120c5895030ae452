<p>Device: ${deviceName?html}<br/>Type: ${ipslaType.displayName?html}</p>
<@r.printableTable/>
