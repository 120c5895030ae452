<#include "qos-cpu-mem-report-body-printable.ftl">
