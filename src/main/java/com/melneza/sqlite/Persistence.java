/*
 * Holds a table name and two linked maps from column name to getter and to setter Method. The add
 * methods upper-case column names, so lookups must use upper case. getColumns returns the getter
 * columns in insertion order.
 */
package com.melneza.sqlite;

import com.melneza.common.utils.Maps;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

public class Persistence {
	private String tableName;
	private Map<String, Method> columnMapping = Maps.newLinkedHashMap();
	private Map<String, Method> settingMapping = Maps.newLinkedHashMap();

	public Persistence() {}

	public String[] getColumns() {
		Set<String> keySet = columnMapping.keySet();
		return keySet.toArray(new String[keySet.size()]);
	}

	public Persistence(String tableName) {
		this.tableName = tableName;
	}

	public void addGetMethod(String columnName, Method method) {
		// "name" and "Name" land on the same key, and the later method replaces the earlier one.
		columnMapping.put(columnName.toUpperCase(), method);
	}

	public void addSetMethod(String columnName, Method method) {
		settingMapping.put(columnName.toUpperCase(), method);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Map<String, Method> getColumnMapping() {
		return columnMapping;
	}

	public void setColumnMapping(Map<String, Method> columns) {
		// The replacement map is used as given, and its keys are not upper-cased.
		this.columnMapping = columns;
	}

	public Map<String, Method> getSettingMapping() {
		return settingMapping;
	}
}
