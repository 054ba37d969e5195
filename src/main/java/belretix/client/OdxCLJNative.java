/*
 * Declares the JNI entry points of the client; a static initializer loads one of two native
 * libraries and then calls the native initialize before any member can be used. State passes
 * through opaque arrays: an int[] status, such as createStatus returns, goes to connect, queries,
 * metadata calls, cancel and disconnect, while byte[] handles for connections, metadata, result
 * sets and rows are handed back to reader functions along with a row index and field or column
 * number. getTypeName is the only logic written in Java and maps java.sql.Types constants to
 * display names.
 */
package belretix.client;

/**
 * Public static -- the constants and native function declarations
 */
public final class OdxCLJNative
{
	// {{ Declarations
	protected static final int RSI_TYPE = 1;
	protected static final int RSI_ENVIRONMENT = 2;
	protected static final int RSI_DATABASE = 3;
	protected static final int RSI_TABLE = 4;
	protected static final int RSI_COLUMN = 5;
	protected static final int RSI_LABEL = 6;
	protected static final int RSI_ALIAS = 7;
	protected static final int RSI_DATATYPE = 8;
	protected static final int RSI_LENGTH = 9;
	protected static final int RSI_OCCUR = 10;

	protected static final int GTI_TABLE = 1;
	protected static final int GTI_LOCAL_TEMP = 2;
	protected static final int GTI_SYSTEM = 4;
	/**
	 * The GTI_ values are separate bits, so summing them acts as OR: GTI_ALL = 1 + 2 + 4 = 7, with
	 * all three set.
	 */
	protected static final int GTI_ALL = GTI_TABLE + GTI_LOCAL_TEMP + GTI_SYSTEM;
	// }}

	// {{ Load the libraries, dll's and initialize the class
	static
	{
		// Boolean.getBoolean reads the system property OdxOALocal and is true only when it equals
		// "true" ignoring case (e.g. -DOdxOALocal=true); if it is unset or has any other value,
		// odxcljni is loaded.
		if (Boolean.getBoolean("OdxOALocal"))
		{
			// System.loadLibrary maps the base name to the platform file name and searches
			// java.library.path; if the file is missing, an UnsatisfiedLinkError aborts class
			// initialization and every later use of this class fails.
			System.loadLibrary("odxcloajni");
		}
		else
		{	System.loadLibrary("odxcljni");
		}
		// Must follow the load, because the body of this native method comes from the library just
		// loaded; it runs once, when the class is first initialized.
		initialize();
	}
	protected static native void initialize();
	// }}

	// {{ Functions that return status information or connection handles
	protected static native int[]	createStatus();
	/**
	 * Two message paths: this one looks up text by code alone, and the next one reads it from a
	 * status array.
	 */
	protected static native String	getStaticErrorMessage(int code);
	protected static native String	getErrorMessage(int[] status);
	/**
	 * Arguments are in the order database, username, status, password, user string, with each
	 * zero-based position noted in the trailing comment; any change here has to match the native
	 * signature.
	 */
	protected static native byte[]	connect(String database, //0
										   String username,	//1
										   int[] status,		//2
										   String password,	//3
										   String user_string);//4
	// }}

	// {{ Functions that return information about the connection 
	protected static native int		getEndianFlag(byte[] connection);
	/**
	 * These connection queries each take the byte[] handle that connect returns.
	 */
	protected static native boolean	getReadOnlyFlag(byte[] connection);
	protected static native String	getOaVersion(byte[] connection);
	protected static native String	getEnvironmentName(byte[] connection);
	protected static native String	getSyscatName(byte[] connection);
	protected static native String	getAddinVersion(byte[] connection);
	protected static native String	getOdbcSrvVersion(byte[] connection);
	// }}

	// {{ Get the metadata about databases
	protected static native int getInfoCount(byte[] connection);
	/**
	 * Database metadata comes back as one byte[] built from a status, and getDatabaseName reads
	 * one row of it; getInfoCount above gives the row count, as the index result sets use it.
	 */
	protected static native byte[] getDatabaseInfo(int[] status);
	protected static native String getDatabaseName(byte[] metaData, int rowIndex);
	// }}

	// {{ Get the metadata about tables
	protected static native byte[] getTableInfo(int[] status,	//0
										  String catalog,	//1
										  String schema,	//2
										  String table,		//3
										  int extension);	//4
	/**
	 * Table metadata values are all returned as String and are addressed by row index and field
	 * number.
	 */
	protected static native String getTableInfoValue(byte[] metaData, //0
											   int index,	//1
											   int field);	//2
	// }}

	// {{ Get the metadata about columns
	protected static native byte[] getColumnInfo(int[] status,	//0
												 String catalog,//1
												 String schema,	//2
												 String table,	//3
												 String column);//4
	protected static native String getColumnInfoValueString(byte[] metaData, //0
													  int index,	//1
													  int field);	//2
	/**
	 * Column metadata has separate String and int readers over the same array; the caller picks
	 * one by the field's type.
	 */
	protected static native int getColumnInfoValueInt(byte[] metaData, //0
													  int index,	//1
													  int field);	//2
	// }}

