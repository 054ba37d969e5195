/*
 * Wraps one native connection whose state lives in an int status array created by OdxCLJNative and
 * passed to the native calls. Slot 0 holds the error code read after each call, and slot 6 holds
 * the current cursor. connect must run first: it fills the endian, read-only, version and name
 * fields from the returned parameter block. Query, update, catalog, fetch and cancel calls then
 * share the status array, with updates run on a separate cursor swapped into slot 6. disconnect
 * closes any open cursors before releasing the connection.
 */
package belretix.client;

import java.util.Enumeration;
import java.util.Properties;

public class OdxCLJStatus
{
	public static final String	VERSION = "1.16";
	public static final int		MAJOR_VERSION = 1;
	public static final int		MINOR_VERSION = 16;

	private int[]					m_oaStatus;
	private int						m_endian;
	private boolean				m_readOnly;
	/**
	 * Cursor used only by executeUpdate; it is kept outside the status array between calls and
	 * swapped into slot 6 for each update.
	 */
	private int						m_updateCursor;
	private String					m_oaVersion;
	private String					m_environmentName;
	private String					m_syscatName;
	/**
	 * Cached database list, filled by the first successful getDatabaseCount and read by
	 * getDatabaseName.
	 */
	private byte[]					m_databaseInfo;

	protected OdxCLJStatus()
	{
		// The array's layout is owned by the native side; the getters below read fixed slots from
		// it.
		m_oaStatus = OdxCLJNative.createStatus();
	}

	private int[] getStatus()
	{
		return m_oaStatus;
	}
	private void setStatus( int[] status )
	{
		m_oaStatus = status;
	}

	protected int getErrorCode()
	{
		return m_oaStatus[ 0 ];
	}
	protected int getStatusCount()
	{
		return m_oaStatus[ 3 ];
	}
	public int getStatusBufferLength()
	{
		return m_oaStatus[ 4 ];
	}
	protected int getStatusCursor()
	{
		return m_oaStatus[ 6 ];
	}
	protected int getStatusCPUTime()
	{
		return m_oaStatus[ 8 ];
	}
	protected int getStatusElapsedTime()
	{
		return m_oaStatus[ 9 ];
	}
	protected int getStatusParentCount()
	{
		return m_oaStatus[ 10 ];
	}
	protected int getStatusPreIntersectCount()
	{
		return m_oaStatus[ 11 ];
	}
	protected int getStatusColumnCount()
	{
		return m_oaStatus[ 12 ];
	}
	protected int getStatusStatementId()
	{
		return m_oaStatus[ 13 ];
	}
	protected int getStatusUpdateFlag()
	{
		return m_oaStatus[ 16 ];
	}
	/**
	 * Swaps the cursor slot and returns the previous value, which lets executeUpdate park the
	 * query cursor while an update runs.
	 */
	private int replaceStatusCursor( int cursor )
	{
		int		old = m_oaStatus[ 6 ];
		m_oaStatus[ 6 ] = cursor;
		return( old );
	}

	protected int getEndian()
	{
		return m_endian;
	}
	protected boolean getReadOnly()
	{
		return m_readOnly;
	}
	protected String getErrorMessage()
	{
		return OdxCLJNative.getErrorMessage( m_oaStatus );
	}
	protected static String getErrorMessage( int code )
	{
		return OdxCLJNative.getStaticErrorMessage( code );
	}

	private void trace( String msg )
	{
		OdxCLJTrace.print( this, msg );
	}

	// Make the OA option string from a Properties object.
	protected static String makeOptionString( Properties props )
	{
		// Null properties give an empty option string, so only the fixed connect clause is sent.
		if( props == null )
			return( "" );

		// Each entry becomes ,name='value' with a leading comma, so {timeout=5} yields
		// ",timeout='5'"; the order follows the Properties enumeration.
		StringBuffer		sb = new StringBuffer();
		Enumeration			propEnum = props.propertyNames();
		for( ;propEnum.hasMoreElements(); )
		{
			String			name = (String)propEnum.nextElement();

			// Skip user and password.
			if( name.equalsIgnoreCase( "user" ) || name.equalsIgnoreCase( "password" ) )
				continue;

			// Entries whose getProperty result is null, such as non-String values, are left out.
			String		value = props.getProperty( name );
			if( value != null )
			{
				sb.append( "," );
				sb.append( name );
				sb.append( "='" );
				sb.append( value );
				sb.append( "'" );
			}
		}

		return( sb.length() != 0 ? sb.toString() : "" );
	}

