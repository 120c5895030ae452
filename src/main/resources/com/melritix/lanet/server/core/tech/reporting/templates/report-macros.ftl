<#-- Pieces shared by the table reports: the paged table of the interactive pages (filled from
     tableData by tableScript), the full table of the printable and collated pages, and
     chartScript, which draws a chart's JSON series on a canvas. -->
<#macro table>
<#if tableHeaders?has_content>
<table id="reportTable" border="1">
  <thead><tr><#list tableHeaders as header><th>${header?html}</th></#list></tr></thead>
  <tbody id="reportTableBody"></tbody>
</table>
<p id="reportTablePager"></p>
</#if>
</#macro>
<#macro printableTable>
<#if rawRows?has_content>
<table border="1">
  <tr><#list tableHeaders as header><th>${header?html}</th></#list></tr>
  <#list rawRows as row>
  <tr><#list row as cell><td>${(cell!"")?html}</td></#list></tr>
  </#list>
</table>
<#else>
<p>No data.</p>
</#if>
</#macro>
<#macro tableScript>
var tableData = ${tableData!"[]"};
var pageRowCount = ${pageRowCount};
var pageCount = Math.min(${pageCount!0}, Math.ceil(tableData.length / pageRowCount));
function showPage(page) {
  var body = document.getElementById("reportTableBody");
  if (!body) return;
  body.innerHTML = "";
  tableData.slice(page * pageRowCount, (page + 1) * pageRowCount).forEach(function (row) {
    var tr = body.insertRow();
    row.forEach(function (cell) { tr.insertCell().textContent = cell == null ? "" : cell; });
  });
  var pager = document.getElementById("reportTablePager");
  pager.innerHTML = "";
  for (var i = 0; pageCount > 1 && i < pageCount; i++) {
    var link = document.createElement("a");
    link.href = "#";
    link.textContent = (i + 1) + " ";
    link.onclick = (function (p) { return function () { showPage(p); return false; }; })(i);
    pager.appendChild(link);
  }
  if (!tableData.length) pager.textContent = "No data.";
}
showPage(0);
</#macro>
<#macro chartScript>
function drawChart(title, series) {
  var names = Object.keys(series), points = [];
  names.forEach(function (name) { points = points.concat(series[name].data || []); });
  if (!points.length) return;
  var xs = points.map(function (p) { return p[0]; }), ys = points.map(function (p) { return p[1]; });
  var x0 = Math.min.apply(null, xs), x1 = Math.max.apply(null, xs), y1 = Math.max.apply(null, ys.concat([0])) || 1;
  var box = document.getElementById("charts"), heading = document.createElement("h3"), canvas = document.createElement("canvas");
  heading.textContent = title;
  canvas.width = 680;
  canvas.height = 220;
  box.appendChild(heading);
  box.appendChild(canvas);
  var g = canvas.getContext("2d");
  g.strokeRect(40, 10, 630, 190);
  g.fillText(y1, 2, 16);
  g.fillText("0", 2, 200);
  names.forEach(function (name, n) {
    var data = series[name].data || [];
    g.strokeStyle = g.fillStyle = series[name].color || "black";
    g.fillText(series[name].label || name, 50 + n * 120, 24);
    g.beginPath();
    data.forEach(function (p, i) {
      var x = 40 + (x1 > x0 ? (p[0] - x0) / (x1 - x0) : 0.5) * 630, y = 200 - p[1] / y1 * 190;
      if (data.length == 1) g.fillRect(x - 10, y, 20, 200 - y);
      i ? g.lineTo(x, y) : g.moveTo(x, y);
    });
    g.stroke();
  });
}
</#macro>
<#macro chartImages names prefix="">
<#if hasData><#list names as name><p><img src="${prefix}${name}.png" alt="${name}"/></p></#list></#if>
</#macro>
<#macro criteria>
<#if options?has_content>
<table>
  <#list options?keys as name><tr><th align="left">${name?html}</th><td>${(options[name]!"")?html}</td></tr></#list>
</table>
</#if>
</#macro>
