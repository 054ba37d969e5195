package belretix.client;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.Time;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 
 * Trace output support.  This class allows tracing of driver activity
 * to an output file or other stream.
 * 
 */
public final class OdxCLJTrace
{
	private static boolean				m_trace;
	private static PrintWriter			m_writer;
	private static PrintWriter			m_fileWriter;

	/**
	 * A file named by OdxCLJTraceFile is opened for append and takes precedence over the
	 * OdxCLJTrace flag. The flag uses DriverManager's writer, or standard output if DriverManager
	 * has none. IO and security failures leave tracing off.
	 */
	static
	{
		try
		{
			String		traceFile = System.getProperty( "OdxCLJTraceFile" );
			if( traceFile != null )
				setLogWriter( m_fileWriter = new PrintWriter( new FileWriter( traceFile, true ) ) );
			else if( Boolean.getBoolean( "OdxCLJTrace" ) )
			{
				PrintWriter		pw = DriverManager.getLogWriter();
				if( pw != null )
					setLogWriter( pw );
				else
					setLogWriter( new PrintWriter( System.out ) );
			}
		}
		catch( IOException ignore ) { }
		catch( SecurityException ignore ) { }
	}
	/**
	 * Initialize tracing.
	 *
	 */
	public static void initialize()
	{
		// A null writer from DriverManager turns tracing off.
		setLogWriter( DriverManager.getLogWriter() );
	}

	/**
	 * Query trace state.
	 * 
	 * @return (boolean) true if tracing is active
	 */
	public static boolean isTrace()
	{
		return( m_trace );
	}
	/**
	 * Set trace state.
	 * 
	 * @param trace boolean state for tracing
	 */
	public static void setTrace( boolean trace )
	{
		m_trace = trace;
	}

	/**
	 * Set the trace output stream.
	 * 
	 * @param writer (PrintWriter) trace output stream
	 */
	public static void setLogWriter( PrintWriter writer )
	{
		// A file writer that this class opened is closed when another writer replaces it.
		if( m_fileWriter != null && m_fileWriter != writer )
		{
			m_fileWriter.close();
			m_fileWriter = null;
		}
		m_writer = writer;
		// Tracing is on exactly when a writer is set, so setTrace(true) alone produces no output.
		m_trace = (m_writer != null);
	}

	private static String formatMillisecond( long msec )
	{
		// Pads to three digits: 7 gives ".007", 45 gives ".045", 123 gives ".123".
		if( msec < 10 )
			return( ".00" + String.valueOf( msec ) );
		if( msec < 100 )
			return( ".0" + String.valueOf( msec ) );
		return( "." + String.valueOf( msec ) );
	}

	private static String getTime()
	{
		Calendar		cal = new GregorianCalendar();
		// Time.toString gives hh:mm:ss, so a stamp reads like "14:03:09.045".
		return( new Time( cal.getTime().getTime() ).toString() + formatMillisecond( cal.get( Calendar.MILLISECOND ) ) );
	}

	/**
	 * Set the trace output stream by creating a file and
	 * associating a PrintWriter with it.
	 * 
	 * @param filename (String) name of output file
	 * @param append (boolean) true to append to an existing file
	 */
	public static void setLogWriter( String filename, boolean append )
	{
		// Open failures are swallowed, leaving the previous writer and trace state unchanged.
		try
		{
			PrintWriter		writer = new PrintWriter( new FileWriter( filename, append ) );
			setLogWriter( writer );
			m_fileWriter = writer;
		}
		catch( IOException ignore ) { }
	}

	/**
	 * Print text message to trace output stream.
	 * 
	 * @param msg (String) message to print
	 */
	public static void print( String msg )
	{
		// While tracing is off, every call re-reads DriverManager's writer. If DriverManager has
		// one, setTrace(false) is overridden and the current writer is replaced.
		if( ! isTrace() || m_writer == null )		// If tracing disabled or writer not initialized...
			initialize();								// Initialize trace facility from DriverManager

		if( isTrace() && m_writer != null )
		{
			m_writer.println( "[" + getTime() + "] " + msg );
			m_writer.flush();
		}
	}
	/**
	 * Print text message to trace output stream, optionally
	 * without the timestamp prefix.
	 * 
	 * @param msg (String) message to print
	 * @param raw (boolean) true to omit the timestamp prefix
	 */
	public static void print( String msg, boolean raw )
	{
		if( ! isTrace() || m_writer == null )		// If tracing disabled or writer not initialized...
			initialize();								// Initialize trace facility from DriverManager

		if( isTrace() && m_writer != null )
		{
			if( raw )
				m_writer.println( msg );
			else
				m_writer.println( "[" + getTime() + "] " + msg );
			m_writer.flush();
		}
	}
	/**
	 * Print an exception to the trace output stream.
	 * 
	 * @param ex (Exception) exception to print
	 */
	public static void print( Exception ex )
	{
		if( ! isTrace() || m_writer == null )		// If tracing disabled or writer not initialized...
			initialize();								// Initialize trace facility from DriverManager

		if( isTrace() && m_writer != null )
			ex.printStackTrace( m_writer );
	}

	/**
	 * Print object and method names to trace output stream.
	 * 
	 * @param obj (Object) object to print
	 * @param method (String) optional method to print
	 */
	public static void print( Object obj, String method )
	{
		if( ! isTrace() || m_writer == null )
			initialize();									// Initialize trace facility from DriverManager

		if( isTrace() && m_writer != null )
		{
			// Keeping only the text after the last dot turns "pkg.Class@hash" into "Class@hash".
			// Any toString containing dots is also cut at its last dot.
			String		trace = obj.toString();			// Produce a string describing the object.
			int			dot = trace.lastIndexOf( '.' );
			if( dot != -1 )		// Strip off package name
				trace = trace.substring( dot + 1 );		// Strip off package name & '.'
			StringBuffer		sb = new StringBuffer();
			sb.append( "[" );
			sb.append( getTime() );
			sb.append( "] " );
			sb.append( trace );
			if( method != null )
			{
				sb.append( ": " );
				sb.append( method );
			}
			m_writer.println( sb.toString() );
			m_writer.flush();
		}
	}
}
