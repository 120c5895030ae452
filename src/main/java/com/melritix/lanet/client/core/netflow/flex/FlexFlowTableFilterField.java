/*
 * A JIDE quick-filter text field that narrows a flex-flow table to the rows matching the typed
 * text. Each time the model fires an all-columns event, the listener rebuilds the searched column
 * indices, attaches the shared FlexTableFilter to every display column, and snapshots each cell's
 * toString into stringMap. FlexTableFilter turns each flex field value into the text a user sees
 * (country, rounded packet rate, IP name, formatted bytes, DSCP text) before matching it.
 * CacheStringFilter, returned by createFilter, matches against the snapshot instead.
 * FlexTableFilter lets every value through until setTemplateConfig has supplied the field list it
 * looks columns up in.
 */
package com.melritix.lanet.client.core.netflow.flex;

import com.google.common.base.Strings;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.AbstractTableFilter;
import com.jidesoft.grid.IFilterableTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.flexentry.util.FlexEntryUtil;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFCountry;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPacketRate;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldValue;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.ui.netflow.renderer.FFByteCellRenderer;
import com.melritix.lanet.commons.ui.netflow.renderer.FFDscpCellRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * Flex-flow table filter.
 */
public class FlexFlowTableFilterField extends QuickTableFilterField {
    /**
     * Passed on to FlexTableFilter; when null, IP values are matched by their plain toString
     * rather than a resolved name.
     */
    private final ClientServices services;
    
    /** The table filter. */
    private FlexTableFilter flexTableFilter;
    
    /** If set, the first column will ignore searches. */
    private boolean excludeFirstColumn;
    
    /** The string filter.*/
    private CacheStringFilter stringFilter;
    
    /** The string map.*/
    private String[][] stringMap;

    /** Caching the column fields. */
    private List<FlexFlowTemplateField> allFields = new ArrayList<>();
    
    /** The configuration. */
    private FlexFlowTemplateConfiguration templateConfig;

