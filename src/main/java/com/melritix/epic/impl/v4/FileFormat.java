/*
 * Fixed byte offsets for version 4 of the store's on-disk formats: the index file header, the data
 * file header with its segment header and segment index records, and the segment recovery log
 * header. Each offset is the previous one plus the width of the field before it, so inserting or
 * widening a field shifts every later offset and the header size and changes the format. Nested
 * classes mirror the nesting of records, and offsets in a nested class count from the start of
 * that record.
 */
package com.melritix.epic.impl.v4;

final class FileFormat {

    /**
     * Version number of the format these offsets describe.
     */
    public static final int VERSION_NUMBER = 4;

    private FileFormat() {
    }

    public static final class IndexFile {
        public static final int FILE_MAGIC_NUMBER_POSITION = 0;
        public static final int FILE_VERSION_POSITION = FILE_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int DATA_MAGIC_NUMBER_POSITION = FILE_VERSION_POSITION + Integer.BYTES;
        public static final int FILE_LENGTH_POSITION = DATA_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int DATA_HANDLER_ID_POSITION = FILE_LENGTH_POSITION + Integer.BYTES;
        public static final int COMPRESSION_TYPE_ID_POSITION = DATA_HANDLER_ID_POSITION + Integer.BYTES;
        public static final int UNIT_OPTIONS_POSITION = COMPRESSION_TYPE_ID_POSITION + Integer.BYTES;
        /**
         * Seven 4-byte fields fill bytes 0 to 27, so the segment id range starts at 28 and the
         * following long fields sit at 36, 44, 52 and 60.
         */
        public static final int START_SEGMENT_ID_POSITION = UNIT_OPTIONS_POSITION + Integer.BYTES;
        public static final int END_SEGMENT_ID_POSITION = START_SEGMENT_ID_POSITION + Long.BYTES;
        public static final int START_TIME_POSITION = END_SEGMENT_ID_POSITION + Long.BYTES;    // unix time in milliseconds
        public static final int END_TIME_POSITION = START_TIME_POSITION + Long.BYTES;          // unix time in milliseconds
        public static final int FILE_HEADER_CHECKSUM_POSITION = END_TIME_POSITION + Long.BYTES;
        /**
         * The checksum at 60 plus 8 bytes gives a 68-byte header.
         */
        public static final int INDEX_FILE_HEADER_SIZE = FILE_HEADER_CHECKSUM_POSITION + Long.BYTES;

        /**
         * The node directory follows the header directly, at byte 68.
         */
        public static final int NODE_DIRECTORY_POSITION = INDEX_FILE_HEADER_SIZE;

        /**
         * The footer is two 4-byte ints, 8 bytes in all.
         */
        public static final int INDEX_FILE_FOOTER_SIZE = Integer.BYTES + Integer.BYTES;

        public static final int MAGIC_NUMBER = 0x47730CA0;
    }

    public static final class DataFile {
        public static final int FILE_MAGIC_NUMBER_POSITION = 0;
        public static final int FILE_VERSION_POSITION = FILE_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int DATA_MAGIC_NUMBER_POSITION = FILE_VERSION_POSITION + Integer.BYTES;
        /**
         * Unlike the index file, the data file header has no length field, so the handler id sits
         * at 12 rather than 16.
         */
        public static final int DATA_HANDLER_ID_POSITION = DATA_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int COMPRESSION_TYPE_ID_POSITION = DATA_HANDLER_ID_POSITION + Integer.BYTES;
        public static final int UNIT_OPTIONS_POSITION = COMPRESSION_TYPE_ID_POSITION + Integer.BYTES;
        public static final int FILE_HEADER_CHECKSUM_POSITION = UNIT_OPTIONS_POSITION + Integer.BYTES;
        /**
         * Six ints end at byte 24, the checksum takes bytes 24 to 31, and the header is 32 bytes.
         */
        public static final int HEADER_SIZE = FILE_HEADER_CHECKSUM_POSITION + Long.BYTES;

        public static final int FILE_MAGIC_NUMBER = 0x43B837C7;

