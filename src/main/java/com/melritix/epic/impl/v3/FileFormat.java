/*
 * Holds the byte offsets and sizes for the version-3 index, data and segment recovery log file
 * layouts. Each offset is the previous offset plus the width of the previous field, four bytes for
 * an int and eight for a long, so fields sit back to back with no gaps. Inserting or widening a
 * field shifts every later offset and the header size that ends the chain.
 */
package com.melritix.epic.impl.v3;

final class FileFormat
{
    private FileFormat()
    {
    }

    /**
     * Each file header below reserves a version field at byte 4, directly after its magic number.
     */
    public static final int VERSION_NUMBER = 3;

    public static final class IndexFile
    {
        public static final int FILE_MAGIC_NUMBER_POSITION = 0;
        public static final int FILE_VERSION_POSITION = FILE_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int DATA_MAGIC_NUMBER_POSITION = FILE_VERSION_POSITION + Integer.BYTES;
        public static final int FILE_LENGTH_POSITION = DATA_MAGIC_NUMBER_POSITION + Integer.BYTES;

        public static final int DATA_HANDLER_ID_POSITION = FILE_LENGTH_POSITION + Integer.BYTES;
        public static final int COMPRESSION_TYPE_ID_POSITION = DATA_HANDLER_ID_POSITION + Integer.BYTES;
        public static final int UNIT_OPTIONS_POSITION = COMPRESSION_TYPE_ID_POSITION + Integer.BYTES;

        public static final int START_SEGMENT_ID_POSITION = UNIT_OPTIONS_POSITION + Integer.BYTES;
        public static final int END_SEGMENT_ID_POSITION = START_SEGMENT_ID_POSITION + Long.BYTES;

        public static final int START_TIME_POSITION = END_SEGMENT_ID_POSITION + Long.BYTES;
        public static final int END_TIME_POSITION = START_TIME_POSITION + Long.BYTES;

        public static final int FILE_HEADER_CHECKSUM_POSITION = END_TIME_POSITION + Long.BYTES;

        /**
         * Tracing the sums gives magic 0, version 4, data magic 8, length 12, handler id 16,
         * compression 20, options 24, start segment 28, end segment 36, start time 44, end time 52
         * and checksum 60, so the header is 68 bytes.
         */
        public static final int INDEX_FILE_HEADER_SIZE = FILE_HEADER_CHECKSUM_POSITION + Long.BYTES;

        // the band unit index table starts right after the index header
        public static final int BAND_UNIT_INDEX_TABLE_POSITION = INDEX_FILE_HEADER_SIZE;

        // size of the BandUnit index footer
        // the band unit index table size is not included
        public static final int INDEX_FILE_FOOTER_SIZE = Integer.BYTES + Integer.BYTES;

        public static final int MAGIC_NUMBER = 0x47730CA0;
    }

    public static final class DataFile
    {
        public static final int FILE_MAGIC_NUMBER_POSITION = 0;
        public static final int FILE_VERSION_POSITION = FILE_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int DATA_MAGIC_NUMBER_POSITION = FILE_VERSION_POSITION + Integer.BYTES;

        public static final int DATA_HANDLER_ID_POSITION = DATA_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int COMPRESSION_TYPE_ID_POSITION = DATA_HANDLER_ID_POSITION + Integer.BYTES;
        public static final int UNIT_OPTIONS_POSITION = COMPRESSION_TYPE_ID_POSITION + Integer.BYTES;

        public static final int FILE_HEADER_CHECKSUM_POSITION = UNIT_OPTIONS_POSITION + Integer.BYTES;

        /**
         * Ints sit at 0, 4, 8, 12, 16 and 20 and the checksum long at 24, so the data header is 32
         * bytes; it has no length, segment or time fields.
         */
        public static final int HEADER_SIZE = FILE_HEADER_CHECKSUM_POSITION + Long.BYTES;

        public static final int FILE_MAGIC_NUMBER = 0x43B837C7;

