package com.melritix.lanet.client.ui.replicableproperties;

/**
 * Class that defines a mapping between a key and a value.
 */
public abstract class KeyValuePropertyDefinition<K, V> {
	private final K key;
	private final V value;
	private boolean edited;
	
	/**
	 * Key and value may never be null, so getKeyClass and getValueClass can call getClass()
	 * without a null check. Only the edited flag can change afterwards.
	 */
	public KeyValuePropertyDefinition(K key, V value, boolean edited) {
		if (key == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		if (value == null) {
			throw new IllegalArgumentException("addresses is null");
		}
		
		this.key = key;
		this.value = value;
		this.edited = edited;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	/**
	 * Retrieves the Class reference for the key object.
	 * @return  The Class reference for the key.
	 */
	public Class<?> getKeyClass() {
		// This is the runtime class of the key object, which may be a subclass of K.
		return key.getClass();
	}
	
	/**
	 * Retrieves the Class reference for the value object.
	 * @return  The Class reference for the value.
	 */
	public Class<?> getValueClass() {
		return value.getClass();
	}
	
	/**
	 * Retrieves the key as a String, whether it's already a String or not.
	 * @return  The key as a String.
	 */
	public abstract String getKeyAsString();
	
	/**
	 * Retrieves the value as a String, whether it's already a String or not.
	 * @return  The value as a String.
	 */
	public abstract String getValueAsString();

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean setTo) {
		edited = setTo;
	}
}
