package com.melritix.lanet.commons.ui.charts;

import com.melritix.commons.util.ValidationUtils;
import com.ve.kavachart.chart.Datum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Maintains a map of SDFDatasets where each entry in the dataset is stored with its own x (timestamp) value, kept in
 * x-value order. When a new point is inserted, the points to its right are re-created with their adjusted index.
 */
public class SdfDatasetNormalizer {
	/**
	 * Datasets, keyed by the id they were stored under.
	 */
	private Map<String, SDFDataset> dataMap = new HashMap<String, SDFDataset>();
	/**
	 * Every datum of every dataset, grouped by x value. A TreeMap is used so keys come out in
	 * ascending x. It must mirror the data vectors, since hasXValueInDataset and
	 * removePointsWithXValue read only this map.
	 */
	private Map<Long, List<DatumIdentifier>> datumMap = new TreeMap<Long, List<DatumIdentifier>>();

	/**
     * Updates a new value to a new or existing SDFDataset. The xValue is treated like a timestamp and is updated
     * accordingly with a shift if it needs to be inserted.
     * 
     * @param datasetId
     *            - The dataset Id as a string in case a new dataset needs to be created
     * @param xValue
     *            - The x value to use for the new data-point
     * @param yValue
     *            - The y value to use for the new data-point
     * @param datumType
     *            - The type of datum that should be created
     */
	public void updateDataset(String datasetId, long xValue, float yValue, SdfDatumType datumType) {
		ValidationUtils.checkNull(datasetId);
		ValidationUtils.checkNegative(xValue);
		ValidationUtils.checkNegative(yValue);

		if (dataMap.containsKey(datasetId)) {
			updateExistingDataset(datasetId, xValue, yValue, datumType);
		} else {
			// A new dataset starts empty, so the insert below lands at index 0.
			storeNewDataset(datasetId);
			updateExistingDataset(datasetId, xValue, yValue, datumType);
		}
	}

	/**
     * Updates a new value to a new or existing SDFDataset as a {@link SdfDatumType#NORMAL} datum. The xValue is
     * treated like a timestamp and is updated accordingly with a shift if it needs to be inserted.
     * 
     * @param datasetId
     *            - The dataset Id as a string in case a new dataset needs to be created
     * @param xValue
     *            - The x value to use for the new data-point
     * @param yValue
     *            - The y value to use for the new data-point
     */
	public void updateDataset(String datasetId, long xValue, float yValue) {
		this.updateDataset(datasetId, xValue, yValue, SdfDatumType.NORMAL);
	}

	/**
     * Updates an existing dataset and shifts the index of existing data-points to the right when the new point needs to
     * be inserted in a non-end point
     * 
     * @param id
     *            - The id of the dataset to be updated
     * @param xValue
     *            - The x value of the datum to insert
     * @param yValue
     *            - The y value of the datum to insert
     * @param datumType
     *            - The {@link SdfDatumType} that should be inserted
     */
	private void updateExistingDataset(String id, long xValue, float yValue, SdfDatumType datumType) {
		SDFDataset dataset = dataMap.get(id);
		// Only insert when the exact point is not already present; a datum at the same x value is replaced.
		if (isDatasetIncomplete(dataset, xValue, yValue)) {
			// Removal must come before the insert. getDatumIndex returns the first position of an
			// equal x, so an old datum left in place would put the new one just before it, leaving
			// two points at one x. Example: for x 10, 20, 30 with a new y at 20, index 1 is
			// removed and the new datum is inserted at index 1 again.
			if (hasXValueInDataset(dataset, xValue)) {
				Datum removedDatum = removeDatum(id, xValue);
				removeFromDatumMap(dataset, removedDatum);
			}

			// Insert will shift all points to the right of the index
			Datum datum = insertDatum(id, xValue, yValue, datumType);
			// insertDatum only edits the data vector, so the new datum enters the x index here.
			addToDatumMap(xValue, dataset, datum);
		}
	}