        /**
         * Positions count from 0 within a segment record: id long at 0, size at 8, index size at
         * 12, data size at 16, checksum long at 20, and the segment index at 28.
         */
        public static class Segment
        {
            public static final int SEGMENT_ID_POSITION = 0;
            public static final int SEGMENT_SIZE_POSITION = SEGMENT_ID_POSITION + Long.BYTES;
            public static final int SEGMENT_INDEX_SIZE_POSITION = SEGMENT_SIZE_POSITION + Integer.BYTES;
            public static final int SEGMENT_DATA_SIZE_POSITION = SEGMENT_INDEX_SIZE_POSITION + Integer.BYTES;

            public static final int SEGMENT_HEADER_CHECKSUM_POSITION = SEGMENT_DATA_SIZE_POSITION + Integer.BYTES;

            public static final int SEGMENT_INDEX_POSITION = SEGMENT_HEADER_CHECKSUM_POSITION + Long.BYTES;

            // segment index
            public static class SegmentIndex
            {
                /**
                 * Positions count from 0 within the segment index: a band count int, then band
                 * info from byte 4.
                 */
                public static final int BAND_COUNT_POSITION = 0;
                public static final int BAND_INFO_POSITION = BAND_COUNT_POSITION + Integer.BYTES;

                // band info
                public static class BandInfo
                {
                    public static final int BAND_ID_POSITION = 0;
                    public static final int BAND_SYMBOL_LENGTH_POSITION = BAND_ID_POSITION + Integer.BYTES; // length of symbol
                    /**
                     * The symbol starts at byte 8 and runs for the length stored at byte 4, so
                     * later bytes have no fixed offset from the band info start; the record below
                     * counts its positions from 0.
                     */
                    public static final int BAND_SYMBOL_POSITION = BAND_SYMBOL_LENGTH_POSITION + Integer.BYTES;

                    public static class BandSegmentIndex
                    {
                        public static final int SAMPLE_COUNT_POSITION = 0;
                        public static final int DATA_START_OFFSET_POSITION = SAMPLE_COUNT_POSITION + Integer.BYTES;
                        public static final int DATA_END_OFFSET_POSITION = DATA_START_OFFSET_POSITION + Long.BYTES;

                        public static final int START_TIME_MILLIS_POSITION = DATA_END_OFFSET_POSITION + Long.BYTES;
                        public static final int END_TIME_MILLIS_POSITION = START_TIME_MILLIS_POSITION + Long.BYTES;

                        public static final int METADATA_DATA_LENGTH_POSITION = END_TIME_MILLIS_POSITION + Long.BYTES;
                        /**
                         * Sample count int at 0, data start and end offsets at 4 and 12, start and
                         * end times at 20 and 28, metadata length int at 36, metadata bytes from
                         * 40.
                         */
                        public static final int METADATA_DATA_POSITION = METADATA_DATA_LENGTH_POSITION + Integer.BYTES;
                    }
                }
            }
        }
    }

    public static final class SegmentRecoveryLogFile
    {
        public static final int FILE_MAGIC_NUMBER_POSITION = 0;
        public static final int FILE_VERSION_POSITION = FILE_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int DATA_MAGIC_NUMBER_POSITION = FILE_VERSION_POSITION + Integer.BYTES;

        public static final int DATA_HANDLER_ID_POSITION = DATA_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int COMPRESSION_TYPE_ID_POSITION = DATA_HANDLER_ID_POSITION + Integer.BYTES;

        public static final int SEGMENT_ID_POSITION = COMPRESSION_TYPE_ID_POSITION + Integer.BYTES;
        public static final int START_TIME_POSITION = SEGMENT_ID_POSITION + Long.BYTES;

        public static final int FILE_HEADER_CHECKSUM_POSITION = START_TIME_POSITION + Long.BYTES;

        /**
         * Ints at 0 through 16, segment id at 20, start time at 28 and checksum at 36 give a
         * 44-byte header.
         */
        public static final int FILE_HEADER_SIZE = FILE_HEADER_CHECKSUM_POSITION + Long.BYTES;

        public static final int FILE_MAGIC_NUMBER = 0x7AE84A01;

        private SegmentRecoveryLogFile()
        {
        }
    }
}
