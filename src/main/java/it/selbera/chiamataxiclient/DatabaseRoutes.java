/*
 * Keeps a local SQLite database of street routes, their aliases, a request history and numbered
 * parameters, and answers address searches against it. Routes and aliases are each split over a
 * plain table holding ids and attributes and an FTS3 table holding the searchable text, paired by
 * docid equal to the plain _id, and every write touches both tables inside one transaction. A
 * routeinfo table, rebuilt after each bulk load or update, keeps the lowest docid per distinct
 * route text and is joined into route and alias queries. getRoute(String) runs a cascade of ever
 * looser queries until one returns rows, while build() restores a bundled database file when the
 * helper has just created an empty one.
 */
package it.selbera.chiamataxiclient;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Environment;
import android.util.Log;

import it.selbera.chiamataxiclient.controlcenter.ControlCenterTypeAddressUpdateDetail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Instance methods open the database through the helper; the static overloads take an already open
 * database, so bulk loads and the helper's upgrade can reuse one handle for many writes.
 */
public class DatabaseRoutes {
	/**
	 * Marks a Route or Alias that has no stored row yet: prepareRoute and prepareAlias then leave
	 * docid null, and splitRoute uses it for a route built only from text. The same value comes
	 * back from the insert methods when they fail.
	 */
	public static final long NULL_ID = -1;
	
	/**
	 * Row id in the parameter table under which the last applied update version is stored as text.
	 */
	public static final long PARAMETER_UPDATE_VERSION = 1;
	
    public static final String _ID = "_id";
    /**
     * FTS3 exposes each row's integer key as docid; the plain tables store the same number in _id,
     * and every join and FTS write in this class relies on that pairing.
     */
    private static final String _DOCID = "docid";

	public static final String ROUTE_COLUMN_ZIPCODE = "zipcode";
	public static final String ROUTE_COLUMN_TYPE = "type";
	public static final String ROUTE_COLUMN_NAME = "name";
	public static final String ROUTE_COLUMN_ROUTE = "route";
	
	public static final String HISTORY_COLUMN_REQUESTDATETIME = "requestdatetime";
	public static final String HISTORY_COLUMN_IDROUTE = "idroute";
	public static final String HISTORY_COLUMN_STREETNUMBER = "streetnumber";
	
	public static final String ALIAS_COLUMN_IDROUTE = "idroute";
	public static final String ALIAS_COLUMN_NAME = "alias";
	
	public static final String PARAMETER_COLUMN_VALUE = "value";
	
    private static final String ROUTE_TABLE_NAME_FTS = "FTSroute";
	private static final String ROUTE_TABLE_NAME = "route";
	private static final String ROUTEINFO_TABLE_NAME = "routeinfo";
    private static final String HISTORY_TABLE_NAME = "history";
    private static final String ALIAS_TABLE_NAME_FTS = "FTSalias";
	private static final String ALIAS_TABLE_NAME = "alias";
    private static final String PARAMETER_TABLE_NAME = "parameter";
	
    /**
     * Route results are ordered by street name from the FTS table, not by id.
     */
    private static final String ROUTE_SORT = ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME + " ASC";
    /**
     * History ids are AUTOINCREMENT, so descending id puts the most recent request first.
     */
    private static final String HISTORY_SORT = HISTORY_TABLE_NAME + "." + _ID + " DESC";
    /**
     * Alias results are ordered by the name of the route they point to, not by the alias text.
     */
    private static final String ALIAS_SORT = ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME + " ASC";
	
    /**
     * Shared formatters: dates are stored and parsed as text in this fixed layout, with Locale.US
     * so digits do not depend on the device locale.
     */
    public static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    
    /**
     * Built at class load; SQLiteQueryBuilder resolves every requested column through this map, so
     * a name missing from it cannot be selected.
     */
    private static final HashMap<String,String> mRouteColumnMap = buildRouteColumnMap();
    /**
     * Default projection for route queries; each entry must be a key of mRouteColumnMap.
     */
    private static final String [] RouteColumns = new String [] {_ID, ROUTE_COLUMN_ZIPCODE, ROUTE_COLUMN_TYPE, ROUTE_COLUMN_NAME, ROUTE_COLUMN_ROUTE};
    private static final HashMap<String,String> mHistoryColumnMap = buildHistoryColumnMap();
    /**
     * Default projection for history queries, mixing history columns with the route's zipcode,
     * type and name from the joined tables.
     */
    private static final String [] HistoryColumns = new String [] {_ID, HISTORY_COLUMN_REQUESTDATETIME, HISTORY_COLUMN_IDROUTE, HISTORY_COLUMN_STREETNUMBER, ROUTE_COLUMN_ZIPCODE, ROUTE_COLUMN_TYPE, ROUTE_COLUMN_NAME};
    private static final HashMap<String,String> mAliasColumnMap = buildAliasColumnMap();
    /**
     * Default projection for alias queries; _id here is the alias row's id, and the route columns
     * come from the joined route tables.
     */
    private static final String [] AliasColumns = new String [] {_ID, ALIAS_COLUMN_IDROUTE, ALIAS_COLUMN_NAME, ROUTE_COLUMN_ZIPCODE, ROUTE_COLUMN_TYPE, ROUTE_COLUMN_NAME};
    
    private static final String DATABASE_NAME = "routes";
    /**
     * Raising this number makes the helper call onUpgrade on an existing file; onUpgrade only
     * knows the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Used only to form DEFAULT_BACKUP_NAME, which is both the default backup file name and the
     * raw resource name that build() looks up, so both change together.
     */
    private static final int DATABASE_BUILD_VERSION = 1;
    
	/**
	 * The folder where the helper opens the database, read from the running application's context.
	 */
	private static String getDatabaseFolder() {
		return ApplicationChiamaTaxi.getContext().getDatabasePath(DATABASE_NAME).getParent() + "/";
	}

    /**
     * With the values above this is "routes_1".
     */
    private static final String DEFAULT_BACKUP_NAME = DATABASE_NAME + "_" + String.valueOf(DATABASE_BUILD_VERSION);
    
	/**
	 * Distinct route types, longest first, filled on the first call to getRouteTypes and reused
	 * afterwards; nothing in this class resets it.
	 */
	private static ArrayList<String> RouteTypes = null;
	
	/**
	 * One helper per instance; it creates or upgrades the schema on first open and remembers
	 * whether it just created it.
	 */
	private final RoutesOpenHelper mDatabaseOpenHelper;
	
	public DatabaseRoutes(Context context) {
		mDatabaseOpenHelper = new RoutesOpenHelper(context);
	}
	
