<@r.tableScript/>
