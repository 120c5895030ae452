<#include "qos-report-body-printable.ftl">
