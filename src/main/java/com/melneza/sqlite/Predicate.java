/*
 * Builds the parts of a SQLite query by method chaining: a WHERE text with ? placeholders, a
 * matching argument list, and ORDER BY, GROUP BY, having, limit and include or exclude column
 * lists. A key call (where, and, or) must come before each comparison, which appends the operator
 * and stores its value. eq and ne turn a null value into "is null" or "is not null". like, the
 * range comparisons and in drop the whole condition on null. The getters return null for parts
 * left empty, and getSectionArgs turns the values into strings.
 */
package com.melneza.sqlite;

import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Objects;

import java.util.Arrays;
import java.util.List;

/**
 * 构造一个Predicate，用于描述一个查询需要的条件，如<br/>
 * Predicate.where("name").like("%内容%").and("type").eq(value)
 */
public class Predicate {
	private Predicate() {}

	/**
	 * A new predicate each time, so builder calls on one never reach another caller.
	 */
	public static Predicate empty() {
		return new Predicate();
	}

	public static Predicate where(String key) {
		Objects.checkNotNull(key);
		Predicate predicate = new Predicate();
		// The selection is still empty, so no AND is written.
		predicate.and(key);
		return predicate;
	}

	private StringBuilder selection = new StringBuilder();
	/**
	 * Each ? in selection and each value here are added in the same call, so the i-th placeholder
	 * binds the i-th value.
	 */
	private List<Object> selectionArgs = Lists.newArrayList();
	private StringBuilder sort = new StringBuilder();
	private StringBuilder groupBy = new StringBuilder();
	private String havingSql;
	private String limit;
	private String[] include;
	private String[] exclude;
	/**
	 * Where the last key and its AND or OR begin, so a comparison with a null value can drop them.
	 */
	private int keyStart;

	public Predicate and(String key) {
		Objects.checkNotNull(key);
		// For example, where("a").eq(1) leaves "a = ? " (length 6), so keyStart is 6. If
		// like(null) follows and("b"), the text is cut back to "a = ? ".
		keyStart = selection.length();
		if (selection.length() != 0) {
			selection.append(" AND ");
		}
		selection.append(key);
		return this;
	}

	public Predicate eq(Object value) {
		// Unlike like and the range comparisons, a null value keeps the condition and adds no
		// argument.
		if (value == null) {
			selection.append(" is null ");
		} else {
			selection.append(" = ? ");
			selectionArgs.add(value);
		}
		return this;
	}

	public Predicate ne(Object value) {
		if (value == null) {
			selection.append(" is not null ");
		} else {
			selection.append(" <> ? ");
			selectionArgs.add(value);
		}
		return this;
	}

	public Predicate or(String key) {
		Objects.checkNotNull(key);
		keyStart = selection.length();
		// Unlike and, OR is always written, so an earlier condition must exist.
		selection.append(" OR ");
		selection.append(key);
		return this;
	}

	// 多个查询条件同时存在时，结果进行OR连接操作
	// 同OQL( select * from user where (group_id = 0 or group_id = 10))语法一致
	public Predicate orOperation(Predicate... predicates) {
		if (predicates == null || predicates.length == 0) {
			return this;
		}

		if (selection.length() != 0) {
			selection.append(" AND ");
		}
		selection.append("(");
		for (int i = 0; i < predicates.length; i++) {
			Predicate predicate = predicates[i];
			// The nested texts and arguments are copied in order. For where("g").eq(0) and
			// where("g").eq(10) this gives "(g = ?  OR g = ? )" with arguments 0 and 10.
			selection.append(predicate.selection);
			selectionArgs.addAll(predicate.selectionArgs);
			if (i != predicates.length - 1) {
				selection.append(" OR ");
			}
		}
		selection.append(")");
		return this;
	}

	/**
	 * A null value drops the condition: its key goes, with the AND or OR before it.
	 */
	public Predicate like(Object value) {
		if (value == null) {
			selection.setLength(keyStart);
			return this;
		}
		selection.append(" LIKE ? ");
		selectionArgs.add(value);
		return this;
	}

	public Predicate lt(Object value) {
		// Same null rule as like; gt, lte and gte repeat it.
		if (value == null) {
			selection.setLength(keyStart);
			return this;
		}
		selection.append(" < ? ");
		selectionArgs.add(value);
		return this;
	}

	public Predicate gt(Object value) {
		if (value == null) {
			selection.setLength(keyStart);
			return this;
		}
		selection.append(" > ? ");
		selectionArgs.add(value);
		return this;
	}

