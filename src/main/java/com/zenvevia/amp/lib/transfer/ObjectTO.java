/*
 * Base of every transferred row: subclasses supply the id and revision, may canonicalize their
 * values, and asContentValues turns their instance fields into a ContentValues row by reflection.
 * A column name comes from the field name with its first letter upper-cased, and "id" becomes
 * "_id". Fields of superclasses up to ObjectTO are included, so a subclass needs no mapping code
 * of its own.
 */
package com.zenvevia.amp.lib.transfer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;

/**
 * One table row as the data service sends it. The fields of a row class carry the column names of
 * its table (the JSON keys are the same names in upper camel case); the field "id" is the [_id]
 * column. A field holding a DateTimeOffsetTO fills two columns, &lt;Name&gt;DateTime and
 * &lt;Name&gt;OffsetMinutes.
 */
public abstract class ObjectTO {

	public abstract int getId();

	public abstract int getRevision();

	/**
	 * Brings the values into the form the local queries expect. Does nothing by default.
	 */
	public void canonicalize() {
	}

	/**
	 * Work on other tables after the row was written. Does nothing by default.
	 */
	public void doExtraDbWork() {
	}

	/**
	 * The row's fields as values keyed by bracketed column names.
	 */
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();
		// Fields of the concrete class come first, then those of its superclasses; ContentValues
		// is keyed by name, so this order has no effect on the row.
		for (Field field : getColumnFields(getClass())) {
			String name = field.getName();
			// Example: "fileName" gives "FileName" and "id" gives "_id"; a one-letter field "x"
			// gives "X". An empty field name is not possible in Java, so charAt(0) always has a
			// character to read.
			String column = name.equals("id") ? "_id" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
			Object value;
			try {
				// The row fields are private, so access must be opened before Field.get;
				// primitives come back boxed, for example an int as an Integer.
				field.setAccessible(true);
				value = field.get(this);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			// A DateTimeOffsetTO field named "start" fills [StartDateTime] and
			// [StartOffsetMinutes]; a null value makes both columns NULL instead of leaving them
			// out.
			if (field.getType() == DateTimeOffsetTO.class) {
				DateTimeOffsetTO date = (DateTimeOffsetTO) value;
				put(values, "[" + column + "DateTime]", date == null ? null : date.getDateTime());
				put(values, "[" + column + "OffsetMinutes]", date == null ? null : Integer.valueOf(date.getOffsetMinutes()));
			} else {
				put(values, "[" + column + "]", value);
			}
		}
		return values;
	}

	/**
	 * Picks the typed ContentValues.put for each boxed primitive so that the SQLite column gets a
	 * numeric or boolean value; anything else is stored as its toString text.
	 */
	private static void put(ContentValues values, String key, Object value) {
		if (value == null) {
			values.putNull(key);
		} else if (value instanceof Integer) {
			values.put(key, (Integer) value);
		} else if (value instanceof Long) {
			values.put(key, (Long) value);
		} else if (value instanceof Double) {
			values.put(key, (Double) value);
		} else if (value instanceof Float) {
			values.put(key, (Float) value);
		} else if (value instanceof Boolean) {
			values.put(key, (Boolean) value);
		} else {
			// Strings and any other objects, such as a date value, end up here as text.
			values.put(key, value.toString());
		}
	}

	private static List<Field> getColumnFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// Stops at ObjectTO, so fields of ObjectTO itself or Object never become columns.
		for (Class<?> c = type; c != null && c != ObjectTO.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Static constants such as serialVersionUID, transient fields and synthetic fields
				// are not columns.
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
					fields.add(field);
				}
			}
		}
		return fields;
	}
}
