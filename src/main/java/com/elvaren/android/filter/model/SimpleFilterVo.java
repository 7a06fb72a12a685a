package com.elvaren.android.filter.model;

/**
 * Syncable object that holds a single string value.
 */
public class SimpleFilterVo extends BaseFilterVo {

	/**
	 * The value is both the stored data and the serialized form; serialize returns it unchanged,
	 * null included.
	 */
	private String value;

	public SimpleFilterVo() {}

	public SimpleFilterVo(String value) {
		setValue(value);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public String getTypeName() {
		return "simple_syncable_vo";
	}

	public static boolean isSimpleVoType(String typeName) {
		if (!"simple_syncable_vo".equals(typeName)) return false;
		return true;
	}

	@Override
	public String serialize() {
		String ret = value;
		return ret;
	}

	/**
	 * Builds a new instance with the given value and leaves this one untouched; the label is not
	 * carried over.
	 */
	public BaseFilterVo createWithValue(String value) {
		SimpleFilterVo ret = new SimpleFilterVo(value);
		return ret;
	}

}
