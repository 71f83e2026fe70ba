// Part of the stand-in for LitePal (not served here): reads assets/litepal.xml, opens the
// SQLite database it names and keeps one table per model class in step with the class's fields.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The database side of the LitePal stand-in. A model class gets the table named by its lower-case
 * simple name, with an {@code id INTEGER PRIMARY KEY AUTOINCREMENT} column and one column per
 * non-static, non-transient field of type int/long/float/double/boolean (or their boxes) or
 * String, declared in the class or its superclasses below DataSupport. A field named {@code id}
 * is the row id, not a column of its own.
 */
public final class LitePalDatabase {

    private static final String TAG = "LitePal";
    private static final String CONFIG_FILE = "litepal.xml";
    public static final String ID_COLUMN = "id";
    /** Name of the class whose fields are the end of the walk up the hierarchy. */
    private static final String BASE_CLASS = "org.litepal.crud.DataSupport";

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Set<Class<?>> sReadyTables = new HashSet<>();

    private LitePalDatabase() {
    }

    static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sReadyTables.clear();
    }

    /**
     * The writable database with the table of {@code modelClass} in place.
     *
     * @throws IllegalStateException when LitePal.initialize has not run
     */
    public static synchronized SQLiteDatabase open(Class<?> modelClass) {
        if (sContext == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        }
        if (sHelper == null) {
            Config config = readConfig(sContext);
            sHelper = new Helper(sContext, config.dbName, config.version);
            SQLiteDatabase db = sHelper.getWritableDatabase();
            for (String name : config.mappings) {
                try {
                    ensureTable(db, Class.forName(name, true, sContext.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "mapped class not found: " + name);
                }
            }
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        ensureTable(db, modelClass);
        return db;
    }

    public static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /** The persisted fields of the class, superclass fields first, made accessible. */
    public static List<Field> columnFields(Class<?> modelClass) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != Object.class && !BASE_CLASS.equals(c.getName());
                c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || sqlType(f.getType()) == null || ID_COLUMN.equalsIgnoreCase(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    /** The field named id (any case) of type int or long, or null. */
    public static Field idField(Class<?> modelClass) {
        for (Class<?> c = modelClass; c != null && !BASE_CLASS.equals(c.getName()); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (!Modifier.isStatic(f.getModifiers()) && ID_COLUMN.equalsIgnoreCase(f.getName())
                        && (t == int.class || t == long.class || t == Integer.class || t == Long.class)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }

    /** INTEGER, REAL or TEXT for a supported field type, null for any other. */
    static String sqlType(Class<?> t) {
        if (t == int.class || t == long.class || t == boolean.class
                || t == Integer.class || t == Long.class || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        return null;
    }

    /** Creates the table if missing and adds the columns of fields it lacks. */
    private static void ensureTable(SQLiteDatabase db, Class<?> modelClass) {
        if (sReadyTables.contains(modelClass)) {
            return;
        }
        String table = tableName(modelClass);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + ID_COLUMN
                + " INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> existing = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            int nameIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                existing.add(c.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        }
        for (Field f : columnFields(modelClass)) {
            if (!existing.contains(f.getName().toLowerCase(Locale.ROOT))) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + f.getName() + " " + sqlType(f.getType()));
            }
        }
        sReadyTables.add(modelClass);
    }

    private static Config readConfig(Context context) {
        Config config = new Config();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if ("dbname".equals(tag)) {
                    config.dbName = parser.getAttributeValue(null, "value");
                } else if ("version".equals(tag)) {
                    config.version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                } else if ("mapping".equals(tag)) {
                    config.mappings.add(parser.getAttributeValue(null, "class").trim());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read assets/" + CONFIG_FILE + ", using defaults", e);
        }
        if (config.dbName == null || config.dbName.trim().isEmpty()) {
            config.dbName = "litepal";
        }
        config.dbName = config.dbName.trim();
        if (!config.dbName.endsWith(".db")) {
            config.dbName += ".db";
        }
        return config;
    }

    private static final class Config {
        String dbName;
        int version = 1;
        final List<String> mappings = new ArrayList<>();
    }

    /** Tables are kept in step by ensureTable, so create and upgrade have nothing left to do. */
    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
