/*
 * Keeps the rows of one legend table's model in step with NetFlow data for a single interface,
 * filter direction and aggregation type, reacting to both model and view events. Data events are
 * dropped unless interface, direction and aggregation type (derived from the table's chart type)
 * all match the table. Each accepted event updates the model, then fires a data change and
 * repaints the table. The table's selected top-N keys are kept as rows through every refresh. A
 * per-key map of last update times, plus a flag that limits filling events to one value update,
 * decide which rows are refreshed or removed.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceCacheEvent;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceInitialCachedValue;
import com.melritix.lanet.client.ui.netflow.event.NFInterfaceChartEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class subscribes to NFInterfaceEvent-s, creates rows in its underlying NFInterfaceLegendTable for key-s which are new and removes the ones which are expired or missing.
 * <p>
 * If it undergoes a cache event then all the rows are removed and the rows of the latest cached value are inserted. It is interested in interface name, filter direction and AggregateType of the table.
 * If the chart type changes it resets the table headers.
 */
public class NFInterfaceLegendSubscriber implements ModelSubscriber, ViewSubscriber
{
  private final NFInterfaceLegendTable table;
  private final NFLegendTableModel model;
  /**
   * Maps each legend key to the end time of the task return that last updated it.
   * removeExpiredLegends compares expired entries against it.
   */
  private final Map<String, Long> idToTimeMap = new HashMap<String,Long>();
  /**
   * True until the first filling event after a reset applies its values. Realtime, cache,
   * clear-display and chart-switch events set it back to true.
   */
  private boolean shouldUpdateFirstFilledLegend = true;


  public NFInterfaceLegendSubscriber(final NFInterfaceLegendTable table){
    this.table = table;
    this.model = table.getModel();
  }

  @Override
  public void update(final ModelEvent event)
  {
    if(event instanceof NFInterfaceEvent){
      final NFInterfaceEvent interfaceEvent = (NFInterfaceEvent) event;
      final String name = interfaceEvent.getInterfaceName();
      final NFFlowInterface direction = interfaceEvent.getFilterDirection();
      final AggregatorBitRateAggregationType aggregateType = interfaceEvent.getAggregateType();
      if(!shouldAcceptDataEvent(name, direction, aggregateType)){
        return;
      }
      // Expired data is removed first, then selected top-N keys are ensured as rows before any
      // values are applied.
      removeExpiredLegends(interfaceEvent.getExpiredData());
      List<NFInterfaceBean> beans = interfaceEvent.getBeans();
      addSelectedTopNLegends();
      if(interfaceEvent.isFilling()){
        // While filling, only the first event's values are applied. Later filling events only
        // prune expired rows and re-add top-N keys.
        if(shouldUpdateFirstFilledLegend){
          updateLegendValues(interfaceEvent.getTaskReturn(), beans);
          shouldUpdateFirstFilledLegend = false;
        }
      }else{
        //Realtime
        cleanLegends(beans);
        // cleanLegends drops every row missing from this event's beans, which can include selected
        // top-N keys, so they are added again before the values are applied.
        addSelectedTopNLegends();
        updateLegendValues(interfaceEvent.getTaskReturn(), beans);
        // The selection is read by key and reapplied after the rebuild, because rows may have
        // moved. If the key is no longer found, the selection is cleared.
        selectRowById(getSelectedTopN());
        shouldUpdateFirstFilledLegend = true;
      }
      model.fireTableDataChanged();
      table.repaint();
    }else if(event.getClass() == NFInterfaceCacheEvent.class){
      final NFInterfaceCacheEvent cacheEvent = (NFInterfaceCacheEvent) event;
      final String name = cacheEvent.getInterfaceName();
      final NFFlowInterface direction = cacheEvent.getFilterDirection();
      final AggregatorBitRateAggregationType aggregateType = cacheEvent.getAggregateType();
      if(!shouldAcceptDataEvent(name, direction, aggregateType)){
        return;
      }
      final List<NFInterfaceInitialCachedValue> cachedValues = cacheEvent.getCachedValues();
      // A cache event rebuilds from scratch: all rows go, top-N keys come back, and only the
      // newest cached value is applied.
      model.clear();
      addSelectedTopNLegends();
      //the last one is the latest cached value
      if(cachedValues != null && cachedValues.size() != 0){
        NFInterfaceInitialCachedValue lastCachedValue = cachedValues.get(cachedValues.size() - 1);
        updateLegendValues(lastCachedValue.getTaskReturn(), lastCachedValue.getBeans());
      }
      model.fireTableDataChanged();
      table.repaint();
      shouldUpdateFirstFilledLegend = true;
    }
  }

