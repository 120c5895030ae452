<@r.criteria/>
<@r.table/>
<script>
<@r.tableScript/>
</script>
