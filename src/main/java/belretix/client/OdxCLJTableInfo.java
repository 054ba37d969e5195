/*
 * Builds a JDBC-style table catalog result set. initialize maps the requested type names to native
 * flags, fetches the table block through OdxCLJStatus.getTableInfo and declares five CHAR columns.
 * getValueString then reads values for the current row from that block.
 */
package belretix.client;

public final class OdxCLJTableInfo
extends OdxCLJResultSet
{
	private byte[]				m_tableInfo;

	protected OdxCLJTableInfo initialize( OdxCLJStatus status, String dbName, String owner, String tableName, String[] tableTypeVector )
	throws OdxCLJException
	{
		// Accumulate table types.
		int			tableTypes;
		// A null list asks for all types; names other than TABLE, SYSTEM TABLE and LOCAL TEMPORARY
		// add no flag, so {"VIEW"} gives 0.
		if( tableTypeVector != null )
		{
			tableTypes = 0;
			for( int ii=0; ii<tableTypeVector.length; ii++ )
			{
				if( tableTypeVector[ ii ].equalsIgnoreCase( "TABLE" ) )
					tableTypes |= OdxCLJNative.GTI_TABLE;
				else if( tableTypeVector[ ii ].equalsIgnoreCase( "SYSTEM TABLE" ) )
					tableTypes |= OdxCLJNative.GTI_SYSTEM;
				else if( tableTypeVector[ ii ].equalsIgnoreCase( "LOCAL TEMPORARY" ) )
					tableTypes |= OdxCLJNative.GTI_LOCAL_TEMP;
			}
		}
		else
			tableTypes = OdxCLJNative.GTI_ALL;

		// With no usable type the result is empty and no native call is made, leaving m_tableInfo
		// null.
		if( tableTypes == 0 )
			setRowCount( 0 );
		else
		{
			m_tableInfo = status.getTableInfo( dbName, owner, tableName, tableTypes );
			setRowCount( OdxCLJNative.getInfoCount( m_tableInfo ) );
		}
		setColumnCount( 5 );		
		setColumnInfo( 1, "TABLE_CAT", java.sql.Types.CHAR, 32 );
		setColumnInfo( 2, "TABLE_SCHEM", java.sql.Types.CHAR, 32 );
		setColumnInfo( 3, "TABLE_NAME", java.sql.Types.CHAR, 32 );
		setColumnInfo( 4, "TABLE_TYPE", java.sql.Types.CHAR, 20 );
		setColumnInfo( 5, "REMARKS", java.sql.Types.CHAR, 60 );
		return( this );
	}
	protected String getValueString( int column )
	{
		// REMARKS is always empty and is never read from the block.
		if( column == 5 )
			return( "" );
		return( OdxCLJNative.getTableInfoValue( m_tableInfo, getRow(), column ) );
	}

	public void close()
	throws OdxCLJException
	{
		super.close();

		// The native block is dropped after the base close.
		m_tableInfo = null;
	}
}