        /**
         * Offsets within one segment, counted from the segment's own start.
         */
        public static class Segment {
            public static final int SEGMENT_ID_POSITION = 0;
            public static final int SEGMENT_SIZE_POSITION = SEGMENT_ID_POSITION + Long.BYTES;
            /**
             * After the 8-byte segment id, the three int sizes sit at 8, 12 and 16.
             */
            public static final int SEGMENT_INDEX_SIZE_POSITION = SEGMENT_SIZE_POSITION + Integer.BYTES;
            public static final int SEGMENT_DATA_SIZE_POSITION = SEGMENT_INDEX_SIZE_POSITION + Integer.BYTES;

            /**
             * The header checksum is a long at 20, so the segment index begins at 28.
             */
            public static final int SEGMENT_HEADER_CHECKSUM_POSITION = SEGMENT_DATA_SIZE_POSITION + Integer.BYTES;

            public static final int SEGMENT_INDEX_POSITION = SEGMENT_HEADER_CHECKSUM_POSITION + Long.BYTES;

            public static class SegmentIndex {
                public static final int NODE_TABLE_POSITION = 0;

                /**
                 * Node and band table entries share this layout: two ints, then a symbol length at
                 * offset 8.
                 */
                public static class NodeTable {
                    public static final int NODE_ID_POSITION = 0;
                    public static final int PARENT_NODE_ID_POSITION = NODE_ID_POSITION + Integer.BYTES;
                    public static final int NODE_SYMBOL_LENGTH_POSITION = PARENT_NODE_ID_POSITION + Integer.BYTES;
                }

                public static class BandTable {
                    public static final int BAND_ID_POSITION = 0;
                    public static final int PARENT_NODE_ID_POSITION = BAND_ID_POSITION + Integer.BYTES;
                    public static final int NODE_SYMBOL_LENGTH_POSITION = PARENT_NODE_ID_POSITION + Integer.BYTES;
                }

                public static class BandSegmentIndex {
                    public static final int SAMPLE_COUNT_POSITION = 0;
                    /**
                     * The sample count is an int at 0, so the data offsets are longs at 4 and 12
                     * and the time range longs at 20 and 28.
                     */
                    public static final int DATA_START_OFFSET_POSITION = SAMPLE_COUNT_POSITION + Integer.BYTES;
                    public static final int DATA_END_OFFSET_POSITION = DATA_START_OFFSET_POSITION + Long.BYTES;
                    public static final int START_TIME_MILLIS_POSITION = DATA_END_OFFSET_POSITION + Long.BYTES;
                    public static final int END_TIME_MILLIS_POSITION = START_TIME_MILLIS_POSITION + Long.BYTES;
                    public static final int METADATA_DATA_LENGTH_POSITION = END_TIME_MILLIS_POSITION + Long.BYTES;
                    /**
                     * The metadata bytes start at 40, right after their int length at 36.
                     */
                    public static final int METADATA_DATA_POSITION = METADATA_DATA_LENGTH_POSITION + Integer.BYTES;
                }
            }
        }
    }

    public static final class SegmentRecoveryLogFile {
        public static final int FILE_MAGIC_NUMBER_POSITION = 0;
        public static final int FILE_VERSION_POSITION = FILE_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int DATA_MAGIC_NUMBER_POSITION = FILE_VERSION_POSITION + Integer.BYTES;
        public static final int DATA_HANDLER_ID_POSITION = DATA_MAGIC_NUMBER_POSITION + Integer.BYTES;
        public static final int COMPRESSION_TYPE_ID_POSITION = DATA_HANDLER_ID_POSITION + Integer.BYTES;
        public static final int UNIT_OPTIONS_POSITION = COMPRESSION_TYPE_ID_POSITION + Integer.BYTES;
        /**
         * Six ints end at byte 24; the segment id is at 24, the start time at 32, the checksum at
         * 40, and the header is 48 bytes.
         */
        public static final int SEGMENT_ID_POSITION = UNIT_OPTIONS_POSITION + Integer.BYTES;
        public static final int START_TIME_POSITION = SEGMENT_ID_POSITION + Long.BYTES;
        public static final int FILE_HEADER_CHECKSUM_POSITION = START_TIME_POSITION + Long.BYTES;
        public static final int FILE_HEADER_SIZE = FILE_HEADER_CHECKSUM_POSITION + Long.BYTES;

        public static final int FILE_MAGIC_NUMBER = 0x7AE84A01;

        private SegmentRecoveryLogFile() {
        }
    }
}
