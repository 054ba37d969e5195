package belretix.client;

import java.sql.Timestamp;

/**
 * ODX-J base of the result sets: the rows, the columns and their checks. A subclass gives the
 * values of the current row.
 */
public abstract class OdxCLJResultSet
{
	// {{ Declarations
	private int m_rowCount;
	private int m_row;
	private String[] m_columnNames;
	private int[] m_columnTypes;
	private int[] m_columnLengths;
	// }}

	// {{ Constructor
	protected OdxCLJResultSet()
	{
		trace(null);
		m_row = -1;
		setColumnCount(0);
	}
	// }}

	private void trace(String text)
	{
		OdxCLJTrace.print(this, text);
	}

	// {{ Throw exception for a column number out of range
	private void checkColumn(int column) throws OdxCLJException
	{
		if (column < 1 || column > m_columnNames.length)
		{	throw new OdxCLJException(OdxCLJException.DL_MSG_INVALID_COLUMN_NUMBER);
		}
	}
	// }}

	// {{ Set the row count
	protected void setRowCount(int count)
	{
		m_rowCount = count;
	}
	// }}

	// {{ Set the column count
	protected void setColumnCount(int count)
	{
		m_columnNames = new String[count];
		m_columnTypes = new int[count];
		m_columnLengths = new int[count];
	}
	// }}

	// {{ Set the name, type and length of a column
	protected void setColumnInfo(int column, String name, int type, int length)
	{
		m_columnNames[column - 1] = name;
		m_columnTypes[column - 1] = type;
		m_columnLengths[column - 1] = length;
	}
	// }}

	// {{ Get the current row, counted from 0 as the natives take it
	protected int getRow()
	{
		return m_row;
	}
	// }}

	// {{ Values of the current row, for the subclasses to give
	protected String getValueString(int column)
	{
		return null;
	}

	protected int getValueInt(int column)
	{
		return 0;
	}

	protected boolean getValueBoolean(int column)
	{
		return false;
	}

	protected double getValueDouble(int column) throws OdxCLJException
	{
		return getValueInt(column);
	}

	protected Timestamp getValueTimestamp(int column) throws OdxCLJException
	{
		return null;
	}
	// }}

	// {{ next
	public boolean next() throws OdxCLJException
	{
		trace("next");
		if (m_row + 1 >= m_rowCount)
		{
			m_row = m_rowCount;
			return false;
		}
		m_row++;
		return true;
	}
	// }}

	// {{ getString
	public String getString(int column) throws OdxCLJException
	{
		checkColumn(column);
		return getValueString(column);
	}
	// }}

	// {{ getInt
	public int getInt(int column) throws OdxCLJException
	{
		checkColumn(column);
		return getValueInt(column);
	}
	// }}

	// {{ getBoolean
	public boolean getBoolean(int column) throws OdxCLJException
	{
		checkColumn(column);
		return getValueBoolean(column);
	}
	// }}

	// {{ getDouble
	public double getDouble(int column) throws OdxCLJException
	{
		checkColumn(column);
		return getValueDouble(column);
	}
	// }}

	// {{ getTimestamp
	public Timestamp getTimestamp(int column) throws OdxCLJException
	{
		checkColumn(column);
		return getValueTimestamp(column);
	}
	// }}

	// {{ findColumn
	public int findColumn(String name) throws OdxCLJException
	{
		for (int column = 1; column <= m_columnNames.length; column++)
		{
			if (m_columnNames[column - 1].equalsIgnoreCase(name))
			{	return column;
			}
		}
		throw new OdxCLJException(OdxCLJException.DL_MSG_INVALID_COLUMN_NAME);
	}
	// }}

	// {{ getColumnCount
	public int getColumnCount()
	{
		return m_columnNames.length;
	}
	// }}

	// {{ getColumnName
	public String getColumnName(int column) throws OdxCLJException
	{
		checkColumn(column);
		return m_columnNames[column - 1];
	}
	// }}

	// {{ getColumnType
	public int getColumnType(int column) throws OdxCLJException
	{
		checkColumn(column);
		return m_columnTypes[column - 1];
	}
	// }}

	// {{ getColumnLength
	public int getColumnLength(int column) throws OdxCLJException
	{
		checkColumn(column);
		return m_columnLengths[column - 1];
	}
	// }}

	// {{ close
	public void close() throws OdxCLJException
	{
		trace("close");
	}
	// }}
}
