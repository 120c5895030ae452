/*
 * Reads a flat byte buffer of fixed-size node records, each a 4-byte node id followed by 8-byte
 * start and end millisecond values. interpret wraps the buffer and checks it. getNodeIds gives a
 * list view of the ids. getNodeRecord finds a record by id through binary search and returns a
 * NodeRecord that reads its fields from the same buffer on demand.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;

import java.util.AbstractList;
import java.util.List;

final class NodeTable
{
	private static final int NODE_ID_OFFSET = 0;
	private static final int START_MILLIS_OFFSET = NODE_ID_OFFSET + Integer.BYTES;
	private static final int END_MILLIS_OFFSET = START_MILLIS_OFFSET + Long.BYTES;

	/**
	 * The record length is 4 + 8 + 8 = 20. Record i starts at byte 20 * i, its start time at 20 *
	 * i + 4 and its end time at 20 * i + 12.
	 */
	private static final int NODE_RECORD_LENGTH = END_MILLIS_OFFSET + Long.BYTES;

	private final ByteBuffer buffer;

	private NodeTable(ByteBuffer buffer)
	{
		if(buffer == null)
		{
			throw new IllegalArgumentException("buffer is null");
		}

		this.buffer = buffer;
	}

	public static NodeTable interpret(ByteBuffer buffer) throws InvalidDataException
	{
		NodeTable table = new NodeTable(buffer);
		table.validate();
		return table;
	}

	private void validate() throws InvalidDataException
	{
		// A 60-byte buffer holds 3 records; a 50-byte buffer leaves a partial record and is
		// rejected.
		if(buffer.length() % NODE_RECORD_LENGTH != 0)
		{
			throw new InvalidDataException("invalid node table size: " + buffer.length());
		}
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public List<Integer> getNodeIds()
	{
		// Live view backed by the buffer with nothing copied; its size is the record count.
		return new AbstractList<Integer>()
		{
			@Override
			public Integer get(int index)
			{
				return buffer.getInt(NODE_RECORD_LENGTH * index + NODE_ID_OFFSET);
			}

			@Override
			public int size()
			{
				return buffer.length() / NODE_RECORD_LENGTH;
			}
		};
	}

	public NodeRecord getNodeRecord(int nodeId)
	{
		int index = getNodeIndex(nodeId);
		return index >= 0 ? new NodeRecord(NODE_RECORD_LENGTH * index) : null;
	}

	/**
	 * Binary search that relies on records being sorted by ascending node id. It returns the
	 * record index, or -1 when the id is absent, which getNodeRecord turns into null.
	 */
	private int getNodeIndex(int nodeId)
	{
		int size = buffer.length() / NODE_RECORD_LENGTH;

		int low = 0;
		int high = size - 1;

		while(low <= high)
		{
			int mid = (low + high) >>> 1;
			int midValue = buffer.getInt(mid * NODE_RECORD_LENGTH + NODE_ID_OFFSET);
			int compare = midValue - nodeId;

			if(compare < 0)
			{
				low = mid + 1;
			}

			else if(compare > 0)
			{
				high = mid - 1;
			}

			else
			{
				return mid;
			}
		}

		return -1;
	}

	public final class NodeRecord
	{
		private final int base;

		private NodeRecord(int base)
		{
			this.base = base;
		}

		public int getNodeId()
		{
			return buffer.getInt(base + NODE_ID_OFFSET);
		}

		public long getStartMillis()
		{
			return buffer.getLong(base + START_MILLIS_OFFSET);
		}

		public long getEndMillis()
		{
			return buffer.getLong(base + END_MILLIS_OFFSET);
		}
	}

}