    public FlexFlowTableFilterField(AbstractFlexFlowTableModel model, ClientServices services, boolean excludeFirstColumn) {
        super(model);
        
        this.services = services;
        this.excludeFirstColumn = excludeFirstColumn;
        
        this.flexTableFilter = new FlexTableFilter(this.services);
        
        setObjectConverterManagerEnabled(false);
        
        // Start with no explicit indices; the listener below replaces them from the model's real
        // column count.
        setColumnIndices(null);
        setSearchingColumnIndices(null);

        setShowMismatchColor(true);
                
        model.addTableModelListener(new TableModelListener () {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only all-columns events rebuild the indices, filters and stringMap; events
                // naming a single column leave them as they were.
                if (e.getColumn()==TableModelEvent.ALL_COLUMNS) {
                    // With four columns and excludeFirstColumn set this is {1, 2, 3}; without it,
                    // {0, 1, 2, 3}.
                    int[] columnIndicies = createColumnIndicesArray();

                    setColumnIndices(columnIndicies);
                    setSearchingColumnIndices(columnIndicies);
                    
                    final IFilterableTableModel displayTableModel = getDisplayTableModel();
                    
                    // The same FlexTableFilter instance is added to each column, so it relies on
                    // getColumnIndex to know which column it is judging.
                    for (int i = 0; i < displayTableModel.getColumnCount(); i++) {
                        if ((FlexFlowTableFilterField.this.excludeFirstColumn) && (i == 0)) {
                            continue;
                        }
                        
                        displayTableModel.addFilter(i, FlexFlowTableFilterField.this.flexTableFilter);
                    }
                    
                   //cache the string values of all cells for filtering
                    TableModel model = getTableModel();
                    // Cells in an excluded first column and cells holding null stay null here, and
                    // CacheStringFilter treats a null entry as filtered out.
                    stringMap = new String[model.getRowCount()][model.getColumnCount()];
                    
                    for (int r = 0; r < model.getRowCount(); r++) {
                        for (int c = 0; c < model.getColumnCount(); c++) {
                            //ignore first column
                            if ((excludeFirstColumn) && (c == 0)) {
                                continue;
                            }
                            
                            Object value = model.getValueAt(r, c);
                            if (value != null) {
                                stringMap[r][c] = value.toString();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The returned filter reads stringMap, or the cell value itself while stringMap is null, that
     * is until the model has fired its first all-columns event.
     */
    protected Filter createFilter() {
        return new CacheStringFilter();
    }
    
    /**
     * Compares the value with the search text.
     *
     * @param value       The value to search.
     * @param searchText  The search text.
     * @return true on filter matches; otherwise false;
     */
    @Override
    protected boolean compare(Object value, String searchText) {
        return super.compare(value, searchText);
    }

    /**
     * Compares the value with the search text.
     *
     * @param value       The value to search.
     * @param searchText  The search text.
     * @param rowIndex    The row index.
     * @param columnIndex The column index.
     * @return true on filter matches; otherwise false;
     */
    @Override
    protected boolean compare(Object value, String searchText, int rowIndex, int columnIndex) {
        return super.compare(value, searchText, rowIndex, columnIndex);
    }

    /**
     * Compares the two strings.
     *
     * @param value       The text to search.
     * @param searchText  The search text.
     * @return true on filter matches; otherwise false;
     */
    @Override
    protected boolean compare(String value, String searchText) {
        return super.compare(value, searchText);
    }

    private int[] createColumnIndicesArray() {
        TableModel model = getTableModel();
        int columnCount = model.getColumnCount();
        // Needed because Arrays.copyOfRange with a start of 1 and an end of 0 would throw
        // IllegalArgumentException.
        if (columnCount == 0) {
            return new int[0];
        }
        int[] indicies = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            indicies[i] = i;
        }
        
        if (excludeFirstColumn) {
            // Drops index 0, so {0, 1, 2} becomes {1, 2}.
            return Arrays.copyOfRange(indicies, 1, indicies.length);
        } else {
            return indicies;
        }
    }

    /**
     * Called to set the configuration.
     * 
     * @param	templateConfig	The configuration.
     */
    public void setTemplateConfig(FlexFlowTemplateConfiguration templateConfig) {
    	this.templateConfig = templateConfig;
    	
        // FlexTableFilter looks fields up by column position, so this list's order must match the
        // model's column order, less the first column when it is excluded.
        allFields = this.templateConfig.getFlexFlowTemplateFields();
    }

    /**
     * Basic filter that compares the cached string values of the cells.
     */
    private class CacheStringFilter extends AbstractTableFilter<Object> {
		public boolean isValueFiltered(Object value) {
			String cached;
			// Before the first all-columns event there is no snapshot, so the live value is
			// stringified here, keeping the excluded first column and nulls as null.
			if (stringMap == null) {
				cached = (value == null || (excludeFirstColumn && getColumnIndex() == 0)) ? null : value.toString();
			} else {
				// stringMap was sized when the last all-columns event fired; the row and column
				// indices read here must fall inside those bounds.
				cached = stringMap[getRowIndex()][getColumnIndex()];
			}

			if (cached == null) {
				//ignore null string
				return true;
			} else {
				return !compare(cached, getSearchingText());
			}
		}
    }

    /**
     * Table filter for flex flow.
     */
    private class FlexTableFilter extends AbstractTableFilter<Object> {
        private final ClientServices services;

        /**
         * Ctor
         * @param services Client services
         */
        public FlexTableFilter(final ClientServices services) {
            this.services = services;
        }

        public boolean isValueFiltered(Object obj) {
        	// Without a configuration the field list cannot be read, so every value is kept.
        	if(templateConfig == null)
        	{
        		return false;
        	}
        	
        	String searchText = getSearchingText();
        	// An empty search keeps every value rather than filtering on an empty string.
        	if(Strings.isNullOrEmpty(searchText))
        	{
        		return false;
        	}
        	
    		// Returning true means the value is filtered out, so null cells never match a search.
    		if(obj == null)
    		{
    			//ignore null object
    			return true;
    		}
    		
        	int columnIndex = getColumnIndex();
        	
        	//check whether this column is searched
        	boolean searchColumn = false;
        	// Values in columns outside the actual searching columns are always filtered out, even
        	// when another column in the row matches.
        	int[] searchingCols = getActualSearchingColumnIndices();
        	for(int i=0; i<searchingCols.length; i++)
        	{
        		int currColIndex = searchingCols[i];
        		if(currColIndex == columnIndex)
        		{
        			searchColumn = true;
        			break;
        		}
        	}
        	
        	if(!searchColumn)
        	{
        		//ignore unsearchable column
        		return true;
        	}
    		
        	// Returning false here keeps the value, so the excluded first column never hides a row
        	// on its own.
        	if(excludeFirstColumn && columnIndex == 0) {
    			//ignore first column
    			return false;
    		}
        	
        	// The field list has no entry for the excluded first column; with this shift, column 3
        	// reads allFields.get(2).
        	if(excludeFirstColumn) {
    			//remove off first column
    			columnIndex--;
    		}
        	
    		FlexFlowTemplateField flexFlowTemplateField = allFields.get(columnIndex);
        	// A null result filters the value out, just as a null cell does.
        	String toCompare = createStringForFFObject(obj, flexFlowTemplateField);
        	
        	if(toCompare == null)
        	{
        		return true;
        	}
        	
        	// Only the cell text is lowercased here; the search text is passed to compare as it
        	// came from getSearchingText.
        	if(toCompare != null && !isCaseSensitive())
        	{
        		// if it is not CaseSensitive, lets convert everything to lowercase
        		toCompare = toCompare.toLowerCase();
        	}

        	boolean contains = false;
        	
            if(toCompare != null)
            {
            	//do the compare
            	contains = compare(toCompare, searchText);
            }
        	
            // The value is kept only when compare finds the search text in it.
            return !contains;
        }
    
        /**
         * Generate the string for processing.
         *
         * @param object the object.
         * @param templateField the template field.
         * @return The string.
         */
        @SuppressWarnings("unchecked")
        private String createStringForFFObject(Object object, FlexFlowTemplateField templateField) {
        	if(object == null)
        	{
        		return null;
        	}
        	
        	// The branches below are tried in order and the first that returns wins; branches that
        	// do not return fall through to flexField.toString().
        	if(object instanceof FlexFlowFieldValue<?, ?>) {
                FlexFlowFieldValue<?, ?> flexField = (FlexFlowFieldValue<?, ?>)object;

                final InfoElementId infoElementId = templateField.getInfoElementId();

                // Country names are lowercased so case-insensitive matching works; "-" is returned
                // unchanged.
                if (object instanceof FFCountry) {
                	String country = FlexEntryUtil.resolveCountry(object);
                	if("-".equals(country)) {
                		return "-";
                	}
    				return country.toLowerCase();
                } else if (SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId().equals(infoElementId)
                        || SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId().equals(infoElementId)) {
                
					// Fields tagged as source or destination country are resolved by their info
					// element even when the value is not an FFCountry.
					String country = FlexEntryUtil.resolveCountry(flexField);
					if ("-".equals(country)) {
						return "-";
					}
					return country.toLowerCase();
                } else if (flexField instanceof FFPacketRate) {
                    FFPacketRate packetRate = (FFPacketRate)flexField;
                    // Math.round gives a long, cast to int, so a rate of 12.6 is searched as "13".
                    return String.valueOf((int) Math.round(packetRate.getObjectValue().doubleValue()));
                } else if (flexField instanceof FFIpAddress && services != null) {
                    FFIpAddress ffIpAddress = (FFIpAddress)object;
                    IpAddress ipAddress = ffIpAddress.getObjectValue();
                    IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
                    String mappedName = ffIpAddress.getMappedObjectValue();
                    String ipName = IpNameUtils.getIpName(ipAddress, mappedName, true, ipAddressProperties, services.getClientPreferences());
                    // When no name is returned, flexField.toString() below is used instead.
                    if (ipName != null) {
                        return ipName;
                    }
                } else if (templateField.getViewComponents().getCellRenderer() instanceof FFByteCellRenderer) {
                	Object rawValue = flexField.getRawValue();
                	// Only numeric raw values are formatted; any other raw value falls through to
                	// toString.
                	if(rawValue != null && rawValue instanceof Number) {
                		Number numberValue = (Number) rawValue;
                		try {
                			// Formatting goes through float, so very large byte counts lose
                			// precision in the searched text.
                			return NFResources.formatBytes(numberValue.floatValue());
                		} catch (NumberFormatException ex) {
                			// fall back to the plain string value
                		}
                	}
                } else if (templateField.getViewComponents().getCellRenderer() instanceof FFDscpCellRenderer) {
                	FFDscpCellRenderer render = (FFDscpCellRenderer) templateField.getViewComponents().getCellRenderer();
                	// The renderer's own text is matched, so the search sees exactly what the DSCP
                	// cell displays.
                	return render.createText(flexField);
                }
                return flexField.toString();
        	} else if( object instanceof LiveActionCountry ) {
        		// Raw country objects outside a flex field get the same lowercase resolution as
        		// FFCountry.
        		String country = FlexEntryUtil.resolveCountry(object);
        		if("-".equals(country)) {
            		return "-";
            	}
				return country.toLowerCase();
        	}
            // Any other type is matched by its toString.
            return object.toString();
        }
    }
}
