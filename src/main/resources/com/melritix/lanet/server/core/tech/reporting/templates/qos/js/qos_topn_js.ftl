<#include "qos_js.ftl">
