/*
 * Holds one current value, which is either an object reference or a primitive of one of eight
 * types, with an int tag recording which, plus a stack of saved values. Primitives of every width
 * share one long field that is written and read through Unsafe at that field's offset, with the
 * access width chosen by the tag. The live value sits in the buffer's own fields, and each
 * StorageFrame keeps only the copy saved when a deeper level was entered. Typed getters either
 * throw IncompatibleValueException or return a caller's default when the tag and the value do not
 * match.
 */
package com.melritix.commons.lang;

import com.melritix.commons.ex.IncompatibleValueException;

import java.lang.reflect.Field;

import net.jcip.annotations.NotThreadSafe;

import sun.misc.Unsafe;

/**
 * Fast way to store and convert primitive and common values in a Java way. This
 * class is not synchronized.
 */
@NotThreadSafe
public final class VariantBuffer {

	private static final boolean ENABLE_DEBUG = false;

	/**
	 * Tag values for storedType: the zero tag means the value is in object, and every other tag
	 * means it is in primitive with that type's width.
	 */
	private static final int OBJECT_STORED_TYPE = 0;
	private static final int BOOLEAN_STORED_TYPE = 1;
	private static final int BYTE_STORED_TYPE = 2;
	private static final int SHORT_STORED_TYPE = 3;
	private static final int INT_STORED_TYPE = 4;
	private static final int LONG_STORED_TYPE = 5;
	private static final int FLOAT_STORED_TYPE = 6;
	private static final int DOUBLE_STORED_TYPE = 7;
	private static final int CHAR_STORED_TYPE = 8;
	/**
	 * Must be initialized before PRIMITIVE_FIELD_OFFSET, whose initializer calls UNSAFE; static
	 * fields initialize in textual order, so swapping these two lines would make that call hit
	 * null.
	 */
	private static final Unsafe UNSAFE = getUnsafe();
	private static final long PRIMITIVE_FIELD_OFFSET = getPrimitiveFieldOffset();
	/**
	 * Each thread lazily gets its own buffer on its first get, created with the no-argument
	 * constructor, so threads never share one instance through this accessor.
	 */
	private static final ThreadLocal<VariantBuffer> THREAD_LOCAL_INSTANCE = ThreadLocal.withInitial(VariantBuffer::new);
	// object or primitive type field
	private int storedType = OBJECT_STORED_TYPE;
	/**
	 * Meaningful only while storedType is OBJECT; setting a primitive leaves the old reference
	 * here, where it is ignored. A new buffer starts with one root frame, a null object and
	 * frameCount 1.
	 */
	private Object object;
	// primitive field used for all primitive types
	private long primitive;
	// stack frame field
	private StorageFrame current = new StorageFrame();
	// field of the frame count
	private int frameCount = 1;

	/**
	 * Returns the calling thread's own instance, so its frame depth and value persist between
	 * calls made on the same thread.
	 */
	public static VariantBuffer getThreadLocalInstance() {
		return THREAD_LOCAL_INSTANCE.get();
	}

	/**
	 * Give access to the number of frames in this variant buffer.
	 * 
	 * @return the number of frames.
	 */
	public int getFrameCount() {
		// Starts at 1 for the root frame and never drops below it, because pop and
		// returnToPrevious refuse to act when it is 1.
		return this.frameCount;
	}

	/**
	 * Pushes a new frame.
	 * <p>
	 * The current values are saved in the previous frame and the new current
	 * frame is reset to a null object.
	 */
	public void push() {
		// duplicate saves the live value into the frame being left and moves one level deeper; the
		// reset then makes the new level start as null. The primitive field is not cleared, but
		// the OBJECT tag makes it ignored.
		duplicate(); // duplication
		this.storedType = OBJECT_STORED_TYPE; // reset current
		this.object = null;
	}

	/**
	 * Removes the current frame and restores the values stored in the
	 * previous frame, or throws an {@link IllegalStateException} if there is
	 * no more frame.
	 * 
	 * @throws IllegalStateException
	 *             If there is no more frame.
	 */
	public void pop() throws IllegalStateException {
		if (this.frameCount <= 1) {
			throw new IllegalStateException("can't remove the last stack frame");
		}
		--this.frameCount;
		// After this line, current points at the outer frame, so the following reads take the
		// values saved there by duplicate or copyToPrevious. The inner frame stays linked through
		// next and is reused by the next duplicate.
		this.current = current.previous; // stack
		this.storedType = current.storedType; // copying
		this.object = current.object;
		this.primitive = current.primitive;
	}

