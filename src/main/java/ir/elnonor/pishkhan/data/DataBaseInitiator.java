/*
 * Builds the SQLite schema when the app's database file is first created. Three tables are derived
 * by reflection from model classes, and a fourth, Issues, is written out by hand. createTableFor
 * walks a class's public fields, asks dbType for each column's SQL type, and reads DbField flags
 * for NOT NULL, skipping and primary-key membership. It then runs one CREATE TABLE statement per
 * class. A field type that dbType does not know stops creation with an InvalidDataTypeException.
 */
package ir.elnonor.pishkhan.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.service.model.Category;
import ir.elnonor.pishkhan.service.model.Leaves;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

public class DataBaseInitiator extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "jaaar.db";

    private static final int DATABASE_VERSION = 1;

    public DataBaseInitiator(Context context) {
        // The name and version go to SQLiteOpenHelper, which opens or creates the file on first
        // access; no cursor factory is used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file does not exist yet; each table takes the simple name of
        // its class.
        createTableFor(database, DownloadItem.class);
        createTableFor(database, Category.class);
        createTableFor(database, Leaves.class);
        createTableForIssues(database);
    }

    /**
     * Every public field, inherited ones included, becomes a column unless it has DbField with
     * dbColumn false; fields with no annotation are always columns. Example: public int id marked
     * primary and notNull, then public String title, gives CREATE TABLE Name (id INTEGER NOT NULL,
     * title TEXT, PRIMARY KEY (id)); column order follows getFields, which Java does not
     * guarantee.
     */
    private void createTableFor(SQLiteDatabase database, Class<? extends IDataObject> clazz) {
        ArrayList<String> primaries = new ArrayList<String>(1);
        String queryString = "CREATE TABLE " + clazz.getSimpleName();
        String prefix = " (";
        for (int i = 0; i < clazz.getFields().length; i++) {
            Field field = clazz.getFields()[i];

            if (field.isAnnotationPresent(DbField.class) && !field.getAnnotation(DbField.class).dbColumn()) {
                continue;
            }

            Class<?> type = field.getType();
            String fieldName = field.getName();

            queryString += (prefix + fieldName + " " + dbType(type));

            if (field.isAnnotationPresent(DbField.class)) {
                DbField annotation = field.getAnnotation(DbField.class);
                if (annotation.notNull()) {
                    queryString += (" NOT NULL");
                }

                if (annotation.primary()) {
                    primaries.add(fieldName);
                }
            }

            // After the first column the separator changes from the opening parenthesis to a
            // comma.
            prefix = ", ";
        }

        String primaryCluase = "";
        // Several primary fields form one composite key, in the order the fields were seen.
        if (primaries.size() > 0) {
            prefix = ", PRIMARY KEY (";

            for (String primKey : primaries) {
                primaryCluase += (prefix + primKey);
                prefix = ", ";
            }
            primaryCluase += ")";
        }
        queryString += primaryCluase + ");";

        database.execSQL(queryString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    private void dropTableOf(SQLiteDatabase database, Class<? extends IDataObject> clazz) {
        database.execSQL("DROP TABLE IF EXISTS " + clazz.getSimpleName() + ";");
    }

    /**
     * Maps a Java field type to a declared SQL type name; a primitive and its boxed form share a
     * name, and any other type, such as a list, throws.
     */
    private String dbType(Class<?> type) {
        if (type.equals(int.class) || type.equals(Integer.class)) {
            return "INTEGER";
        } else if (type.equals(String.class)) {
            return "TEXT";
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return "BOOLEAN";
        } else if (type.equals(Date.class)) {
            return "DATETIME";
        } else if (type.equals(float.class) || type.equals(Float.class)) {
            return "FLOAT";
        } else if (type.equals(long.class) || type.equals(Long.class)) {
            return "LONG";
        } else {
            throw new InvalidDataTypeException("Unable to determine Database type of " + type.getName());
        }
    }

    private void createTableForIssues(SQLiteDatabase db) {
        String queryString = "CREATE TABLE Issues (" +
                "_id INTEGER NOT NULL," +
                "SORT_ID INTEGER NOT NULL," +
                "meta_width INTEGER," +
                "meta_height INTEGER ," +
                "date TEXT ," +
                "jalali_date TEXT ," +
                "imageThumb TEXT ," +
                "imageFull TEXT ," +
                "imageMobile TEXT ," +
                "user_data_download_count INTEGER ," +
                "pdf TEXT ," +
                "purchasable BOOLEAN ," +
                "source_id INTEGER  NOT NULL," +
                "source_category_id INTEGER  NOT NULL," +
                "source_slug TEXT ," +
                "source_website TEXT ," +
                "source_title TEXT ," +
                "source_logo TEXT ," +
                "source_price_digital_price TEXT ," +
                "source_price_digital_discount TEXT ," +
                "source_price_digital_fee TEXT ," +
                "source_price_print_price TEXT ," +
                "source_price_print_discount TEXT ," +
                "source_price_print_fee TEXT ," +
                "source_user_data_favorite TEXT " +
                ");"
                ;

        db.execSQL(queryString);
    }
}