  @Override
  public void update(final ViewEvent event)
  {
    if(event instanceof NFViewEventable){
      final NFViewEventable netflowEvent = (NFViewEventable) event;
      switch(netflowEvent.getType()){

      case INTERFACE_CLEAR_DISPLAY:
        model.clear();
        model.fireTableDataChanged();
        table.repaint();
        shouldUpdateFirstFilledLegend = true;
        break;
      // A chart switch empties the model, gives the table the new chart type and rebuilds its
      // headers before notifying. The new chart type also changes which aggregation type
      // shouldAcceptDataEvent expects.
      case INTERFACE_SWITCH_CHART_TYPE:
        model.clear();
        final NFInterfaceChartEvent chartEvent = (NFInterfaceChartEvent) event;
        table.setChartType(chartEvent.getChartType());
        model.initHeaders();
        table.fireChartTypeChange();
        model.fireTableDataChanged();
        table.repaint();
        shouldUpdateFirstFilledLegend = true;
      default:
        break;
      }
    }
  }

  private void addSelectedTopNLegends(){
    final List<String> selectedIds = table.getTopNKeys();
    for(String topNKey : selectedIds){
      if(!model.hasLegend(topNKey)){
        model.addLegend(topNKey);
      }
    }
  }

  /**
   * Adds a row for any key not yet shown, copies the bean's values into it and records the task's
   * end time for that key.
   */
  private void updateLegendValues(NFInterfaceTaskReturn taskReturn, List<NFInterfaceBean> beans){
    for(final NFInterfaceBean bean : beans){
      String id = bean.getKey();
      if(!model.hasLegend(id)){
        model.addLegend(id);
      }
      model.updateLegend(id, bean);
      idToTimeMap.put(id, taskReturn.getEndTime());
    }
  }

  /**
   * A row is removed only if its last update came from the expired task. For example, key a
   * updated at end time 2000 survives an expired entry ending at 1000 but is removed by one ending
   * at 2000. Keys never recorded are skipped.
   */
  private void removeExpiredLegends(Map<NFInterfaceTaskReturn, List<NFInterfaceBean>> map){
    for(Map.Entry<NFInterfaceTaskReturn, List<NFInterfaceBean>> entry : map.entrySet()){
      for(NFInterfaceBean expiredBean:entry.getValue()){
        String id = expiredBean.getKey();
        if(idToTimeMap.containsKey(id)){
          long time = idToTimeMap.get(id);
          if(time == entry.getKey().getEndTime()){
            model.removeLegend(id);
          }
        }
      }
    }
  }

  /**
   * Searches the sorted view's aggregate key column for the key and returns its view row index, or
   * -1 when no row holds it.
   */
  private int getSelectedRowIndex(final String id){
    final SortableTableModel sortedModel = table.getSortedModel();

    for(int i=0;i<model.getRowCount();i++){
      Object actualId = sortedModel.getValueAt(i, NFInterfaceColumns.AGGREGATE_KEY.getIndex());
      if(id.equals(actualId)){
        return i;
      }
    }
    return -1;
  }

  /**
   * Converts the selected view row to the model row before reading the key, since the table may be
   * sorted. With no selection it returns an empty id.
   */
  private String getSelectedTopN(){
    int rowIndex = table.getSelectedRow();
    if(rowIndex>=0){
      rowIndex = table.getTable().getActualRowAt(rowIndex);
      return "" + model.getValueAt(rowIndex, NFInterfaceColumns.AGGREGATE_KEY.getIndex());
    }
    return "";
  }

  private void selectRowById(final String id){
    final int rowIndex = getSelectedRowIndex(id);
    if(rowIndex == -1)
      table.getTable().clearSelection();
    else{
      // Setting anchor and lead moves the selection to the row found in the sorted view, and the
      // row is then scrolled into view.
      table.getTable().getSelectionModel().setAnchorSelectionIndex(rowIndex);
      table.getTable().getSelectionModel().setLeadSelectionIndex(rowIndex);
      table.getTable().scrollRowToVisible(rowIndex);
    }
  }

  private boolean shouldAcceptDataEvent(final String interfaceName, final NFFlowInterface direction, final AggregatorBitRateAggregationType aggregateType){
    if(table.getInterfaceName().equals(interfaceName) && table.getFilterDirection().equals(direction) && NFViewUtils.getAggregateType(table.getChartType()).equals(aggregateType)){
      return true;
    }
    return false;
  }

  /**
   * Removes the legends whose ids are not among the keys of the given beans.
   */
  private void cleanLegends(final List<NFInterfaceBean> beans){
    // Iterates over a copy of the ids, so removing legends inside the loop does not alter the list
    // being walked.
    final List<String> keys = new ArrayList<String>(this.model.getLegendIds());
    for(final String id : keys){
      if(isMissingId(id, beans)){
        model.removeLegend(id);
      }
    }
  }

  /**
   * This is a linear scan, so cleanLegends costs rows times beans comparisons.
   */
  private boolean isMissingId(final String id, final List<NFInterfaceBean> beans){
    for(final NFInterfaceBean bean : beans){
      if(bean.getKey().equals(id)){
        return false;
      }
    }
    return true;
  }
}