	// {{ Get the metadata about indexes
	protected static native byte[] getIndexInfo(int[] status,	//0
												 String catalog,//1
												 String schema,	//2
												 String table,	//3
												 boolean unique, //4
												 boolean approximate); //5
	/**
	 * OdxCLJIndexInfo passes its 1-based result-set column number as field, e.g. 9 for
	 * COLUMN_NAME, together with getRow() as index.
	 */
	protected static native String getIndexInfoValueString(byte[] metaData, //0
													 	   int index,	//1
													   	   int field);	//2
	protected static native int getIndexInfoValueInt(byte[] metaData, //0
													 int index,	//1
													 int field);	//2
	protected static native byte[] getComponentInfo(int[] status,	//0
													 String catalog,//1
													 String schema,	//2
													 String table,	//3
													 String index); //4
	protected static native String getComponentInfoValueString(byte[] metaData, //0
													     	   int index,	//1
													        int field);	//2
	/**
	 * OdxCLJIndexComponentInfo reads field 6 through this int reader as a type code and feeds it
	 * to getTypeName to build TYPE_NAME.
	 */
	protected static native int getComponentInfoValueInt(byte[] metaData, //0
													     int index,	//1
													     int field);//2
	// }}

	// {{ Functions that execute SQL against the server
	protected static native byte[] executeSQL(int[] status,	//0
										     String options,	//1
										     int time_out,	//2
										     String sql);	//3
	// }}

	// {{ Functions that return information about the result set
	protected static native int getResultSetInfoInt(byte[] resultSet, //0
													int field,	//1
													int i); //2
	protected static native String getResultSetInfoString(byte[] resultSet, //0
														  int field, //1
														  int i); //2
	// }}

	// {{ Functions that retrieve data
	protected static native byte[] fetch(byte[] data, int rowCount, int[] status, byte[] row);
	/**
	 * Value readers take the result object and a row buffer; string and boolean values are located
	 * by length and offset, while numeric ones take code page, mask and offset.
	 */
	protected static native String getColumnValueString(byte[] object, byte[] row, //1, 2
										   int columnIndex, //3
										   int valueLength, //4
										   int offset); //5
	protected static native boolean getColumnValueBoolean(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int valueLength, //4
										   int offset); //5
	protected static native int getColumnValueInt(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int codePage,	//4
										   int mask,		//5
										   int offset);		//6
	protected static native double getColumnValueDouble(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int codePage,	//4
										   int mask,		//5
										   int offset); 	//6
	/**
	 * Timestamps cross the boundary as an int[] rather than as an object, and the matching update
	 * takes the same array form.
	 */
	protected static native int[] getColumnValueTimestamp(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int codePage,	//4
										   int mask,		//5
										   int type);		//6

	/**
	 * Each update function repeats the locator arguments of its reader and adds the value; the
	 * numeric and timestamp updates also take a type argument.
	 */
	protected static native void updateColumnValueString(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int valueLength, //4
										   int offset, //5
										   String value);
	protected static native void updateColumnValueBoolean(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int valueLength, //4
										   int offset, //5
										   boolean value);
	protected static native void updateColumnValueInt(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int codePage,	//4
										   int mask,		//5
										   int value,
										   int type); 
	protected static native void updateColumnValueDouble(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int codePage,	//4
										   int mask,		//5
										   double value,
										   int type); 
	protected static native void updateColumnValueTimestamp(byte[] object, byte[] row,//1, 2
										   int columnIndex, //3
										   int codePage,	//4
										   int mask,		//5
										   int[] timestamp,
										   int type);

	/**
	 * cancel, closeCursor and disconnect each act on a status array and return a byte[].
	 */
	protected static native byte[] 	cancel(int[] status);
	protected static native byte[] 	closeCursor(int[] status);
	protected static native byte[] 	disconnect(int[] status);
	// }}

	// {{ Private constructor -- not for instantiation
	private OdxCLJNative()
		{}
	// }}

	// {{ Function to get the name of the type from the type constant
	protected static String getTypeName(int type)
	{
		// Any type without a case, e.g. NUMERIC or LONGVARCHAR, falls to "UNKNOWN"; NUMERIC and
		// DECIMAL are different constants, so only DECIMAL is named.
		switch(type)
		{
			// The integer type names are spelled with a space ("BIG INTEGER", "SMALL INTEGER",
			// "TINY INTEGER"), unlike the SQL keywords.
			case java.sql.Types.BIGINT:
				return "BIG INTEGER";
			case java.sql.Types.BINARY:
				return "BINARY";
			case java.sql.Types.BIT:
				return "BIT";
			case java.sql.Types.CHAR:
				return "CHARACTER";
			case java.sql.Types.DATE:
				return "DATE";
			case java.sql.Types.DECIMAL:
				return "DECIMAL";
			case java.sql.Types.DOUBLE:
				return "DOUBLE";
			case java.sql.Types.FLOAT:
				return "FLOAT";
			case java.sql.Types.INTEGER:
				return "INTEGER";
			case java.sql.Types.REAL:
				return "REAL";
			case java.sql.Types.SMALLINT:
				return "SMALL INTEGER";
			case java.sql.Types.TIME:
				return "TIME";
			case java.sql.Types.TIMESTAMP:
				return "TIMESTAMP";
			case java.sql.Types.TINYINT:
				return "TINY INTEGER";
			case java.sql.Types.VARCHAR:
				return "VARCHAR";
			case java.sql.Types.CLOB:
				return "CLOB";
			case java.sql.Types.BLOB:
				return "BLOB";
			case java.sql.Types.ARRAY:
				return "ARRAY";
			default:
				return "UNKNOWN";
		}
	}
	// }}
}
