<#import "report-macros.ftl" as r>
<div class="report">
  <h1>${customReportName?html}</h1>
  <h2>${reportName?html}</h2>
  <p>${prettyDate?html}</p>
  <#include body_template>
</div>
