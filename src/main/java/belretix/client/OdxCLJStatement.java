/*
 * Runs SQL for an owner connection; the first executeSQL borrows a connection from the owner and
 * keeps it, with its status, until close hands it back. Each execute closes the previous result
 * set, resets the counts and runs the SQL through the status. It then copies the update, qualify
 * and timing figures from the status. When the status reports columns, it builds a data result set
 * configured from this statement's settings, so settings changed later apply only to the next
 * execute. After clear or close, executeSQL, getResultSet and cancel throw.
 */
package belretix.client;

import java.sql.ResultSet;
import java.util.Properties;

/**
 * ODX-J statement that executes SQL through a locked connection.
 */
public final class OdxCLJStatement
{
	// {{ Declarations
	private OdxCLJConnection m_owner;
	/**
	 * Borrowed connection: null before the first executeSQL and again after unlockConnection;
	 * m_status is taken from it and cleared along with it.
	 */
	private OdxCLJConnection m_connection;
	private OdxCLJDataResultSet m_resultSet;
	private OdxCLJStatus m_status;
	private int m_updateCount;
	/**
	 * Three slots, read by the getters below as qualifying (index 0, equal to the update count),
	 * parent (1) and pre-intersect (2) counts.
	 */
	private int[] m_qualifyCounts;
	private int m_cpuTime;
	private int m_elapsedTime;
	private int m_queryTimeout;
	private int m_maxRows;
	private int m_maxFieldSize;
	private int m_resultSetType;
	private int m_resultSetConcurrency;
	private int m_fetchSize;
	private int m_fetchDirection;
	private boolean m_open;
	// }}

	// {{ Constructor
	protected OdxCLJStatement(OdxCLJConnection owner)
	{
		trace(null);
		m_owner = owner;
		m_resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		m_resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		m_fetchDirection = ResultSet.FETCH_FORWARD;
		// Allocated once and changed in place; getQualifyCounts returns this same array, so a
		// caller holding it sees the counts of later executes.
		m_qualifyCounts = new int[3];
		m_open = true;
	}
	// }}

	// {{ Throw exception when trying to use a closed statement
	private void checkStatement() throws OdxCLJException
	{
		if (!m_open)
		{	throw new OdxCLJException(OdxCLJException.DL_MSG_STATEMENT_IS_CLOSED);
		}
	}
	// }}

	// {{ Close the result set
	private void clearResultSet() throws OdxCLJException
	{
		trace("clearResultSet");
		if (m_resultSet != null)
		{
			// Closed before being nulled, so if close throws, m_resultSet stays set and the next
			// call tries again.
			m_resultSet.close();
			m_resultSet = null;
		}
	}
	// }}

	// {{ Clear the update status of the statement
	private void clearCounts()
	{
		// m_updateCount is not reset here because executeSQL overwrites it right after the native
		// call.
		m_qualifyCounts[0] = 0;
		m_qualifyCounts[1] = 0;
		m_qualifyCounts[2] = 0;
		m_cpuTime = 0;
		m_elapsedTime = 0;
	}
	// }}

	// {{ Lock a connection from the connection manager
	private void lockConnection() throws OdxCLJException
	{
		trace("lockConnection");
		// Locks only once; later executes reuse the same connection until close or
		// unlockConnection releases it.
		if (m_connection == null)
		{
			m_connection = m_owner.lockConnection();	
			m_status = m_connection.getStatus();
		}
	}
	// }}

	// {{ Unlock a connection back to the connection manager
	protected void unlockConnection() throws OdxCLJException
	{
		trace("unlockConnection");
		if (m_connection != null)
		{
			// Because this method is protected, it can run without clear; the statement then stays
			// open and the next executeSQL locks a connection again.
			m_owner.unlockConnection(m_connection);
			m_connection = null;
			m_status = null;
		}
	}
	// }}

	// {{ Clear component structure
	protected void clear() throws OdxCLJException
	{
		trace("clear");
		clearResultSet();
		// Does not return the connection; close follows it with unlockConnection.
		m_open = false;
	}
	// }}

	// {{ Set the result set type
	protected void setResultSetType(int type)
	{
		if (type == ResultSet.TYPE_SCROLL_SENSITIVE)
		{
			// Scroll-sensitive is downgraded, so getResultSetType never reports
			// TYPE_SCROLL_SENSITIVE; other values are stored unchecked.
			type = ResultSet.TYPE_SCROLL_INSENSITIVE;
		}
		m_resultSetType = type;
	}
	// }}

	// {{ Set the result set concurrency
	protected void setResultSetConcurrency(int concurrency)
	{
		m_resultSetConcurrency = concurrency;
	}
	// }}

	private void trace(String text)
	{
		OdxCLJTrace.print(this, text);
	}

	// {{ getQueryTimeout
	public int getQueryTimeout()
	{
		return m_queryTimeout;
	}
	// }}

	// {{ setQueryTimeout
	public void setQueryTimeout(int seconds) 
	{
		m_queryTimeout = seconds; 
	}
	// }}

	// {{ getMaxRows
	public int getMaxRows() 
	{
		return m_maxRows;
	}
	// }}

