package com.melritix.commons.debug.tools;

import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.LimitInputStream;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.Log4jUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.Format;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rewrites an HPROF heap dump record by record. Tags, lengths, counts, ids and strings are copied
 * unchanged, while primitive field, constant and array values are written as zeros, so the output
 * keeps the input's exact size and layout.
 */
public class JavaHeapSanitizer {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private static final byte[] VERSION_101 = "JAVA PROFILE 1.0.1\0".getBytes(UTF8_CHARSET);
	private static final byte[] VERSION_102 = "JAVA PROFILE 1.0.2\0".getBytes(UTF8_CHARSET);

	private static final byte[][] versions = new byte[][] { VERSION_101, VERSION_102 };

	/**
	 * 4194304 bytes, used for both the input and output buffers.
	 */
	private static final int BUFFER_SIZE = 4 * 1024 * 1024;
	private static final boolean ENABLE_LOGGING = false;
	private static final boolean ENABLE_SANITIZE = true;

	public static void main(String... args) throws Exception {
		Log4jUtils.configureConsoleAppender();

		// exitWithUsage ends the process, so nothing below runs with the wrong argument count.
		if (args.length != 2) {
			exitWithUsage();
		}

		LOGGER.info("LiveAction Java Heap Sanitizer");

		File inFile = new File(args[0]);
		File outFile = new File(args[1]);

		LOGGER.info("reading file: " + inFile);
		LOGGER.info("writing file: " + outFile);

		long startMillis = System.currentTimeMillis();
		sanitize(inFile, outFile);
		long elapsedMillis = System.currentTimeMillis() - startMillis;

		// Elapsed milliseconds shown as seconds: 1234 ms prints "completed in 1.234s".
		LOGGER.info(String.format("completed in %.3fs", elapsedMillis / 1e3));
	}

	private static void exitWithUsage() {
		LOGGER.error(String.format("Usage: java %s <input file> <output file>", JavaHeapSanitizer.class.getName()));
		System.exit(1);
	}

	public static void sanitize(File inFile, File outFile) throws IOException {
		if (inFile == null) {
			throw new IllegalArgumentException("inFile is null");
		}

		if (outFile == null) {
			throw new IllegalArgumentException("outFile is null");
		}

		FileInputStream fin = null;
		FileOutputStream fout = null;

		try {
			fin = new FileInputStream(inFile);
			InputStream in = new BufferedInputStream(fin, BUFFER_SIZE);

			DataInputStream din = new DataInputStream(in);

			fout = new FileOutputStream(outFile);

			OutputStream out = new BufferedOutputStream(fout, BUFFER_SIZE);

			DataOutputStream dout = new DataOutputStream(out);

			JavaHeapSanitizer sanitizer = new JavaHeapSanitizer(din, dout);
			sanitizer.sanitize();

			// Only the file streams are closed below, bypassing the buffered wrappers, so this
			// flush writes the last buffered bytes; if an exception skips it, the output is left
			// partial.
			dout.flush();
		} finally {
			IoUtils.tryClose(fin);
			IoUtils.tryClose(fout);
		}
	}

	private static final int TAG_UTF8 = 0x01;
	private static final int TAG_LOAD_CLASS = 0x02;
	private static final int TAG_UNLOAD_CLASS = 0x03;
	private static final int TAG_STACK_FRAME = 0x04;
	private static final int TAG_STACK_TRACE = 0x05;
	private static final int TAG_ALLOC_SITES = 0x06;
	private static final int TAG_HEAP_SUMMARY = 0x07;

	private static final int TAG_START_THREAD = 0x0a;
	private static final int TAG_END_THREAD = 0x0b;
	private static final int TAG_CPU_SAMPLES = 0x0d;
	private static final int TAG_CONTROL_SETTINGS = 0x0e;

	private static final int TAG_HEAP_DUMP = 0x0c;
	private static final int TAG_HEAP_DUMP_SEGMENT = 0x1c;
	private static final int TAG_HEAP_DUMP_END = 0x2C;

