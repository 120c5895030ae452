<#include "qos-destination-report-body-printable.ftl">
