LiveNX Alert Message ${messageId}
${alerts?size} alerts
<#list alerts as alert>

${alert.name}
Time: ${alert.date?datetime}
Severity: ${alert.syslogSeverity}
<#list alert.fields as field>
${field.name}: ${alert.getFieldValueAsString(field?index)}
</#list>
</#list>
