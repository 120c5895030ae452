<#include "ipsla-table-js.ftl">