	protected void connect( String dbName, Properties props )
	throws OdxCLJException
	{
		trace( "connect" );

		String		userName;
		String		userPassword;
		// With no properties, user and password are sent as empty strings; with properties that
		// lack them, getProperty returns null and null is passed on.
		if( props != null )
		{
			userName = props.getProperty( "user" );
			userPassword = props.getProperty( "password" );
		}
		else
		{
			userName = "";
			userPassword = "";
		}

		String				options = makeOptionString( props );
		// The fixed clause is appended after the user options, e.g. ",timeout='5'
		// HOSTOACONNECTOPTIONS='CLIENT=JDBC'".
		byte[]				param = OdxCLJNative.connect( dbName, userName, m_oaStatus, userPassword, options + " HOSTOACONNECTOPTIONS='CLIENT=JDBC'" );
		int					errorCode = m_oaStatus[ 0 ];
		if( errorCode == 0 )
		{
			m_endian = OdxCLJNative.getEndianFlag( param );
			m_readOnly = OdxCLJNative.getReadOnlyFlag( param );
			m_oaVersion = OdxCLJNative.getOaVersion( param );
			m_environmentName = OdxCLJNative.getEnvironmentName( param );
			m_syscatName = OdxCLJNative.getSyscatName( param );

			trace( "OA Version     : " + m_oaVersion );
			trace( "Addin Version  : " + OdxCLJNative.getAddinVersion( param ) );
			trace( "ODBCSRV Version: " + OdxCLJNative.getOdbcSrvVersion( param ) );
		}
		else
		{
			// The native connection is released before throwing, and the exception is built from
			// the returned block and the error code.
			OdxCLJNative.disconnect( m_oaStatus );
			throw( new OdxCLJException( param, errorCode ) );
		}
	}

	protected byte[] executeSQL( String command, Properties props, int timeOut )
	throws OdxCLJException
	{
		OdxCLJTrace.print( "SQL: " + command );

		// Errors are detected through status slot 0; on failure the returned block carries the
		// error details for the exception.
		byte[]		commandParam = OdxCLJNative.executeSQL( m_oaStatus, makeOptionString( props ), timeOut, command );
		if( m_oaStatus[ 0 ] != 0 )
			throw( new OdxCLJException( commandParam, m_oaStatus[ 0 ] ) );

		return( commandParam );
	}
	protected void executeUpdate( String command )
	throws OdxCLJException
	{
		OdxCLJTrace.print( "SQL: " + command );

		// The query cursor is parked and the update cursor swapped in, so the update does not
		// disturb an open result set. The swap back happens before the error check, so the query
		// cursor is restored even on failure, and whatever cursor the native call left in slot 6
		// becomes the new update cursor.
		int			saveCursor = replaceStatusCursor( m_updateCursor );
		byte[]		commandParam = OdxCLJNative.executeSQL( m_oaStatus, "", 0, command );
		m_updateCursor = replaceStatusCursor( saveCursor );
		if( m_oaStatus[ 0 ] != 0 )
			throw( new OdxCLJException( commandParam, m_oaStatus[ 0 ] ) );
		commandParam = null;
	}
	protected void fetch( byte[] param, int desiredCount, byte[] fetchParam )
	throws OdxCLJException
	{
		// Unlike executeSQL, fetch signals failure by returning a non-null error block; null means
		// success.
		byte[]		err = OdxCLJNative.fetch( param, desiredCount, m_oaStatus, fetchParam );
		if( err != null )
			throw( new OdxCLJException( err, m_oaStatus[ 0 ] ) );
	}

	protected String getVersion()
	{
		return( m_oaVersion );
	}
	protected String getSyscatName()
	{
		return( m_syscatName );
	}
	protected String getEnvironmentName()
	{
		return( m_environmentName );
	}