	private static final int HEAP_TAG_ROOT_UNKNOWN = 0xff;
	private static final int HEAP_TAG_ROOT_JNI_GLOBAL = 0x01;
	private static final int HEAP_TAG_ROOT_JNI_LOCAL = 0x02;
	private static final int HEAP_TAG_ROOT_JAVA_FRAME = 0x03;
	private static final int HEAP_TAG_ROOT_NATIVE_STACK = 0x04;
	private static final int HEAP_TAG_ROOT_STICKY_CLASS = 0x05;
	private static final int HEAP_TAG_ROOT_THREAD_BLOCK = 0x06;
	private static final int HEAP_TAG_ROOT_MONITOR_USED = 0x07;
	private static final int HEAP_TAG_ROOT_THREAD_OBJECT = 0x08;
	private static final int HEAP_TAG_CLASS_DUMP = 0x20;
	private static final int HEAP_TAG_INSTANCE_DUMP = 0x21;
	private static final int HEAP_TAG_OBJECT_ARRAY_DUMP = 0x22;
	private static final int HEAP_TAG_PRIMITIVE_ARRAY_DUMP = 0x23;

	private static final int JAVA_TYPE_OBJECT = 2;
	private static final int JAVA_TYPE_BOOLEAN = 4;
	private static final int JAVA_TYPE_CHAR = 5;
	private static final int JAVA_TYPE_FLOAT = 6;
	private static final int JAVA_TYPE_DOUBLE = 7;
	private static final int JAVA_TYPE_BYTE = 8;
	private static final int JAVA_TYPE_SHORT = 9;
	private static final int JAVA_TYPE_INT = 10;
	private static final int JAVA_TYPE_LONG = 11;

	private static class Clazz {

		private final long superClassId;
		private final int[] fieldTypes;

		public Clazz(long superClassId, int[] fieldTypes) {
			this.superClassId = superClassId;
			this.fieldTypes = fieldTypes;
		}
	}

	private final DataInputStream in;
	private final DataOutputStream out;

	private final Map<Long, Clazz> clazzMap = new HashMap<>();
	private int idSize;

	private JavaHeapSanitizer(DataInputStream in, DataOutputStream out) {
		this.in = in;
		this.out = out;
	}

	private void sanitize() throws IOException {
		// u1 * "JAVA PROFILE 1.0.[0-9]"

		int i = expect(versions);
		byte[] version = versions[i];

		// id size
		// u4

		idSize = (int) u4();

		// timestamp diff. (millis between 00:00 UTC January 1, 1970 & dump)
		// u8 = u4 high + u4 low

		long high = u4();
		long low = u4();
		// Both halves are unsigned, so the OR cannot sign-extend: high 1 and low 2 give
		// 0x100000002.
		long millis = high << 32 | low;

		// records
		// u1 + u4 + u4

		while (true) {
			int tag;

			// End of input is accepted only where a record tag would start; EOF inside a record
			// propagates as an error.
			try {
				tag = u1();
			} catch (EOFException eofe) {
				break;
			}

			long time = u4();
			long length = u4();

			// Each record body is capped at its declared length, up to 4294967295 bytes, so no
			// handler can read into the next record; stackTrace and heapDump rely on this cap to
			// find their end.
			DataInputStream tagBody = new DataInputStream(new LimitInputStream(in, length));

			switch (tag) {
				case TAG_UTF8 -> utf8(tagBody, length);
				case TAG_LOAD_CLASS -> loadClass(tagBody);
				case TAG_UNLOAD_CLASS -> unloadClass(tagBody);
				case TAG_STACK_FRAME -> stackFrame(tagBody);
				case TAG_STACK_TRACE -> stackTrace(tagBody);
				case TAG_ALLOC_SITES -> allocSites(tagBody);
				case TAG_HEAP_SUMMARY -> heapSummary(tagBody);
				case TAG_START_THREAD -> startThread(tagBody);
				case TAG_END_THREAD -> endThread(tagBody);
				case TAG_HEAP_DUMP -> heapDump(tagBody);
				// Segments are parsed like a whole heap dump but capped separately, so a
				// sub-record must end within its own segment.
				case TAG_HEAP_DUMP_SEGMENT -> heapDump(tagBody);
				case TAG_HEAP_DUMP_END -> heapDumpEnd(tagBody);
				case TAG_CPU_SAMPLES -> cpuSamples(tagBody);
				case TAG_CONTROL_SETTINGS -> controlSettings(tagBody);
				default -> throw new IOException("unknown tag: " + tag);
			}

			// A handler that leaves bytes unread fails the run here; the leftover bytes are
			// consumed but never written.
			expectEof(tagBody, "after tag");
		}
	}