	// {{ setMaxRows
	public void setMaxRows(int rows) 
	{
		m_maxRows = rows; 
	}
	// }}

	// {{ getMaxFieldSize
	public int getMaxFieldSize() 
	{
		return m_maxFieldSize;
	}
	// }}

	// {{ setMaxFieldSize
	public void setMaxFieldSize(int size) 
	{
		m_maxFieldSize = size;
	}
	// }}

	// {{ getResultSetType
	public int getResultSetType() 
	{
		return m_resultSetType;
	}
	// }}

	// {{ getResultSetConcurrency
	public int getResultSetConcurrency() 
	{
		return m_resultSetConcurrency;
	}
	// }}

	// {{ getFetchDirection
	public int getFetchDirection()
	{
		return m_fetchDirection;
	}
	// }}

	// {{ setFetchDirection
	public void setFetchDirection(int direction)
	{
		m_fetchDirection = direction;
	}
	// }}

	// {{ getFetchSize
	public int getFetchSize()
	{
		return m_fetchSize;
	}
	// }}

	// {{ setFetchSize
	public void setFetchSize(int fetchSize) throws OdxCLJException
	{
		// A max-row count of 0 means no cap here. With maxRows 100, a size of 50 passes and 150
		// throws; with maxRows 0, any non-negative size passes. A later setMaxRows below the fetch
		// size is not rechecked.
		if (fetchSize < 0 || (m_maxRows != 0 && fetchSize > m_maxRows))
		{
			throw new OdxCLJException(OdxCLJException.DL_MSG_INCORRECT_FETCH_SIZE);
		}
		m_fetchSize = fetchSize;
	}
	// }}

	// {{ getUpdateCount
	public int getUpdateCount()
	{
		return m_updateCount;
	}
	// }}

	// {{ getQualifyCounts
	public int[] getQualifyCounts()
	{
		return m_qualifyCounts;
	}
	// }}

	// {{ getQualifyingCount
	public int getQualifyingCount()
	{
		return m_qualifyCounts[0];
	}
	// }}

	// {{ getParentCount
	public int getParentCount()
	{
		return m_qualifyCounts[1];
	}
	// }}

	// {{ getPreIntersectCount
	public int getPreIntersectCount()
	{
		return m_qualifyCounts[2];
	}
	// }}

	// {{ getCPUTime
	public int getCPUTime()
	{
		return m_cpuTime;
	}
	// }}

	// {{ getElapsedTime
	public int getElapsedTime()
	{
		return m_elapsedTime;
	}
	// }}

	// {{ executeSQL
	public OdxCLJResultSet executeSQL(String sql, Properties props) throws OdxCLJException
	{
		trace("executeSQL");
		checkStatement();
		lockConnection();
		clearResultSet();
		clearCounts();
		// Counts and timings are read from the status after this call, so they describe this
		// execute only.
		byte[] data = m_status.executeSQL(sql, props, m_queryTimeout);
		trace("Statement ID: " + m_status.getStatusStatementId());
		trace("Column Count: " + m_status.getStatusColumnCount());
		m_updateCount = m_status.getStatusCount();
		m_qualifyCounts[0] = m_updateCount;
		m_qualifyCounts[1] = m_status.getStatusParentCount();
		m_qualifyCounts[2] = m_status.getStatusPreIntersectCount();
		m_cpuTime = m_status.getStatusCPUTime(); 
		m_elapsedTime = m_status.getStatusElapsedTime();
		// A column count of zero means no rows are returned: m_resultSet stays null from
		// clearResultSet, and null is returned.
		if (m_status.getStatusColumnCount() != 0)
		{
			m_resultSet = 
				new OdxCLJDataResultSet(this, m_status, data, m_owner.getEndian());
			m_resultSet.initialize();
			m_resultSet.setMaxRows(m_maxRows);
			m_resultSet.setMaxFieldSize(m_maxFieldSize);
			m_resultSet.setFetchSize(m_fetchSize);
			m_resultSet.setFetchDirection(m_fetchDirection);
			m_resultSet.setType(m_resultSetType);
			m_resultSet.setConcurrency(m_resultSetConcurrency);
		}
		else
		{
			OdxCLJTrace.print("Updated: " + m_updateCount);
		}
		return m_resultSet;
	}
	// }}

	// {{ getResultSet
	public OdxCLJResultSet getResultSet() throws OdxCLJException
	{
		checkStatement();
		// Null before any execute, or when the last execute returned no columns.
		return m_resultSet;
	}
	// }}

	// {{ cancel
	public void cancel() throws OdxCLJException
	{
		trace("cancel");
		checkStatement();
		// Before the first execute no session is locked, so nothing runs and there is nothing to
		// cancel.
		if (m_status != null)
		{
			m_status.cancel();
		}
	}
	// }}

	// {{ close
	public void close() throws OdxCLJException
	{
		trace("close");
		// Steps run in order: close the result set and mark the statement closed, return the
		// connection, then let the owner free this statement. If one step throws, the steps after
		// it are skipped.
		clear();
		unlockConnection();
		m_owner.freeStatement(this);
	}
	// }}
}