	/**
	 * Reloads the value saved at the outer level into the live fields without changing depth; e.g.
	 * after push, setInt(7), copyFromPrevious, the live value is again whatever was current before
	 * the push.
	 */
	public void copyFromPrevious() throws IllegalStateException {
		if (this.frameCount <= 1) {
			throw new IllegalStateException("can't remove the last stack frame");
		}
		StorageFrame previous = current.previous;
		this.storedType = previous.storedType; // copying
		this.object = previous.object;
		this.primitive = previous.primitive;
	}

	/**
	 * Overwrites the outer level's saved value with the live one, so a later pop restores this
	 * value instead of the one saved on entry. Depth is unchanged.
	 */
	public void copyToPrevious() throws IllegalStateException {
		if (this.frameCount <= 1) {
			throw new IllegalStateException("can't remove the last stack frame");
		}
		StorageFrame previous = current.previous;
		previous.storedType = this.storedType; // copying
		previous.object = this.object;
		previous.primitive = this.primitive;
	}

	/**
	 * Creates a new frame by duplicating the current frame.
	 */
	public void duplicate() {
		// stacking
		StorageFrame previous = this.current;
		// Reuses a frame left behind by an earlier pop or returnToPrevious, so only the first
		// descent to a given depth allocates.
		if (this.current.next != null) {
			this.current = this.current.next;
		} else {
			StorageFrame frame = new StorageFrame();
			// New frames are linked both ways so that pop can climb through previous and a later
			// duplicate can descend again through next.
			frame.previous = this.current;
			this.current.next = frame;
			this.current = frame;
		}
		++this.frameCount;
		// copying
		previous.storedType = this.storedType; // copying
		// The save goes into the frame that was current before advancing. The live fields are left
		// as they are, so the new level starts with the same value and tag as the outer one.
		previous.object = this.object;
		previous.primitive = this.primitive;
	}

	/**
	 * Removes the current frame, or throws an {@link IllegalStateException}
	 * if there is no more frame. This method does not restore the values in
	 * the previous frame.
	 * 
	 * @throws IllegalStateException
	 *             If there is no more frame to remove.
	 */
	public void returnToPrevious() throws IllegalStateException {
		if (this.frameCount <= 1) {
			throw new IllegalStateException("can't remove the last stack frame");
		}
		--this.frameCount; // stack
		// Unlike pop, this keeps the inner level's value in the live fields. The outer frame's
		// saved copy is left untouched until the next duplicate overwrites it.
		this.current = current.previous;
	}

	/**
	 * Same as {@link #setObject(java.lang.Object) setObject(null)}.
	 */
	public void setNull() {
		setObject(null);
	}

	/**
	 * Any previously stored primitive is abandoned, and from now on getObject and the type tests
	 * read object.
	 */
	public void setObject(Object value) {
		this.object = value;
		this.storedType = OBJECT_STORED_TYPE;
	}

	/**
	 * To test whether the current value is a Java Object.
	 * 
	 * @return true if the current value is an object.
	 */
	public boolean isObject() {
		return this.storedType == OBJECT_STORED_TYPE;
	}

	/**
	 * To test whether the current value is a primitive.
	 * 
	 * @return false if the current value is an object.
	 */
	public boolean isPrimitive() {
		return !isObject();
	}

	/**
	 * Tests whether the current value is null (only object can be null).
	 * 
	 * @return true if the value is an object and if this object is {@code null}
	 */
	public boolean isNull() {
		// A primitive is never null, even when its bits are zero, because only the OBJECT tag is
		// checked against null.
		return this.storedType == OBJECT_STORED_TYPE && this.object == null;
	}

