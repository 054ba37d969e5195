package belretix.client;

import java.sql.Types;

/**
 * ODX-J implementation of java.sql.ResultSet for a SQL collection.
 * This orients a collection that is gathered into an array of objects
 * and presented by row into a virtual cursor.
 */
public final class OdxCLJIndexComponentInfo extends OdxCLJResultSet
{
	// {{ Declarations
	private byte[] m_componentInfo;

	public static final int tableIndexBelretix = 101;
	public static final int tableIndexCompositeBelretix = 102;
	// }}

	// {{ Initialize
	protected OdxCLJIndexComponentInfo initialize(
		OdxCLJStatus status, String catalog, String schema,
		String table, String index)
			throws OdxCLJException
	{
		m_componentInfo = status.getComponentInfo(catalog, 
			schema, table, index);
		// The row count comes from the native info buffer. The column numbers set here must match
		// the switch cases in getValueString and getValueInt.
		setRowCount(OdxCLJNative.getInfoCount(m_componentInfo));
		setColumnCount(12);
		setColumnInfo(1, "TABLE_CAT", Types.CHAR, 32);
		setColumnInfo(2, "TABLE_SCHEM", Types.CHAR, 32);
		setColumnInfo(3, "TABLE_NAME", Types.CHAR, 32);
		setColumnInfo(4, "INDEX_NAME", Types.CHAR, 32);
		setColumnInfo(5, "COLUMN_NAME", Types.CHAR, 32);
		setColumnInfo(6, "DATA_TYPE", Types.INTEGER, 2);
		setColumnInfo(7, "TYPE_NAME", Types.CHAR, 32);
		setColumnInfo(8, "COLUMN_SIZE", Types.INTEGER, 4);
		setColumnInfo(9, "START_BYTE", Types.INTEGER, 4);
		setColumnInfo(10, "COMPONENT_SIZE", Types.INTEGER, 4);
		setColumnInfo(11, "TYPECAST", Types.INTEGER, 4);
		setColumnInfo(12, "ORDINAL_POSITION", Types.INTEGER, 2);
		return this;
	}
	// }}

	// {{ Get string column values
	protected String getValueString(int column)
	{
		switch(column)
		{
			case 1: // TABLE_CAT
			case 2: // TABLE_SCHEM
			case 3: // TABLE_NAME
			case 4: // INDEX_NAME
			case 5: // COLUMN_NAME
				return OdxCLJNative.getComponentInfoValueString(m_componentInfo,
					getRow(), column);

			case 7: // TYPE_NAME
				// TYPE_NAME has no stored field of its own. It is derived from DATA_TYPE (field 6)
				// of the same row, so a DATA_TYPE of Types.INTEGER gives "INTEGER".
				return OdxCLJNative.getTypeName(
					OdxCLJNative.getComponentInfoValueInt(m_componentInfo,
					getRow(), 6)); // DATA_TYPE

			// Integer columns read as strings give null.
			default:
				return null;
		}
	}
	// }}

	// {{ Get integer column values
	protected int getValueInt(int column)
	{
		switch(column)
		{
			case 6: // DATA_TYPE
			case 8: // COLUMN_SIZE
			case 9: // START_BYTE
			case 10: // COMPONENT_SIZE
			case 11: // TYPECAST
				return OdxCLJNative.getComponentInfoValueInt(m_componentInfo,
					getRow(), column);
			case 12: // ORDINAL_POSITION
				return OdxCLJNative.getComponentInfoValueInt(m_componentInfo,
					getRow(), column);
			default:
				// String columns read as integers give 0.
				return 0;
		}
	}
	// }}

	// {{ Close the result set
	public void close() throws OdxCLJException
	{
		super.close();
		// Drops the native buffer reference after the base cursor is closed.
		m_componentInfo = null;
	}
	// }}
}
