<@r.printableTable/>
