/*
 * Maps annotated entity objects to rows of an Android SQLite database and back, keeping one shared
 * template per database name and version. getInstance and close maintain a static registry guarded
 * by the class lock, and each template owns a DatabaseOpenHelper that all its reads and writes go
 * through. Reads get the class's Persistence from AnnotationHelper, run a query built from a
 * Predicate, and turn each cursor row into a new instance through its setters via createInstance
 * and getColumnValue. Writes go the other way: getContentValues reads the getters into
 * ContentValues, storing booleans as 1/0 and enums by name, which getColumnValue reverses.
 * Failures inside the query and write methods' try blocks are rethrown as BaseException.
 */
package com.melneza.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melneza.common.exception.BaseException;
import com.melneza.common.utils.Lists;
import com.melneza.common.utils.Maps;
import com.melneza.common.utils.Objects;
import com.melneza.common.utils.Strings;
import com.melneza.sqlite.annotation.AnnotationHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SQLite Android数据库模板,数据IO通过这个类进行!<br/>
 * 实体类使用Table和Column注解描述映射,通过Predicate参数表达查询条件!<br/>
 * <br/>
 * 实际的数据库操作由DatabaseOpenHelper类完成<br/>
 */
public class SQLiteTemplate {
	/**
	 * Together with version, forms the registry key name_version used by getInstance and close.
	 */
	private String name;
	private int version; 
	private Context context;
	
	/**
	 * Owns this template's database connection; close sets it to null, so the instance cannot be
	 * used afterwards and getInstance builds a fresh one.
	 */
	private DatabaseOpenHelper _openHelper;
	
	/**
	 * Registry shared by all templates, created lazily by the first getInstance; getInstance and
	 * closeAll hold the class lock, and close takes the class lock before touching it.
	 */
	private static Map<String, SQLiteTemplate> templates;

	/**
	 * 得到一个 SQLTemplate 对象,以name和version决定是一个对象!<br/>
	 * 
	 * @param context
	 *            最好传入applicationContext上下文到这里.当然activity上下文也行!<br/>
	 * @param name
	 *            数据库的名称,不能为空<br/>
	 * @param version
	 *            数据库的版本,一般从1开始<br/>
	 * @param initSqls
	 *            当数据库创建时候,的初始化SQLs语句.
	 * @param upgradeSqls
	 *            当数据库升级时候,的升级SQLs语句.
	 * @return
	 */
	public static synchronized SQLiteTemplate getInstance(Context context, String name, int version, List<String> initSqls, List<String> upgradeSqls) {
		if (Strings.isNullOrEmpty(name)) {
			throw new BaseException("The database name can't be empty or null!");
		}
		// Templates are keyed by name and version, so getInstance(ctx, "notes", 2, ...) uses key
		// notes_2 and a later call with version 3 gets a separate template; the SQL lists passed
		// with an already registered key are ignored.
		String key = name + "_" + version;
		if (templates == null) {
			templates = Maps.newHashMap();
		}
		SQLiteTemplate template = templates.get(key);
		if (template == null) {
			template = new SQLiteTemplate(context, name, version, initSqls, upgradeSqls);
			templates.put(key, template);
		}else{
			// An existing template keeps its stored context unless that context is null.
			if(template.getContext()==null){
				template.setContext(context);
			}
		}
		return template;
	}

	public static synchronized void closeAll() {
		if (templates == null) {
			return;
		}
		// close() removes the entry from templates, so iterate over a copy
		for (Map.Entry<String, SQLiteTemplate> entry : new ArrayList<Map.Entry<String, SQLiteTemplate>>(templates.entrySet())) {
			if (entry.getValue() != null) {
				entry.getValue().close();
			}
		}
	}

	public void close() {
		// Removes itself from the registry under the same class lock as getInstance, then closes
		// the helper outside the lock.
		String key = name + "_" + version;
		synchronized (SQLiteTemplate.class) {
			if (templates != null && templates.get(key) != null) {
				templates.remove(key);
			}
		}
		_openHelper.close();
		_openHelper = null;
	}

	protected SQLiteTemplate(Context context, String name, int version, List<String> initSqls, List<String> upgradeSqls) {
		this.name = name;
		this.version = version;
		this.context = context;
		// The init and upgrade SQL lists are stored on the helper, which every query and write of
		// this instance then uses.
		_openHelper = new DatabaseOpenHelper(context, name, version);
		_openHelper.setCreateSqls(initSqls);
		_openHelper.setUpgradeSqls(upgradeSqls);
	}

