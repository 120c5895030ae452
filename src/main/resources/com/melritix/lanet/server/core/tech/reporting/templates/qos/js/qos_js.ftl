<#-- Fills the report tables from the JSON rows and draws each time series as lines on a canvas. -->
<script>
function laRows(id, rows) {
  var table = document.getElementById(id);
  if (!table) return;
  rows.forEach(function (row) {
    var tr = table.insertRow(-1);
    row.forEach(function (cell) { tr.insertCell(-1).textContent = cell; });
  });
}
function laChart(id, series) {
  var canvas = document.getElementById(id);
  if (!canvas || !series) return;
  var g = canvas.getContext('2d'), names = Object.keys(series), x0 = Infinity, x1 = -Infinity, y1 = 0;
  names.forEach(function (n) {
    (series[n].data || []).forEach(function (p) { x0 = Math.min(x0, p[0]); x1 = Math.max(x1, p[0]); y1 = Math.max(y1, p[1]); });
  });
  if (!(x1 > x0) || !(y1 > 0)) return;
  var legend = document.createElement('p');
  names.forEach(function (n) {
    var color = series[n].color || 'black', span = document.createElement('span');
    g.strokeStyle = color;
    g.beginPath();
    series[n].data.forEach(function (p, i) {
      var x = (p[0] - x0) / (x1 - x0) * canvas.width, y = canvas.height - p[1] / y1 * canvas.height;
      if (i) g.lineTo(x, y); else g.moveTo(x, y);
    });
    g.stroke();
    span.style.color = color;
    span.textContent = (series[n].label || n) + ' ';
    legend.appendChild(span);
  });
  canvas.parentNode.insertBefore(legend, canvas.nextSibling);
}
<#if tableData?? && tableData?is_string>laRows('table1', ${tableData});</#if>
<#if tableData2?? && tableData2?is_string>laRows('table2', ${tableData2});</#if>
<#if timeSeriesData?? && timeSeriesData?is_string>laChart('chart1', ${timeSeriesData});</#if>
<#if timeSeriesData2?? && timeSeriesData2?is_string>laChart('chart2', ${timeSeriesData2});</#if>
</script>