	private static void expectEof(InputStream in, String label) throws IOException {
		int count = 0;
		while (in.read() != -1) {
			count++;
		}
		if (count > 0) {
			throw new IOException(String.format("%s: expected EOF but found %s bytes", label, count));
		}
	}

	private void utf8(DataInputStream in, long length) throws IOException {
		// utf8 string id
		// u1 * (length - id size)

		id(in);

		// Record length minus the id gives the text length: length 13 with 8-byte ids leaves 5
		// bytes. A length below idSize makes this negative, and the array allocation throws.
		long utfLength = length - idSize;

		// Record lengths are unsigned 32-bit, so this can exceed the largest Java array size.
		if (utfLength > Integer.MAX_VALUE) {
			throw new RuntimeException("utf value length exceeds int range");
		}

		byte[] utfBytes = new byte[(int) utfLength];
		in.readFully(utfBytes);
		expectEof(in, "after utf8 string");

		// u1 * length - id size
		out.write(utfBytes);
	}

	private void loadClass(DataInputStream in) throws IOException {
		// class serial number (never zero)
		// u4
		u4(in);

		// class object id
		// id

		id(in);

		// stack trace serial number
		// u4

		u4(in);

		// class name string id
		// id

		id(in);
	}

	private void unloadClass(DataInputStream in) throws IOException {
		// class serial number
		// u4

		u4(in);
	}

	private void stackFrame(DataInputStream in) throws IOException {
		// stack frame id
		// id
		id(in);

		// method name string id
		// id
		id(in);

		// method signature string id
		// id
		id(in);

		// source file name string id
		// id
		id(in);

		// class serial number
		// u4
		u4(in);

		// line number
		// u4
		u4(in);
	}

	private void stackTrace(DataInputStream in) throws IOException {
		// stack trace serial number
		// u4

		u4(in);

		// thread serial number
		// u4

		u4(in);

		// number of frames
		// u4

		u4(in);

		// The frame count above does not bound this loop; ids are read until the capped record
		// body ends.
		try {
			while (true) {
				// stack frame ids[number of frames]
				// id
				id(in);
			}
		} catch (EOFException eofe) {
			// no-op
		}
	}

	private void allocSites(DataInputStream in) throws IOException {
		// bit flags
		// u2

		u2(in);

		// cutoff ratio
		// u4

		u4(in);

		// total live bytes
		// u4

		u4(in);

		// total live instances
		// u4

		u4(in);

		// total bytes allocated
		// u8

		u8(in);

		// total instances allocated
		// u8

		u8(in);

		long sites = u4(in);

		// alloc sites[number of sites]

		for (long i = 0; i < sites; i++) {
			// is array
			// u1

			u1(in);

			// class serial number
			// u4

			u4(in);

			// stack trace serial number
			// u4

			u4(in);

			// bytes alive
			// u4

			u4(in);

			// instances alive
			// u4

			u4(in);

			// bytes allocated
			// u4

			u4(in);

			// instances allocated
			// u4

			u4(in);
		}
	}

	private void heapSummary(DataInputStream in) throws IOException {
		// total live bytes
		// u4

		u4(in);

		// total live instances
		// u4

		u4(in);

		// total bytes allocated
		// u8

		u8(in);

		// total instances allocated
		// u8

		u8(in);
	}

	private void startThread(DataInputStream in) throws IOException {
		// thread serial number
		// u4

		u4(in);

		// thread object id
		// id

		id(in);

		// stack trace serial number
		// u4

		u4(in);

		// thread name string id
		// id

		id(in);

		// thread group name id
		// id

		id(in);

		// thread group parent name id
		// id

		id(in);
	}

	private void endThread(DataInputStream in) throws IOException {
		// thread serial number
		// u4

		u4(in);
	}

