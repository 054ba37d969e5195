package belretix.client;

import java.sql.Types;

/**
 * ODX-J result set of the columns of the tables that a catalog, table and column name select.
 */
public final class OdxCLJColumnInfo extends OdxCLJResultSet
{
	// {{ Declarations
	private byte[] m_columnInfo;
	// }}

	// {{ Initialize
	protected OdxCLJColumnInfo initialize(
		OdxCLJStatus status, String catalog, String schema,
		String table, String column)
			throws OdxCLJException
	{
		m_columnInfo = status.getColumnInfo(catalog, schema, table, column);
		// The column numbers set here must match the switch cases in getValueString and getValueInt.
		setRowCount(OdxCLJNative.getInfoCount(m_columnInfo));
		setColumnCount(7);
		setColumnInfo(1, "TABLE_CAT", Types.CHAR, 32);
		setColumnInfo(2, "TABLE_SCHEM", Types.CHAR, 32);
		setColumnInfo(3, "TABLE_NAME", Types.CHAR, 32);
		setColumnInfo(4, "COLUMN_NAME", Types.CHAR, 32);
		setColumnInfo(5, "DATA_TYPE", Types.INTEGER, 2);
		setColumnInfo(6, "TYPE_NAME", Types.CHAR, 32);
		setColumnInfo(7, "COLUMN_SIZE", Types.INTEGER, 4);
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
			case 4: // COLUMN_NAME
				return OdxCLJNative.getColumnInfoValueString(m_columnInfo,
					getRow(), column);

			case 6: // TYPE_NAME
				// TYPE_NAME is derived from DATA_TYPE (field 5) of the same row.
				return OdxCLJNative.getTypeName(
					OdxCLJNative.getColumnInfoValueInt(m_columnInfo,
					getRow(), 5)); // DATA_TYPE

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
			case 5: // DATA_TYPE
			case 7: // COLUMN_SIZE
				return OdxCLJNative.getColumnInfoValueInt(m_columnInfo,
					getRow(), column);
			default:
				return 0;
		}
	}
	// }}

	// {{ Close the result set
	public void close() throws OdxCLJException
	{
		super.close();
		m_columnInfo = null;
	}
	// }}
}
