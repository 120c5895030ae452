<#include "qos-topn-report-body-printable.ftl">