	/**
	 * Reads sub-records until the record or segment body ends. EOF is a clean end only where a
	 * sub-record tag would start; anywhere else it propagates.
	 */
	private void heapDump(DataInputStream in) throws IOException {
		while (true) {
			int heapTag;
			try {
				heapTag = u1(in);
			} catch (EOFException eofe) {
				break;
			}

			switch (heapTag) {
				case HEAP_TAG_ROOT_UNKNOWN -> rootUnknown(in);
				case HEAP_TAG_ROOT_JNI_GLOBAL -> rootJniGlobal(in);
				case HEAP_TAG_ROOT_JNI_LOCAL -> rootJniLocal(in);
				case HEAP_TAG_ROOT_JAVA_FRAME -> rootJavaFrame(in);
				case HEAP_TAG_ROOT_NATIVE_STACK -> rootNativeStack(in);
				case HEAP_TAG_ROOT_STICKY_CLASS -> rootStickyClass(in);
				case HEAP_TAG_ROOT_THREAD_BLOCK -> rootThreadBlock(in);
				case HEAP_TAG_ROOT_MONITOR_USED -> rootMonitorUsed(in);
				case HEAP_TAG_ROOT_THREAD_OBJECT -> rootThreadObject(in);
				case HEAP_TAG_CLASS_DUMP -> classDump(in);
				case HEAP_TAG_INSTANCE_DUMP -> instanceDump(in);
				case HEAP_TAG_OBJECT_ARRAY_DUMP -> objectArrayDump(in);
				case HEAP_TAG_PRIMITIVE_ARRAY_DUMP -> primitiveArrayDump(in);
				default -> throw new IOException("unknown heap tag: " + heapTag);
			}
		}
	}

	/**
	 * Carries no body; any bytes in it fail the end-of-record check.
	 */
	private void heapDumpEnd(DataInputStream in) throws IOException {

	}

	private void cpuSamples(DataInputStream in) throws IOException {
		// total number of samples
		// u4

		u4(in);

		// number of traces
		// u4

		long numberOfTraces = u4(in);

		// samples[number of traces]

		for (long i = 0; i < numberOfTraces; i++) {
			// number of samples
			// u4

			u4(in);

			// stack trace serial number
			// u4

			u4(in);
		}
	}

	private void controlSettings(DataInputStream in) throws IOException {
		// bit mask flags
		// u4

		u4(in);

		// stack trace depth
		// u2

		u2(in);
	}

	private void rootUnknown(DataInputStream in) throws IOException {
		// object id

		id(in);
	}

	private void rootJniGlobal(DataInputStream in) throws IOException {
		// object id

		id(in);

		// jni global ref id

		id(in);
	}

	private void rootJniLocal(DataInputStream in) throws IOException {
		// object id
		// id

		id(in);

		// thread serial number
		// u4

		u4(in);

		// frame number in stack trace (-1 for empty)
		// u4

		u4(in);
	}

	private void rootJavaFrame(DataInputStream in) throws IOException {
		// object id
		// id

		id(in);

		// thread serial number
		// u4

		u4(in);

		// frame number in stack trace (-1 for empty)
		// u4

		u4(in);
	}

	private void rootNativeStack(DataInputStream in) throws IOException {
		// object id
		// id

		id(in);

		// thread serial number
		// u4

		u4(in);
	}

	private void rootStickyClass(DataInputStream in) throws IOException {
		// object id
		// id

		id(in);
	}

	private void rootThreadBlock(DataInputStream in) throws IOException {
		// object id
		// id

		id(in);

		// thread serial number
		// u4

		u4(in);
	}

	private void rootMonitorUsed(DataInputStream in) throws IOException {
		// object id
		// id

		id(in);
	}

	private void rootThreadObject(DataInputStream in) throws IOException {
		// thread object id
		// id

		id(in);

		// thread serial number
		// u4

		u4(in);

		// stack trace serial number
		// u4

		u4(in);
	}