	/**
	 * Boxes a primitive into its wrapper type, reading the field with the width of the stored tag;
	 * e.g. after setShort((short) 5) this returns a Short of 5.
	 */
	public Object getObject() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object;
		case BOOLEAN_STORED_TYPE:
			return UNSAFE.getBoolean(this, PRIMITIVE_FIELD_OFFSET);
		case BYTE_STORED_TYPE:
			return UNSAFE.getByte(this, PRIMITIVE_FIELD_OFFSET);
		case SHORT_STORED_TYPE:
			return UNSAFE.getShort(this, PRIMITIVE_FIELD_OFFSET);
		case INT_STORED_TYPE:
			return UNSAFE.getInt(this, PRIMITIVE_FIELD_OFFSET);
		case LONG_STORED_TYPE:
			return UNSAFE.getLong(this, PRIMITIVE_FIELD_OFFSET);
		case FLOAT_STORED_TYPE:
			return UNSAFE.getFloat(this, PRIMITIVE_FIELD_OFFSET);
		case DOUBLE_STORED_TYPE:
			return UNSAFE.getDouble(this, PRIMITIVE_FIELD_OFFSET);
		case CHAR_STORED_TYPE:
			return UNSAFE.getChar(this, PRIMITIVE_FIELD_OFFSET);
		default:
			// Reached only if storedType holds a value outside the nine tags, which the setters
			// never assign.
			throw new RuntimeException("unhandled stored type: " + this.storedType);
		}
	}

	public void setBoolean(boolean value) {
		// Writes only the boolean's byte at the field's offset, and the other bytes keep older
		// content. This is harmless because every read uses the width that matches the tag.
		UNSAFE.putBoolean(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = BOOLEAN_STORED_TYPE;
	}

	/**
	 * True for a primitive boolean or a boxed Boolean; false for null and for every other tag,
	 * with no conversion.
	 */
	public boolean isBoolean() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Boolean;
		case BOOLEAN_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	public boolean getBoolean() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				// The cast unboxes through Boolean, so a null object raises NullPointerException
				// and an object of another class raises ClassCastException; both are wrapped in
				// IncompatibleValueException.
				return (boolean) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case BOOLEAN_STORED_TYPE:
			return UNSAFE.getBoolean(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public boolean getBoolean(boolean defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			// Falls back to the default for null, for a non-Boolean object or for a primitive of
			// another type.
			return this.object instanceof Boolean ? (boolean) this.object : defaultValue;
		case BOOLEAN_STORED_TYPE:
			return UNSAFE.getBoolean(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	public void setByte(byte value) {
		UNSAFE.putByte(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = BYTE_STORED_TYPE;
	}

	public boolean isByte() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Byte;
		case BYTE_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	public byte getByte() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				// A boxed Integer or Short object is not narrowed here: the cast to Byte fails and
				// is wrapped.
				return (byte) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case BYTE_STORED_TYPE:
			return UNSAFE.getByte(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public byte getByte(byte defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Byte ? (byte) this.object : defaultValue;
		case BYTE_STORED_TYPE:
			return UNSAFE.getByte(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	public void setShort(short value) {
		UNSAFE.putShort(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = SHORT_STORED_TYPE;
	}

	public boolean isShort() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Short;
		case SHORT_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	public short getShort() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				return (short) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case SHORT_STORED_TYPE:
			return UNSAFE.getShort(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public short getShort(short defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Short ? (short) this.object : defaultValue;
		case SHORT_STORED_TYPE:
			return UNSAFE.getShort(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	public void setInt(int value) {
		UNSAFE.putInt(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = INT_STORED_TYPE;
	}

	public boolean isInt() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Integer;
		case INT_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * This is an exact-type read: the tag must be INT or the object must be an Integer. A stored
	 * short or long throws rather than converting, unlike convertToInt.
	 */
	public int getInt() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				// Casting an Object to int goes through Integer before unboxing, so a boxed Short
				// fails here even though its value would fit.
				return (int) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case INT_STORED_TYPE:
			return UNSAFE.getInt(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public int getInt(int defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Integer ? (int) this.object : defaultValue;
		case INT_STORED_TYPE:
			return UNSAFE.getInt(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	/**
	 * A conversion read: any Number object goes through intValue, and every numeric primitive tag,
	 * plus char, is converted by Java's cast rules. A boolean, null or non-Number object gives the
	 * default.
	 */
	public int convertToInt(int defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			if (this.object instanceof Number) {
				return ((Number) this.object).intValue();
			}
			return defaultValue;
		case BYTE_STORED_TYPE:
			// byte and short are sign-extended: a stored byte of -1 gives -1, not 255.
			return UNSAFE.getByte(this, PRIMITIVE_FIELD_OFFSET);
		case SHORT_STORED_TYPE:
			return UNSAFE.getShort(this, PRIMITIVE_FIELD_OFFSET);
		case INT_STORED_TYPE:
			return UNSAFE.getInt(this, PRIMITIVE_FIELD_OFFSET);
		case LONG_STORED_TYPE:
			// Keeps the low 32 bits: 4294967297L (2^32 + 1) gives 1.
			return (int) UNSAFE.getLong(this, PRIMITIVE_FIELD_OFFSET);
		case FLOAT_STORED_TYPE:
			// Truncates toward zero and saturates: 3.9f gives 3, -3.9f gives -3, NaN gives 0 and
			// 1e20f gives Integer.MAX_VALUE.
			return (int) UNSAFE.getFloat(this, PRIMITIVE_FIELD_OFFSET);
		case DOUBLE_STORED_TYPE:
			return (int) UNSAFE.getDouble(this, PRIMITIVE_FIELD_OFFSET);
		case CHAR_STORED_TYPE:
			// Zero-extended, so the char code unit lands in 0..65535.
			return UNSAFE.getChar(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	public void setLong(long value) {
		// All 8 bytes are written, so a long replaces every byte of the field.
		UNSAFE.putLong(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = LONG_STORED_TYPE;
	}

	public boolean isLong() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Long;
		case LONG_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	public long getLong() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				return (long) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case LONG_STORED_TYPE:
			return UNSAFE.getLong(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public long getLong(long defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Long ? (long) this.object : defaultValue;
		case LONG_STORED_TYPE:
			return UNSAFE.getLong(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	public void setFloat(float value) {
		UNSAFE.putFloat(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = FLOAT_STORED_TYPE;
	}

	public boolean isFloat() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Float;
		case FLOAT_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	public float getFloat() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				return (float) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case FLOAT_STORED_TYPE:
			return UNSAFE.getFloat(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public float getFloat(float defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Float ? (float) this.object : defaultValue;
		case FLOAT_STORED_TYPE:
			return UNSAFE.getFloat(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	public void setDouble(double value) {
		UNSAFE.putDouble(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = DOUBLE_STORED_TYPE;
	}

	public boolean isDouble() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Double;
		case DOUBLE_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * There is no widening from float: after setFloat, getDouble throws and getDouble(default)
	 * returns the default.
	 */
	public double getDouble() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				return (double) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case DOUBLE_STORED_TYPE:
			return UNSAFE.getDouble(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public double getDouble(double defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Double ? (double) this.object : defaultValue;
		case DOUBLE_STORED_TYPE:
			return UNSAFE.getDouble(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	public void setChar(char value) {
		// A char occupies 2 bytes of the field, like a short, but the CHAR tag keeps the two
		// apart, so isShort is false after setChar.
		UNSAFE.putChar(this, PRIMITIVE_FIELD_OFFSET, value);
		this.storedType = CHAR_STORED_TYPE;
	}

	public boolean isChar() {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Character;
		case CHAR_STORED_TYPE:
			return true;
		default:
			return false;
		}
	}

	public char getChar() throws IncompatibleValueException {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			try {
				return (char) this.object;
			} catch (Exception e) {
				String message = "";
				throw new IncompatibleValueException(message, e);
			}
		case CHAR_STORED_TYPE:
			return UNSAFE.getChar(this, PRIMITIVE_FIELD_OFFSET);
		default:
			String message = "";
			throw new IncompatibleValueException(message);
		}
	}

	public char getChar(char defaultValue) {
		switch (this.storedType) {
		case OBJECT_STORED_TYPE:
			return this.object instanceof Character ? (char) this.object : defaultValue;
		case CHAR_STORED_TYPE:
			return UNSAFE.getChar(this, PRIMITIVE_FIELD_OFFSET);
		default:
			return defaultValue;
		}
	}

	/**
	 * Gives a readable name for a tag and throws for an unknown one.
	 */
	private static String getStoredTypeName(int storedType) {
		switch (storedType) {
		case OBJECT_STORED_TYPE:
			return "OBJECT";
		case BOOLEAN_STORED_TYPE:
			return "BOOLEAN";
		case BYTE_STORED_TYPE:
			return "BYTE";
		case SHORT_STORED_TYPE:
			return "SHORT";
		case INT_STORED_TYPE:
			return "INT";
		case LONG_STORED_TYPE:
			return "LONG";
		case FLOAT_STORED_TYPE:
			return "FLOAT";
		case DOUBLE_STORED_TYPE:
			return "DOUBLE";
		case CHAR_STORED_TYPE:
			return "CHAR";
		default:
			throw new RuntimeException("unhandled stored type: " + storedType);
		}
	}

	private static Unsafe getUnsafe() throws RuntimeException {
		try {
			// Reads the singleton held in Unsafe's private static theUnsafe field by reflection.
			// Any failure becomes a RuntimeException thrown during class initialization, so
			// VariantBuffer fails to initialize.
			Field singletonInstanceField = Unsafe.class.getDeclaredField("theUnsafe");
			singletonInstanceField.setAccessible(true);
			return (Unsafe) singletonInstanceField.get(null);
		} catch (Exception e) {
			throw new RuntimeException("", e);
		}
	}

	private static long getPrimitiveFieldOffset() {
		try {
			// The offset is computed once for the class and holds for every instance, which lets
			// all typed accessors address the same slot in this.
			return UNSAFE.objectFieldOffset(VariantBuffer.class.getDeclaredField("primitive"));
		} catch (Exception e) {
			throw new RuntimeException("", e);
		}
	}

	/**
	 * One saved level: the value fields hold a copy taken by duplicate or copyToPrevious. previous
	 * and next link the levels both ways, so frames survive popping and are reused.
	 */
	private static final class StorageFrame {
		private int storedType;
		private Object object;
		private long primitive;
		private StorageFrame previous;
		private StorageFrame next;
	}
}
