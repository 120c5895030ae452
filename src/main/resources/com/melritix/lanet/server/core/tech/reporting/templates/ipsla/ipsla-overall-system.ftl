<@r.table/>