	/**
	 * Records each class's superclass and instance field types so later instance dumps can be
	 * parsed, so a class must be dumped before its instances. Constant pool and static values are
	 * zeroed; their type bytes and name ids are copied.
	 */
	private void classDump(DataInputStream in) throws IOException {
		// class object id
		// id

		long classObjectId = id(in);

		// stack trace serial number
		// u4

		u4(in);

		// super class object id
		// id

		long superClassObjectId = id(in);

		// class loader object id
		// id

		id(in);

		// signers object id
		// id

		id(in);

		// protection domain object id
		// id

		id(in);

		// reserved
		// id

		id(in);

		// reserved
		// id

		id(in);

		// instance size
		// u4

		u4(in);

		// size of constant pool

		int constantPoolSize = u2(in);

		// The type byte is copied unchanged because it decides how many bytes the value takes.
		for (int i = 0; i < constantPoolSize; i++) {
			// constant pool index
			// u2;

			u2(in);

			// type of constant
			// u1

			int entryType = u1(in);

			// value

			javaType(in, entryType, JavaHeapSanitizer.ENABLE_SANITIZE);
		}

		// number of static fields

		int numberOfStaticFields = u2(in);

		for (int i = 0; i < numberOfStaticFields; i++) {
			// static field name string id
			// id

			id(in);

			// value

			int fieldType = u1(in);
			javaType(in, fieldType, JavaHeapSanitizer.ENABLE_SANITIZE);
		}

		// number of instance fields

		int numberOfInstanceFields = u2(in);

		int[] fieldTypes = new int[numberOfInstanceFields];
		for (int i = 0; i < numberOfInstanceFields; i++) {
			// field name string id
			// id

			id(in);

			// type of field

			int fieldType = u1(in);
			fieldTypes[i] = fieldType;
		}

		// A repeated class id replaces the earlier entry.
		clazzMap.put(classObjectId, new Clazz(superClassObjectId, fieldTypes));
	}

	/**
	 * Field values are laid out for the object's own class first, then each superclass in turn.
	 * For B extends A, with B declaring an int and A a long, the 12 bytes are B's 4 then A's 8. An
	 * empty instance skips the class lookup, so its class need not have been dumped.
	 */
	private void instanceDump(DataInputStream in) throws IOException {
		// object id
		// id

		id(in);

		// stack trace serial number
		// u4

		u4(in);

		// class object id
		// id

		long classObjectId = id(in);

		// number of bytes that follow
		// u4

		long instanceSizeBytes = u4(in);

		if (instanceSizeBytes < 0) {
			throw new IOException("negative value for instanceSizeBytes: " + instanceSizeBytes);
		}

		// instance field values (this class, followed by super class, etc)
		// value * instanceSizeBytes

		if (instanceSizeBytes > 0) {
			// The cap makes a field list longer than the declared size fail with EOF, and the
			// check below fails one that is shorter.
			DataInputStream instance = new DataInputStream(new LimitInputStream(in, instanceSizeBytes));

			// Superclass id 0 ends the walk.
			while (classObjectId != 0) {
				Clazz clazz = clazzMap.get(classObjectId);
				if (clazz == null) {
					throw new IOException("missing class: " + classObjectId);
				}

				int[] fieldTypes = clazz.fieldTypes;
				if (fieldTypes == null) {
					throw new IOException("missing field types for class: " + classObjectId);
				}

				for (int i = 0; i < fieldTypes.length; i++) {
					javaType(instance, fieldTypes[i], JavaHeapSanitizer.ENABLE_SANITIZE);
				}

				classObjectId = clazz.superClassId;
			}

			expectEof(instance, "after instance");
		}
	}

	/**
	 * Element ids are copied unchanged, because object values ignore the sanitize flag.
	 */
	private void objectArrayDump(DataInputStream in) throws IOException {
		// array object id
		// id

		id(in);

		// stack trace serial number
		// u4

		u4(in);

		// number of elements
		// u4

		long numberOfElements = u4(in);

		// array element class id
		// id

		id(in);

		// elements

		for (long i = 0; i < numberOfElements; i++) {
			// value

			javaType(in, JAVA_TYPE_OBJECT, JavaHeapSanitizer.ENABLE_SANITIZE);
		}
	}

	/**
	 * Each element is zeroed at the width of its element type; an unknown type code throws.
	 */
	private void primitiveArrayDump(DataInputStream in) throws IOException {
		// array object id
		// id

		id(in);

		// stack trace serial number
		// u4

		u4(in);

		// number of elements
		// u4

		long numberOfElements = u4(in);

		// element type
		// u1

		int elementType = u1(in);

		// elements

		for (long i = 0; i < numberOfElements; i++) {
			// value

			javaType(in, elementType, JavaHeapSanitizer.ENABLE_SANITIZE);
		}
	}