	// ~~~~~~~ 查询操作 ================================================
	/**
	 * 查询单个记录;<br/>
	 * 结果集有多行时返回第一行的结果,并把多行结果集异常信息输出到System.err<br/>
	 * @param predicate 查询条件
	 * @param clz 返回的类型<br/>
	 * @return
	 */
	public <T> T findOne(final Predicate predicate, Class<T> clz) {
		// A one-element array holds the result because the anonymous looper can only write through
		// an effectively final reference; the unchecked cast works because of erasure.
		@SuppressWarnings("unchecked")
		final T[] found = (T[]) (new Object[1]);
		try {
			this._find(predicate, clz, new EntityLooper<T>() {
				@Override
				public void each(T t, Cursor cursor) {
					found[0] = t;
					// The first row is stored before the throw, so the throw ends the loop after
					// one row and findOne returns that row. A failure before any row is stored,
					// such as a bad query, is rethrown.
					if(cursor.getCount()>1){
						throw new BaseException("single query return more then one rows! return the first present.");
					}
				}
			});
		}catch(BaseException e){
			// No row was stored, so the exception came from the query itself and is passed on;
			// with zero rows and no error, null is returned.
			if (found[0] == null) {
				throw e;
			}
			System.err.println(e.getMessage());
		}
		return found[0];
	}

	/**
	 * 返回列表对象;<br/>
	 * 
	 * @param predicate
	 *            查询条件,同findOne(Predicate predicate,Class<T> clz)!<br/>
	 * @param clz
	 *            返回的元素类型!<br/>
	 * @return 返回
	 */
	public <T> List<T> findList(final Predicate predicate, Class<T> clz) {
		// Rows are appended in cursor order; with no matching rows the list is empty, not null.
		final List<T> result = Lists.newLinkedList();
		this._find(predicate, clz, new EntityLooper<T>() {
			@Override
			public void each(T t, Cursor cursor) {
				result.add(t);
			}
		});
		System.gc();
		return result;
	}

