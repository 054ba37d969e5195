package belretix.client;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * ODX-J result set of a query: each row is fetched from the statement's cursor into a row buffer
 * and its values are read from there.
 */
public final class OdxCLJDataResultSet extends OdxCLJResultSet
{
	// {{ Declarations
	private OdxCLJStatus m_status;
	private byte[] m_data;
	private byte[] m_rowBuffer;
	private int[] m_offsets;
	private int m_endian;
	private int m_maxRows;
	private int m_maxFieldSize;
	private int m_fetchSize;
	private int m_fetchDirection;
	private int m_type;
	private int m_concurrency;
	// }}

	// {{ Constructor
	protected OdxCLJDataResultSet(OdxCLJStatement statement, OdxCLJStatus status, byte[] data, int endian)
	{
		m_status = status;
		m_data = data;
		m_endian = endian;
	}
	// }}

	private void trace(String text)
	{
		OdxCLJTrace.print(this, text);
	}

	// {{ Initialize the columns from the result set information
	protected void initialize()
	{
		trace("initialize");
		int count = m_status.getStatusColumnCount();
		setRowCount(m_status.getStatusCount());
		setColumnCount(count);
		// Column i takes the bytes from m_offsets[i - 1] to m_offsets[i] of the row buffer.
		m_offsets = new int[count + 1];
		for (int column = 1; column <= count; column++)
		{
			String name = OdxCLJNative.getResultSetInfoString(m_data, OdxCLJNative.RSI_LABEL, column);
			int type = OdxCLJNative.getResultSetInfoInt(m_data, OdxCLJNative.RSI_TYPE, column);
			int length = OdxCLJNative.getResultSetInfoInt(m_data, OdxCLJNative.RSI_LENGTH, column);
			trace("Column " + column + ": " + OdxCLJNative.getResultSetInfoString(m_data, OdxCLJNative.RSI_TABLE, column)
				+ "." + OdxCLJNative.getResultSetInfoString(m_data, OdxCLJNative.RSI_COLUMN, column)
				+ " " + name + " " + OdxCLJNative.getTypeName(type) + " " + length);
			setColumnInfo(column, name, type, length);
			m_offsets[column] = m_offsets[column - 1] + length;
		}
		m_rowBuffer = new byte[m_status.getStatusBufferLength()];
	}
	// }}

	// {{ next
	public boolean next() throws OdxCLJException
	{
		// Max rows, when set, ends the result set before its qualifying count.
		if (m_maxRows != 0 && getRow() + 1 >= m_maxRows)
		{
			return false;
		}
		if (!super.next())
		{
			return false;
		}
		m_status.fetch(m_data, 1, m_rowBuffer);
		return true;
	}
	// }}

	// {{ Get the values of the current row
	protected String getValueString(int column)
	{
		String value = OdxCLJNative.getColumnValueString(m_data, m_rowBuffer, column,
			m_offsets[column] - m_offsets[column - 1], m_offsets[column - 1]);
		if (value != null && m_maxFieldSize != 0 && value.length() > m_maxFieldSize)
		{
			value = value.substring(0, m_maxFieldSize);
		}
		return value;
	}

	protected int getValueInt(int column)
	{
		return OdxCLJNative.getColumnValueInt(m_data, m_rowBuffer, column, m_endian, 0, m_offsets[column - 1]);
	}

	protected boolean getValueBoolean(int column)
	{
		return OdxCLJNative.getColumnValueBoolean(m_data, m_rowBuffer, column,
			m_offsets[column] - m_offsets[column - 1], m_offsets[column - 1]);
	}

	protected double getValueDouble(int column)
	{
		return OdxCLJNative.getColumnValueDouble(m_data, m_rowBuffer, column, m_endian, 0, m_offsets[column - 1]);
	}

	protected Timestamp getValueTimestamp(int column) throws OdxCLJException
	{
		int[] t = OdxCLJNative.getColumnValueTimestamp(m_data, m_rowBuffer, column, m_endian, 0, getColumnType(column));
		return t == null ? null : Timestamp.valueOf(LocalDateTime.of(t[0], t[1], t[2], t[3], t[4], t[5], t[6]));
	}
	// }}

	// {{ Settings copied from the statement
	protected void setMaxRows(int rows)
	{
		m_maxRows = rows;
	}

	protected void setMaxFieldSize(int size)
	{
		m_maxFieldSize = size;
	}

	protected void setFetchSize(int size)
	{
		m_fetchSize = size;
	}

	protected void setFetchDirection(int direction)
	{
		m_fetchDirection = direction;
	}

	protected void setType(int type)
	{
		m_type = type;
	}

	protected void setConcurrency(int concurrency)
	{
		m_concurrency = concurrency;
	}
	// }}

	// {{ getFetchSize
	public int getFetchSize()
	{
		return m_fetchSize;
	}
	// }}

	// {{ getFetchDirection
	public int getFetchDirection()
	{
		return m_fetchDirection;
	}
	// }}

	// {{ getType
	public int getType()
	{
		return m_type;
	}
	// }}

	// {{ getConcurrency
	public int getConcurrency()
	{
		return m_concurrency;
	}
	// }}

	// {{ Close the result set and its cursor
	public void close() throws OdxCLJException
	{
		super.close();
		// The cursor is closed once: a later query of the statement has a cursor of its own.
		if (m_data != null)
		{
			m_status.closeCursor();
			m_data = null;
		}
	}
	// }}
}
