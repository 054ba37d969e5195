/*
 * Tests a connection and its statements against a fresh database file in a temporary directory.
 * Each test starts from a table of three rows and closes the connection afterwards. The tests
 * cover update counts, reading each value type, limits on rows and field size, and errors passed
 * up from the database. They also cover independent statements, cancel and timeout, tracing and
 * the option string. Finally they check that a closed statement or connection refuses any further
 * work.
 */
package belretix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class OdxCLJConnectionTest
{
	/**
	 * A recursive query that never ends, used to check that cancel and the query timeout both
	 * interrupt it.
	 */
	static final String ENDLESS = "WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c) SELECT count(*) FROM c";

	@TempDir
	Path dir;
	OdxCLJConnection connection;
	OdxCLJStatement statement;

	@BeforeEach
	void open() throws Exception
	{
		connection = new OdxCLJConnection(dir.resolve("test.db").toString(), new Properties());
		statement = connection.createStatement();
		statement.executeSQL("CREATE TABLE t (name CHAR(8), n INTEGER, d DOUBLE, b BOOLEAN, ts TIMESTAMP)", null);
		// Only the first row has a timestamp; the other two store NULL there.
		statement.executeSQL("INSERT INTO t VALUES ('one', 1, 1.5, 1, '2026-01-02 03:04:05.25'), ('two', 2, 2.5, 0, NULL), ('three', 3, 3.5, 1, NULL)", null);
	}

	@AfterEach
	void close() throws Exception
	{
		connection.close();
	}

	@Test
	void connectsAndTellsTheSession() throws Exception
	{
		assertFalse(connection.getVersion().isEmpty());
		assertTrue(connection.getEnvironmentName().endsWith("test.db"));
		assertFalse(connection.isReadOnly());
		// Opens the same file through a read-only URI and passes null properties, which the
		// constructor accepts.
		OdxCLJConnection readOnly = new OdxCLJConnection("file:" + dir.resolve("test.db") + "?mode=ro", null);
		assertTrue(readOnly.isReadOnly());
		readOnly.close();
		OdxCLJException e = assertThrows(OdxCLJException.class,
			() -> new OdxCLJConnection(dir.resolve("none/x.db").toString(), null));
		// The database's own error text reaches the exception message unchanged.
		assertEquals("unable to open database file", e.getMessage());
	}

	@Test
	void updatesCountTheRowsChanged() throws Exception
	{
		// An update returns no result set; n is 2 and 3 for two rows, so the count is 2.
		assertNull(statement.executeSQL("UPDATE t SET n = n + 1 WHERE n > 1", null));
		assertEquals(2, statement.getUpdateCount());
		statement.executeSQL("DELETE FROM t", null);
		assertEquals(3, statement.getUpdateCount());
		statement.executeSQL("CREATE TABLE u (x INTEGER)", null);
		assertEquals(0, statement.getUpdateCount());
	}

	@Test
	void readsEveryTypeByNumberAndName() throws Exception
	{
		OdxCLJResultSet rs = statement.executeSQL("SELECT * FROM t ORDER BY n", null);
		assertEquals(3, statement.getQualifyingCount());
		assertTrue(rs.next());
		// findColumn matches names without regard to case, so "NAME" finds the column name.
		assertEquals("one", rs.getString(rs.findColumn("NAME")));
		assertEquals(1, rs.getInt(2));
		assertEquals(1.5, rs.getDouble(rs.findColumn("d")));
		assertTrue(rs.getBoolean(4));
		assertEquals(Timestamp.valueOf("2026-01-02 03:04:05.25"), rs.getTimestamp(5));
		assertTrue(rs.next());
		// An integer column also reads as a string.
		assertEquals("2", rs.getString(2));
		assertFalse(rs.getBoolean(4));
		assertNull(rs.getTimestamp(5));
		assertTrue(rs.next());
		assertEquals("three", rs.getString(1));
		assertFalse(rs.next());

		// After two calls to next the row is 1, so 1 + 1 >= 2 ends the result set; "one" is cut to
		// its first two characters.
		statement.setMaxRows(2);
		statement.setMaxFieldSize(2);
		rs = statement.executeSQL("SELECT name FROM t ORDER BY n", null);
		assertTrue(rs.next());
		assertEquals("on", rs.getString(1));
		assertTrue(rs.next());
		assertFalse(rs.next());
	}

	@Test
	void refusesBadStatementsAndSettings() throws Exception
	{
		OdxCLJException e = assertThrows(OdxCLJException.class, () -> statement.executeSQL("SELECT * FROM missing", null));
		assertEquals("no such table: missing", e.getMessage());
		statement.setMaxRows(10);
		// A fetch size larger than the max rows of 10 is refused.
		e = assertThrows(OdxCLJException.class, () -> statement.setFetchSize(11));
		assertEquals(OdxCLJException.DL_MSG_INCORRECT_FETCH_SIZE, e.getErrorCode());
		statement.close();
		e = assertThrows(OdxCLJException.class, () -> statement.executeSQL("SELECT 1", null));
		assertEquals(OdxCLJException.DL_MSG_STATEMENT_IS_CLOSED, e.getErrorCode());
	}

	@Test
	void statementsKeepTheirOwnResultSets() throws Exception
	{
		OdxCLJStatement other = connection.createStatement();
		// The two result sets are read in turns to show that each keeps its own position.
		OdxCLJResultSet first = statement.executeSQL("SELECT n FROM t ORDER BY n", null);
		OdxCLJResultSet second = other.executeSQL("SELECT n FROM t ORDER BY n DESC", null);
		assertTrue(first.next());
		assertTrue(second.next());
		assertTrue(first.next());
		assertEquals(2, first.getInt(1));
		assertEquals(3, second.getInt(1));
	}

	@Test
	@Timeout(20)
	void cancelAndTimeoutStopALongQuery() throws Exception
	{
		statement.executeSQL("SELECT 1", null);
		Thread canceller = new Thread(() ->
		{
			try
			{
				// The pause gives the endless query time to start before cancel is called from
				// this second thread.
				Thread.sleep(300);
				statement.cancel();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		canceller.start();
		assertThrows(OdxCLJException.class, () -> statement.executeSQL(ENDLESS, null));
		canceller.join();
		// A one-second timeout stops the query well inside the 20-second limit on the test.
		statement.setQueryTimeout(1);
		assertThrows(OdxCLJException.class, () -> statement.executeSQL(ENDLESS, null));
	}

	@Test
	void statementTypeAndConcurrencyReachTheResultSet() throws Exception
	{
		OdxCLJStatement scrolling = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		OdxCLJDataResultSet rs = (OdxCLJDataResultSet)scrolling.executeSQL("SELECT n FROM t", null);
		// The type read back from the result set differs from the one passed to createStatement,
		// while the concurrency is kept.
		assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
		assertEquals(ResultSet.CONCUR_UPDATABLE, rs.getConcurrency());
	}

	@Test
	void traceRecordsTheSql() throws Exception
	{
		StringWriter out = new StringWriter();
		OdxCLJTrace.setLogWriter(new PrintWriter(out));
		try
		{
			statement.executeSQL("SELECT n FROM t", null);
		}
		finally
		{
			// The writer is reset in a finally block so that the following tests do not write
			// trace output into it.
			OdxCLJTrace.setLogWriter((PrintWriter)null);
		}
		assertTrue(out.toString().contains("SQL: SELECT n FROM t"));
	}

	@Test
	void anUpdateOnTheSessionLeavesTheQueryCursorOpen() throws Exception
	{
		OdxCLJResultSet rs = statement.executeSQL("SELECT n FROM t ORDER BY n", null);
		assertTrue(rs.next());
		// An update run directly on the connection's status must not close the cursor of the open
		// query, so the second row still reads 2.
		connection.getStatus().executeUpdate("INSERT INTO t (n) VALUES (9)");
		assertTrue(rs.next());
		assertEquals(2, rs.getInt(1));
	}

	@Test
	void optionStringLeavesOutUserAndPassword()
	{
		Properties props = new Properties();
		props.setProperty("User", "me");
		props.setProperty("PASSWORD", "secret");
		props.setProperty("cache", "on");
		// The User and PASSWORD keys are dropped despite their case; only the cache option is left
		// in the string.
		assertEquals(",cache='on'", OdxCLJStatus.makeOptionString(props));
		assertEquals("", OdxCLJStatus.makeOptionString(null));
	}

	@Test
	void aNewExecuteOrAFailureClearsTheResultSet() throws Exception
	{
		OdxCLJResultSet rs = statement.executeSQL("SELECT n FROM t", null);
		assertSame(rs, statement.getResultSet());
		// After a failed execute the statement no longer returns the result set of the earlier
		// query.
		assertThrows(OdxCLJException.class, () -> statement.executeSQL("SELECT nothing", null));
		assertNull(statement.getResultSet());
	}

	@Test
	void columnsOutOfRangeOrUnknownAreRefused() throws Exception
	{
		OdxCLJResultSet rs = statement.executeSQL("SELECT n FROM t", null);
		rs.next();
		// The query has one column, so column 2 is out of range.
		assertEquals(OdxCLJException.DL_MSG_INVALID_COLUMN_NUMBER, assertThrows(OdxCLJException.class, () -> rs.getInt(2)).getErrorCode());
		assertEquals(OdxCLJException.DL_MSG_INVALID_COLUMN_NAME, assertThrows(OdxCLJException.class, () -> rs.findColumn("x")).getErrorCode());
	}

	@Test
	void aClosedConnectionRefusesWork() throws Exception
	{
		connection.close();
		// Closing the connection also cleared the statement, so the statement reports itself
		// closed.
		assertEquals(OdxCLJException.DL_MSG_CONNECTION_NOT_OPEN, assertThrows(OdxCLJException.class, () -> connection.createStatement()).getErrorCode());
		assertEquals(OdxCLJException.DL_MSG_STATEMENT_IS_CLOSED, assertThrows(OdxCLJException.class, () -> statement.executeSQL("SELECT 1", null)).getErrorCode());
	}
}
