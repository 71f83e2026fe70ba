// Stand-in for LitePal's DataSupport (LitePal is not served here): the base class of a model
// saved to SQLite, with only the members the app calls. Fields are read and written by reflection.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.litepal.LitePalDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves and loads only the fields that LitePalDatabase.columnFields accepts. LitePal also maps
 * other types, such as java.util.Date, but here a field of any other type gets no column and keeps
 * its default value after findAll.
 */
public class DataSupport {

    /** Row id; 0 until the first successful save. */
    private long baseObjId;

    /**
     * Inserts this object, or updates its row when it has been saved or loaded before.
     *
     * @return false when the write fails
     */
    public boolean save() {
        Class<?> cls = getClass();
        try {
            SQLiteDatabase db = LitePalDatabase.open(cls);
            String table = LitePalDatabase.tableName(cls);
            ContentValues values = new ContentValues();
            for (Field f : LitePalDatabase.columnFields(cls)) {
                putValue(values, f.getName(), f.get(this));
            }
            if (baseObjId > 0 && db.update(table, values, LitePalDatabase.ID_COLUMN + " = ?",
                    new String[]{String.valueOf(baseObjId)}) > 0) {
                return true;
            }
            long rowId = db.insert(table, LitePalDatabase.ID_COLUMN, values);
            if (rowId == -1) {
                return false;
            }
            setRowId(this, rowId);
            return true;
        } catch (Exception e) {
            Log.e("LitePal", "save failed for " + cls.getName(), e);
            return false;
        }
    }

    /** Every saved object of the class, oldest first; an empty list when there are none. */
    public static <T> List<T> findAll(Class<T> modelClass) {
        List<T> result = new ArrayList<>();
        SQLiteDatabase db = LitePalDatabase.open(modelClass);
        List<Field> fields = LitePalDatabase.columnFields(modelClass);
        try (Cursor c = db.query(LitePalDatabase.tableName(modelClass), null, null, null, null, null,
                LitePalDatabase.ID_COLUMN + " ASC")) {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            int idIndex = c.getColumnIndexOrThrow(LitePalDatabase.ID_COLUMN);
            while (c.moveToNext()) {
                T item = constructor.newInstance();
                for (Field f : fields) {
                    int index = c.getColumnIndex(f.getName());
                    if (index >= 0 && !c.isNull(index)) {
                        f.set(item, readValue(c, index, f.getType()));
                    }
                }
                if (item instanceof DataSupport) {
                    setRowId((DataSupport) item, c.getLong(idIndex));
                }
                result.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName()
                    + " (it needs a no-argument constructor)", e);
        }
        return result;
    }

    private static void setRowId(DataSupport model, long rowId) throws IllegalAccessException {
        model.baseObjId = rowId;
        Field id = LitePalDatabase.idField(model.getClass());
        if (id != null) {
            Class<?> t = id.getType();
            id.set(model, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
        }
    }

    private static void putValue(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else {
            values.put(key, value.toString());
        }
    }

    private static Object readValue(Cursor c, int index, Class<?> t) {
        if (t == int.class || t == Integer.class) {
            return c.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return c.getLong(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return c.getInt(index) != 0;
        } else if (t == float.class || t == Float.class) {
            return c.getFloat(index);
        } else if (t == double.class || t == Double.class) {
            return c.getDouble(index);
        }
        return c.getString(index);
    }
}
