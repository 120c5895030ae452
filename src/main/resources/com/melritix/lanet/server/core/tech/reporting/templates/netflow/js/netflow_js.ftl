<#-- The same table and chart script as the QoS reports. -->
<#include "/qos/js/qos_js.ftl">
