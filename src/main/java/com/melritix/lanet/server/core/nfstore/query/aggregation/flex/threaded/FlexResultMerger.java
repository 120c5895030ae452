package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Given a list of data entry lists (each list is a result on its own)
 * take all those lists and merge them into one list
 */
public class FlexResultMerger {
  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * for each key in the data lists, build a new result record
   */
  public List<DataRecord> merge(List<List<FlexDataEntry>> allDataLists,
                                FlexKeyMaker flexKeyMaker,
                                InfoElement<? extends Number> srcResultField,
                                List<InfoElement<? extends Number>> destResultFields,
                                List<InfoElement<?>> nonKeyFields,
                                Comparator<DataRecord> sortingComparator){

    // Every input list maps by position to the destination field of the same index, so the two
    // lists must have equal size.
    ValidationUtils.checkEmptyCollection(allDataLists);
    ValidationUtils.checkNull(flexKeyMaker);
    ValidationUtils.checkNull(srcResultField);
    ValidationUtils.checkEmptyCollection(destResultFields);
    ValidationUtils.checkNull(sortingComparator);
    if(allDataLists.size() != destResultFields.size()){
      throw new IllegalArgumentException("Number of input data lists must equal number of destination result fields");
    }

    List<DataRecord> dataRecordResults = new ArrayList<>();

    //iterate over all data lists, skipping entries without a key
    //reading the key of each entry
    //find the correct position to add it to using HashMap
    //populate hashMap
    Map<ByteBuffer, FlexDataEntry[]> keyDataEntryMap = new HashMap<>();
    //used to keep track of band paths for each key
    Map<ByteBuffer, BandPath<String, ExporterId>> bandPathMap = new HashMap<>();

    FlexKeyMaker.KeyExtractor keyExtractor = flexKeyMaker.getKeyExtractor();

    //first populate hashmap with correct DataEntries
    for(int dataListIndex = 0; dataListIndex < allDataLists.size(); dataListIndex++){
      List<FlexDataEntry> dataList = allDataLists.get(dataListIndex);
      //iterate over all FlexDataEntrys in this list
      for(FlexDataEntry dataEntry : dataList){
        ByteBuffer bufferKey = keyExtractor.getKey(dataEntry.getFlexDataRecord());
        //valid key, go ahead and add to/create data entry list
        if(bufferKey != null){

          //create new list for this bufferKey
          if(!keyDataEntryMap.containsKey(bufferKey)){
            // One slot per input list. A slot stays null when that list has no entry for the key,
            // and a repeated key within one list overwrites the earlier slot.
            keyDataEntryMap.put(bufferKey, new FlexDataEntry[allDataLists.size()]);
          }

          //add to proper location depending on which index of the original sorted list this List<DataEntry> is from
          FlexDataEntry[] dataEntryBuffers = keyDataEntryMap.get(bufferKey);
          dataEntryBuffers[dataListIndex] = dataEntry;
          keyDataEntryMap.put(bufferKey, dataEntryBuffers);
          //if there is no key band path information, add it
          bandPathMap.putIfAbsent(bufferKey, dataEntry.getBandPath());
        }
      }
    }

    //now all dataEntries have been populated
    //create dataEntries for each many values as we have dataEntry list for each key
    //build values from iterating over list in the correct orde

    for(Map.Entry<ByteBuffer, FlexDataEntry[]> entry : keyDataEntryMap.entrySet()){

      try {
        Template.Builder templateBuilder;
        DataRecord keyAndAggregateDataRecord;
        Template keyAndAggregateTemplate;

        // Bytes are appended in template order: key fields, the non-key fields that were found,
        // then one result field per list that holds the key.
        templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        for (InfoElementId flexKeyMakerInfoElementId : flexKeyMaker.getKeyTemplate().getInfoElementIds()) {
          templateBuilder.addFieldWithMaxLength(SnmpInfoElements.getInfoElement(flexKeyMakerInfoElementId));
        }

        ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
        keyAndAggregateByteBuffer.put(entry.getKey());
        FlexDataEntry[] dataEntryBuffers = entry.getValue();

        //add "nonKeyFields"
        //take the values from the last data entry if present,
        //otherwise search over the other entries in reverse order
        //end as soon as all values have been found
        if(nonKeyFields != null && !nonKeyFields.isEmpty()){
          Map<InfoElement<?>, ByteBuffer> nonKeyValuesMap = new HashMap<>();
          //first try last dataList entry
          FlexDataEntry lastDataEntry = dataEntryBuffers[allDataLists.size()-1];
          // When the last list holds the key, all non-key values are read from it alone and
          // earlier lists are not consulted.
          if(lastDataEntry != null){
            FlowVersion flowVersion = lastDataEntry.getDataRecord().getTemplate().getFlowVersion();
            DataRecord dataRecord = lastDataEntry.getDataRecord();
            for(InfoElement<?> infoElement : nonKeyFields){
              nonKeyValuesMap.put(infoElement, dataRecord.getFieldData(SnmpInfoElements.getInfoElementId(flowVersion, infoElement.getId())));
            }
          }
          //now try rest of dataList entries, in reverse order, if necessary
          else{
            //try to fill in rest of entries from previous data entries, but not the last (already checked above)
            for (int dataListIndex = allDataLists.size() - 2; dataListIndex >= 0; dataListIndex--) {
              // Stops reading older entries once every non-key field has a value, so the newest
              // list holding the key wins for each field.
              if(nonKeyValuesMap.size() < nonKeyFields.size()){
                FlexDataEntry dataEntry = dataEntryBuffers[dataListIndex];
                if(dataEntry != null){
                  FlowVersion flowVersion = dataEntry.getDataRecord().getTemplate().getFlowVersion();
                  DataRecord dataRecord = dataEntry.getDataRecord();
                  for(InfoElement<?> infoElement : nonKeyFields){
                    if(!nonKeyValuesMap.containsKey(infoElement)){
                      nonKeyValuesMap.put(infoElement, dataRecord.getFieldData(SnmpInfoElements.getInfoElementId(flowVersion, infoElement.getId())));
                    }
                  }
                }
              }
            }
          }
          //now add actual non key values to final datarecord
          for(InfoElement<?> infoElement : nonKeyFields){
            ByteBuffer valueInBytes = nonKeyValuesMap.get(infoElement);
            //account for if non key value was not present in any of the entries
            if(valueInBytes != null) {
              keyAndAggregateByteBuffer.put(valueInBytes);
              // Added with the actual byte length of the copied value rather than the maximum
              // length.
              templateBuilder.addField(infoElement.getId(), valueInBytes.length());
            }
          }
        }
        //now add other values according to the actual order of the dataList
        for (int dataListIndex = 0; dataListIndex < allDataLists.size(); dataListIndex++) {
          FlexDataEntry dataEntry = dataEntryBuffers[dataListIndex];
          // Absent lists add no field at all, not a placeholder. Example: with three lists and the
          // key in lists 0 and 2, the record gets destResultFields 0 and 2 only, both read from
          // srcResultField.
          if(dataEntry != null){
            FlowVersion flowVersion = dataEntry.getDataRecord().getTemplate().getFlowVersion();
            ByteBuffer fieldData = dataEntry.getDataRecord().getFieldData(SnmpInfoElements.getInfoElementId(flowVersion, srcResultField.getId()));
            keyAndAggregateByteBuffer.put(fieldData);
            templateBuilder.addFieldWithMaxLength(SnmpInfoElements.getInfoElement(destResultFields.get(dataListIndex).getId()));
          }
        }
        keyAndAggregateTemplate = templateBuilder.build();
        keyAndAggregateDataRecord = DataRecord.interpret(keyAndAggregateTemplate,
                                                         keyAndAggregateByteBuffer.freeze(),
                                                         bandPathMap.get(entry.getKey()),
                                                         System.currentTimeMillis(),
                                                         0L);
        dataRecordResults.add(keyAndAggregateDataRecord);

      } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        // Keys whose record fails to build are logged and dropped from the results.
        LOGGER.error("failed to build data record for merge", e);
      }

    }
    //Sort data records List using sorting comparator
    dataRecordResults.sort(sortingComparator);
    return dataRecordResults;
  }

}