	private int u1() throws IOException {
		return u1(in);
	}

	private int u2() throws IOException {
		return u2(in);
	}

	private long u4() throws IOException {
		return u4(in);
	}

	private long u8() throws IOException {
		return u8(in);
	}

	private long id() throws IOException {
		return id(in);
	}

	private int u1(DataInputStream in) throws IOException {
		return u1(in, false);
	}

	private int u2(DataInputStream in) throws IOException {
		return u2(in, false);
	}

	private long u4(DataInputStream in) throws IOException {
		return u4(in, false);
	}

	private long u8(DataInputStream in) throws IOException {
		return u8(in, false);
	}

	/**
	 * Returns the value as read even when zeros are written, so callers can still use counts and
	 * type codes.
	 */
	private int u1(DataInputStream in, boolean sanitize) throws IOException {
		int i = in.readUnsignedByte();
		out.writeByte(sanitize ? 0 : i);
		return i & 0xff;
	}

	private int u2(DataInputStream in, boolean sanitize) throws IOException {
		int i = in.readUnsignedShort();
		out.writeShort(sanitize ? 0 : i);
		return i & 0xffff;
	}

	/**
	 * Returned as unsigned: 0xFFFFFFFF gives 4294967295 rather than -1.
	 */
	private long u4(DataInputStream in, boolean sanitize) throws IOException {
		int i = in.readInt();
		out.writeInt(sanitize ? 0 : i);
		return i & 0xffffffffL;
	}

	private long u8(DataInputStream in, boolean sanitize) throws IOException {
		long l = in.readLong();
		out.writeLong(sanitize ? 0 : l);
		return l;
	}

	/**
	 * The width comes from the header's id size, and ids are never zeroed because no sanitize flag
	 * reaches them.
	 */
	private long id(DataInputStream in) throws IOException {
		switch (idSize) {
			case 4 -> {
				return u4(in);
			}
			case 8 -> {
				return u8(in);
			}
			default -> throw new IOException("unsupported id size: " + idSize);
		}
	}

	private String fieldTypeToString(int type) throws IOException {
		switch (type) {
			case JAVA_TYPE_OBJECT -> { return "object"; }
			case JAVA_TYPE_BOOLEAN -> { return "boolean"; }
			case JAVA_TYPE_CHAR -> { return "char"; }
			case JAVA_TYPE_FLOAT -> { return "float"; }
			case JAVA_TYPE_DOUBLE -> { return "double"; }
			case JAVA_TYPE_BYTE -> { return "byte"; }
			case JAVA_TYPE_SHORT -> { return "short"; }
			case JAVA_TYPE_INT -> { return "int"; }
			case JAVA_TYPE_LONG -> { return "long"; }
			default -> throw new IOException("unsupported primitive type: " + type);
		}
	}

	/**
	 * Widths are 1 byte for boolean and byte, 2 for char and short, 4 for float and int, 8 for
	 * double and long, and one id for object.
	 */
	private void javaType(DataInputStream in, int type, boolean sanitize) throws IOException {
		switch (type) {
			case JAVA_TYPE_OBJECT:			id(in); break;
			case JAVA_TYPE_BOOLEAN:			u1(in, sanitize); break;
			case JAVA_TYPE_CHAR:			u2(in, sanitize); break;
			case JAVA_TYPE_FLOAT:			u4(in, sanitize); break;
			case JAVA_TYPE_DOUBLE:			u8(in, sanitize); break;
			case JAVA_TYPE_BYTE:			u1(in, sanitize); break;
			case JAVA_TYPE_SHORT:			u2(in, sanitize); break;
			case JAVA_TYPE_INT:				u4(in, sanitize); break;
			case JAVA_TYPE_LONG:			u8(in, sanitize); break;
			default: throw new IOException("unsupported primitive type: " + type);
		}
	}