	public Predicate lte(Object value) {
		if (value == null) {
			selection.setLength(keyStart);
			return this;
		}
		selection.append(" <= ? ");
		selectionArgs.add(value);
		return this;
	}

	public Predicate gte(Object value) {
		if (value == null) {
			selection.setLength(keyStart);
			return this;
		}
		selection.append(" >= ? ");
		selectionArgs.add(value);
		return this;
	}

	public Predicate in(Object... values) {
		if (values == null) {
			selection.setLength(keyStart);
			return this;
		}
		// Each value gets one placeholder: in(1, 2) writes " IN ( ?,? ) " and adds both values.
		selection.append(" IN ( ");
		for (int i = 0; i < values.length; i++) {
			if (i != 0) {
				selection.append(",");
			}
			selection.append("?");
			selectionArgs.add(values[i]);
		}
		selection.append(" ) ");
		return this;
	}

	public Predicate asc(String key) {
		Objects.checkNotNull(key);
		// Later keys are joined with ", ", so asc("a").desc("b") gives "a ASC , b DESC ".
		if (this.sort.length() != 0) {
			this.sort.append(", ");
		}
		this.sort.append(key).append(" ASC ");
		return this;
	}

	public Predicate desc(String key) {
		Objects.checkNotNull(key);
		if (this.sort.length() != 0) {
			this.sort.append(", ");
		}
		this.sort.append(key).append(" DESC ");
		return this;
	}

	public Predicate groupBy(String... keys) {
		Objects.checkNotNull(keys);
		// Keys from later calls add to the earlier ones instead of replacing them.
		for (String key : keys) {
			if (this.groupBy.length() != 0) {
				this.groupBy.append(", ");
			}
			this.groupBy.append(key);
		}
		return this;
	}

	public Predicate having(String sql) {
		this.havingSql = sql;
		return this;
	}

	public Predicate limit(int offset, int count) {
		// Written in SQLite's "offset,count" form: limit(20, 10) skips 20 rows and returns the
		// next 10.
		this.limit = offset + "," + count;
		return this;
	}

	/**
	 * 查询结果包含的属性
	 *
	 * @param keys
	 *            属性列表
	 * @return Predicate
	 * @example 仅返回itemid,itemname
	 * 
	 *          <pre>
	 *          predicate.include(&quot;itemid&quot;, &quot;itemname&quot;).limit(0, 200);
	 *          </pre>
	 */
	public Predicate include(String... keys) {
		this.include = keys;
		return this;
	}

	/**
	 * 查询结果排除的属性
	 *
	 * @param keys
	 *            属性列表
	 * @return Predicate
	 * @example 不返回testarr
	 * 
	 *          <pre>
	 *          predicate.exclude(&quot;testarr&quot;).limit(0, 200);
	 *          </pre>
	 */
	public Predicate exclude(String... keys) {
		this.exclude = keys;
		return this;
	}

	/**
	 * @return 数据库用查询sql
	 */
	public String getSelection() {
		return selection.length() == 0 ? null : selection.toString();
	}

	/**
	 * @return 数据库用参数
	 */
	public String[] getSectionArgs() {
		if (selectionArgs.isEmpty()) {
			return null;
		}
		String[] sargs = new String[selectionArgs.size()];
		for (int i = 0; i < selectionArgs.size(); i++) {
			Object obj = selectionArgs.get(i);
			// Values are bound as text through toString, so a number 5 becomes "5".
			sargs[i] = obj == null ? null : obj.toString();
		}
		return sargs;
	}

	/**
	 * @return 数据库用排序字段
	 */
	public String getSort() {
		return sort.length() == 0 ? null : sort.toString();
	}

	public String getGroupBy() {
		return groupBy.length() == 0 ? null : groupBy.toString();
	}

	public String getHavingSql() {
		return this.havingSql;
	}

	public String getLimit() {
		return this.limit;
	}

	public void setSelection(String selection) {
		// Only the text is replaced, so the argument list must still match its placeholders.
		this.selection.setLength(0);
		this.selection.append(selection);
	}

	public void setSelectionArgs(String[] selectionArgs) {
		this.selectionArgs.clear();
		this.selectionArgs.addAll(Arrays.asList(selectionArgs));
	}

	public String[] getInclude() {
		return include;
	}

	public String[] getExclude() {
		return exclude;
	}
}