	/**
	 * Maps each column name a caller may request to a qualified expression: name and route come
	 * from the FTS table, id, zipcode and type from the plain table. The SearchManager keys let a
	 * cursor feed Android search suggestions, with text 1 and 2 taken from the name and route and
	 * both id keys aliasing the route _id.
	 */
	private static HashMap<String,String> buildRouteColumnMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		
        map.put(_ID, ROUTE_TABLE_NAME + "." + _ID);
        map.put(ROUTE_COLUMN_ZIPCODE, ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_ZIPCODE);
        map.put(ROUTE_COLUMN_TYPE, ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_TYPE);
        map.put(ROUTE_COLUMN_NAME, ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME);
        map.put(ROUTE_COLUMN_ROUTE, ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_ROUTE);
        
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, ROUTE_COLUMN_NAME);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, ROUTE_COLUMN_ROUTE);
        
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, _ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, _ID + " AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }
	
	/**
	 * Turns free text into an FTS prefix query: each non-empty word gets a trailing "*" and words
	 * are joined by spaces, so every word must prefix some token. For "  via  rom" the split
	 * yields "", "via", "rom"; the empty part is skipped and the result is "via* rom*". Text that
	 * is empty or only whitespace returns null.
	 */
	private String getMatchLiteral(String str) {
		String result = null;
		String [] parts = str.split("\\s+");
		for (int i = 0; i<parts.length; i++) {
			if (parts[i].length() > 0) {
				if (result == null)
					result = parts[i].concat("*");
				else
					result = result.concat(" ").concat(parts[i]).concat("*");
			}
		}
		return result;
	}
	
	public Cursor queryRouteByConstraint(CharSequence constraint) {
		return queryRouteByConstraint(constraint, null);
	}
		
	/**
	 * Prefix search over the full route text for type-ahead use. The limit string is passed
	 * straight to the query's LIMIT clause; null means no limit.
	 */
	public Cursor queryRouteByConstraint(CharSequence constraint, String limit) {
		Log.i("ChiamaTaxi.DatabaseRoutes.queryRouteByConstraint", String.format("constraint: [%1$s] limit:[%2$s]", constraint, limit));
		
		String selection = null;
		String [] selectionArgs = null;
		// A constraint with no words matches like no constraint.
		String match = (constraint == null) ? null : getMatchLiteral(constraint.toString());
        // With no usable words the selection stays null and every route row is returned, still
        // sorted and limited.
        if (match != null) {
        	selection = ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_ROUTE + " MATCH ?";
            selectionArgs = new String[]{match};
        }
		return queryRoute(
				selection,
				selectionArgs,
				RouteColumns,
				limit);
	}
	
	/**
	 * Looks up one route by primary key; at most one row comes back.
	 */
	public Cursor queryRouteById(long id) {
		String selection = ROUTE_TABLE_NAME + "." + _ID + " = ?";
		String [] selectionArgs = new String[] {String.valueOf(id)};
		return queryRoute(selection, selectionArgs, RouteColumns);
	}
	
	/**
	 * Compares the whole stored route text with "=", so it finds only exact matches, not token
	 * matches.
	 */
	public Cursor queryRouteByRoute(String route) {
		String selection = ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_ROUTE + " = ?";
		String [] selectionArgs = new String[] {route};
		return queryRoute(selection, selectionArgs, RouteColumns);
	}
	
	/**
	 * Same exact comparison as queryRouteByRoute, but on the name column alone, without the type.
	 */
	public Cursor queryRouteByName(String route) {
		String selection = ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME + " = ?";
		String [] selectionArgs = new String[] {route};
		return queryRoute(selection, selectionArgs, RouteColumns);
	}
	
	public Cursor queryRoute(String selection, String[] selectionArgs, String[] columns) {
		return queryRoute(selection, selectionArgs, columns, null);
	}
	
	/**
	 * Joins the plain route table to its FTS row by docid and to routeinfo by id. Since routeinfo
	 * holds only the lowest docid of each distinct route text, the inner join drops later rows
	 * that repeat a route text, so each route appears once. The projection map qualifies the
	 * requested columns, and the query runs on the readable database.
	 */
	public Cursor queryRoute(String selection, String[] selectionArgs, String[] columns, String limit) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(ROUTE_TABLE_NAME + " JOIN " + ROUTE_TABLE_NAME_FTS + " ON " + ROUTE_TABLE_NAME_FTS + "." + _DOCID + " = " + ROUTE_TABLE_NAME + "." + _ID +
        		                      " JOIN " + ROUTEINFO_TABLE_NAME + " ON " + ROUTEINFO_TABLE_NAME + "." + _ID + " = " + ROUTE_TABLE_NAME + "." + _ID);
        builder.setProjectionMap(mRouteColumnMap);

        Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, ROUTE_SORT, limit);

        return cursor;
    }
		
	/**
	 * Orders types by length, longest first, so splitRoute tries longer types before shorter ones.
	 */
	public static Cursor queryDistinctRouteTypes(SQLiteDatabase writableDatabase) {
		return writableDatabase.rawQuery("SELECT DISTINCT " + ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_TYPE + " FROM " + ROUTE_TABLE_NAME + " ORDER BY length(" + ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_TYPE + ") DESC", null);
	}
	
	/**
	 * Builds one FTS sub-select per word and intersects them, so a route qualifies only if its
	 * name matches every word and its type equals the given one. For type "VIA" and words "SAN",
	 * "PIETRO" the selection reads: route.type = ? AND route._id IN (SELECT T.docid FROM FTSroute
	 * T WHERE T.name MATCH ? INTERSECT SELECT T.docid … MATCH ?), with arguments "VIA", "SAN",
	 * "PIETRO". Words carry no "*", so each must match a whole token.
	 */
	public Cursor queryRouteByTypeAndAllNameParts(String type, String [] ramo) {
		// One slot for the type plus one per word; the word at index i goes to args[i+1].
		String [] args = new String[ramo.length+1];
		String selection = ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_TYPE + " = ? AND " + ROUTE_TABLE_NAME + "." + _ID + " IN ("; 
		args[0] = type;
		for (int i = 0; i<ramo.length; i++) {
			selection = selection.concat(i == 0 ? "" : " INTERSECT ").concat("SELECT T.").concat(_DOCID).concat(" FROM ").concat(ROUTE_TABLE_NAME_FTS).concat(" T WHERE T.").concat(ROUTE_COLUMN_NAME).concat(" MATCH ?");
			args[i+1] = ramo[i];
		}
		selection = selection.concat(")");
		return queryRoute(selection, args, RouteColumns);
	}
	
	/**
	 * Same intersection of per-word FTS matches as queryRouteByTypeAndAllNameParts, with no
	 * condition on the type, so words here start at args[0].
	 */
	public Cursor queryRouteByAllNameParts(String [] ramo) {
		String [] args = new String[ramo.length];
		String selection = ROUTE_TABLE_NAME + "." + _ID + " IN (";
		for (int i = 0; i<ramo.length; i++) {
			selection = selection.concat(i == 0 ? "" : " INTERSECT ").concat("SELECT T.").concat(_DOCID).concat(" FROM ").concat(ROUTE_TABLE_NAME_FTS).concat(" T WHERE T.").concat(ROUTE_COLUMN_NAME).concat(" MATCH ?");
			args[i] = ramo[i];
		}
		selection = selection.concat(")");
		return queryRoute(selection, args, RouteColumns);
	}
	
	/**
	 * Single FTS term against the name column; the caller supplies any FTS syntax such as a
	 * trailing "*".
	 */
	public Cursor queryRouteByNamePart(String part) {
		String selection = ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME + " MATCH ?";
		return queryRoute(selection, new String[] {part}, RouteColumns);
	}
	
	/**
	 * Synchronized so two threads cannot both see a null cache and fill it twice. It takes the
	 * database as an argument because it is static and cannot reach the helper. Each row is read
	 * through Route.getType.
	 */
	private synchronized static ArrayList<String> getRouteTypes(SQLiteDatabase writableDatabase) {
		if (RouteTypes == null) {
			RouteTypes = new ArrayList<String>();
			Cursor c = DatabaseRoutes.queryDistinctRouteTypes(writableDatabase);
			if (c != null) {
				while (c.moveToNext()) {
					RouteTypes.add(Route.getType(c));
				}
				c.close();
			}
		}
		return RouteTypes;
	}
	
	/**
	 * Returns the route built from the first row of the id lookup, or null when no row matches;
	 * the cursor is closed either way.
	 */
	public Route getRoute(long id) {
		Route result = null;
		Cursor c = queryRouteById(id);
		if (c != null) {
			if (c.moveToFirst())
				result = new Route(c);
			
			c.close();
		}
		return result;
	}
	
	/**
	 * Logs at most the first ten routes, then the total count when there are more, to keep logs
	 * short for large results.
	 */
	public static void logRoutes(String tag, ArrayList<Route> routes) {
		for (int i = 0; i<routes.size() && i < 10; i++)
			Log.i(tag, String.format("%d: %s", i, routes.get(i).dump()));
		if (routes.size() > 10)
			Log.i(tag, String.format("...(%d)", routes.size()));
	}
	
	/**
	 * Logs every type with its position in the list.
	 */
	private void logRouteTypes(String tag, ArrayList<String> routes) {
		for (int i = 0; i<routes.size(); i++)
			Log.i(tag, String.format("%d: %s", i, routes.get(i)));
	}
	
	/**
	 * Step 1a: appends every route whose stored route text equals the search exactly. It only
	 * appends, so the caller decides from the list size whether to go on.
	 */
	private void addRoutes_1a(ArrayList<Route> routes, String search) {
		Log.i("ChiamaTaxi.DatabaseRoutes.addRoutes_1a", String.format("1a: [%1$s]", search));
    	Cursor c = queryRouteByRoute(search);
		if (c != null) {
			while (c.moveToNext())
				routes.add(new Route(c));
			c.close();
		}
		logRoutes("ChiamaTaxi.DatabaseRoutes.addRoutes_1a", routes);
	}
	
	/**
	 * Step 1b: exact alias match. The idroute column name is passed to the Route constructor
	 * because the alias cursor's _id is the alias row's id, not the route's.
	 */
	private void addRoutes_1b(ArrayList<Route> routes, String search) {
		Log.i("ChiamaTaxi.DatabaseRoutes.addRoutes_1b", String.format("1b: [%1$s]", search));
    	Cursor c = queryAliasByRoute(search);
		if (c != null) {
			while (c.moveToNext())
				routes.add(new Route(c, ALIAS_COLUMN_IDROUTE));
			c.close();
		}
		logRoutes("ChiamaTaxi.DatabaseRoutes.addRoutes_1b", routes);
	}
	
	/**
	 * Splits a search into a known type and the rest, trying the types longest first, so when one
	 * type followed by a space begins a longer type, the longer one wins: with types "A" and "A
	 * B", "A B C" gives type "A B" and name "C". Returns null when no type plus a space starts the
	 * search, including a search that is only a type. The writable database is opened because
	 * getRouteTypes may need to fill its cache.
	 */
	private Route splitRoute(String route) {
		Route result = null;
		SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
		ArrayList<String> routeTypes = getRouteTypes(writableDatabase);
		for (int i = 0; i<routeTypes.size(); i++) {
			String pattern = routeTypes.get(i) + " ";
			if (route.startsWith(pattern)) {
				result = new Route(NULL_ID, null, routeTypes.get(i), route.substring(pattern.length()));
				break;
			}
		}
		return result;
	}
	
	/**
	 * Joins the parts with commas for log messages; an empty array gives null.
	 */
	private String concatParts(String [] parts) {
		String ramo = null;
		for (int i = 0; i<parts.length; i++) {
			if (ramo == null)
				ramo = parts[i];
			else
				ramo = ramo.concat(",").concat(parts[i]);
		}
		return ramo;
	}
	
	/**
	 * Step 2: exact match on the name part left after splitRoute removed the type.
	 */
	private void addRoutes_2(ArrayList<Route> routes, Route r) {
		Log.i("ChiamaTaxi.DatabaseRoutes.addRoutes_2", String.format("2: [%1$s]", r.name));
		Cursor c = queryRouteByName(r.name);
		if (c != null) {
			while (c.moveToNext())
				routes.add(new Route(c));
			c.close();
		}
		logRoutes("ChiamaTaxi.DatabaseRoutes.addRoutes_2", routes);
	}
	
	/**
	 * Step 3: routes of the given type whose name matches every word.
	 */
	private void addRoutes_3(ArrayList<Route> routes, String type, String [] ramo) {
		Log.i("ChiamaTaxi.DatabaseRoutes.addRoutes_3", String.format("3: [%1$s][%2$s]", type, concatParts(ramo)));
		Cursor c = queryRouteByTypeAndAllNameParts(type, ramo);
		if (c != null) {
			while (c.moveToNext())
				routes.add(new Route(c));
			c.close();
		}
		logRoutes("ChiamaTaxi.DatabaseRoutes.addRoutes_3", routes);
	}
	
	/**
	 * Step 4: like step 3 but over all types, for when the typed type is wrong.
	 */
	private void addRoutes_4(ArrayList<Route> routes, String [] ramo) {
		Log.i("ChiamaTaxi.DatabaseRoutes.addRoutes_4", String.format("4: [%1$s]", concatParts(ramo)));
		Cursor c = queryRouteByAllNameParts(ramo);
		if (c != null) {
			while (c.moveToNext())
				routes.add(new Route(c));
			c.close();
		}
		logRoutes("ChiamaTaxi.DatabaseRoutes.addRoutes_4", routes);
	}
	
	/**
	 * Normalizes one upper-case word for searching, or returns null to drop it. Words ending in
	 * ".", articles and, in a second pass, prepositions are dropped; a leading elided article or
	 * preposition is cut off; then some accented capitals become plain letters. Comparisons are
	 * case-sensitive, so lower-case words pass through unchanged. Examples: "S." and "DI" give
	 * null, "L'AQUILA" gives "AQUILA", "DELL'ORTO" gives "ORTO".
	 */
	public String transformRouteNamePart(String part) {
		String result = null;
		if (!part.endsWith(".") && 
			!"E".equals(part) &&
		    !"O".equals(part) &&
			!"IL".equals(part) &&
			!"LO".equals(part) &&
			!"LA".equals(part) &&
			!"I".equals(part) &&
			!"GLI".equals(part) &&
			!"LE".equals(part) &&
			!"L'".equals(part) &&
			!"UN".equals(part) &&
			!"UNA".equals(part) &&
			!"UN'".equals(part)) {
			// Cutting "L'" before the second list matters: "L'A" becomes "A", which the
			// preposition list then drops.
			if (part.startsWith("L'"))
				part = part.substring("L'".length());
			if (!"DI".equals(part) &&
				!"A".equals(part) &&
				!"DA".equals(part) &&
				!"IN".equals(part) &&
				!"CON".equals(part) &&
				!"SU".equals(part) &&
				!"PER".equals(part) &&
				!"TRA".equals(part) &&
				!"FRA".equals(part) &&
				!"DEL".equals(part) &&
				!"DELLO".equals(part) &&
				!"DELLA".equals(part) &&
				!"DEI".equals(part) &&
				!"DEGLI".equals(part) &&
				!"DELLE".equals(part) &&
				!"DELL'".equals(part) &&
				!"AL".equals(part) &&
				!"ALLO".equals(part) &&
				!"ALLA".equals(part) &&
				!"AI".equals(part) &&
				!"AGLI".equals(part) &&
				!"ALLE".equals(part) &&
				!"ALL'".equals(part) &&
				!"DAL".equals(part) &&
				!"DALLO".equals(part) &&
				!"DALLA".equals(part) &&
				!"DAI".equals(part) &&
				!"DAGLI".equals(part) &&
				!"DALLE".equals(part) &&
				!"DALL'".equals(part) &&
				!"NEL".equals(part) &&
				!"NELLO".equals(part) &&
				!"NELLA".equals(part) &&
				!"NEI".equals(part) &&
				!"NEGLI".equals(part) &&
				!"NELLE".equals(part) &&
				!"NELL'".equals(part) &&
				!"COL".equals(part) &&
				!"COI".equals(part) &&
				!"SUL".equals(part) &&
				!"SULLO".equals(part) &&
				!"SULLA".equals(part) &&
				!"SUI".equals(part) &&
				!"SUGLI".equals(part) &&
				!"SULLE".equals(part) &&
				!"SULL'".equals(part)) {
				
				// Each prefix test runs on the result of the previous one, so the cuts apply in
				// this order.
				if (part.startsWith("DELL'"))
					part = part.substring("DELL'".length());
				if (part.startsWith("ALL'"))
					part = part.substring("ALL'".length());
				if (part.startsWith("DALL'"))
					part = part.substring("DALL'".length());
				if (part.startsWith("NELL'"))
					part = part.substring("NELL'".length());
				if (part.startsWith("SULL'"))
					part = part.substring("SULL'".length());
							
				// Folds a fixed set of non-ASCII capital letters onto ASCII letters so the word
				// can match text stored without those characters.
				result = part.replaceAll("\u00C0|\u00C1|\u00C2|\u00C3|\u00C4|\u00C5", "A").
						      replaceAll("\u00C7", "C").
						      replaceAll("\u00C8|\u00C9|\u00CA|\u00CB", "E").
						      replaceAll("\u00CC|\u00CD|\u00CE|\u00CF", "I").
						      replaceAll("\u00D0", "D").
						      replaceAll("\u00D1", "N").
						      replaceAll("\u00D2|\u00D3|\u00D4|\u00D5|\u00D6|\u00D8", "O").
						      replaceAll("\u00D9|\u00DA|\u00DB|\u00DC", "U").
						      replaceAll("\u00DD|\u0178", "Y").
						      replaceAll("\u0160", "S");
			}
		}
		return result;
	}
	
	/**
	 * Replaces every element of the given array in place with its normalized form, so the caller's
	 * array is changed, then copies the non-null ones in order into a new array. For "DI", "ROMA"
	 * the input becomes null, "ROMA" and the result is {"ROMA"}. When every word is dropped the
	 * result is null, not an empty array.
	 */
	public String [] getFormattedRouteNameParts(String [] parts) {
		String [] result;
		int c = 0;
		for (int i = 0; i<parts.length; i++) {
			parts[i] = transformRouteNamePart(parts[i]);
			if (parts[i] != null)
				c++;
		}
		if (c == 0)
			result = null;
		else {
			result = new String[c];
			c = 0;
			for (int i = 0; i<parts.length; i++)
				if (parts[i] != null)
					result[c++] = parts[i];
		}
		return result;
	}
	
	/**
	 * For each array of n words, adds the n arrays of n-1 words made by leaving out one position.
	 * For {A, B, C} the result is {B, C}, {A, C}, {A, B}. Nothing removes repeats: two inputs {B,
	 * C} and {A, C} give {C}, {B}, {C}, {A}. Arrays of length zero add nothing, so the list
	 * empties once all words are gone.
	 */
	private ArrayList<String []> getNextLevelPartsArray(ArrayList<String []> parts) {
		ArrayList<String []> nextparts = new ArrayList<String []>();
		for (int i = 0; i<parts.size(); i++) {
			String [] ramo = parts.get(i);
			for (int j = 0; j<ramo.length; j++) {
				String [] ramo1 = new String [ramo.length - 1];
				int k = 0;
				for (int k2 = 0; k2<ramo.length; k2++)
					if (k2 != j)
						ramo1[k++] = ramo[k2];
				nextparts.add(ramo1);
			}
		}
		return nextparts;
	}	
	
	/**
	 * Step 6: drops one more word per level until some reduced word set finds routes, then adds
	 * the smallest non-empty result of that level. Starting from n words, level k queries
	 * n!/(n-k)! word sets, so three words give 3, then 6, then 6 queries. Recursion ends when a
	 * level finds routes or the list of word sets is empty.
	 */
	private void addRoutes_6(ArrayList<Route> routes, ArrayList<String []> parts) {
		if (parts.size() == 0)
			return;
		ArrayList<String []> nextparts = getNextLevelPartsArray(parts);
		ArrayList<Route> minroutes = null;
		for (int i = 0; i<nextparts.size(); i++) {
			String [] ramo = nextparts.get(i);
			Log.i("ChiamaTaxi.DatabaseRoutes.addRoutes_6", String.format("6: [%1$d][%2$s]", i, concatParts(ramo)));
			ArrayList<Route> routes1 = new ArrayList<Route>();
	    	Cursor c = queryRouteByAllNameParts(ramo);
			if (c != null) {
				while (c.moveToNext())
					routes1.add(new Route(c));
				c.close();
			}
			logRoutes("ChiamaTaxi.DatabaseRoutes.addRoutes_6", routes1);
			
			// Keeps the smallest non-empty result, as fewer rows mean a more specific match; on a
			// tie the earlier word set wins.
			if ((routes1.size() > 0) && ((minroutes == null) || (routes1.size() < minroutes.size())))
				minroutes = routes1;
			
	    }
		if (minroutes != null)
			for (int i = 0; i<minroutes.size(); i++)
				routes.add(minroutes.get(i));
		else {
			// No word set of this level found anything, so try again with one word fewer.
			addRoutes_6(routes, nextparts);
		}
	}
		
	public RouteSearchResult getRoute(String search) {
		return getRoute(search, false);
	}
		
	/**
	 * Runs the search steps in order and stops at the first that adds any row, passing the
	 * collected routes to RouteSearchResult. Steps after 1b need the search to start with a known
	 * type and a space. If all steps fail on a first pass with formatted false, the words are
	 * normalized and the whole search runs again with formatted true; only that second pass uses
	 * the word-dropping step 6. For "VIA DEL CORSO" the retry searches "VIA CORSO".
	 */
	public RouteSearchResult getRoute(String search, boolean formatted) {
		RouteSearchResult result;
		ArrayList<Route> routes = new ArrayList<Route>();
		
		// 1a: cerca search come isRoute esatto
	    addRoutes_1a(routes, search);
	    if (routes.size() >= 1) {
	    	result = new RouteSearchResult(routes, formatted);
	    }else {
	    	// 1b: cerca search come isAlias esatto
	        addRoutes_1b(routes, search);
	        if (routes.size() >= 1) {
		    	result = new RouteSearchResult(routes, formatted);
	        }else {
	        	// si cerca per tipo + route sparsi
	            Route splitroute = splitRoute(search);
	            // No known type at the start: the result is built from the empty list.
	            if (splitroute == null) {
	    			// la search non comincia con tipo + spazio
	    	    	result = new RouteSearchResult(routes, true);
	            }else {
	              	// ora splitroute.type è per certo corretto, considereremo sottolista di splitroute.name con lista di sole parole corrette

	              	// 2: cerca search come route nome esatto
	                addRoutes_2(routes, splitroute);
	                if (routes.size() >= 1) {
			    	result = new RouteSearchResult(routes, true);
	                }else {
	             		String type = splitroute.type;
	                    // Splits the name part on runs of whitespace to get the words for steps 3,
	                    // 4 and 6.
	                    String [] ramo = splitroute.name.split("\\s+");
	                    // A single-word name has already had its exact chance in step 2, so no
	                    // word-based search follows.
	                    if (ramo.length == 1) {
	    		    	result = new RouteSearchResult(routes, true);
	                    }else {
	                		// 3: cerca search come tipo + ramo
		                	addRoutes_3(routes, type, ramo);
		    		        if (routes.size() >= 1) {
					        	result = new RouteSearchResult(routes, true);
		    		        }else {
		    		        	// 4: cerca search come ramo
		    		        	addRoutes_4(routes, ramo);
		    			        if (routes.size() >= 1) {
		    			        	result = new RouteSearchResult(routes, true);
		    			        }else {
		    			        	// Second pass: the words are already normalized, so only
		    			        	// dropping words remains.
		    			        	if (formatted) {
				    		        	// 6: cerca search all'interno di tutte le parole riducendo parole
		    			        		ArrayList<String []> task = new ArrayList<String []>();
		    			        		task.add(ramo);
		    			  		        addRoutes_6(routes, task);				
		    					        if (routes.size() >= 1) {
		    					        	result = new RouteSearchResult(routes, true);
		    					        }else {
		    					        	result = new RouteSearchResult(routes, true);
		    					        }
		    			        	}else {
		    			        		// First pass: normalize the words; if all of them are
		    			        		// dropped there is nothing to retry with.
		    			        		String [] parts = getFormattedRouteNameParts(ramo);
		    			        		if (parts == null) {
		    		    			        result = new RouteSearchResult(routes, true);
		    			        		}else {
			    			        		String toquery = splitroute.type;
		    			        			for (int i = 0; i<parts.length; i++)
		    			        				toquery += " " + parts[i];
		    			            		// The recursive call passes formatted true, so it
		    			            		// takes the step 6 branch and never recurses again; it
		    			            		// also reruns the exact steps 1a, 1b and 2 on the
		    			            		// normalized text.
		    			            		result = getRoute(toquery, true);
		    			        		}
		    			        	}
		    			        }
		    		        }
	                    }
	                }
	            }
	        }
	    }

		return result;
	}
	
	/**
	 * Opens the writable database and delegates to the static overload, which runs its own
	 * transaction.
	 */
	public long insertRoute(Route r) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        return insertRoute(writableDatabase, r);
	}
    
	public void updateRoute(Route r) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        updateRoute(writableDatabase, r);
	}
    
	/**
	 * Deletes by the route's id; the other fields of the route are not used.
	 */
	public void deleteRoute(Route r) {
		deleteRoute(r.id);
	}
    
	public void deleteRoute(long id) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        deleteRoute(writableDatabase, id);
	}
    
    /**
     * Inserts the plain row first to obtain its id, then the FTS row with docid set to that id,
     * both in one transaction. Returns the new id, or -1 when an exception is thrown; in that case
     * setTransactionSuccessful is never reached, so endTransaction rolls back both inserts.
     */
    public static long insertRoute(SQLiteDatabase writableDatabase, Route r) {
        ContentValues initialValues = new ContentValues();
        ContentValues initialValuesFTS = new ContentValues();

        prepareRoute(r, initialValues, initialValuesFTS);

        writableDatabase.beginTransaction();
        try {
        	// insertOrThrow, unlike insert, throws on a constraint failure such as a repeated _id,
        	// which sends control to the catch.
        	long id = writableDatabase.insertOrThrow(ROUTE_TABLE_NAME, null, initialValues);
            // Overwrites the docid set by prepareRoute so the FTS row always gets the id the plain
            // insert returned.
            initialValuesFTS.put(_DOCID, id);
            writableDatabase.insert(ROUTE_TABLE_NAME_FTS, null, initialValuesFTS);
            writableDatabase.setTransactionSuccessful();
            return id;
        }catch (Exception e) {
            return -1;
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Updates both tables by the route's id in one transaction. There is no catch: an exception
     * rolls back both updates and reaches the caller.
     */
    public static void updateRoute(SQLiteDatabase writableDatabase, Route r) {
        ContentValues initialValues = new ContentValues();
        ContentValues initialValuesFTS = new ContentValues();

        prepareRoute(r, initialValues, initialValuesFTS);

        writableDatabase.beginTransaction();
        try {
            writableDatabase.update(ROUTE_TABLE_NAME, initialValues, _ID + " = ?", new String[]{String.valueOf(r.id)});
            writableDatabase.update(ROUTE_TABLE_NAME_FTS, initialValuesFTS, _DOCID + " = ?", new String[]{String.valueOf(r.id)});
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Removes history rows that point at the route before the route itself, then the FTS row and
     * the plain row, all or nothing. routeinfo is not touched here; the bulk methods rebuild it
     * afterwards.
     */
    public static void deleteRoute(SQLiteDatabase writableDatabase, long id) {
        writableDatabase.beginTransaction();
        try {
            writableDatabase.delete(HISTORY_TABLE_NAME, HISTORY_COLUMN_IDROUTE + " = ?", new String[]{String.valueOf(id)});
            writableDatabase.delete(ROUTE_TABLE_NAME_FTS, _DOCID + " = ?", new String[]{String.valueOf(id)});
            writableDatabase.delete(ROUTE_TABLE_NAME, _ID + " = ?", new String[]{String.valueOf(id)});
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }
    
    /**
     * Fills the two value sets from one route: id, zipcode and type for the plain table, name and
     * full route text for the FTS table. docid is the route id, or null when the id is NULL_ID.
     */
    private static void prepareRoute(Route r, ContentValues initialValues, ContentValues initialValuesFTS) {
        initialValues.put(_ID,  r.id);
        initialValues.put(ROUTE_COLUMN_ZIPCODE, r.zipcode);
        initialValues.put(ROUTE_COLUMN_TYPE, r.type);

        if (r.id != NULL_ID)
            initialValuesFTS.put(_DOCID, r.id);
        else 
        	initialValuesFTS.putNull(_DOCID);
        initialValuesFTS.put(ROUTE_COLUMN_NAME, r.name);
	    initialValuesFTS.put(ROUTE_COLUMN_ROUTE, r.getRoute());
    }
	
	
	/**
	 * Same mapping idea as buildRouteColumnMap, but _id and the history columns come from the
	 * history table and only the name feeds the search suggestion text.
	 */
	private static HashMap<String,String> buildHistoryColumnMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		
        map.put(_ID, HISTORY_TABLE_NAME + "." + _ID);
        map.put(HISTORY_COLUMN_REQUESTDATETIME, HISTORY_TABLE_NAME + "." + HISTORY_COLUMN_REQUESTDATETIME);
        map.put(HISTORY_COLUMN_IDROUTE, HISTORY_TABLE_NAME + "." + HISTORY_COLUMN_IDROUTE);
        map.put(HISTORY_COLUMN_STREETNUMBER, HISTORY_TABLE_NAME + "." + HISTORY_COLUMN_STREETNUMBER);
        map.put(ROUTE_COLUMN_ZIPCODE, ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_ZIPCODE);
        map.put(ROUTE_COLUMN_TYPE, ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_TYPE);
        map.put(ROUTE_COLUMN_NAME, ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME);
        
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, ROUTE_COLUMN_NAME);
        
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, _ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, _ID + " AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }
	
	public Cursor queryHistoryByConstraint(CharSequence constraint) {
		return queryHistoryByConstraint(constraint, null);
	}
		
	/**
	 * Unlike queryRouteByConstraint, the whole constraint gets a single trailing "*" with no
	 * splitting into words, and it is matched against the route name only.
	 */
	public Cursor queryHistoryByConstraint(CharSequence constraint, String limit) {
		String selection = null;
		String [] selectionArgs = null;
        if (constraint != null) {
        	selection = ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME + " MATCH ?";
            selectionArgs = new String[]{constraint.toString()+"*"};
        }
		return queryHistory(
				selection,
				selectionArgs,
				HistoryColumns,
				limit);
	}
	
	public Cursor queryHistoryById(long id) {
		String selection = HISTORY_TABLE_NAME + "." + _ID + " = ?";
		String [] selectionArgs = new String[] {String.valueOf(id)};
		return queryHistory(selection, selectionArgs, HistoryColumns);
	}
	
	/**
	 * Sorted newest first, so getHistory(Route) gets the latest request for that route.
	 */
	public Cursor queryHistoryByRouteId(long id) {
		String selection = ROUTE_TABLE_NAME + "." + _ID + " = ?";
		String [] selectionArgs = new String[] {String.valueOf(id)};
		return queryHistory(selection, selectionArgs, HistoryColumns);
	}
	
	public Cursor queryHistory(String selection, String[] selectionArgs, String[] columns) {
		return queryHistory(selection, selectionArgs, columns, null);
	}
	
	/**
	 * Inner joins history to the route and its FTS row, so history rows whose route no longer
	 * exists are left out. routeinfo is not joined here, so a route repeating another's text still
	 * shows its history.
	 */
	public Cursor queryHistory(String selection, String[] selectionArgs, String[] columns, String limit) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(HISTORY_TABLE_NAME + " INNER JOIN " + ROUTE_TABLE_NAME + " ON " + ROUTE_TABLE_NAME + "." + _ID + " = " + HISTORY_TABLE_NAME + "." + HISTORY_COLUMN_IDROUTE +
        		                      " JOIN " + ROUTE_TABLE_NAME_FTS + " ON " + ROUTE_TABLE_NAME_FTS + "." + _DOCID + " = " + ROUTE_TABLE_NAME + "." + _ID);
        builder.setProjectionMap(mHistoryColumnMap);

        Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, HISTORY_SORT, limit);

        return cursor;
    }
	
	/**
	 * Returns the first matching history row as a History, or null when none matches.
	 */
	public History getHistory(long id) {
		History result = null;
		Cursor c = queryHistoryById(id);
		if (c != null) {
			if (c.moveToFirst())
				result = new History(c);
			c.close();
		}
		return result;
	}
	
	public History getHistory(Route route) {
		History result = null;
		Cursor c = queryHistoryByRouteId(route.id);
		if (c != null) {
			if (c.moveToFirst())
				result = new History(c);
			c.close();
		}
		return result;
	}
	
	public long insertHistory(History h) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        return insertHistory(writableDatabase, h);
	}
	
	public long setHistory(History h) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        return setHistory(writableDatabase, h);
	}
    
	public void deleteHistory(long id) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        deleteHistory(writableDatabase, id);
	}
    
    /**
     * Inserts a plain history row; history has no FTS table, so the second value set stays unused.
     * Returns the new id; insert itself reports failure as -1, and any exception also gives -1
     * after rollback.
     */
    public static long insertHistory(SQLiteDatabase writableDatabase, History h) {
        ContentValues initialValues = new ContentValues();
        ContentValues initialValuesFTS = new ContentValues();

        prepareHistory(h, initialValues, initialValuesFTS);

        writableDatabase.beginTransaction();
        try {
        	long id = writableDatabase.insert(HISTORY_TABLE_NAME, null, initialValues);
            writableDatabase.setTransactionSuccessful();
            return id;
        }catch (Exception e) {
            return -1;
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Replaces earlier entries for the same route and street number: the delete and the insert
     * share one transaction, so there is at most one row per pair and the new one gets the highest
     * id, sorting first.
     */
    public static long setHistory(SQLiteDatabase writableDatabase, History h) {
        ContentValues initialValues = new ContentValues();
        ContentValues initialValuesFTS = new ContentValues();

        prepareHistory(h, initialValues, initialValuesFTS);

        writableDatabase.beginTransaction();
        try {
        	// A null street number binds as SQL NULL, and "= NULL" is never true, so in that case
        	// no earlier row is deleted.
        	writableDatabase.delete(HISTORY_TABLE_NAME, HISTORY_COLUMN_IDROUTE + " = ? AND " + HISTORY_COLUMN_STREETNUMBER + " = ?", new String[]{String.valueOf(h.route.id), h.streetnumber});
            
        	long id = writableDatabase.insert(HISTORY_TABLE_NAME, null, initialValues);
            writableDatabase.setTransactionSuccessful();
            return id;
        }catch (Exception e) {
            return -1;
        }finally {
            writableDatabase.endTransaction();
        }
    }

    public static void deleteHistory(SQLiteDatabase writableDatabase, long id) {
        writableDatabase.beginTransaction();
        try {
            writableDatabase.delete(HISTORY_TABLE_NAME, _ID + " = ?", new String[]{String.valueOf(id)});
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }
    
    /**
     * The request time is stored as text in mDateTimeFormat, or null when absent; the route is
     * stored by its id only.
     */
    private static void prepareHistory(History h, ContentValues initialValues, ContentValues initialValuesFTS) {
        initialValues.put(HISTORY_COLUMN_REQUESTDATETIME, h.requestdatetime == null ? null : mDateTimeFormat.format(h.requestdatetime));
        initialValues.put(HISTORY_COLUMN_IDROUTE, h.route.id);
        initialValues.put(HISTORY_COLUMN_STREETNUMBER, h.streetnumber);
    }
	
	/**
	 * Here _id is the alias row's id, and the alias text comes from the alias FTS table; zipcode,
	 * type and name come from the route the alias points to.
	 */
	private static HashMap<String,String> buildAliasColumnMap() {
		HashMap<String,String> map = new HashMap<String,String>();
		
        map.put(_ID, ALIAS_TABLE_NAME + "." + _ID);
        map.put(ALIAS_COLUMN_IDROUTE, ALIAS_TABLE_NAME + "." + ALIAS_COLUMN_IDROUTE);
        map.put(ALIAS_COLUMN_NAME, ALIAS_TABLE_NAME_FTS + "." + ALIAS_COLUMN_NAME);
        map.put(ROUTE_COLUMN_ZIPCODE, ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_ZIPCODE);
        map.put(ROUTE_COLUMN_TYPE, ROUTE_TABLE_NAME + "." + ROUTE_COLUMN_TYPE);
        map.put(ROUTE_COLUMN_NAME, ROUTE_TABLE_NAME_FTS + "." + ROUTE_COLUMN_NAME);
        
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, ALIAS_COLUMN_NAME);
        
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, _ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, _ID + " AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }
	
	/**
	 * Exact comparison of the whole alias text, like queryRouteByRoute.
	 */
	public Cursor queryAliasByRoute(String route) {
		String selection = ALIAS_TABLE_NAME_FTS + "." + ALIAS_COLUMN_NAME + " = ?";
		String [] selectionArgs = new String[] {route};
		return queryAlias(selection, selectionArgs, AliasColumns, null);
	}
		
	/**
	 * Joins each alias to its FTS row, to its route by idroute, to that route's FTS row and to
	 * routeinfo. The routeinfo join keeps only aliases whose route holds the lowest docid for its
	 * route text.
	 */
	public Cursor queryAlias(String selection, String[] selectionArgs, String[] columns, String limit) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(ALIAS_TABLE_NAME + " JOIN " + ALIAS_TABLE_NAME_FTS + " ON " + ALIAS_TABLE_NAME_FTS + "." + _DOCID + " = " + ALIAS_TABLE_NAME + "." + _ID +
        		                                   " INNER JOIN " + ROUTE_TABLE_NAME + " ON " + ROUTE_TABLE_NAME + "." + _ID + " = " + ALIAS_TABLE_NAME + "." + ALIAS_COLUMN_IDROUTE +
        		                                   " JOIN " + ROUTE_TABLE_NAME_FTS + " ON " + ROUTE_TABLE_NAME_FTS + "." + _DOCID + " = " + ROUTE_TABLE_NAME + "." + _ID +
        		                                   " JOIN " + ROUTEINFO_TABLE_NAME + " ON " + ROUTEINFO_TABLE_NAME + "." + _ID + " = " + ROUTE_TABLE_NAME + "." + _ID);
        builder.setProjectionMap(mAliasColumnMap);

        Cursor cursor = builder.query(mDatabaseOpenHelper.getReadableDatabase(),
                columns, selection, selectionArgs, null, null, ALIAS_SORT, limit);

        return cursor;
    }
	
	public long insertAlias(Alias a) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        return insertAlias(writableDatabase, a);
	}
    
	public void updateAlias(Alias a) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        updateAlias(writableDatabase, a);
	}
    
	public void deleteAlias(long id) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        deleteAlias(writableDatabase, id);
	}
	
	/**
	 * Empties both alias tables in one transaction, FTS rows first, mirroring deleteAlias.
	 */
	public void clearAliases() {
		SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            writableDatabase.delete(ALIAS_TABLE_NAME_FTS, null, null);
            writableDatabase.delete(ALIAS_TABLE_NAME, null, null);
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
	}
    
    /**
     * Same two-step pattern as insertRoute: plain row first, then the FTS row keyed by the new id;
     * returns -1 and rolls back on an exception.
     */
    public static long insertAlias(SQLiteDatabase writableDatabase, Alias a) {
        ContentValues initialValues = new ContentValues();
        ContentValues initialValuesFTS = new ContentValues();

        prepareAlias(a, initialValues, initialValuesFTS);

        writableDatabase.beginTransaction();
        try {
        	long id = writableDatabase.insertOrThrow(ALIAS_TABLE_NAME, null, initialValues);
            initialValuesFTS.put(_DOCID, id);
            writableDatabase.insert(ALIAS_TABLE_NAME_FTS, null, initialValuesFTS);
            writableDatabase.setTransactionSuccessful();
            return id;
        }catch (Exception e) {
            return -1;
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Updates both alias tables by the alias id; an exception rolls back and reaches the caller.
     */
    public static void updateAlias(SQLiteDatabase writableDatabase, Alias a) {
        ContentValues initialValues = new ContentValues();
        ContentValues initialValuesFTS = new ContentValues();

        prepareAlias(a, initialValues, initialValuesFTS);

        writableDatabase.beginTransaction();
        try {
            writableDatabase.update(ALIAS_TABLE_NAME, initialValues, _ID + " = ?", new String[]{String.valueOf(a.id)});
            writableDatabase.update(ALIAS_TABLE_NAME_FTS, initialValuesFTS, _DOCID + " = ?", new String[]{String.valueOf(a.id)});
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }

    /**
     * Deletes the FTS row and the plain row of one alias together; the route it points to is not
     * touched.
     */
    public static void deleteAlias(SQLiteDatabase writableDatabase, long id) {
        writableDatabase.beginTransaction();
        try {
            writableDatabase.delete(ALIAS_TABLE_NAME_FTS, _DOCID + " = ?", new String[]{String.valueOf(id)});
            writableDatabase.delete(ALIAS_TABLE_NAME, _ID + " = ?", new String[]{String.valueOf(id)});
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }
    
    /**
     * docid is the alias id, or null when the id is NULL_ID; insertAlias replaces it with the
     * generated id.
     */
    private static void prepareAlias(Alias a, ContentValues initialValues, ContentValues initialValuesFTS) {
        initialValues.put(_ID,  a.id);
        initialValues.put(ALIAS_COLUMN_IDROUTE, a.idroute);

        if (a.id != NULL_ID)
            initialValuesFTS.put(_DOCID, a.id);
        else 
        	initialValuesFTS.putNull(_DOCID);
        initialValuesFTS.put(ALIAS_COLUMN_NAME, a.name);
    }
	
    
	public String getParameter(long id) {
        SQLiteDatabase readableDatabase = mDatabaseOpenHelper.getReadableDatabase();
        return getParameter(readableDatabase, id);
	}
	
	/**
	 * Returns null when the parameter row is missing. Long.parseLong throws NumberFormatException
	 * if the stored text is not a whole number.
	 */
	public Long getUpdateVersion() {
		String result = getParameter(PARAMETER_UPDATE_VERSION);
		return result == null ? null : Long.parseLong(result);
	}
	
	public void setParameter(long id, String value) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        setParameter(writableDatabase, id, value);
	}
    
    /**
     * Reads the value column of the row with this id; returns null when there is no such row.
     */
    public static String getParameter(SQLiteDatabase readableDatabase, long id) {
    	String result = null;
		Cursor c = readableDatabase.query(PARAMETER_TABLE_NAME,
				new String [] {PARAMETER_COLUMN_VALUE},
	            _ID + " = ?",
	            new String[] {String.valueOf(id)},
	            null,
	            null,
	            null);

		if (c != null) {
			if (c.moveToFirst())
				result = c.getString(0);
			c.close();
		}
		
		return result;
    }
    
    /**
     * Delete then insert in one transaction, so a parameter id never has two rows. A null value
     * only deletes, which is how a parameter is cleared.
     */
    public static void setParameter(SQLiteDatabase writableDatabase, long id, String value) {
        writableDatabase.beginTransaction();
        try {
        	writableDatabase.delete(PARAMETER_TABLE_NAME, _ID + " = ?", new String[] {String.valueOf(id)});
        	if (value != null) {
		        ContentValues initialValues = new ContentValues();
		        initialValues.put(_ID, id);
		        initialValues.put(PARAMETER_COLUMN_VALUE, value);
		        writableDatabase.insert(PARAMETER_TABLE_NAME, null, initialValues);
        	}
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }
    
    /**
     * Stores the version as decimal text; null removes it.
     */
    public static void setUpdateVersion(SQLiteDatabase writableDatabase, Long updateVersion) {
    	setParameter(writableDatabase, PARAMETER_UPDATE_VERSION, updateVersion == null ? null : String.valueOf(updateVersion));
    }
    
    /**
     * Empties all seven tables in one transaction; the schema stays. History goes before routes
     * and FTS rows before their plain rows, the same order the single-row deletes use.
     */
    public static void clearDatabase(SQLiteDatabase writableDatabase) {
    	Log.i("ChiamaTaxi.DatabaseRoutes.clearDatabase", "Clearing database...");
        writableDatabase.beginTransaction();
        try {
            writableDatabase.delete(PARAMETER_TABLE_NAME, null, null);
            writableDatabase.delete(ALIAS_TABLE_NAME_FTS, null, null);
            writableDatabase.delete(ALIAS_TABLE_NAME, null, null);
            writableDatabase.delete(HISTORY_TABLE_NAME, null, null);
            writableDatabase.delete(ROUTEINFO_TABLE_NAME, null, null);
            writableDatabase.delete(ROUTE_TABLE_NAME_FTS, null, null);
            writableDatabase.delete(ROUTE_TABLE_NAME, null, null);
            writableDatabase.setTransactionSuccessful();
        }finally {
            writableDatabase.endTransaction();
        }
    }
    
	public void clearDatabase() {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        clearDatabase(writableDatabase);
    }
	
	
	/**
	 * Replaces the whole content: clears every table, inserts all routes then all aliases, stores
	 * the update version and rebuilds routeinfo. Each insert runs its own transaction, so a
	 * failure part-way leaves the rows already inserted. The writable database is closed at the
	 * end.
	 */
	public void populateDatabase(PopulateDatabaseRequest e) {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        
        clearDatabase(writableDatabase);
        
        Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", String.format("Populating database routes: %d routes...", e.data.Address.objects.size()));
        for (int i = 0; i<e.data.Address.objects.size(); i++) {
        	Route r = new Route(e.data.Address.getElement(i));
        	insertRoute(writableDatabase, r);
        	// Progress is logged every 1000 rows, and the first 100 rows are logged one by one.
        	if ((i+1) % 1000 == 0)
        		Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", String.format("%d routes inserted", i+1));
        	if (i < 100)
        		Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", String.format("%d: %s", i, r.dump()));
        }
        Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", String.format("Populating database aliases: %d aliases...", e.data.AddressAlias.objects.size()));
        for (int i = 0; i<e.data.AddressAlias.objects.size(); i++) {
        	Alias a = new Alias(e.data.AddressAlias.getElement(i));
        	insertAlias(writableDatabase, a);
        	if ((i+1) % 1000 == 0)
        		Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", String.format("%d aliases inserted", i+1));
        	if (i < 100)
        		Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", String.format("%d: %s", i, a.dump()));
        }
        Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", String.format("Setting row version: %d ...", e.updateversion));
        // The version is stored only after all rows are in, then routeinfo is rebuilt from the new
        // FTS rows.
        setUpdateVersion(writableDatabase, e.updateversion);
    	updateRouteInfo(writableDatabase);
        writableDatabase.close();
        Log.i("ChiamaTaxi.DatabaseRoutes.populateDatabase", "Populating database done");
	}

	/**
	 * Applies a list of changes in order. Each element carries a change type, "I", "U" or "D", and
	 * either a route id or an alias id; the route id is checked first, and other change types
	 * change no rows. After each element its row version is stored, so an interrupted run leaves
	 * the version of the last element reached. routeinfo is rebuilt once at the end and the
	 * database is closed.
	 */
	public void updateDatabase(UpdateDatabaseRequest request) {
		Log.i("ChiamaTaxi.DatabaseRoutes.updateDatabase", "Updating database...");
		SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
		for (int i = 0; i<request.data.Update.objects.size(); i++) {
			ControlCenterTypeAddressUpdateDetail updateElement = request.data.Update.getElement(i);
			String updateChangeType = updateElement.ChangeType.value;
			long rowVersion = updateElement.RowVersion.value;
			
			if (!updateElement.AddressID.isNull()) {
				Route a = new Route(updateElement);
				if ("I".equals(updateChangeType)) {
					insertRoute(writableDatabase, a);
				}else if ("U".equals(updateChangeType)) {
					updateRoute(writableDatabase, a);
				}else if ("D".equals(updateChangeType)) {
					deleteRoute(writableDatabase, a.id);
				}
				Log.i("ChiamaTaxi.DatabaseRoutes.updateDatabase", String.format("%d: route: %s: %d, %s", i, updateChangeType, rowVersion, a.dump()));
			}else if (!updateElement.AddressAliasID.isNull()) {
				Alias a = new Alias(updateElement);
				if ("I".equals(updateChangeType)) {
					insertAlias(writableDatabase, a);
				}else if ("U".equals(updateChangeType)) {
					updateAlias(writableDatabase, a);
				}else if ("D".equals(updateChangeType)) {
					deleteAlias(writableDatabase, a.id);
				}
				Log.i("ChiamaTaxi.DatabaseRoutes.updateDatabase", String.format("%d: alias: %s: %d, %s", i, updateChangeType, rowVersion, a.dump()));
			}
			Log.i("ChiamaTaxi.DatabaseRoutes.updateDatabase", String.format("Setting row version: %d ...", rowVersion));
			// Stored for every element, including one that has neither id set.
			setUpdateVersion(writableDatabase, rowVersion);
		}
    	updateRouteInfo(writableDatabase);
		writableDatabase.close();
		Log.i("ChiamaTaxi.DatabaseRoutes.updateDatabase", "Updating database done");
	}
	
	/**
	 * Rebuilds routeinfo from scratch with the lowest docid of each distinct route text. If rows 5
	 * and 9 both have the route text "VIA ROMA", only 5 is kept, and the routeinfo joins in
	 * queryRoute and queryAlias then drop row 9. Callers must run it after any bulk change to the
	 * route tables.
	 */
	public static void updateRouteInfo(SQLiteDatabase writableDatabase) {
		Log.i("ChiamaTaxi.DatabaseRoutes.updateRouteData", "Updating route data...");
		writableDatabase.delete(ROUTEINFO_TABLE_NAME, null, null);
		writableDatabase.execSQL("INSERT INTO " + ROUTEINFO_TABLE_NAME + " SELECT MIN(" + _DOCID + ") FROM " + ROUTE_TABLE_NAME_FTS + " GROUP BY " + ROUTE_COLUMN_ROUTE + ";");
		Log.i("ChiamaTaxi.DatabaseRoutes.updateRouteData", "Updated route data done");
	}
    
    /**
     * Returns null instead of throwing when the text does not fit mDateFormat or is null.
     */
    public static Date parseDate(String s) {
    	Date result;
		try {
	   		result = mDateFormat.parse(s);
		}catch (Exception e1) {
			result = null;
		}
		return result;
    }
    
    /**
     * Same as parseDate, using the date-and-time layout used for history rows.
     */
    public static Date parseDateTime(String s) {
    	Date result;
		try {
	   		result = mDateTimeFormat.parse(s);
		}catch (Exception e1) {
			result = null;
		}
		return result;
    }

	/**
	 * Copies in 8 KB blocks until read returns 0 or less, then closes both streams, also when a
	 * read or write fails. Callers must not reuse them.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// The 8 KB buffer size is not tied to any page size.
		byte[] buf = new byte[8192];
	    int len;
	    try {
		    while ((len = in.read(buf)) > 0) {
		    	out.write(buf, 0, len);
		    }
		    out.flush();
	    } finally {
		    out.close();
		    in.close();
	    }
	}
	
	/**
	 * Opens the destination file and copies into it. When the file cannot be opened, the input is
	 * closed before the error goes on.
	 */
	private static void copy(InputStream in, File destinationfile) throws IOException {
		OutputStream out;
		try {
			out = new FileOutputStream(destinationfile);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		copy(in, out);
	}
	
	/**
	 * Deletes every history row and closes the writable database; routes, aliases and parameters
	 * stay.
	 */
	public void clean() {
        SQLiteDatabase writableDatabase = mDatabaseOpenHelper.getWritableDatabase();
        writableDatabase.delete(HISTORY_TABLE_NAME, null, null);
		writableDatabase.close();
	}

	/**
	 * Copies the database file byte for byte. With no destination, the file goes to a "databases"
	 * folder on external storage, named DEFAULT_BACKUP_NAME; mkdirs creates the folder when
	 * missing.
	 */
	public static void backup(File destinationfile) throws IOException {
		if (destinationfile == null) {
			File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/databases");
			path.mkdirs();
			destinationfile = new File(path, DEFAULT_BACKUP_NAME);
		}
		Log.i("ChiamaTaxi.DatabaseRoutes.backup", String.format("Backup database to [%1$s]...", destinationfile.getAbsolutePath()));
		// Reads the file from the folder the helper uses, not through SQLite, so the copy holds
		// whatever is on disk at that moment.
		InputStream in = new FileInputStream(getDatabaseFolder() + DATABASE_NAME);
		copy(in, destinationfile);
		Log.i("ChiamaTaxi.DatabaseRoutes.backup", "Backup done");
	}
	
	/**
	 * Overwrites the database file with the stream's content; copy closes the stream.
	 */
	private static void restore(InputStream in) throws IOException {
		copy(in, new File(getDatabaseFolder() + DATABASE_NAME));
	}

	/**
	 * Opening the database makes the helper run onCreate when the file does not exist yet, which
	 * sets its empty flag; the database is closed before the file is overwritten. Only in that
	 * case is the raw resource named DEFAULT_BACKUP_NAME copied over the new file. getIdentifier
	 * returns 0 when no such resource exists, and openRawResource then throws
	 * Resources.NotFoundException, which is why that exception is declared.
	 */
	public void build() throws Resources.NotFoundException, IOException {
        SQLiteDatabase readableDatabase = mDatabaseOpenHelper.getReadableDatabase();
        readableDatabase.close();
		if (mDatabaseOpenHelper.isEmpty()) {
			Log.i("ChiamaTaxi.DatabaseRoutes.build", "Building...");
			int resId = mDatabaseOpenHelper.mContext.getResources().getIdentifier(DEFAULT_BACKUP_NAME, "raw", mDatabaseOpenHelper.mContext.getPackageName());
			restore(mDatabaseOpenHelper.mContext.getResources().openRawResource(resId));
	        Log.i("ChiamaTaxi.DatabaseRoutes.build", "Building done");
		}
	}
    
    /**
     * Creates the schema on first open and adds routeinfo when upgrading from version 1; it keeps
     * the context so build() can reach the raw resources.
     */
    private static class RoutesOpenHelper extends SQLiteOpenHelper {
    
    	private final Context mContext;
        /**
         * True only if onCreate ran in this helper object; a database that already existed when
         * this process opened it reads as not empty.
         */
        private boolean mIsEmpty;
    	
        /**
         * Route ids are supplied by the data, not generated, since the plain table declares no
         * AUTOINCREMENT and prepareRoute always sets _id.
         */
        private static final String ROUTE_TABLE_CREATE =
                "CREATE TABLE " + ROUTE_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY, " +
                ROUTE_COLUMN_ZIPCODE + " TEXT," +
                ROUTE_COLUMN_TYPE + " TEXT);";
        
        /**
         * FTS3 table whose docid pairs each row with the plain route row of the same _id.
         */
        private static final String ROUTE_TABLE_FTS_CREATE =
                "CREATE VIRTUAL TABLE " + ROUTE_TABLE_NAME_FTS +
                " USING fts3 (" +
                ROUTE_COLUMN_NAME + ", " +
                ROUTE_COLUMN_ROUTE + ");";
        
        /**
         * Holds one id per distinct route text, written only by updateRouteInfo.
         */
        private static final String ROUTEINFO_TABLE_CREATE =
                "CREATE TABLE " + ROUTEINFO_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY );";
        
        /**
         * AUTOINCREMENT keeps ids growing, so HISTORY_SORT by id gives newest first.
         */
        private static final String HISTORY_TABLE_CREATE =
                "CREATE TABLE " + HISTORY_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                HISTORY_COLUMN_REQUESTDATETIME + " TIMESTAMP," +
                HISTORY_COLUMN_IDROUTE + " INTEGER," +
                HISTORY_COLUMN_STREETNUMBER + " TEXT);";
        
        /**
         * Index on idroute, used by history lookups and deletes by route.
         */
        private static final String HISTORY_TABLE_IDROUTE_INDEX_NAME = "ix_history_" + HISTORY_COLUMN_IDROUTE;
        
        private static final String HISTORY_TABLE_IDROUTE_INDEX_CREATE = "CREATE INDEX " + HISTORY_TABLE_IDROUTE_INDEX_NAME + 
        		" ON " + HISTORY_TABLE_NAME + " (" +
                HISTORY_COLUMN_IDROUTE + ");";
        
        private static final String ALIAS_TABLE_CREATE =
                "CREATE TABLE " + ALIAS_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY, " +
                ALIAS_COLUMN_IDROUTE + " INTEGER);";
        
        private static final String ALIAS_TABLE_FTS_CREATE =
                "CREATE VIRTUAL TABLE " + ALIAS_TABLE_NAME_FTS +
                " USING fts3 (" +
                ALIAS_COLUMN_NAME + ");";
        
        /**
         * Index on idroute for joining aliases to routes.
         */
        private static final String ALIAS_TABLE_IDROUTE_INDEX_NAME = "ix_alias_" + ALIAS_COLUMN_IDROUTE;
        
        private static final String ALIAS_TABLE_IDROUTE_INDEX_CREATE = "CREATE INDEX " + ALIAS_TABLE_IDROUTE_INDEX_NAME + 
        		" ON " + ALIAS_TABLE_NAME + " (" +
                ALIAS_COLUMN_IDROUTE + ");";
        
        /**
         * Numbered key-value store; PARAMETER_UPDATE_VERSION is one of its keys.
         */
        private static final String PARAMETER_TABLE_CREATE =
                "CREATE TABLE " + PARAMETER_TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY, " +
                PARAMETER_COLUMN_VALUE + " TEXT);";
        		
        RoutesOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
            mIsEmpty = false;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("ChiamaTaxi.RoutesOpenHelper.onCreate", "Create");
            db.execSQL(ROUTE_TABLE_CREATE);
            db.execSQL(ROUTE_TABLE_FTS_CREATE);
            db.execSQL(ROUTEINFO_TABLE_CREATE);
            db.execSQL(HISTORY_TABLE_CREATE);
            db.execSQL(HISTORY_TABLE_IDROUTE_INDEX_CREATE);
            db.execSQL(ALIAS_TABLE_CREATE);
            db.execSQL(ALIAS_TABLE_FTS_CREATE);
            db.execSQL(ALIAS_TABLE_IDROUTE_INDEX_CREATE);
            db.execSQL(PARAMETER_TABLE_CREATE);
            // Set after all tables exist, so build() knows to replace this fresh file with the
            // bundled database.
            mIsEmpty = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("ChiamaTaxi.RoutesOpenHelper.onUpgrade", String.format("Upgrade from version %d to version %d", oldVersion, newVersion));
            
            // Only the step from version 1 to 2 is handled: it creates routeinfo and fills it from
            // the routes already present.
            if ((oldVersion == 1) && (newVersion == 2)) {
                db.execSQL(ROUTEINFO_TABLE_CREATE);
                updateRouteInfo(db);
            }
        }
        
        public boolean isEmpty() {
        	return mIsEmpty;
        }
    }	
}