	/**
	 * Reads one byte at a time while some candidate still has the bytes read so far as a prefix,
	 * and returns the index of the first candidate matched in full. The two versions share 17
	 * bytes; the 18th decides, and the NUL is the 19th.
	 */
	private int expect(byte[][] candidates) throws IOException {
		if (candidates.length < 1) {
			throw new IllegalArgumentException("no candidates");
		}

		int maxCandidateLength = 0;
		for (int i = 0; i < candidates.length; i++) {
			if (candidates[i].length == 0) {
				throw new IllegalArgumentException("candidate must not be empty");
			}
			maxCandidateLength = Math.max(candidates[i].length, maxCandidateLength);
		}

		// Reading stops once no candidate is longer than the bytes read, so this buffer never
		// overflows.
		byte[] buffer = new byte[maxCandidateLength];

		int bytesRead = 0;

		round: while (true) {
			// Short input throws EOFException here.
			buffer[bytesRead++] = in.readByte();

			boolean partialMatch = false;

			for (int candidateIndex = 0; candidateIndex < candidates.length; candidateIndex++) {
				byte[] candidate = candidates[candidateIndex];
				if (candidate.length >= bytesRead) {
					if (subarrayEquals(candidate, 0, buffer, 0, bytesRead)) {
						if (candidate.length == bytesRead) {
							out.write(buffer, 0, bytesRead);
							return candidateIndex;
						} else {
							partialMatch = true;
						}
					}
				}
			}

			if (partialMatch) {
				continue round;
			} else {
				break;
			}
		}

		// Bytes read before a mismatch are not written.
		throw new IOException("no match");
	}

	private static boolean subarrayEquals(byte[] array1, int offset1, byte[] array2, int offset2, int length) {
		return diffIndex(array1, offset1, array2, offset2, length) == -1;
	}

	/**
	 * Returns the first differing offset, or -1; callers keep both ranges within their arrays.
	 */
	private static int diffIndex(byte[] array1, int offset1, byte[] array2, int offset2, int length) {
		for (int i = 0; i < length; i++) {
			if (array1[offset1 + i] != array2[offset2 + i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Passes writes through only while they equal the next bytes of in; a differing byte, or in
	 * ending first, throws with the position.
	 */
	private static class ExpectingOutputStream extends OutputStream {

		private final InputStream in;
		private final OutputStream out;

		private int count;

		public ExpectingOutputStream(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			// Positions are counted from 1.
			count++;
			int expected = in.read();
			if (expected == -1) {
				throw new IOException(String.format("expected EOF at position %s but was 0x%x", count, b & 0xff));
			} else if ((b & 0xff) != expected) {
				throw new IOException(String.format("expected 0x%x at position %s but was 0x%x", expected, count, b & 0xff));
			}
			out.write(b);
		}

		@Override
		public void write(byte[] data, int offset, int length) throws IOException {
			byte[] readBuffer = new byte[length];
			int readPosition = 0;
			int bytesRead;
			while (readPosition < length) {
				// A read may return fewer bytes than asked, so each chunk is compared at its own
				// offset until length bytes are checked.
				bytesRead = in.read(readBuffer, 0, length - readPosition);
				if (bytesRead == -1) {
					throw new IOException(String.format("expected EOF at position %s but was 0x%x",
							count + readPosition + 1, data[offset + readPosition] & 0xff));
				}
				int diffIndex = diffIndex(data, offset + readPosition, readBuffer, 0, bytesRead);
				if (diffIndex != -1) {
					throw new IOException(String.format("expected 0x%x at position %s but was 0x%x",
							readBuffer[diffIndex],
							count + readPosition + diffIndex + 1,
							data[offset + readPosition + diffIndex] & 0xff
					));
				}
				readPosition += bytesRead;
			}
			// Advanced only after every byte has matched.
			count += readPosition;
			out.write(data, offset, length);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}
	}

	/**
	 * Counts bytes read and logs at every multiple of 1048576. Only the single-byte read is
	 * overridden; InputStream's default bulk read goes through it, so bulk reads are counted too.
	 */
	private static class ProgressLoggingInputStream extends InputStream {

		private static final int LOG_INTERVAL = 1024 * 1024;

		private static final Format bytesFormat = new MetricSystemFormat("b", true);

		private final InputStream in;

		private int count;

		public ProgressLoggingInputStream(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			int i = in.read();
			if (i != -1) {
				count++;
				if (count % LOG_INTERVAL == 0) {
					LOGGER.info("read " + bytesFormat.format(count));
				}
			}
			return i;
		}
	}
}