	protected int getDatabaseCount()
	throws OdxCLJException
	{
		// Fetched once per object; a failed fetch leaves the cache null, so the next call retries.
		if( m_databaseInfo == null )
		{
			byte[]		info = OdxCLJNative.getDatabaseInfo( m_oaStatus );
			if( m_oaStatus[ 0 ] != 0 )
				throw( new OdxCLJException( info, m_oaStatus[ 0 ] ) );
			m_databaseInfo = info;
		}
		return( OdxCLJNative.getInfoCount( m_databaseInfo ) );
	}
	protected String getDatabaseName( int index )
	{
		// Reads the cached list, so getDatabaseCount must have succeeded first, and that count
		// bounds the index.
		return( OdxCLJNative.getDatabaseName( m_databaseInfo, index ) );
	}
	protected byte[] getTableInfo( String dbName, String owner, String tableName, int tableTypes )
	throws OdxCLJException
	{
		byte[]		info = OdxCLJNative.getTableInfo( m_oaStatus, dbName, owner, tableName, tableTypes );
		if( m_oaStatus[ 0 ] != 0 )
			throw( new OdxCLJException( info, m_oaStatus[ 0 ] ) );
		return( info );
	}
	protected byte[] getColumnInfo( String dbName, String owner, String tableName, String columnName )
	throws OdxCLJException
	{
		byte[]		info = OdxCLJNative.getColumnInfo( m_oaStatus, dbName, owner, tableName, columnName );
		if( m_oaStatus[ 0 ] != 0 )
			throw( new OdxCLJException( info, m_oaStatus[ 0 ] ) );
		return( info );
	}
	protected byte[] getIndexInfo( String dbName, String owner, String tableName, boolean unique, boolean quick )
	throws OdxCLJException
	{
		byte[]		info = OdxCLJNative.getIndexInfo( m_oaStatus, dbName, owner, tableName, unique, quick );
		if( m_oaStatus[ 0 ] != 0 )
			throw( new OdxCLJException( info, m_oaStatus[ 0 ] ) );
		return( info );
	}
	protected byte[] getComponentInfo( String dbName, String owner, String tableName, String componentName )
	throws OdxCLJException
	{
		byte[]		info = OdxCLJNative.getComponentInfo( m_oaStatus, dbName, owner, tableName, componentName );
		if( m_oaStatus[ 0 ] != 0 )
			throw( new OdxCLJException( info, m_oaStatus[ 0 ] ) );
		return( info );
	}
	protected void cancel()
	throws OdxCLJException
	{
		// A non-null return is an error block, as with fetch.
		byte[]		cancel = OdxCLJNative.cancel( m_oaStatus );
		if( cancel != null )
			throw( new OdxCLJException( cancel, m_oaStatus[ 0 ] ) );
	}
	protected void closeCursor()
	throws OdxCLJException
	{
		// Nothing is sent when neither cursor is open. Slot 7 carries the update cursor so one
		// native call sees both cursors; both are zeroed only after success, so a failed close
		// leaves them set.
		if( getStatusCursor() != 0 || m_updateCursor != 0 )
		{
			m_oaStatus[ 7 ] = m_updateCursor;
			byte[]		close = OdxCLJNative.closeCursor( m_oaStatus );
			if( close != null )
				throw( new OdxCLJException( close, m_oaStatus[ 0 ] ) );

			m_updateCursor = m_oaStatus[ 6 ] = 0;
		}
	}
	protected void disconnect()
	throws OdxCLJException
	{
		// If closing the cursors throws, the native disconnect is not reached.
		closeCursor();
		byte[]		disc = OdxCLJNative.disconnect( m_oaStatus );
		if( disc != null )
			throw( new OdxCLJException( disc, m_oaStatus[ 0 ] ) );

		// Slots 5 and 6 and the error code are cleared only after a successful disconnect, so
		// later getters read zero.
		m_oaStatus[ 5 ] = m_oaStatus[ 6 ] = 0;
		m_oaStatus[ 0 ] = 0;
	}
}