	/**
	 * Removes the datum at a specified x value from a dataset.
	 * 
	 * @param datasetId
	 *            - The id of the dataset to remove the datum from
	 * @param xValue
	 *            - The x value to remove from the dataset
	 * @return The deleted datum
	 */
	private Datum removeDatum(String datasetId, long xValue) {
		SDFDataset dataset = dataMap.get(datasetId);

		if (dataset == null) {
			throw new IllegalArgumentException("Dataset doesn't exist: " + datasetId);
		}

		Vector<Object> oldDataset = dataset.getData();
		// The data is sorted by x, so the sorted position of xValue is the index of the datum that
		// has it.
		int index = getDatumIndex(datasetId, xValue);

		// Remove the datum from the set
		Datum datumToDelete = (Datum) oldDataset.remove(index);

		// The datums that have to be re-added to reorder the datums
		List<Datum> datumsToAdd = new ArrayList<Datum>();

		// The datums to remove from the oldDataset
		List<Datum> datumsToRemove = new ArrayList<Datum>();

		// All existing datums to the right of the removed one are deleted and re-added with the updated index.
		for (int i = index; i < oldDataset.size(); i++) {
			SdfDatum oldDatum = (SdfDatum) oldDataset.get(i);

			// After the removal, the element now at i came from i + 1, so it is re-created with
			// index i. Its entry in the x index is swapped for the new object.
			Datum newDatum = createDatum(oldDatum.getDatumType(), oldDatum.getX(), oldDatum.getY(), datasetId, i);

			datumsToAdd.add(newDatum);
			datumsToRemove.add(oldDatum);

			addToDatumMap((long) oldDatum.getX(), dataset, newDatum);
			removeFromDatumMap(dataset, oldDatum);
		}
		// Remove the old datums and add them back in re-calculated order
		oldDataset.removeAll(datumsToRemove);
		// Every datum from the index on was collected, so removing them and appending the copies
		// keeps x order.
		oldDataset.addAll(datumsToAdd);

		// Its entry in the x index is left for the caller to remove.
		return datumToDelete;
	}

	/**
	 * Inserts a new Datum into an existing dataset and shift all existing elements to the right
	 * 
	 * @param datasetId
	 *            - The id of the dataset
	 * @param xValue
	 *            - The Xvalue to insert
	 * @param yValue
	 *            - The Yvalue to insert
	 * @param datumType
	 *            - The {@link SdfDatumType} to insert
	 * @return The Datum that was inserted
	 */
	private Datum insertDatum(String datasetId, long xValue, float yValue, SdfDatumType datumType) {
		SDFDataset oldDataset = dataMap.get(datasetId);

		if (oldDataset == null) {
			throw new IllegalArgumentException("Dataset doesn't exist: " + datasetId);
		}

		Vector<Object> oldData = oldDataset.getData();
		// This is the number of existing points with a smaller x. Example: for x 10, 30, 40 and a
		// new x of 20, it is 1.
		int insertIndex = getDatumIndex(datasetId, xValue);

		// The data that has to be re-added to reorder it. Add with calculated index
		List<Datum> datumsToAdd = new ArrayList<Datum>();

		// The datums to remove from the oldDataset
		List<Datum> datumsToRemove = new ArrayList<Datum>();

		// In order to insert values, all existing datums to the right of the inserted
		// point will need to be deleted and re-added to the new buffer with the updated
		// index.
		for (int i = insertIndex; i < oldData.size(); i++) {
			SdfDatum oldDatum = (SdfDatum) oldData.get(i);
			// Points from insertIndex on move up one slot, so each is re-created with index i + 1.
			Datum newDatum = shiftDatumRight(oldDatum, datasetId, i);

			datumsToAdd.add(newDatum);
			datumsToRemove.add(oldDatum);

			addToDatumMap((long) oldDatum.getX(), oldDataset, newDatum);
			removeFromDatumMap(oldDataset, oldDatum);
		}
		// Remove the old datums and add them back in re-calculated order
		oldData.removeAll(datumsToRemove);

		// Add a new datum for the new values
		Datum newDatum = createDatum(datumType, xValue, yValue, datasetId, insertIndex);
		// The shifted points were the whole tail, so appending the new datum and then the copies
		// keeps x order, giving 10, 20, 30, 40 in the example above.
		oldData.add(newDatum);

		oldData.addAll(datumsToAdd);

		return newDatum;
	}