	/**
	 * 返回查询的数量;<br/>
	 * 数量查询的模式为 select count(*);<br/>
	 * 
	 * @param predicate
	 *            查询条件,同findOne(Predicate predicate,Class<T> clz)!<br/>
	 * @param clz
	 *            返回的元素类型!<br/>
	 * @return
	 */
	public long count(Predicate predicate, Class<?> clz) {
		Persistence persistence = AnnotationHelper.getPersistence(clz);
		SQLiteDatabase rdb = null;
		Cursor cursor = null;
		try {
			rdb = _openHelper.getReadableDatabase();
			// With table note and selection id > ?, the statement is select count(*) from note
			// where id > ?; a null or empty selection counts every row. The predicate's group by,
			// having, sort and limit are not applied here.
			String selection = predicate.getSelection();
			StringBuilder sql=new StringBuilder();
			sql.append("select count(*) from ").append(persistence.getTableName());
			if(!Strings.isNullOrEmpty(selection)){
				sql.append(" where ").append(selection);
			}
			cursor = rdb.rawQuery(sql.toString(), predicate.getSectionArgs());
			// count(*) yields one row, so the fallback 0 below is reached only if the cursor is
			// empty.
			if (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		}catch(Exception e){
			throw new BaseException(e);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * 查询模板方法---规定了访问代码的模板;同时做异常处理<br/>
	 * 
	 * @param predicate
	 * @param clz
	 * @param callback
	 */
	protected <T> void _find(Predicate predicate, Class<T> clz, EntityLooper<T> callback) {
		// The mapping is looked up outside the try, so a class without Table or Column annotations
		// raises AnnotationException unwrapped, before the database is opened.
		Persistence persistence = AnnotationHelper.getPersistence(clz);
		SQLiteDatabase rdb = null;
		Cursor cursor = null;
		try {
			rdb = _openHelper.getReadableDatabase();
			cursor = rdb.query(persistence.getTableName(), 
					persistence.getColumns(), 
					predicate.getSelection(), 
					predicate.getSectionArgs(), 
					predicate.getGroupBy(), 
					predicate.getHavingSql(), 
					predicate.getSort(),
					predicate.getLimit());
			// Each row becomes a new instance before the callback sees it; an exception from the
			// callback stops the loop and is wrapped in a new BaseException below, and the cursor
			// is still closed in finally.
			while (cursor.moveToNext()) {
				T ins = createInstance(clz, persistence, cursor);
				callback.each(ins, cursor);
			}
		} catch(Exception e){
			throw new BaseException(e);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 创建实例,按照游标反射回所需要的实例;<br/>
	 * 
	 * @param clz
	 * @param persistence
	 * @param cursor
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	private <T> T createInstance(Class<T> clz, Persistence persistence, Cursor cursor) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Needs an accessible no-argument constructor; otherwise the reflection exception reaches
		// _find and becomes a BaseException.
		T ins = clz.newInstance();
		Map<String, Method> mapping = persistence.getSettingMapping();
		String[] columnNames = cursor.getColumnNames();
		for (String columnName : columnNames) {
			// Cursor column names are upper-cased for the lookup, so column title is looked up as
			// TITLE; columns without a setter or holding SQL NULL are skipped and keep the field's
			// default value.
			Method method = mapping.get(columnName.toUpperCase());
			if (method == null) {
				continue;
			}
			Object value = this.getColumnValue(cursor, columnName, method);
			if (value == null) {
				continue;
			}
			method.invoke(ins, value);
		}
		return ins;
	}

	/**
	 * 按照类型获得该单元格的数据<br/>
	 * 
	 * @param cursor
	 * @param columnName
	 * @param method
	 * @return
	 */
	private Object getColumnValue(Cursor cursor, String columnName, Method method) {
		int i = cursor.getColumnIndex(columnName);
		// SQL NULL returns null, which createInstance skips, so a primitive setter is never called
		// with null.
		if (cursor.isNull(i)) {
			return null;
		}
		// The setter's single parameter type picks the Cursor getter; booleans read any non-zero
		// integer as true, so 2 gives true and 0 false, and an unsupported type returns null so
		// the setter is skipped.
		Class<?>[] types = method.getParameterTypes();
		Class<?> type = types[0];
		if (type == String.class) {
			return cursor.getString(i);
		} else if (type == Integer.class || type == int.class) {
			return cursor.getInt(i);
		} else if (type == Double.class || type == double.class) {
			return cursor.getDouble(i);
		} else if (type == Float.class || type == float.class) {
			return cursor.getFloat(i);
		} else if (type == Long.class || type == long.class) {
			return cursor.getLong(i);
		} else if (type == Short.class || type == short.class) {
			return cursor.getShort(i);
		} else if (type == Boolean.class || type == boolean.class) {
			return cursor.getInt(i) != 0;
		} else if(type.isEnum()){
			// Enums are stored by name(). An unknown name makes createEnumByName return null, so the
			// setter is skipped.
			return this.createEnumByName(type,cursor.getString(i));
		}
		return null;
	}
	
	/**
	 * 利用反射创造Enum<br/>
	 * @param type 枚举类类型
	 * @param enumName 枚举名称
	 * @return 枚举对象
	 */
	private Object createEnumByName(Class<?> type,String enumName){
        try
        {
            // valueOf is static, so the class passed as receiver is ignored; an unknown name makes
            // valueOf throw, which is printed and turned into null.
            Method method = type.getMethod("valueOf", new Class[] {String.class});
            return method.invoke(type, new Object[] {enumName});
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            return null;
        }
    } 

	// ~~~~~~~ 插入记录 ================================================
	/**
	 * 在一个事务中插入多个实体类的对象,实体类的getter上需要声明Column注解<br/>
	 * 
	 * @param objs
	 */
	public synchronized void insert(Object... objs) {
		SQLiteDatabase wdb = null;
		Persistence persistence = null;
		try {
			wdb = _openHelper.getWritableDatabase();
			// All rows share one transaction: if any insert throws, setTransactionSuccessful is
			// skipped and endTransaction rolls every row back; an empty array commits an empty
			// transaction.
			wdb.beginTransaction();
			for (Object obj : objs) {
				// The first object's mapping is reused for every later object, so all objects are
				// written to the first object's table with its columns.
				persistence = (persistence == null) ? AnnotationHelper.getPersistence(obj.getClass()) : persistence;
				wdb.insert(persistence.getTableName(), null, this.getContentValues(obj, persistence, null, null));
			}
			wdb.setTransactionSuccessful();
		}catch(Exception e){
			throw new BaseException(e);
		} finally {
			if (wdb != null) {
				wdb.endTransaction();
			}
		}
	}
	
	/**
	 * 插入一个对象<br/>
	 * @param obj 
	 */
	public synchronized void insert(Object obj) {
		// A call with exactly one argument resolves to this overload rather than the varargs one,
		// so the row is written without an explicit transaction.
		Persistence persistence = AnnotationHelper.getPersistence(obj.getClass());
		SQLiteDatabase wdb = null;
		try  {
			wdb = _openHelper.getWritableDatabase();
			wdb.insert(persistence.getTableName(), null, this.getContentValues(obj, persistence, null, null));
		}catch (Throwable t){
			throw new BaseException(t);
		}
	}

	/**
	 * 更新一个实体对象<br/>
	 * @param obj 待更新的实体对象<br/>
	 * @param predicate 更新条件,其include/exclude列表决定哪些列被更新<br/>
	 */
	public synchronized void update(Object obj, Predicate predicate) {
		Persistence persistence = AnnotationHelper.getPersistence(obj.getClass());
		SQLiteDatabase wdb = null;
		try{
			wdb = _openHelper.getWritableDatabase();
			// Only columns that pass the predicate's include and exclude lists are written, and a
			// mapped getter returning null sets its column to NULL rather than leaving it
			// unchanged.
			wdb.update(persistence.getTableName(), this.getContentValues(obj, persistence, predicate.getInclude(), predicate.getExclude()), predicate.getSelection(), predicate.getSectionArgs());
		}catch(Exception e){
			throw new BaseException(e);
		}
	}

	/**
	 * 按ContentValues更新实体类对应的表<br/>
	 * 
	 * @param clz 待更新的表所从属的类对象<br/>
	 * @param values 对于条目的更新<br/>
	 * @param predicate 更新条件<br/>
	 */
	public synchronized void update(Class<?> clz, ContentValues values, Predicate predicate) {
		Persistence persistence = AnnotationHelper.getPersistence(clz);
		SQLiteDatabase wdb = null;
		try{
			wdb = _openHelper.getWritableDatabase();
			// The values are written as given, with no column mapping and no include or exclude
			// filtering.
			wdb.update(persistence.getTableName(), values, predicate.getSelection(), predicate.getSectionArgs());
		}catch(Exception e){
			throw new BaseException(e);
		}
	}

	/**
	 * 删除实体类对应的表内容<br/>
	 * @param clz 类型
	 * @param predicate 删除条件! 这里的clz和predicate不能为null
	 */
	public synchronized void delete(Class<?> clz, Predicate predicate) {
		// Both checks run before the try, so their failures are not wrapped in BaseException.
		Objects.checkNotNull(clz);
		Objects.checkNotNull(predicate);
		
		Persistence persistence = AnnotationHelper.getPersistence(clz);
		SQLiteDatabase wdb = null;
		try {
			wdb = _openHelper.getWritableDatabase();
			// If the predicate's selection is null, SQLiteDatabase.delete removes every row in the
			// table.
			wdb.delete(persistence.getTableName(), predicate.getSelection(), predicate.getSectionArgs());
		}catch(Exception e){
			throw new BaseException(e);
		}
	}

	/**
	 * 摘取数据!<br/>
	 * @param obj 取出的对应实体类的对象
	 * @param persistence 对应的列和方法的详细资料
	 * @return 对应的ContentValues对象
	 */
	private ContentValues getContentValues(Object obj, Persistence persistence, String[] include, String[] exclude) {
		ContentValues cvs = new ContentValues();
		Map<String, Method> columnMapping = persistence.getColumnMapping();
		for (Map.Entry<String, Method> entry : columnMapping.entrySet()) {
			String columnName = entry.getKey();
			// Exclude wins over include: with include {title, id} and exclude {id}, only title is
			// kept; both lists compare case-insensitively.
			if (!this.isInclude(include, columnName) || this.isExclude(exclude, columnName)) {
				continue;
			}
			Method getter = entry.getValue();
			Class<?> type = getter.getReturnType();
			Object value;
			try {
				value = getter.invoke(obj);
			} catch (Exception e) {
				e.printStackTrace();
				throw new BaseException(e);
			}
			// Conversion mirrors getColumnValue: booleans become 1 or 0, enums their name(), and
			// any other type its toString(), so a type without a branch in getColumnValue is
			// written but never read back.
			if (value == null) {
				cvs.putNull(columnName);
			} else if (type == Integer.class || type == int.class) {
				cvs.put(columnName, (Integer) value);
			} else if (type == Double.class || type == double.class) {
				cvs.put(columnName, (Double) value);
			} else if (type == Float.class || type == float.class) {
				cvs.put(columnName, (Float) value);
			} else if (type == Long.class || type == long.class) {
				cvs.put(columnName, (Long) value);
			} else if (type == Short.class || type == short.class) {
				cvs.put(columnName, (Short) value);
			} else if (type == Boolean.class || type == boolean.class) {
				cvs.put(columnName, (Boolean) value?1:0);
			} else if(type.isEnum()){
				cvs.put(columnName,((Enum<?>)value).name());
			} else {
				cvs.put(columnName, value.toString());
			}
		}
		return cvs;
	}

	/**
	 * 判断是否在包含里面<br/>
	 * 如果包含为null:return true;<br/>
	 * @param include
	 * @param columnName
	 * @return
	 */
	private boolean isInclude(String[] include, String columnName) {
		// A null or empty include list means every column is included.
		if (include == null || include.length == 0) {
			return true;
		}
		for (String key : include) {
			if (columnName.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否在排除列表里面<br/>
	 * 如果排除为null:return false;<br/>
	 * @param exclude
	 * @param columnName
	 * @return
	 */
	private boolean isExclude(String[] exclude, String columnName) {
		// A null or empty exclude list excludes nothing.
		if (exclude == null || exclude.length == 0) {
			return false;
		}
		for (String key : exclude) {
			if (columnName.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	// ~~~~~~~~~~~~~~~ Getter ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Only getInstance calls this, to fill in a null context on an existing template.
	 */
	private void setContext(Context context) {
		this.context = context;
	}
}
