/*
 * Tests the catalog queries of a connection against a file with two tables, one temporary table
 * and two indexes, one of them on two columns. Each test reads rows through a small helper that
 * collects one column of a result set as strings. The tests check the list of databases, the
 * filter of tables by type and name pattern, the rows of indexes and their components, and the
 * column details of a table.
 */
package belretix.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OdxCLJMetadataTest
{
	@TempDir
	Path dir;
	OdxCLJConnection connection;
	OdxCLJStatement statement;

	@BeforeEach
	void open() throws Exception
	{
		connection = new OdxCLJConnection(dir.resolve("meta.db").toString(), null);
		statement = connection.createStatement();
		statement.executeSQL("CREATE TABLE part (id INTEGER, name CHAR(10), weight DOUBLE)", null);
		statement.executeSQL("CREATE TABLE stock (part INTEGER)", null);
		statement.executeSQL("CREATE TEMP TABLE scratch (x INTEGER)", null);
		statement.executeSQL("CREATE UNIQUE INDEX part_id ON part (id)", null);
		statement.executeSQL("CREATE INDEX part_name_weight ON part (name, weight)", null);
	}

	@AfterEach
	void close() throws Exception
	{
		connection.close();
	}

	/**
	 * Reads the rest of the result set, so each result set passed here can be used only once.
	 */
	static List<String> column(OdxCLJResultSet rs, int column) throws Exception
	{
		List<String> values = new ArrayList<String>();
		while (rs.next())
		{
			values.add(rs.getString(column));
		}
		return values;
	}

	List<String> tables(String pattern, String... types) throws Exception
	{
		// No type arguments become null, which lists tables of all types.
		return column(connection.getTables(null, null, pattern, types.length == 0 ? null : types), 3);
	}

	@Test
	void listsTheDatabasesOfTheSession() throws Exception
	{
		statement.executeSQL("ATTACH '" + dir.resolve("aux.db") + "' AS aux", null);
		// The temp database takes the slot between main and the attached aux, so three are counted
		// and aux is at index 2.
		assertEquals(3, connection.getDatabaseCount());
		assertEquals("main", connection.getDatabaseName(0));
		assertEquals("aux", connection.getDatabaseName(2));
	}

	@Test
	void listsTablesByTypeAndName() throws Exception
	{
		assertEquals(List.of("scratch", "part", "stock"), tables("%", "TABLE", "LOCAL TEMPORARY"));
		assertEquals(List.of("part", "stock"), tables(null, "table"));
		assertEquals(List.of("scratch"), tables(null, "LOCAL TEMPORARY"));
		assertEquals(List.of("sqlite_schema", "sqlite_temp_schema"), tables(null, "SYSTEM TABLE"));
		// The five tables are part, stock, scratch and the two system tables.
		assertEquals(5, tables(null).size());
		assertEquals(List.of("stock"), tables("st%"));
		assertEquals(List.of(), tables(null, "VIEW"));
	}

	@Test
	void typeOfAnIndexTellsOneColumnFromSeveral() throws Exception
	{
		OdxCLJIndexInfo rs = connection.getIndexInfo(null, null, "part", false, false);
		List<String> rows = new ArrayList<String>();
		while (rs.next())
		{
			rows.add(rs.getString(6) + " " + rs.getInt(7) + " " + rs.getInt(8) + " " + rs.getString(9));
		}
		// The two-column index gives one row for each component, numbered 1 and 2 in column 8.
		assertEquals(List.of("part_id 101 1 id", "part_name_weight 102 1 name", "part_name_weight 102 2 weight"), rows);
		// Passing true for unique leaves only the unique index.
		assertEquals(List.of("part_id"), column(connection.getIndexInfo(null, null, "part", true, false), 6));
	}

	@Test
	void listsTheComponentsOfAnIndex() throws Exception
	{
		OdxCLJIndexComponentInfo rs = connection.getIndexComponents(null, null, "part", "part_name_weight");
		assertTrue(rs.next());
		assertEquals("name", rs.getString(5));
		assertEquals(Types.CHAR, rs.getInt(6));
		assertEquals("CHARACTER", rs.getString(7));
		assertEquals(10, rs.getInt(8));
		assertEquals(0, rs.getInt(9));
		assertTrue(rs.next());
		assertEquals("weight", rs.getString(5));
		assertEquals("DOUBLE", rs.getString(7));
		assertEquals(8, rs.getInt(10));
		assertEquals(10, rs.getInt(9));
		assertEquals(2, rs.getInt(12));
		assertFalse(rs.next());
	}

	@Test
	void listsTheColumnsOfATable() throws Exception
	{
		OdxCLJColumnInfo rs = connection.getColumns(null, null, "part", null);
		List<String> rows = new ArrayList<String>();
		while (rs.next())
		{
			rows.add(rs.getString(rs.findColumn("COLUMN_NAME")) + " " + rs.getInt(5) + " " + rs.getString(6) + " " + rs.getInt(7));
		}
		// The type name in column 6 is derived from the data type in column 5 of the same row.
		assertEquals(List.of("id 4 INTEGER 8", "name 1 CHARACTER 10", "weight 8 DOUBLE 8"), rows);
	}
}
