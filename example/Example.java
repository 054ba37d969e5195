/*
 * Opens the database file named by the first argument and creates a part table if it is absent. It
 * then inserts two rows and prints the update count. Finally it queries the rows ordered by their
 * timestamp column, prints each row and the qualifying count, and closes the connection.
 */
import belretix.client.OdxCLJConnection;
import belretix.client.OdxCLJResultSet;
import belretix.client.OdxCLJStatement;
import java.util.Properties;

/**
 * Opens the database file named on the command line, adds two rows to a table and reads them back.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// A missing first argument throws ArrayIndexOutOfBoundsException before any connection is
		// made.
		OdxCLJConnection connection = new OdxCLJConnection(args[0], new Properties());
		OdxCLJStatement statement = connection.createStatement();
		statement.executeSQL("CREATE TABLE IF NOT EXISTS part (name CHAR(20), weight DOUBLE, added TIMESTAMP)", null);
		statement.executeSQL("INSERT INTO part VALUES ('bolt', 2.5, '2026-12-01 08:30:00'), ('nut', 0.75, '2026-12-02 17:45:00')", null);
		System.out.println("Inserted: " + statement.getUpdateCount());
		// Column numbers passed to the getters below count from 1, in the order of this select
		// list.
		OdxCLJResultSet rows = statement.executeSQL("SELECT name, weight, added FROM part ORDER BY added", null);
		while (rows.next())
		{
			System.out.println(rows.getString(1) + " " + rows.getDouble(2) + " " + rows.getTimestamp(3));
		}
		System.out.println("Qualifying: " + statement.getQualifyingCount());
		connection.close();
	}
}
