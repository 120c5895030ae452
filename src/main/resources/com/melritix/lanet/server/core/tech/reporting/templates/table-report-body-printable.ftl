<@r.criteria/>
<@r.printableTable/>
