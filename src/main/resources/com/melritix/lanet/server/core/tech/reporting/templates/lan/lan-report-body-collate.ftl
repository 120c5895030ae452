<#include "lan-report-body-printable.ftl">
