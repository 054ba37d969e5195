/*
 * Wraps driver errors as an SQLException with a numeric vendor code and a null SQLState. The
 * message comes from one of four sources: a status object, a lookup by code, raw message bytes, or
 * another exception.
 */
package belretix.client;

import java.sql.SQLException;

public class OdxCLJException extends SQLException 
{
	/**
	 * Each name has its own vendor code, running consecutively from 25500 to 25542; the int
	 * constructor turns a code into text through OdxCLJStatus.getErrorMessage.
	 */
	public final static int DL_MSG_NOT_IMPLEMENTED			= 25500;
	public final static int DL_MSG_NO_RESULT_SET			= 25501;
	public final static int DL_MSG_CONNECTION_NOT_OPEN		= 25502;
	public final static int DL_MSG_INVALID_COLUMN_NUMBER	= 25503;
	public final static int DL_MSG_STATEMENT_IS_CLOSED		= 25504;
	public final static int DL_MSG_FETCH_FORWARD_ONLY		= 25505;
	public final static int DL_MSG_INVALID_COLUMN_NAME		= 25506;
	public final static int DL_MSG_NO_STORED_PROCEDURE		= 25507;
	public final static int DL_MSG_NO_ROLLBACK				= 25508;
	public final static int DL_MSG_ALWAYS_AUTO_COMMIT		= 25509;
	public final static int DL_MSG_NO_MODIFIED_ACCESS		= 25510;	
	public final static int DL_MSG_NO_TRANSACTION			= 25511;
	public final static int DL_MSG_REUSE_CLOSED_CONNECTION	= 25512;
	public final static int DL_MSG_NO_PREPARED_SQL			= 25513;
	public final static int DL_MSG_END_OF_DATA				= 25514;
	public final static int DL_MSG_RESULT_SET_IN_BATCH		= 25515;
	public final static int DL_MSG_INCORRECT_FETCH_SIZE		= 25516;
	public final static int DL_MSG_UNKNOWN_URL				= 25517;
	public final static int DL_MSG_VALUE_NEEDED				= 25518;
	public final static int DL_MSG_INCORRECT_PARAM_INDEX	= 25519;
	public final static int DL_MSG_BINARY_TOO_LONG			= 25520;
	public final static int DL_MSG_INCORRECT_START_POS		= 25521;
	public final static int DL_MSG_NO_SQL_IN_BATCH			= 25522;
	public final static int DL_MSG_UNKNOWN_OBJECT_TYPE		= 25523;
	public final static int DL_MSG_OBJECT_NOT_SUPPORTED		= 25524;
	public final static int DL_MSG_NO_DATABASE_IN_DS		= 25525;
	public final static int DL_MSG_INCORRECT_USERNAME		= 25526;
	public final static int DL_MSG_INCORRECT_PASSWORD		= 25527;
	public final static int DL_MSG_USERNAME_REQUIRED		= 25528;
	public final static int DL_MSG_PASSWORD_REQUIRED		= 25529;
	public final static int DL_MSG_DS_ALREADY_OPEN			= 25530;	
	public final static int DL_MSG_DATASOURCE_CLOSED		= 25531;
	public final static int DL_MSG_CONNECTION_MGR_CLOSED	= 25532;
	public final static int DL_MSG_NO_FETCH					= 25533;
	public final static int DL_MSG_NO_SCROLLABLE_RESULTSET	= 25534;
	public final static int DL_MSG_NO_CONNECTION_AVAILABLE	= 25535;
	public final static int DL_MSG_NO_UPDATEABLE_RESULTSET	= 25536;
	public final static int DL_MSG_INTERNAL_ERROR			= 25537;
	public final static int DL_MSG_NO_INSERT_ROW			= 25538;
	public final static int DL_MSG_NO_UPDATE_ROW			= 25539;
	public final static int DL_MSG_CANT_DELETE_INSERT		= 25540;
	public final static int DL_MSG_CANT_FIND_ROW_TO_DELETE	= 25541;
	public final static int DL_MSG_CANT_FIND_ROW_TO_UPDATE	= 25542;
	
	public OdxCLJException(OdxCLJStatus status)
	{
		// Message and vendor code are both read from the status at construction, so the exception
		// keeps the values the status held at that moment.
		super(status.getErrorMessage(), null, status.getErrorCode());
		// Every constructor traces the new instance here, so an exception is logged when it is
		// created even if it is later caught or never thrown.
		OdxCLJTrace.print(this);
	}
	
	public OdxCLJException(int code)
	{
		super(OdxCLJStatus.getErrorMessage(code), null, code);
		OdxCLJTrace.print(this);
	}
	
	public OdxCLJException(byte[] message, int code)
	{
		// new String(byte[]) decodes with the platform default charset, so non-ASCII message bytes
		// can come out differently on JVMs with different defaults.
		super(new String(message), null, code);
		OdxCLJTrace.print(this);
	}
	
	public OdxCLJException(Exception e)
	{
		// Only the wrapped exception's message is kept: the vendor code is 0 and no cause is
		// attached. A null e fails here with a NullPointerException, and a message-less e gives a
		// null message.
		super(e.getMessage(), null, 0);
		OdxCLJTrace.print(this);
	}
}