	/**
	 * Globals is always null here. The dataset id is passed as the label, which ErrorDatum also
	 * keeps as its message. MARKED and any other unlisted type throws.
	 */
	private Datum createDatum(SdfDatumType datumType, double x, double y, String id, int insertIndex) {
		switch (datumType) {
		case NORMAL:
			return new SdfDatum(x, y, id, insertIndex, null, datumType);
		case ERROR:
			return new ErrorDatum(x, y, id, insertIndex, null);
		case PLACEHOLDER:
			return new MissingDatum(x, y, id, insertIndex, null);
		default:
			throw new IllegalArgumentException("The datum type is not supported: " + datumType);
		}
	}

	/**
	 * Shifts the datum to the right within the appropriate dataset preserving the values in the dataset
	 * 
	 * @param existingDatum
	 *            - The datum to shift to the right
	 * @param datasetId
	 *            - The id of the dataset
	 * @param exsistingIndex
	 *            - The old index at which the datum existed
	 * @return An updated Datum object that was shifted to the right
	 */
	private Datum shiftDatumRight(SdfDatum existingDatum, String datasetId, int exsistingIndex) {
		int newIndex = exsistingIndex + 1;
		// x is cut to a whole long and y to float precision, matching the types updateDataset
		// accepts.
		return createDatum(existingDatum.getDatumType(), (long) existingDatum.getX(), (float) existingDatum.getY(),
				datasetId, newIndex);
	}

	/**
	 * Gets the index of an x value using it's x coordinate sort order
	 * 
	 * @param datasetId
	 *            - The id of the dataset to look in
	 * @param xValueToCompare
	 *            - The x value to insert
	 * @return The index of the datum with the x value
	 */
	private int getDatumIndex(String datasetId, long xValueToCompare) {
		if (hasDataset(datasetId)) {
			SDFDataset dataset = dataMap.get(datasetId);
			Vector<?> datasetData = dataset.getData();

			if (datasetData != null) {
				// Sorting the candidate together with all existing x values and taking the first
				// match gives the count of x values strictly below it. Null data gives 0, and an
				// unknown id throws.
				List<Long> existingData = new ArrayList<Long>();
				// Add all x values to a list for sorting
				existingData.add(xValueToCompare);
				for (int i = 0; i < datasetData.size(); i++) {
					Datum datum = (Datum) datasetData.get(i);
					existingData.add((long) datum.getX());
				}
				// Sort in ascending order
				Collections.sort(existingData);

				return existingData.indexOf(xValueToCompare);
			} else {
				return 0;
			}
		} else {
			throw new IllegalArgumentException("Dataset doesn't exist: " + datasetId);
		}
	}

	/**
	 * Checks if the dataset is missing a point that needs to be added
	 * 
	 * @return False if the dataset already has a datum with both the x and the y value, true otherwise
	 */
	private boolean isDatasetIncomplete(SDFDataset dataset, long xValue, float yValue) {
		for (Object o : dataset.getData()) {
			Datum d = (Datum) o;
			// x is compared as a whole long, and y must match exactly.
			if ((long) d.getX() == xValue && d.getY() == yValue) {
				return false;
			}
		}
		return true;
	}

	private void storeNewDataset(String datasetId) {
		SDFDataset newDataset = new SDFDataset(datasetId);
		// Name and id start equal.
		newDataset.setName(datasetId);
		dataMap.put(datasetId, newDataset);
	}

	/**
	 * Checks all datasets and inserts any x value known from any dataset that a dataset lacks, with a y value of 0.0
	 */
	public void insertMissingData() {
		// This is a copy of the keys, in ascending x, so the loop does not walk the live key set
		// while the index is edited. Example: A at x 10, 20 and B at 20, 30 gives A a point at 30
		// and B one at 10, both with y 0.
		List<Long> missing = new ArrayList<Long>(datumMap.keySet());
		for (SDFDataset dataset : dataMap.values()) {
			Vector<Object> currentDataset = dataset.getData();
			List<Long> existingData = new ArrayList<Long>();
			for (int i = 0; i < currentDataset.size(); i++) {
				Datum datum = (Datum) currentDataset.get(i);
				existingData.add((long) datum.getX());
			}
			List<Long> missingFromDataset = new ArrayList<Long>();
			for (Long l : missing) {
				if (!existingData.contains(l)) {
					missingFromDataset.add(l);
				}
			}

			for (Long x : missingFromDataset) {
				// This goes through insertDatum directly, so the value checks and the replacement
				// step of updateDataset are skipped.
				Datum newDatum = insertDatum(dataset.getID(), x, 0.0f, SdfDatumType.NORMAL);
				addToDatumMap(x, dataset, newDatum);
			}
		}
	}

