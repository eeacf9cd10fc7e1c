/*
 * Persists the app's download items, categories and publication issues in SQLite through one
 * shared instance. Download items, categories and leaves go through a reflection layer: it builds
 * INSERT, UPDATE and SELECT text from a class's public fields, uses the class's simple name as the
 * table name, and reads DbField annotations to skip fields or to insert child lists. Issues use
 * hand-written SQL against the Issues table: nested meta, image, source, price and user data are
 * flattened into one row on write and rebuilt on read. Callers get the instance, call init with a
 * Context before any query, and then share database handles that are opened lazily and cached
 * until close.
 */
package ir.elnonor.pishkhan.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import ir.elnonor.pishkhan.Logger;
import ir.elnonor.pishkhan.activity.MainActivity;
import ir.elnonor.pishkhan.model.DownloadItem;
import ir.elnonor.pishkhan.service.model.Categories;
import ir.elnonor.pishkhan.service.model.Category;
import ir.elnonor.pishkhan.service.model.Image;
import ir.elnonor.pishkhan.service.model.Issue;
import ir.elnonor.pishkhan.service.model.Issues;
import ir.elnonor.pishkhan.service.model.IssuesSource;
import ir.elnonor.pishkhan.service.model.Leaves;
import ir.elnonor.pishkhan.service.model.Meta;
import ir.elnonor.pishkhan.service.model.Price;
import ir.elnonor.pishkhan.service.model.UserDownloadsData;
import ir.elnonor.pishkhan.service.model.UserFavoriteData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DataBaseAccess {

    /**
     * Column names of the flattened Issues table. insertIssues lists them in the same order as the
     * values it builds, and getIssues finds them by name.
     */
    public static final String ID = "_id";
    public static final String DATE = "date";
    public static final String JALALI_DATE = "jalali_date";
    public static final String IMAGE_THUMB = "imageThumb";
    public static final String IMAGE_FULL = "imageFull";
    public static final String IMAGE_MOBILE = "imageMobile";
    public static final String USER_DATA_DOWNLOAD_COUNT = "user_data_download_count";
    public static final String PDF = "pdf";
    public static final String PURCHASABLE = "purchasable";
    public static final String SOURCE_ID = "source_id";
    public static final String SOURCE_CATEGORY_ID = "source_category_id";
    public static final String SOURCE_SLUG = "source_slug";
    public static final String SOURCE_WEBSITE = "source_website";
    public static final String SOURCE_TITLE = "source_title";
    public static final String SOURCE_LOGO = "source_logo";
    public static final String SOURCE_PRICE_DIGITAL_PRICE = "source_price_digital_price";
    public static final String SOURCE_PRICE_DIGITAL_DISCOUNT = "source_price_digital_discount";
    public static final String SOURCE_PRICE_DIGITAL_FEE = "source_price_digital_fee";
    public static final String SOURCE_PRICE_PRINT_PRICE = "source_price_print_price";
    public static final String SOURCE_PRICE_PRINT_DISCOUNT = "source_price_print_discount";
    public static final String SOURCE_PRICE_PRINT_FEE = "source_price_print_fee";
    public static final String SOURCE_USER_DATA_FAVORITE = "source_user_data_favorite";
    public static final String META_WIDTH = "meta_width";
    public static final String META_HEIGHT = "meta_height";
    /**
     * Holds each issue's position in the list given to insertIssues. getIssues orders by it when
     * no order is given.
     */
    public static final String SORT_ID = "SORT_ID";
    public static final String ISSUES_TABLE_NAME = "Issues";

    /**
     * Stays null until init runs and becomes null again after close. Both lazy getters call into
     * it, so init must come first.
     */
    private DataBaseInitiator db;
    private static DataBaseAccess instance;
    /**
     * Handles cached after their first use, so every method shares the same connection until close
     * clears them.
     */
    private SQLiteDatabase _writableDatabase;
    private SQLiteDatabase _readableDatabase;

    private DataBaseAccess() {}

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static DataBaseAccess getInstance() {
        if (instance == null) {
            instance = new DataBaseAccess();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        db = new DataBaseInitiator(context);
    }

	/**
	 * Every element is treated as the class of the first element, and rows go to the table named
	 * by that class's simple name. Public fields without DbField become columns, as do fields
	 * marked dbColumn. A non-column field marked oneToMany is read as a list of children and
	 * inserted recursively. Any other annotated field is ignored. An empty list returns before
	 * touching the database.
	 */
	public <T extends IDataObject> void insert(List<T> dataObjects) {
        if (dataObjects.size() == 0){
        	return;
        }
        Class<? extends IDataObject> clazz = dataObjects.get(0).getClass();
        SQLiteDatabase database = getWritableDatabase();

        List<Field> intoColumnFields = new LinkedList<Field>();
        List<Field> intoOneToManyFields = new LinkedList<Field>();
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(DbField.class)) {
                DbField annon = field.getAnnotation(DbField.class);
                if (annon.dbColumn()) {
                    intoColumnFields.add(field);
                } else if (annon.oneToMany()) {
                    intoOneToManyFields.add(field);
                }
            } else {
                intoColumnFields.add(field);
            }
        }

        // Builds the column list from the chosen fields, for example "(id, date, status)" for
        // three fields. The same field order is used for each row's values below.
        String columnName = "";
        String headSeperator = "(";
        for (Field col : intoColumnFields) {
            columnName += headSeperator + col.getName();
            headSeperator = ", ";
        }
        columnName += ")";

        String insertClause = "INSERT INTO " + clazz.getSimpleName() + " " + columnName + " VALUES ";
        // All rows go into one transaction. If execSQL throws, the finally block ends the
        // transaction without marking it successful, so it rolls back. The recursive child inserts
        // open nested transactions on the same handle.
        database.beginTransaction();
        try {
        for (T o : dataObjects) {
            String oneLine = "";
            String seperator = "(";
            for (Field col : intoColumnFields) {
                oneLine += seperator + invokeSqlSafeValue(o, col);
                seperator = ", ";
            }
            // Invoke on insert objects which are lineked
            for (Field oneToManyField : intoOneToManyFields) {
                // Children are written before their parent row, each child list in its own nested
                // call.
                try {
                    @SuppressWarnings("unchecked")
                    List<? extends IDataObject> children = (List<? extends IDataObject>) oneToManyField.get(o);
                    insert(children);
                } catch (IllegalAccessException ex) {
                    Logger.instance().e("Can't invoke object", ex);
                }
            }
            // One statement per object, for example INSERT INTO DownloadItem (id, date) VALUES (5,
            // '2020');.
            database.execSQL(insertClause + oneLine + ");");
        }
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Wraps a single object in a one-element list so that it takes the same path, including child
     * inserts.
     */
    public <T extends IDataObject> void insert(T o) {
        List<T> entry = new ArrayList<T>(1);
        entry.add(o);
        insert(entry);
    }

	/**
	 * Writes every chosen column of one row in a single statement, without a transaction and
	 * without touching oneToMany children. The row is matched by searchId when one is given, and
	 * otherwise by the object's own getId().
	 */
	private <T extends IDataObject> void update(T o, boolean conditionalUpdate, Object searchId) {
        Class<? extends IDataObject> clazz = o.getClass();
        SQLiteDatabase database = getWritableDatabase();

        List<Field> intoColumnFields = new LinkedList<Field>();
        Field[] fields = clazz.getFields();
        for (Field field : fields) {
            if (field.isAnnotationPresent(DbField.class)) {
                DbField annon = field.getAnnotation(DbField.class);
                // A column marked conditionalUpdate is written only when the caller passes true.
                // For example, a field with dbColumn and conditionalUpdate both set is skipped
                // when the flag is false and included when it is true. Unannotated fields are
                // always written.
                if (annon.dbColumn() && (conditionalUpdate || !field.getAnnotation(DbField.class).conditionalUpdate())) {
                    intoColumnFields.add(field);
                }
            } else {
                intoColumnFields.add(field);
            }
        }

        String updateCluase = "UPDATE " + clazz.getSimpleName() + " SET ";
        String seperator = "";
        for (Field col : intoColumnFields) {
            updateCluase += seperator + col.getName() + "=" + invokeSqlSafeValue(o, col);
            seperator = ", ";
        }
        if (searchId != null) {
            updateCluase += " WHERE id=" + searchId;
        } else {
            updateCluase += " WHERE id=" + o.getId();
        }
        database.execSQL(updateCluase);
    }

    @SuppressWarnings("null")
	public <T extends IDataObject> List<T> findAll(Class<T> clazz, String where, String orderBy, String limit) {
        SQLiteDatabase database = getReadableDatabase();
        String tableName = clazz.getSimpleName();
        Cursor cursor = database.query(tableName, null, where, null, null, null, orderBy != null ? orderBy : "id", limit);
        List<T> result = new ArrayList<T>(cursor.getCount());
        while (cursor.moveToNext()) {
            result.add(createDataObject(clazz, cursor));
        }
        cursor.close();
        return result;
    }

    @SuppressWarnings("null")
	private <T extends IDataObject> T findDataObject(Class<T> clazz, int id) {
        T result = null;
        SQLiteDatabase database = getReadableDatabase();
        String tableName = clazz.getSimpleName();
        Cursor cursor = database.query(tableName, null, "id=" + id, null, null, null, "id");
        List<T> objects = new ArrayList<T>(cursor.getCount());
        while (cursor.moveToNext()) {
            objects.add(createDataObject(clazz, cursor));
        }
        cursor.close();
        if (objects.size() != 0) {
            result = objects.get(0);
        }
        return result;
    }

    /**
     * Needs a public no-argument constructor, and each column field needs a column of the same
     * name in the cursor. Supported field types are int, String, boolean, float and long, with
     * their boxed forms. A field of any other type is set to null.
     */
    private <T extends IDataObject> T createDataObject(Class<T> clazz, Cursor cursor) {
        try {
            T dataObject = clazz.newInstance();
            Field[] fields = clazz.getFields();
            for (Field field : fields) {
                if ((field.isAnnotationPresent(DbField.class) && !field.getAnnotation(DbField.class).dbColumn())) {
                    continue;
                }
                Object fieldValue = null;
                if (field.getType().equals(Integer.class) || field.getType().equals(int.class)) {
                    fieldValue = cursor.getInt(cursor.getColumnIndex(field.getName()));
                } else if (field.getType().equals(String.class)) {
                    fieldValue = cursor.getString(cursor.getColumnIndex(field.getName()));
                } else if (field.getType().equals(boolean.class) || field.getType().equals(Boolean.class)) {
                    // Booleans are stored as 1 or 0 by invokeSqlSafeValue, so 1 reads as true and
                    // any other value reads as false.
                    fieldValue = cursor.getInt(cursor.getColumnIndex(field.getName())) == 1;
                } else if (field.getType().equals(float.class) || field.getType().equals(Float.class)) {
                    fieldValue = cursor.getFloat(cursor.getColumnIndex(field.getName()));
                } else if (field.getType().equals(long.class) || field.getType().equals(Long.class)) {
                    fieldValue = cursor.getLong(cursor.getColumnIndex(field.getName()));
                }
                field.set(dataObject, fieldValue);
            }
            return dataObject;
        } catch (IllegalAccessException e) {
            Logger.instance().w("Unable to invoke field", e);
        } catch (InstantiationException e) {
            Logger.instance().w("Unable to invoke field", e);
        }
        // Reached only after a logged reflection failure, so callers can receive null in place of
        // an object.
        return null;
    }

    private void deleteAll(Class<? extends IDataObject> clazz) {
        SQLiteDatabase database = getWritableDatabase();
        // Removes every row of the class's table in one statement.
        database.execSQL("DELETE FROM " + clazz.getSimpleName());
    }

	private <T extends IDataObject> void deleteDataObject(Class<T> clazz, float id) {
        SQLiteDatabase database = getWritableDatabase();
        // The float id is joined in through Java's float text, so 7 becomes "id=7.0". SQLite
        // compares this numerically with an integer 7.
        database.execSQL("DELETE FROM " + clazz.getSimpleName() + " WHERE id=" + id);
    }

    /**
     * Closes both cached handles and the helper, then clears them all, so init is needed before
     * the next use. Any exception is logged as a warning and not rethrown. If the failure happens
     * partway, the remaining fields keep their values.
     */
    public void close() {
        try {
            if (_readableDatabase != null && _readableDatabase.isOpen()) {
                _readableDatabase.close();
            }
            if (_writableDatabase != null && _writableDatabase.isOpen()) {
                _writableDatabase.close();
            }
            db.close();
            _readableDatabase = null;
            _writableDatabase = null;
            db = null;
        } catch (Exception e) {
            Logger.instance().w("Error on clos db", e);
        }
    }

    /**
     * Opens the readable handle on first use and returns the cached one afterwards.
     */
    private SQLiteDatabase getReadableDatabase() {
        if (_readableDatabase == null) {
            _readableDatabase = db.getReadableDatabase();
        }
        return _readableDatabase;
    }

    /**
     * Public, so callers can run their own statements on the same cached handle.
     */
    public SQLiteDatabase getWritableDatabase() {
        if (_writableDatabase == null) {
            _writableDatabase = db.getWritableDatabase();
        }
        return _writableDatabase;
    }

    /**
     * Turns a field value into SQL literal text. A String is quoted by sqlEscapeString, which also
     * doubles inner quotes, so it's becomes 'it''s'. A null String is written as ''. A primitive
     * boolean becomes 1 or 0. A boxed Boolean takes the general branch and is written by toString.
     * Any other null becomes null, and any other value uses toString, so 42 becomes 42. The
     * initial text is returned when reading the field fails.
     */
    private String invokeSqlSafeValue(IDataObject obj, Field field) {
        String result = "NA";
        try {
            Object value = field.get(obj);
            if (field.getType().equals(String.class)) {
                if (value == null) { value = ""; }
                result = DatabaseUtils.sqlEscapeString((String) value);
            } else if (field.getType().equals(boolean.class)) {
                result = ((Boolean) value) ? "1" : "0";
            } else {
                if (value == null) {
                    result = "null";
                } else {
                    result = value.toString();
                }
            }
        } catch (IllegalAccessException e) {
            Logger.instance().e("Unable to invoke field", e);
        }
        return result;
    }

    //download items
    public ArrayList<DownloadItem> getDownloadItems(){
        // Newest first by date. The cast holds because findAll always builds an ArrayList.
        return (ArrayList<DownloadItem>) findAll(DownloadItem.class, null, "date desc", null);
    }
    
    public ArrayList<DownloadItem> getDownloadItemById(long id){
        // The limit of "1" gives a list with at most one item, which is empty when the id is
        // absent.
        return (ArrayList<DownloadItem>) findAll(DownloadItem.class, "id =" + id, "date", "1");
    }
    
    public ArrayList<DownloadItem> getUncompletedDownloadItems() {
    	// No order is given, so findAll's default id order applies.
    	return (ArrayList<DownloadItem>) findAll(DownloadItem.class, "status <> 3", null, null);
	}
    

    public DownloadItem findDownloadItemBySearchId(String searchId){
        // The id is escaped and quoted. String.valueOf turns a null argument into the text null,
        // which is then searched for literally. Returns the lowest-id match, or null.
        List<DownloadItem> poolItems = findAll(DownloadItem.class, "searchId=" + DatabaseUtils.sqlEscapeString(String.valueOf(searchId)), "id", null);
        if (poolItems.size() != 0){
            return poolItems.get(0);
        }
        return null;
    }
    
    public void updateDownloadItem(DownloadItem downloadItem, long id){
        // Passing true includes the conditional-update fields. The row is matched by the given id,
        // not by the item's own id.
        this.update(downloadItem, true, id);
    }
    
    public void addDownloadItem(DownloadItem downloadItem){
        insert(downloadItem);
    }
    
    public void deleteDownloadItem(float id){
        deleteDataObject(DownloadItem.class, id);
    }

    public void deleteAllDownloadItems() {
        this.deleteAll(DownloadItem.class);
    }

    //Categories
    public void insertCategories(Categories categories) {
    	// Old categories and leaves are cleared first. Each leaf then gets its category's id, so
    	// the rows written for the leaves carry their parent's id. The delete and the insert run
    	// as separate steps.
    	deleteCategories();
    	//set categories id to leaves for foreign key in sql
    	for(Category category:categories.categories){
    		for(Leaves leaf:category.leaves){
    			leaf.categoryId = category.id;
    		}
    	}
    	insert(categories.categories);
	}
    
    public void deleteCategories(){
        deleteAll(Category.class);
        deleteAll(Leaves.class);
    }
    
    /**
     * Categories come back in descending id order. Leaves are loaded with one query per category,
     * matched on categoryId.
     */
    public Categories getCategories(){
        Categories categories = new Categories();
        categories.categories = findAll(Category.class, null, "id desc", null);
        for (Category category : categories.categories){
        	category.leaves = findAll(Leaves.class, "categoryId="+category.id, null, null);
        }
        return categories;
	}

    
  //Issues (Publications)
    public void insertIssues(Issues issues) {
    	// The table is cleared before the size check, so an empty list leaves it empty. meta,
    	// image, source and source.price must be non-null on every issue.
    	deleteAllIssues();
    	if (issues.issues.size()==0){
    		return;
    	}
    	SQLiteDatabase database = getWritableDatabase();
    	String columns = "";
    	columns += "_id";
    	columns += ","+SORT_ID;
    	columns += ","+META_WIDTH;
    	columns += ","+META_HEIGHT;
    	columns += ","+DATE;
    	columns += ","+JALALI_DATE;
    	columns += ","+IMAGE_THUMB;
    	columns += ","+IMAGE_FULL;
    	columns += ","+IMAGE_MOBILE;
    	columns += ","+USER_DATA_DOWNLOAD_COUNT;
    	columns += ","+PDF;
    	columns += ","+PURCHASABLE;
    	columns += ","+SOURCE_ID;
    	columns += ","+SOURCE_CATEGORY_ID;
    	columns += ","+SOURCE_SLUG;
    	columns += ","+SOURCE_WEBSITE;
    	columns += ","+SOURCE_TITLE;
    	columns += ","+SOURCE_LOGO;
    	columns += ","+SOURCE_PRICE_DIGITAL_PRICE;
    	columns += ","+SOURCE_PRICE_DIGITAL_DISCOUNT;
    	columns += ","+SOURCE_PRICE_DIGITAL_FEE;
    	columns += ","+SOURCE_PRICE_PRINT_PRICE;
    	columns += ","+SOURCE_PRICE_PRINT_DISCOUNT;
    	columns += ","+SOURCE_PRICE_PRINT_FEE;
    	columns += ","+SOURCE_USER_DATA_FAVORITE;
    	
        String values = "";
        database.beginTransaction();
        try {
        // i numbers the issues 0, 1, 2 in list order, so the third issue gets SORT_ID 2 and
        // getIssues returns them in the order received.
        int i = 0;
    	for (Issue issue : issues.issues){
    		values = "";
    		values += issue.id;
    		values += ","+ (i++);
    		values += ","+issue.meta.width;
    		values += ","+issue.meta.height;
    		// getSqlStringValue returns null for a missing string. Concatenation turns that into
    		// the text null, which SQL stores as NULL: a null date adds ",null".
    		values += ","+getSqlStringValue(issue.date);
    		values += ","+getSqlStringValue(issue.jalali_date);
    		values += ","+getSqlStringValue(issue.image.thumb);
    		values += ","+getSqlStringValue(issue.image.full);
    		values += ","+getSqlStringValue(issue.image.mobile);
    		// A missing user_data also concatenates to the text null, storing NULL.
    		values += ","+(issue.user_data==null ? null:issue.user_data.download_count);
    		values += ","+getSqlStringValue(issue.pdf);
    		values += ","+getSqlStringValueFromBoolean(issue.purchasable);
    		values += ","+issue.source.id;
    		values += ","+issue.source.category_id;
    		values += ","+getSqlStringValue(issue.source.slug);
    		values += ","+getSqlStringValue(issue.source.website);
    		values += ","+getSqlStringValue(issue.source.title);
    		values += ","+getSqlStringValue(issue.source.logo);
    		values += ","+getSqlStringValue(issue.source.price.digital_price);
    		values += ","+getSqlStringValue(issue.source.price.digital_discount);
    		values += ","+getSqlStringValue(issue.source.price.digital_fee);
    		values += ","+getSqlStringValue(issue.source.price.print_price);
    		values += ","+getSqlStringValue(issue.source.price.print_discount);
    		values += ","+getSqlStringValue(issue.source.price.print_fee);
    		values += ","+(issue.source.user_data==null ? null:issue.source.user_data.favorite);
    		
    		// Column and value lists are built in the same order, so adding a column means adding
    		// its value at the matching position.
    		String insertClause = "INSERT INTO " + ISSUES_TABLE_NAME + " ("+columns+") VALUES ("+values+");";
            database.execSQL(insertClause);
    	}
        database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
	}


	/**
	 * Returns an open cursor holding only _id and source_title. The caller owns it and must close
	 * it.
	 */
	public Cursor getIssuesNames() {
    	SQLiteDatabase database = getReadableDatabase();
    	return database.query(ISSUES_TABLE_NAME, new String[]{ID, SOURCE_TITLE}, null, null, null, null, null, null);
	}
    
    public List<Issue> getIssues(String where, String orderBy, String limit){
    	SQLiteDatabase database = getReadableDatabase();
    	List<Issue> issues = new ArrayList<Issue>();
        // Without orderBy, rows come back in SORT_ID order, which is the order insertIssues
        // received them in.
        Cursor cursor = database.query(ISSUES_TABLE_NAME, null, where, null, null, null, orderBy == null ? SORT_ID : orderBy, limit);
        if(cursor != null){
        	// Column positions are looked up once, before the row loop.
        	int idIndex = cursor.getColumnIndex(ID);
        	int metaWidthIndex = cursor.getColumnIndex(META_WIDTH);
        	int metaHeightIndex = cursor.getColumnIndex(META_HEIGHT);
        	int dateIndex = cursor.getColumnIndex(DATE);
        	int jalaliDateIndex = cursor.getColumnIndex(JALALI_DATE);
        	int thumbIndex = cursor.getColumnIndex(IMAGE_THUMB);
        	int fullIndex = cursor.getColumnIndex(IMAGE_FULL);
        	int mobileIndex = cursor.getColumnIndex(IMAGE_MOBILE);
        	int downloadCountIndex = cursor.getColumnIndex(USER_DATA_DOWNLOAD_COUNT);
        	int pdfIndex = cursor.getColumnIndex(PDF);
        	int purchasableIndex = cursor.getColumnIndex(PURCHASABLE);
        	int sourceIdIndex = cursor.getColumnIndex(SOURCE_ID);
        	int sourceCategoryIdIndex = cursor.getColumnIndex(SOURCE_CATEGORY_ID);
        	int sourceSlugIndex = cursor.getColumnIndex(SOURCE_SLUG);
        	int sourceWebsiteIndex = cursor.getColumnIndex(SOURCE_WEBSITE);
        	int sourceTitleIndex = cursor.getColumnIndex(SOURCE_TITLE);
        	int sourceLogoIndex = cursor.getColumnIndex(SOURCE_LOGO);
        	int sourcePriceDigitalPriceIndex = cursor.getColumnIndex(SOURCE_PRICE_DIGITAL_PRICE);
        	int sourcePriceDigitalDiscountIndex = cursor.getColumnIndex(SOURCE_PRICE_DIGITAL_DISCOUNT);
        	int sourcePriceDigitalFeeIndex = cursor.getColumnIndex(SOURCE_PRICE_DIGITAL_FEE);
        	int sourcePricePrintPriceIndex = cursor.getColumnIndex(SOURCE_PRICE_PRINT_PRICE);
        	int sourcePricePrintDiscountIndex = cursor.getColumnIndex(SOURCE_PRICE_PRINT_DISCOUNT);
        	int sourcePricePrintFeeIndex = cursor.getColumnIndex(SOURCE_PRICE_PRINT_FEE);
        	int sourceUserDataFavoriteIndex = cursor.getColumnIndex(SOURCE_USER_DATA_FAVORITE);
        	
        
	        while (cursor.moveToNext()) {
	            Issue issue = new Issue();
	            issue.id = cursor.getInt(idIndex);
	            issue.meta = new Meta();
	            issue.meta.width = cursor.getInt(metaWidthIndex);
	            issue.meta.height = cursor.getInt(metaHeightIndex);
	            issue.date = cursor.getString(dateIndex);
	            issue.jalali_date = cursor.getString(jalaliDateIndex);
	            issue.image = new Image();
	            issue.image.thumb = cursor.getString(thumbIndex);
	            issue.image.full = cursor.getString(fullIndex);
	            issue.image.mobile = cursor.getString(mobileIndex);
	            // The nested objects are always created on read, even when the issue was stored
	            // without user data.
	            issue.user_data = new UserDownloadsData();
	            issue.user_data.download_count = cursor.getInt(downloadCountIndex);
	            issue.pdf = cursor.getString(pdfIndex);
	            // Stored as 1 or 0 by getSqlStringValueFromBoolean, so only 1 reads as true.
	            issue.purchasable = cursor.getInt(purchasableIndex)==1;
	            issue.source = new IssuesSource();
	            issue.source.id = cursor.getInt(sourceIdIndex);
	            issue.source.category_id = cursor.getInt(sourceCategoryIdIndex);
	            issue.source.slug = cursor.getString(sourceSlugIndex);
	            issue.source.website = cursor.getString(sourceWebsiteIndex);
	            issue.source.title = cursor.getString(sourceTitleIndex);
	            issue.source.logo = cursor.getString(sourceLogoIndex);
	            issue.source.price = new Price();
	            issue.source.price.digital_price = cursor.getString(sourcePriceDigitalPriceIndex);
	            issue.source.price.digital_discount = cursor.getString(sourcePriceDigitalDiscountIndex);
	            issue.source.price.digital_fee = cursor.getString(sourcePriceDigitalFeeIndex);
	            issue.source.price.print_price = cursor.getString(sourcePricePrintPriceIndex);
	            issue.source.price.print_discount = cursor.getString(sourcePricePrintDiscountIndex);
	            issue.source.price.print_fee = cursor.getString(sourcePricePrintFeeIndex);
	            issue.source.user_data = new UserFavoriteData();
	            issue.source.user_data.favorite = cursor.getInt(sourceUserDataFavoriteIndex);
	            issues.add(issue);
	        }
	        cursor.close();
        }
        return issues;
    }


	public void increaseDownloadCount(int publicationID) {
		SQLiteDatabase database = getWritableDatabase();
		// The count is set to 1 whatever its previous value, for the issue whose _id matches.
		String updateClause = "UPDATE " + ISSUES_TABLE_NAME + " SET " + USER_DATA_DOWNLOAD_COUNT + "=1 "+
                " WHERE " + ID+" = "+publicationID;
        database.execSQL(updateClause);
	}


	public void makeIssuesFavorite(int sourceID) {
		SQLiteDatabase database = getWritableDatabase();
		// Every issue of the given source gets the flag, since the match is on source_id rather
		// than on the issue's _id.
		String updateClause = "UPDATE " + ISSUES_TABLE_NAME + " SET " + SOURCE_USER_DATA_FAVORITE + "=1  "+
                " WHERE " + SOURCE_ID+" = "+sourceID;
        database.execSQL(updateClause);
	}


	public void removeIssuesFavorite(int sourceID) {		
		SQLiteDatabase database = getWritableDatabase();
		// Clears the flag on every issue of the source, the reverse of makeIssuesFavorite.
		String updateClause = "UPDATE " + ISSUES_TABLE_NAME + " SET " + SOURCE_USER_DATA_FAVORITE + "=0  "+
                " WHERE " + SOURCE_ID+" = "+sourceID;
        database.execSQL(updateClause);
	}
	
	public List<Issue> getAllIssues(){
        return getIssues(null, null, null);
    }
	
	public List<Issue> getFavoriteIssues(String searchText){
		// Favourite issues whose title contains searchText. A null searchText becomes the text
		// null through String.valueOf.
		return getIssues(SOURCE_USER_DATA_FAVORITE+" = 1 AND "+getLikeCriteria(SOURCE_TITLE, String.valueOf(searchText)), null, null);
	}

	public int getFavoriteIssuesCount(){
		// Loads every favourite issue and counts them in memory.
		return getIssues(SOURCE_USER_DATA_FAVORITE+" = 1", null, null).size();
	}

	public List<Issue> getFilteredIssues(String searchText) {
		// Matches titles containing searchText. An empty string gives like '%%', which matches
		// every non-null title.
		return getIssues(getLikeCriteria(SOURCE_TITLE, String.valueOf(searchText)), null, null);
	}
	public List<Issue> getCustomCategoryIssues(int categoryId, int subCategoryId, String searchText) {
		if (categoryId==0){
			// Category 0 matches source categories from 1 up to, but not including, the number of
			// leaves of the category at index subCategoryId. With 5 leaves this gives ids 1 to 4.
			// MainActivity.categories must already be loaded, and subCategoryId must be a valid
			// index.
			return getIssues(SOURCE_CATEGORY_ID+" > 0 AND "+SOURCE_CATEGORY_ID+" < "+MainActivity.categories.categories.get(subCategoryId).leaves.size()+" AND "+getLikeCriteria(SOURCE_TITLE, String.valueOf(searchText)), null, null);
		} else {
			// An exact category match, combined with the title filter.
			return getIssues(SOURCE_CATEGORY_ID+" = "+categoryId+" AND "+getLikeCriteria(SOURCE_TITLE, String.valueOf(searchText)), null, null);
		}
	}
	private void deleteAllIssues() {
		SQLiteDatabase database = getWritableDatabase();
        // Clears the whole Issues table, outside any transaction.
        database.execSQL("DELETE FROM "+ISSUES_TABLE_NAME);
	}
	
	//-------
	//helpers
	
	private static String getLikeCriteria(String key, String value) {
    	// sqlEscapeString quotes the value and doubles inner quotes, and substring strips the
    	// outer quotes. So ab'c becomes 'ab''c', then ab''c, and the result is title like
    	// '%ab''c%'. Percent and underscore in the value are not escaped, so they act as
    	// wildcards.
    	String like = DatabaseUtils.sqlEscapeString(value);
    	like = like.substring(1, like.length()-1);
    	return key + " like '%"+like+"%'";
	}
	
	/**
	 * Returns null for null rather than '', so insertIssues stores NULL instead of an empty
	 * string.
	 */
	private String getSqlStringValue(String str){
		if (str == null){
			return null;
		}
		return DatabaseUtils.sqlEscapeString(str);
	}
	
	private String getSqlStringValueFromBoolean(boolean value){
		// Matches the 1/0 form that getIssues reads back as true or false.
		return value ? "1" : "0";
	}
}
