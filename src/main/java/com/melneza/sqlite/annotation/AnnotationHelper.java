/*
 * Builds the Persistence mapping for an entity class from its Table and Column annotations,
 * searching up the class hierarchy for both. getPersistence resolves the table name first, then
 * putColumnMethods records each annotated getter under its column name together with the matching
 * public setter, recursing into superclasses with the same Persistence. Each call builds a new
 * Persistence, and missing annotations raise AnnotationException.
 */
package com.melneza.sqlite.annotation;

import com.melneza.common.utils.Objects;
import com.melneza.common.utils.Strings;
import com.melneza.sqlite.Persistence;

import java.lang.reflect.Method;

/**
 * 该类从annotation中获取映射需要的信息<br/>
 * 目前只支持两个annotation,一个是类级别的(Table),一个是方法级别(Column)<br/>
 * 
 */
public class AnnotationHelper {
	/**
	 * Description:按照注解,返回持久化对象的映射描述
	 * 
	 * @param clz
	 * @return
	 */
	public static Persistence getPersistence(Class<?> clz) {
		Objects.checkNotNull(clz);
		String tableName = AnnotationHelper.getTableName(clz);
		Persistence persistence = new Persistence(tableName);
		return putColumnMethods(clz, persistence);
	}

	/**
	 * Description:按照cls取得被@Column注解的method,并将列名对应的method--key-value:列名:Method 加入到mapping中
	 * 
	 * @param clz
	 * @param persistence
	 * @return
	 */
	private static Persistence putColumnMethods(Class<?> clz, Persistence persistence) {
		Method[] methods = clz.getDeclaredMethods();
		for (Method m : methods) {
			if (m.getTypeParameters().length > 1) {
				continue;
			}
			if (!m.isAnnotationPresent(Column.class)) {
				continue;
			}
			Column column = m.getAnnotation(Column.class);
			// An empty value derives the name from the getter: getTitle gives Title, while a
			// getter without the get prefix, such as isDone, keeps its full name.
			String columnName = column.value();
			if (Strings.isNullOrEmpty(columnName)) {
				columnName = m.getName();
				if (columnName.startsWith("get") && columnName.length() > 3) {
					columnName = columnName.substring(3);
				}
			}
			persistence.addGetMethod(columnName, m);
			// findSetMethod returns null when no matching setter exists, and that null is what
			// gets registered.
			persistence.addSetMethod(columnName, findSetMethod(clz, m));
		}
		// 递归往上兼容父类对应的方法
		if (clz.getSuperclass() != Object.class) {
			AnnotationHelper.putColumnMethods(clz.getSuperclass(), persistence);
		}
		// Checked on the shared persistence after the superclass pass, so columns declared only in a
		// superclass are enough.
		if (persistence.getColumnMapping().isEmpty()) {
			throw new AnnotationException("the Class " + clz.getName() + " do not has any effective Column annotations!");
		}
		return persistence;
	}

	/**
	 * Description:取出cls里面与此getter对应的setter
	 * 
	 * @param clz
	 * @param getter
	 * @return 返回的Method对象,如果没有返回null
	 */
	private static Method findSetMethod(Class<?> clz, Method getter) {
		String name = getter.getName();
		Class<?> returnType = getter.getReturnType();
		String setterName = name;

		if (name.startsWith("get") && name.length() > 3) {
			// getTitle returning String looks for setTitle(String); other names are used unchanged
			// as the setter name. getMethod only finds public methods but includes inherited ones.
			setterName = "set" + name.substring(3);
		} 
		try {
			return clz.getMethod(setterName, returnType);
		} catch (NoSuchMethodException e) {
			// 没有对应的setter时返回null
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Description:按照cls获得对应的table的名字
	 * 
	 * @param clz
	 * @return
	 */
	private static String getTableName(Class<?> clz) {
		Table table = getTableAnnotation(clz);
		if (table == null) {
			throw new AnnotationException("the Class " + clz.getName() + " and it's super classes do not has any Table annotation!");
		}
		String tableName = table.value();
		if (Strings.isNullOrEmpty(tableName)) {
			// The simple name of the class passed in is used, not that of the superclass carrying
			// the annotation.
			tableName = clz.getSimpleName();
		}
		return tableName;
	}

	/**
	 * Description:递归向父类查找Table注解
	 * 
	 * @param clz
	 * @return
	 */
	private static Table getTableAnnotation(Class<?> clz) {
		if (clz == Object.class) {
			return null;
		}
		if (!clz.isAnnotationPresent(Table.class)) {
			return getTableAnnotation(clz.getSuperclass());
		}
		return clz.getAnnotation(Table.class);
	}
}