	public void clear() {
		dataMap.clear();
		datumMap.clear();
	}

	public void removeDataset(String datasetId) {
		// This dataset's entries leave the x index too, and an x left with no entries is dropped.
		dataMap.remove(datasetId);
		Iterator<List<DatumIdentifier>> lists = datumMap.values().iterator();
		while (lists.hasNext()) {
			List<DatumIdentifier> list = lists.next();
			if (list.removeIf(identifier -> datasetId.equals(identifier.getId())) && list.isEmpty()) {
				lists.remove();
			}
		}
	}

	public void removePointsWithXValue(long x) {
		if (datumMap.containsKey(x)) {
			// Each identifier holds the exact object stored in the data vector. Points left behind
			// keep their stored index, since nothing is re-created here.
			for (DatumIdentifier identifier : new ArrayList<DatumIdentifier>(datumMap.get(x))) {
				if (dataMap.containsKey(identifier.getId())) {
					SDFDataset dataset = dataMap.get(identifier.getId());
					dataset.getData().remove(identifier.getDatum());

					// Drop the dataset once its last point has been removed.
					if (dataset.getData().isEmpty()) {
						removeDataset(dataset.getID());
					}
				}
			}
		}
		datumMap.remove(x);
	}

	/** Helper method to check if a dataset exists */
	public boolean hasDataset(String datasetId) {
		return dataMap.containsKey(datasetId);
	}

	/** Helper method to return dataset */
	public SDFDataset getDataset(String datasetId) {
		if (hasDataset(datasetId)) {
			return dataMap.get(datasetId);
		} else {
			throw new IllegalArgumentException("Dataset does not exist: " + datasetId);
		}
	}

	private void addToDatumMap(long x, SDFDataset dataset, Datum newDatum) {
		// The key is passed separately. Callers use the datum's x cut to long.
		DatumIdentifier identifier = new DatumIdentifier(dataset.getID(), newDatum);
		if (datumMap.containsKey(x)) {
			datumMap.get(x).add(identifier);
		} else {
			List<DatumIdentifier> datums = new ArrayList<DatumIdentifier>();
			datums.add(identifier);
			datumMap.put(x, datums);
		}
	}

	private void removeFromDatumMap(SDFDataset dataset, Datum oldDatum) {
		long key = (long) oldDatum.getX();
		if (datumMap.containsKey(key)) {
			// An emptied list stays in the map, so its x still counts in insertMissingData.
			List<DatumIdentifier> list = datumMap.get(key);
			Iterator<DatumIdentifier> iterator = list.iterator();
			while (iterator.hasNext()) {
				DatumIdentifier datumIdentifier = iterator.next();
				if (oldDatum.equals(datumIdentifier.getDatum())) {
					// Only the first matching entry is removed. The break is required, because
					// calling next() on the iterator after removing through the list would throw
					// ConcurrentModificationException.
					list.remove(datumIdentifier);
					break;
				}
			}
		}
	}

	/**
	 * Checks if the dataset specifies the x value in the dataset already.
	 * 
	 * @param dataset
	 *            - The dataset to check
	 * @param xvalue
	 *            - The x value to search for
	 * @return True if the dataset has a datum with the specified x value, false otherwise
	 */
	private boolean hasXValueInDataset(SDFDataset dataset, long xvalue) {
		// This answers from the x index, not from the data vector.
		if (datumMap.containsKey(xvalue)) {
			List<DatumIdentifier> identifiers = datumMap.get(xvalue);
			for (DatumIdentifier identifier : identifiers) {
				if (identifier.getId().equals(dataset.getID())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns the IDs of the available datasets
	 */
	public List<String> getDatasetIds() {
		// A copy, so changing it does not touch the datasets.
		return new ArrayList<String>(dataMap.keySet());
	}
}
