/*
 * Opens a database through its own status object and hands out sessions to statements.
 * lockConnection gives a statement this connection while it is free, otherwise the first free
 * pooled session, otherwise a new connection to the same database that joins the pool.
 * unlockConnection closes that session's cursor and frees it. Catalog queries build their result
 * sets straight on this connection's own status, without locking a session. close clears every
 * statement, disconnects the pooled sessions and then this connection. After that, every method
 * that calls checkConnection throws.
 */
package belretix.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * ODX-J connection to a database, and the manager of its sessions: each statement locks a session
 * that no other statement holds, the connection's own while it is free.
 */
public final class OdxCLJConnection
{
	// {{ Declarations
	private String m_database;
	private Properties m_props;
	private OdxCLJStatus m_status;
	/**
	 * True while a statement holds this session; it is only changed by the lock and unlock methods
	 * of the connection that owns the pool, under that connection's monitor.
	 */
	private boolean m_locked;
	private boolean m_open;
	/**
	 * Extra connections made when every earlier session was locked; none is removed before close,
	 * so each is reused once it is unlocked.
	 */
	private List<OdxCLJConnection> m_sessions;
	/**
	 * Statements made here; close clears each one, and freeStatement drops one that closes by
	 * itself.
	 */
	private List<OdxCLJStatement> m_statements;
	// }}

	// {{ Constructor
	public OdxCLJConnection(String database, Properties props) throws OdxCLJException
	{
		trace(null);
		m_database = database;
		m_props = props;
		m_sessions = new ArrayList<OdxCLJConnection>();
		m_statements = new ArrayList<OdxCLJStatement>();
		// m_open becomes true only after connect returns, so a failed connect throws out of the
		// constructor and no open connection exists.
		m_status = new OdxCLJStatus();
		m_status.connect(database, props);
		m_open = true;
	}
	// }}

	private void trace(String text)
	{
		OdxCLJTrace.print(this, text);
	}

	// {{ Throw exception when trying to use a closed connection
	private void checkConnection() throws OdxCLJException
	{
		if (!m_open)
		{	throw new OdxCLJException(OdxCLJException.DL_MSG_CONNECTION_NOT_OPEN);
		}
	}
	// }}

	// {{ Lock a session for a statement
	protected synchronized OdxCLJConnection lockConnection() throws OdxCLJException
	{
		trace("lockConnection");
		checkConnection();
		// For example, with this connection locked and sessions [locked, free], the loop stops at
		// the second session; if both are locked, a new session is opened and added.
		OdxCLJConnection session = m_locked ? null : this;
		for (int i = 0; session == null && i < m_sessions.size(); i++)
		{
			if (!m_sessions.get(i).m_locked)
			{	session = m_sessions.get(i);
			}
		}
		if (session == null)
		{
			// The new session is a full connection with its own status, so its own pool stays
			// empty because locks are always requested from the owning connection.
			session = new OdxCLJConnection(m_database, m_props);
			m_sessions.add(session);
		}
		session.m_locked = true;
		return session;
	}
	// }}

	// {{ Unlock the session of a statement
	protected synchronized void unlockConnection(OdxCLJConnection session) throws OdxCLJException
	{
		trace("unlockConnection");
		// The cursor is closed before the flag is cleared, so the next statement that gets this
		// session finds no cursor left open.
		session.m_status.closeCursor();
		session.m_locked = false;
	}
	// }}

	// {{ Get the status of this session
	protected OdxCLJStatus getStatus()
	{
		return m_status;
	}
	// }}

	// {{ Get the byte order of the numbers that the server writes
	protected int getEndian()
	{
		return m_status.getEndian();
	}
	// }}

	// {{ Forget a closed statement
	protected synchronized void freeStatement(OdxCLJStatement statement)
	{
		m_statements.remove(statement);
	}
	// }}

	// {{ createStatement
	public synchronized OdxCLJStatement createStatement() throws OdxCLJException
	{
		trace("createStatement");
		checkConnection();
		OdxCLJStatement statement = new OdxCLJStatement(this);
		m_statements.add(statement);
		return statement;
	}

	/**
	 * The statement is registered by createStatement before its settings are applied, so close
	 * still clears it if a setter throws.
	 */
	public OdxCLJStatement createStatement(int type, int concurrency) throws OdxCLJException
	{
		OdxCLJStatement statement = createStatement();
		statement.setResultSetType(type);
		statement.setResultSetConcurrency(concurrency);
		return statement;
	}
	// }}

	// {{ getVersion
	public String getVersion() throws OdxCLJException
	{
		checkConnection();
		return m_status.getVersion();
	}
	// }}

	// {{ getEnvironmentName
	public String getEnvironmentName() throws OdxCLJException
	{
		checkConnection();
		return m_status.getEnvironmentName();
	}
	// }}

	// {{ getSyscatName
	public String getSyscatName() throws OdxCLJException
	{
		checkConnection();
		return m_status.getSyscatName();
	}
	// }}

	// {{ isReadOnly
	public boolean isReadOnly() throws OdxCLJException
	{
		checkConnection();
		return m_status.getReadOnly();
	}
	// }}

	// {{ getDatabaseCount
	public int getDatabaseCount() throws OdxCLJException
	{
		checkConnection();
		return m_status.getDatabaseCount();
	}
	// }}

	// {{ getDatabaseName
	public String getDatabaseName(int index) throws OdxCLJException
	{
		checkConnection();
		return m_status.getDatabaseName(index);
	}
	// }}

	// {{ getTables
	public OdxCLJTableInfo getTables(String catalog, String schema, String table, String[] types) throws OdxCLJException
	{
		trace("getTables");
		checkConnection();
		// Runs on the connection's own status, so it shares that status with any statement holding
		// this connection as its session.
		return new OdxCLJTableInfo().initialize(m_status, catalog, schema, table, types);
	}
	// }}

	// {{ getIndexInfo
	public OdxCLJIndexInfo getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
		throws OdxCLJException
	{
		trace("getIndexInfo");
		checkConnection();
		return new OdxCLJIndexInfo().initialize(m_status, catalog, schema, table, unique, approximate);
	}
	// }}

	// {{ getIndexComponents
	public OdxCLJIndexComponentInfo getIndexComponents(String catalog, String schema, String table, String index)
		throws OdxCLJException
	{
		trace("getIndexComponents");
		checkConnection();
		return new OdxCLJIndexComponentInfo().initialize(m_status, catalog, schema, table, index);
	}
	// }}

	// {{ getColumns
	public OdxCLJColumnInfo getColumns(String catalog, String schema, String table, String column) throws OdxCLJException
	{
		trace("getColumns");
		checkConnection();
		return new OdxCLJColumnInfo().initialize(m_status, catalog, schema, table, column);
	}
	// }}

	// {{ close
	public synchronized void close() throws OdxCLJException
	{
		trace("close");
		// A second close returns here and does not disconnect anything twice.
		if (!m_open)
		{
			return;
		}
		// Statements are cleared before any status is disconnected, so none is left holding a
		// session that is already closed.
		for (OdxCLJStatement statement : m_statements)
		{
			statement.clear();
		}
		m_statements.clear();
		for (OdxCLJConnection session : m_sessions)
		{
			session.m_status.disconnect();
		}
		m_status.disconnect();
		m_open = false;
	}
	// }}
}
