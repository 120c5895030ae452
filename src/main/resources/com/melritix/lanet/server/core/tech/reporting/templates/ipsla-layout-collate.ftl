<#import "report-macros.ftl" as r>
<div class="report">
  <h1>${reportCustomName?html}</h1>
  <h2>${reportName?html}</h2>
  <p>${timePeriod?html}: ${prettyDate?html}</p>
  <#include body_template>
</div>
