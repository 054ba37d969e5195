package belretix.client;

import java.sql.Types;

/**
 * ODX-J implementation of java.sql.ResultSet for a SQL collection.
 * This orients a collection that is gathered into an array of objects
 * and presented by row into a virtual cursor.
 */
public final class OdxCLJIndexInfo extends OdxCLJResultSet
{
	// {{ Declarations
	private byte[] m_indexInfo;

	public static final int tableIndexBelretix = 101;
	public static final int tableIndexCompositeBelretix = 102;
	// }}

	// {{ Initialize
	protected OdxCLJIndexInfo initialize(
		OdxCLJStatus status, String catalog, String schema,
		String table, boolean unique, boolean approximate)
			throws OdxCLJException
	{
		m_indexInfo = status.getIndexInfo(catalog, schema, 
			table, unique, approximate);
		// The column numbers 1 to 13 must stay in step with the switch cases in the getters below.
		setRowCount(OdxCLJNative.getInfoCount(m_indexInfo));
		setColumnCount(13);
		setColumnInfo(1, "TABLE_CAT", Types.CHAR, 32);
		setColumnInfo(2, "TABLE_SCHEM", Types.CHAR, 32);
		setColumnInfo(3, "TABLE_NAME", Types.CHAR, 32);
		setColumnInfo(4, "NON_UNIQUE", Types.BIT, 2);
		setColumnInfo(5, "INDEX_QUALIFIER", Types.CHAR, 32);
		setColumnInfo(6, "INDEX_NAME", Types.CHAR, 32);
		setColumnInfo(7, "TYPE", Types.INTEGER, 2);
		setColumnInfo(8, "ORDINAL_POSITION", Types.INTEGER, 2);
		setColumnInfo(9, "COLUMN_NAME", Types.CHAR, 32);
		setColumnInfo(10, "ASC_OR_DESC", Types.CHAR, 2);
		setColumnInfo(11, "CARDINALITY", Types.INTEGER, 4);
		setColumnInfo(12, "PAGES", Types.INTEGER, 4);
		setColumnInfo(13, "FILTER_CONDITION", Types.CHAR, 60);
		return this;
	}
	// }}

	// {{ Get string column values
	protected String getValueString(int column)
	{
		switch(column)
		{
			case 1:  // "TABLE_CAT"
			case 2:  // "TABLE_SCHEM"
			case 3:  // "TABLE_NAME"
			case 6:  // "INDEX_NAME"
			case 9:  // "COLUMN_NAME"
				return OdxCLJNative.getIndexInfoValueString(m_indexInfo,
					getRow(), column);
			// These columns are always null and are never read from the buffer.
			case 5:  // "INDEX_QUALIFIER"
			case 13: // "FILTER_CONDITION"
				return null;
			case 10: // "ASC_OR_DESC"
				// A native value of 0 gives null and any other value gives "A". "D" is never
				// returned.
				return (OdxCLJNative.getIndexInfoValueInt(m_indexInfo,
					getRow(), column) == 0 ? null : "A");
			default:
				return null;
		}
	}
	// }}

	// {{ Collect the boolean values
	protected boolean getValueBoolean(int column)
	{
		switch(column)
		{
			case 4: // "NON_UNIQUE"
				// Every row reports true, whatever the native data holds.
				return true;
			default:
				return false;
		}
	}
	// }}

	// {{ Get integer column values
	protected int getValueInt(int column)
	{
		switch(column)
		{
			case 7: // TYPE
				// A native value of 0 maps to tableIndexBelretix (101), and any other value maps to
				// tableIndexCompositeBelretix (102).
				return (OdxCLJNative.getIndexInfoValueInt(m_indexInfo,
					getRow(), column) == 0 ?  
					OdxCLJIndexInfo.tableIndexBelretix : 
					OdxCLJIndexInfo.tableIndexCompositeBelretix);

			case 8:  // "ORDINAL_POSITION"
				return OdxCLJNative.getIndexInfoValueInt(m_indexInfo,
					getRow(), column);

			// CARDINALITY and PAGES are always reported as 0.
			case 11: // "CARDINALITY"
			case 12: // "PAGES"
			default:
				return 0;
		}
	}
	// }}

	// {{ Close the result set
	public void close() throws OdxCLJException
	{
		super.close();
		m_indexInfo = null;
	}
	// }}
}
