<@r.tableScript/>
<@r.chartScript/>
