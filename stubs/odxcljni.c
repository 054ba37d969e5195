/*
 * Stand-in for the server's native client library (odxcljni, and odxcloajni built from the same
 * source) and for its database server: the OdxCLJNative calls that the Java client makes,
 * implemented over SQLite. Each connect is one session (one SQLite connection). A query's rows are
 * read into memory when it runs, so that its cursor stays open beside other statements of the
 * session, and fetch hands them out one row at a time. Users, passwords and options are not
 * checked; the parent and pre-intersect counts stay 0.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_belretix_client_OdxCLJNative_##name
#define HANDLES 1024
#define DL_MSG_FIRST 25500
#define DL_MSG_CONNECTION_NOT_OPEN 25502
#define DL_MSG_END_OF_DATA 25514

/* The slots of the status array that OdxCLJStatus reads. */
enum { ST_ERROR = 0, ST_COUNT = 3, ST_BUFFER = 4, ST_SESSION = 5, ST_CURSOR = 6, ST_UPDATE = 7,
	ST_CPU = 8, ST_ELAPSED = 9, ST_COLUMNS = 12, ST_ID = 13, ST_SIZE = 17 };
enum { RSI_TYPE = 1, RSI_TABLE = 4, RSI_COLUMN = 5, RSI_LABEL = 6, RSI_LENGTH = 9 };
/* java.sql.Types codes */
enum { BIT = -7, TINYINT = -6, BIGINT = -5, CHAR = 1, DECIMAL = 3, INTEGER = 4, SMALLINT = 5,
	FLOAT = 6, REAL = 7, DOUBLE = 8, VARCHAR = 12, DATE = 91, TIME = 92, TIMESTAMP = 93,
	BLOB = 2004, CLOB = 2005 };

typedef struct { sqlite3 *db; char *error; double deadline; int statements; } Session;
typedef struct { sqlite3_value **values; int rows, columns, next; } Cursor;
typedef struct { char *data; int length; } Block;

static void *handles[HANDLES];	/* sessions and cursors, by the number kept in the status array */
static pthread_mutex_t handle_lock = PTHREAD_MUTEX_INITIALIZER;

static const char *messages[] = { "not implemented", "no result set", "connection not open",
	"invalid column number", "statement is closed", "fetch forward only", "invalid column name",
	"no stored procedure", "no rollback", "always auto commit", "no modified access",
	"no transaction", "reuse of a closed connection", "no prepared SQL", "end of data",
	"result set in batch", "incorrect fetch size", "unknown URL", "value needed",
	"incorrect parameter index", "binary too long", "incorrect start position",
	"no SQL in batch", "unknown object type", "object not supported",
	"no database in data source", "incorrect user name", "incorrect password",
	"user name required", "password required", "data source already open",
	"data source closed", "connection manager closed", "no fetch", "no scrollable result set",
	"no connection available", "no updateable result set", "internal error", "no insert row",
	"no update row", "can't delete the insert row", "can't find the row to delete",
	"can't find the row to update" };

static const struct { const char *name; int type; } declared[] = { { "BOOL", BIT }, { "BIT", BIT },
	{ "TIMESTAMP", TIMESTAMP }, { "DATETIME", TIMESTAMP }, { "DATE", DATE }, { "TIME", TIME },
	{ "BIGINT", BIGINT }, { "SMALLINT", SMALLINT }, { "TINYINT", TINYINT }, { "INT", INTEGER },
	{ "VARCHAR", VARCHAR }, { "CHAR", CHAR }, { "TEXT", VARCHAR }, { "CLOB", CLOB },
	{ "BLOB", BLOB }, { "REAL", REAL }, { "FLOA", FLOAT }, { "DOUB", DOUBLE }, { "DEC", DECIMAL },
	{ "NUM", DECIMAL } };

static double now(clockid_t clock)
{
	struct timespec t;
	clock_gettime(clock, &t);
	return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static int little_endian(void)
{
	int one = 1;
	return *(char *)&one;
}

static int put_handle(void *p)
{
	int h = 0;
	pthread_mutex_lock(&handle_lock);
	for (int i = 1; i < HANDLES && !h; i++)
		if (!handles[i])
			handles[h = i] = p;
	pthread_mutex_unlock(&handle_lock);
	return h;
}

static jint get_slot(JNIEnv *env, jintArray st, int i)
{
	jint v;
	(*env)->GetIntArrayRegion(env, st, i, 1, &v);
	return v;
}

static void set_slot(JNIEnv *env, jintArray st, int i, jint v)
{
	(*env)->SetIntArrayRegion(env, st, i, 1, &v);
}

static Session *session(JNIEnv *env, jintArray st)
{
	return handles[get_slot(env, st, ST_SESSION) % HANDLES];
}

static const char *static_message(int code)
{
	int i = code - DL_MSG_FIRST;
	return i >= 0 && i < (int)(sizeof messages / sizeof *messages) ? messages[i] : sqlite3_errstr(code);
}

static jbyteArray bytes(JNIEnv *env, const void *p, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, p);
	return a;
}

/* Puts the code in the status, keeps the message as the session's last error and returns it. */
static jbyteArray fail(JNIEnv *env, jintArray st, Session *s, int code, const char *message)
{
	if (s)
	{
		sqlite3_free(s->error);
		s->error = sqlite3_mprintf("%s", message);
	}
	set_slot(env, st, ST_ERROR, code);
	return bytes(env, message, strlen(message));
}

static jbyteArray fail_db(JNIEnv *env, jintArray st, Session *s)
{
	return fail(env, st, s, sqlite3_errcode(s->db), sqlite3_errmsg(s->db));
}

static void add(Block *b, const char *text)
{
	int n = strlen(text ? text : "") + 1;
	b->data = realloc(b->data, b->length + n);
	memcpy(b->data + b->length, text ? text : "", n);
	b->length += n;
}

static void add_int(Block *b, long long v)
{
	char text[24];
	snprintf(text, sizeof text, "%lld", v);
	add(b, text);
}

/* A block is a run of NUL-terminated fields; this copies it, with a NUL after its end. */
static char *load(JNIEnv *env, jbyteArray a)
{
	if (!a)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, a);
	char *p = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)p);
	p[n] = 0;
	return p;
}

static const char *field(const char *p, int k)
{
	while (k-- > 0)
		p += strlen(p) + 1;
	return p;
}

static jstring string(JNIEnv *env, const char *text)
{
	return text ? (*env)->NewStringUTF(env, text) : NULL;
}

static int type_of(const char *decl, int value_type)
{
	if (!decl)
		return value_type == SQLITE_INTEGER ? BIGINT : value_type == SQLITE_FLOAT ? DOUBLE : VARCHAR;
	for (size_t i = 0; i < sizeof declared / sizeof *declared; i++)
		if (strcasestr(decl, declared[i].name))
			return declared[i].type;
	return VARCHAR;
}

/* How a value of the type is kept in the row buffer: 'I' 64-bit integer, 'D' double, 'S' text. */
static int kind_of(int type)
{
	switch (type)
	{
		case BIT: case TINYINT: case SMALLINT: case INTEGER: case BIGINT: case 16:
			return 'I';
		case FLOAT: case REAL: case DOUBLE: case DECIMAL:
			return 'D';
		default:
			return 'S';
	}
}

static int size_of(const char *decl)
{
	const char *p = decl ? strchr(decl, '(') : NULL;
	return p ? atoi(p + 1) : kind_of(type_of(decl, SQLITE_NULL)) == 'S' ? 0 : 8;
}

static void sql_type(sqlite3_context *c, int n, sqlite3_value **v)
{
	sqlite3_result_int(c, type_of((const char *)sqlite3_value_text(v[0]), SQLITE_NULL));
}

static void sql_size(sqlite3_context *c, int n, sqlite3_value **v)
{
	sqlite3_result_int(c, size_of((const char *)sqlite3_value_text(v[0])));
}

static int progress(void *p)
{
	Session *s = p;
	return s->deadline && now(CLOCK_MONOTONIC) > s->deadline;
}

static void free_cursor(Cursor *c)
{
	for (int i = 0; i < c->rows * c->columns; i++)
		sqlite3_value_free(c->values[i]);
	free(c->values);
	free(c);
}

static void close_cursor(JNIEnv *env, jintArray st, int slot)
{
	int h = get_slot(env, st, slot) % HANDLES;
	if (handles[h])
		free_cursor(handles[h]);
	handles[h] = NULL;
	set_slot(env, st, slot, 0);
}

FN(void, initialize)(JNIEnv *env, jclass cls)
{
}

FN(jintArray, createStatus)(JNIEnv *env, jclass cls)
{
	return (*env)->NewIntArray(env, ST_SIZE);
}

FN(jstring, getStaticErrorMessage)(JNIEnv *env, jclass cls, jint code)
{
	return string(env, static_message(code));
}

FN(jstring, getErrorMessage)(JNIEnv *env, jclass cls, jintArray st)
{
	Session *s = session(env, st);
	return string(env, s && s->error ? s->error : static_message(get_slot(env, st, ST_ERROR)));
}

FN(jbyteArray, connect)(JNIEnv *env, jclass cls, jstring database, jstring user, jintArray st,
	jstring password, jstring options)
{
	const char *name = (*env)->GetStringUTFChars(env, database, NULL);
	Session *s = calloc(1, sizeof *s);
	int rc = sqlite3_open_v2(name, &s->db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_URI, NULL);
	(*env)->ReleaseStringUTFChars(env, database, name);
	if (rc != SQLITE_OK)
	{
		jbyteArray message = fail(env, st, NULL, rc, sqlite3_errmsg(s->db));
		sqlite3_close(s->db);
		free(s);
		return message;
	}
	sqlite3_progress_handler(s->db, 1000, progress, s);
	sqlite3_create_function(s->db, "odx_type", 1, SQLITE_UTF8, NULL, sql_type, NULL, NULL);
	sqlite3_create_function(s->db, "odx_size", 1, SQLITE_UTF8, NULL, sql_size, NULL, NULL);
	set_slot(env, st, ST_SESSION, put_handle(s));
	set_slot(env, st, ST_ERROR, 0);
	Block b = { 0 };
	add_int(&b, little_endian());
	add_int(&b, sqlite3_db_readonly(s->db, "main") == 1);
	add(&b, sqlite3_libversion());
	add(&b, sqlite3_db_filename(s->db, "main"));
	add(&b, "sqlite_schema");
	add(&b, sqlite3_sourceid());
	add(&b, sqlite3_libversion());
	jbyteArray a = bytes(env, b.data, b.length);
	free(b.data);
	return a;
}

static jint connection_int(JNIEnv *env, jbyteArray connection, int k)
{
	char *p = load(env, connection);
	jint v = atoi(field(p, k));
	free(p);
	return v;
}

static jstring connection_string(JNIEnv *env, jbyteArray connection, int k)
{
	char *p = load(env, connection);
	jstring v = string(env, field(p, k));
	free(p);
	return v;
}

FN(jint, getEndianFlag)(JNIEnv *env, jclass cls, jbyteArray c) { return connection_int(env, c, 0); }
FN(jboolean, getReadOnlyFlag)(JNIEnv *env, jclass cls, jbyteArray c) { return connection_int(env, c, 1); }
FN(jstring, getOaVersion)(JNIEnv *env, jclass cls, jbyteArray c) { return connection_string(env, c, 2); }
FN(jstring, getEnvironmentName)(JNIEnv *env, jclass cls, jbyteArray c) { return connection_string(env, c, 3); }
FN(jstring, getSyscatName)(JNIEnv *env, jclass cls, jbyteArray c) { return connection_string(env, c, 4); }
FN(jstring, getAddinVersion)(JNIEnv *env, jclass cls, jbyteArray c) { return connection_string(env, c, 5); }
FN(jstring, getOdbcSrvVersion)(JNIEnv *env, jclass cls, jbyteArray c) { return connection_string(env, c, 6); }

/*
 * Runs the SQL. A query's rows are kept as the cursor in slot 6, and the returned block holds the
 * column count, then for each column its type, length in the row buffer, name, label and table.
 */
FN(jbyteArray, executeSQL)(JNIEnv *env, jclass cls, jintArray st, jstring options, jint time_out,
	jstring sql)
{
	Session *s = session(env, st);
	if (!s)
		return fail(env, st, NULL, DL_MSG_CONNECTION_NOT_OPEN, static_message(DL_MSG_CONNECTION_NOT_OPEN));
	close_cursor(env, st, ST_CURSOR);
	double elapsed = now(CLOCK_MONOTONIC), cpu = now(CLOCK_THREAD_CPUTIME_ID);
	int changes = sqlite3_total_changes(s->db), rc;
	const char *text = (*env)->GetStringUTFChars(env, sql, NULL);
	sqlite3_stmt *stmt;
	rc = sqlite3_prepare_v2(s->db, text, -1, &stmt, NULL);
	(*env)->ReleaseStringUTFChars(env, sql, text);
	if (rc != SQLITE_OK)
		return fail_db(env, st, s);
	Cursor *c = calloc(1, sizeof *c);
	c->columns = sqlite3_column_count(stmt);
	s->deadline = time_out > 0 ? elapsed + time_out * 1000.0 : 0;
	while ((rc = sqlite3_step(stmt)) == SQLITE_ROW)
	{
		if (!(c->rows & (c->rows - 1)))	/* room for twice as many rows at each power of two */
			c->values = realloc(c->values, (c->rows ? 2 * c->rows : 1) * c->columns * sizeof *c->values);
		for (int i = 0; i < c->columns; i++)
			c->values[c->rows * c->columns + i] = sqlite3_value_dup(sqlite3_column_value(stmt, i));
		c->rows++;
	}
	s->deadline = 0;
	jbyteArray result = NULL;
	int length = 0;
	if (rc != SQLITE_DONE)
		result = fail_db(env, st, s);
	else if (c->columns)
	{
		Block b = { 0 };
		add_int(&b, c->columns);
		for (int i = 0; i < c->columns; i++)
		{
			int type = type_of(sqlite3_column_decltype(stmt, i),
				c->rows ? sqlite3_value_type(c->values[i]) : SQLITE_NULL), size = 8;
			if (kind_of(type) == 'S')
				for (int r = size = 0; r < c->rows; r++)
				{
					sqlite3_value *v = c->values[r * c->columns + i];
					sqlite3_value_text(v);
					size = sqlite3_value_bytes(v) > size ? sqlite3_value_bytes(v) : size;
				}
			size += kind_of(type) == 'S' ? 2 : 1;	/* a null flag before, and a NUL after text */
			length += size;
			add_int(&b, type);
			add_int(&b, size);
			add(&b, sqlite3_column_origin_name(stmt, i));
			add(&b, sqlite3_column_name(stmt, i));
			add(&b, sqlite3_column_table_name(stmt, i));
		}
		result = bytes(env, b.data, b.length);
		free(b.data);
	}
	sqlite3_finalize(stmt);
	int columns = c->columns, rows = c->rows;
	if (rc != SQLITE_DONE || !columns)
		free_cursor(c);
	if (rc != SQLITE_DONE)
		return result;
	set_slot(env, st, ST_CURSOR, columns ? put_handle(c) : 0);
	set_slot(env, st, ST_COUNT, columns ? rows : sqlite3_total_changes(s->db) - changes);
	set_slot(env, st, ST_BUFFER, length);
	set_slot(env, st, ST_CPU, now(CLOCK_THREAD_CPUTIME_ID) - cpu);
	set_slot(env, st, ST_ELAPSED, now(CLOCK_MONOTONIC) - elapsed);
	set_slot(env, st, ST_COLUMNS, columns);
	set_slot(env, st, ST_ID, ++s->statements);
	set_slot(env, st, ST_ERROR, 0);
	return result;
}

/*
 * Runs a metadata query with the names as text parameters ?1 to ?n and the number as ?n+1 when
 * the query asks for it. The block holds the row and column counts, then each value as a flag
 * (0 for null, else 1) and its text.
 */
static jbyteArray info(JNIEnv *env, jintArray st, const char *sql, jstring *names, int n, int number)
{
	Session *s = session(env, st);
	sqlite3_stmt *stmt;
	if (!s)
		return fail(env, st, NULL, DL_MSG_CONNECTION_NOT_OPEN, static_message(DL_MSG_CONNECTION_NOT_OPEN));
	if (sqlite3_prepare_v2(s->db, sql, -1, &stmt, NULL) != SQLITE_OK)
		return fail_db(env, st, s);
	for (int i = 0; i < n; i++)
	{
		const char *name = names[i] ? (*env)->GetStringUTFChars(env, names[i], NULL) : NULL;
		sqlite3_bind_text(stmt, i + 1, name, -1, SQLITE_TRANSIENT);
		if (name)
			(*env)->ReleaseStringUTFChars(env, names[i], name);
	}
	if (sqlite3_bind_parameter_count(stmt) > n)
		sqlite3_bind_int(stmt, n + 1, number);
	Block body = { 0 }, head = { 0 };
	int rows = 0, columns = sqlite3_column_count(stmt), rc;
	for (; (rc = sqlite3_step(stmt)) == SQLITE_ROW; rows++)
		for (int i = 0; i < columns; i++)
		{
			const char *text = (const char *)sqlite3_column_text(stmt, i);
			char *cell = sqlite3_mprintf("%c%s", text ? '1' : '0', text ? text : "");
			add(&body, cell);
			sqlite3_free(cell);
		}
	jbyteArray result = NULL;
	if (rc != SQLITE_DONE)
		result = fail_db(env, st, s);
	else
	{
		add_int(&head, rows);
		add_int(&head, columns);
		result = (*env)->NewByteArray(env, head.length + body.length);
		(*env)->SetByteArrayRegion(env, result, 0, head.length, (jbyte *)head.data);
		(*env)->SetByteArrayRegion(env, result, head.length, body.length, (jbyte *)body.data);
		set_slot(env, st, ST_ERROR, 0);
	}
	sqlite3_finalize(stmt);
	free(head.data);
	free(body.data);
	return result;
}

/* The value of a metadata block at row (from 0) and field (from 1), NULL for a null or none. */
static const char *cell(const char *p, int row, int f)
{
	int rows = p ? atoi(p) : 0, columns = p ? atoi(field(p, 1)) : 0;
	if (row < 0 || row >= rows || f < 1 || f > columns)
		return NULL;
	const char *v = field(p, 2 + row * columns + f - 1);
	return *v == '1' ? v + 1 : NULL;
}

static jstring info_string(JNIEnv *env, jbyteArray block, jint row, jint f)
{
	char *p = load(env, block);
	jstring v = string(env, cell(p, row, f));
	free(p);
	return v;
}

static jint info_int(JNIEnv *env, jbyteArray block, jint row, jint f)
{
	char *p = load(env, block);
	const char *v = cell(p, row, f);
	jint n = v ? atoi(v) : 0;
	free(p);
	return n;
}

#define INFO_VALUES(name) \
	FN(jstring, name##ValueString)(JNIEnv *env, jclass cls, jbyteArray b, jint row, jint f) \
	{ return info_string(env, b, row, f); } \
	FN(jint, name##ValueInt)(JNIEnv *env, jclass cls, jbyteArray b, jint row, jint f) \
	{ return info_int(env, b, row, f); }
INFO_VALUES(getColumnInfo)
INFO_VALUES(getIndexInfo)
INFO_VALUES(getComponentInfo)

FN(jstring, getTableInfoValue)(JNIEnv *env, jclass cls, jbyteArray b, jint row, jint f)
{
	return info_string(env, b, row, f);
}

FN(jstring, getDatabaseName)(JNIEnv *env, jclass cls, jbyteArray b, jint row)
{
	return info_string(env, b, row, 1);
}

FN(jint, getInfoCount)(JNIEnv *env, jclass cls, jbyteArray b)
{
	char *p = load(env, b);
	jint n = p ? atoi(p) : 0;
	free(p);
	return n;
}

FN(jbyteArray, getDatabaseInfo)(JNIEnv *env, jclass cls, jintArray st)
{
	return info(env, st, "SELECT name FROM pragma_database_list ORDER BY seq", NULL, 0, 0);
}

/* ?1 catalog (a database name), ?2 schema (SQLite has none), ?3 table pattern, ?4 type mask. */
FN(jbyteArray, getTableInfo)(JNIEnv *env, jclass cls, jintArray st, jstring catalog, jstring schema,
	jstring table, jint types)
{
	jstring names[] = { catalog, schema, table };
	return info(env, st, "SELECT schema, NULL, name, CASE WHEN name LIKE 'sqlite\\_%' ESCAPE '\\' "
		"THEN 'SYSTEM TABLE' WHEN schema = 'temp' THEN 'LOCAL TEMPORARY' ELSE 'TABLE' END AS kind, NULL "
		"FROM pragma_table_list WHERE type <> 'view' AND (?1 IS NULL OR schema = ?1) "
		"AND (?3 IS NULL OR name LIKE ?3) "
		"AND (CASE kind WHEN 'TABLE' THEN 1 WHEN 'LOCAL TEMPORARY' THEN 2 ELSE 4 END) & ?4 "
		"ORDER BY kind, schema, name", names, 3, types);
}

FN(jbyteArray, getIndexInfo)(JNIEnv *env, jclass cls, jintArray st, jstring catalog, jstring schema,
	jstring table, jboolean unique, jboolean approximate)
{
	jstring names[] = { catalog, schema, table };
	return info(env, st, "SELECT l.schema, NULL, l.name, NOT i.\"unique\", NULL, i.name, "
		"count(*) OVER (PARTITION BY l.schema, i.name) > 1, c.seqno + 1, c.name, NOT c.desc "
		"FROM pragma_table_list l JOIN pragma_index_list(l.name, l.schema) i "
		"JOIN pragma_index_xinfo(i.name, i.schema) c WHERE c.key AND (?1 IS NULL OR l.schema = ?1) "
		"AND (?3 IS NULL OR l.name LIKE ?3) AND (i.\"unique\" OR NOT ?4) "
		"ORDER BY NOT i.\"unique\", i.name, c.seqno", names, 3, unique);
}

/* START_BYTE adds up the sizes of the index's components before each one. */
FN(jbyteArray, getComponentInfo)(JNIEnv *env, jclass cls, jintArray st, jstring catalog,
	jstring schema, jstring table, jstring index)
{
	jstring names[] = { catalog, schema, table, index };
	return info(env, st, "SELECT l.schema, NULL, l.name, i.name, c.name, odx_type(t.type), NULL, "
		"odx_size(t.type), sum(odx_size(t.type)) OVER (PARTITION BY l.schema, i.name ORDER BY c.seqno) "
		"- odx_size(t.type), odx_size(t.type), 0, c.seqno + 1 "
		"FROM pragma_table_list l JOIN pragma_index_list(l.name, l.schema) i "
		"JOIN pragma_index_info(i.name, i.schema) c JOIN pragma_table_info(l.name, l.schema) t "
		"ON t.cid = c.cid WHERE (?1 IS NULL OR l.schema = ?1) AND (?3 IS NULL OR l.name LIKE ?3) "
		"AND (?4 IS NULL OR i.name LIKE ?4) ORDER BY l.schema, i.name, c.seqno", names, 4, 0);
}

FN(jbyteArray, getColumnInfo)(JNIEnv *env, jclass cls, jintArray st, jstring catalog, jstring schema,
	jstring table, jstring column)
{
	jstring names[] = { catalog, schema, table, column };
	return info(env, st, "SELECT l.schema, NULL, l.name, t.name, odx_type(t.type), NULL, "
		"odx_size(t.type) FROM pragma_table_list l JOIN pragma_table_info(l.name, l.schema) t "
		"WHERE (?1 IS NULL OR l.schema = ?1) AND (?3 IS NULL OR l.name LIKE ?3) "
		"AND (?4 IS NULL OR t.name LIKE ?4) ORDER BY l.schema, l.name, t.cid", names, 4, 0);
}

/* The field of the result set block for column i, or NULL when there is no such column. */
static const char *column_field(const char *p, int i, int k)
{
	return p && i >= 1 && i <= atoi(p) ? field(p, 1 + (i - 1) * 5 + k) : NULL;
}

static int rsi_field(int rsi)
{
	switch (rsi)
	{
		case RSI_TYPE: return 0;
		case RSI_LENGTH: return 1;
		case RSI_COLUMN: return 2;
		case RSI_LABEL: return 3;
		case RSI_TABLE: return 4;
		default: return -1;
	}
}

FN(jint, getResultSetInfoInt)(JNIEnv *env, jclass cls, jbyteArray block, jint rsi, jint i)
{
	char *p = load(env, block);
	const char *f = rsi_field(rsi) >= 0 ? column_field(p, i, rsi_field(rsi)) : NULL;
	jint v = f ? atoi(f) : 0;
	free(p);
	return v;
}

FN(jstring, getResultSetInfoString)(JNIEnv *env, jclass cls, jbyteArray block, jint rsi, jint i)
{
	char *p = load(env, block);
	jstring v = string(env, rsi_field(rsi) >= 0 ? column_field(p, i, rsi_field(rsi)) : NULL);
	free(p);
	return v;
}

/* Writes the cursor's next row into the row buffer: for each column a flag (0 for null), then
 * the value in this machine's byte order, or its text. */
FN(jbyteArray, fetch)(JNIEnv *env, jclass cls, jbyteArray block, jint count, jintArray st, jbyteArray row)
{
	Cursor *c = handles[get_slot(env, st, ST_CURSOR) % HANDLES];
	if (!c || c->next >= c->rows)
		return fail(env, st, session(env, st), DL_MSG_END_OF_DATA, static_message(DL_MSG_END_OF_DATA));
	char *p = load(env, block);
	int length = 0;
	for (int i = 1; i <= c->columns; i++)
		length += atoi(column_field(p, i, 1));
	unsigned char *buffer = calloc(length, 1), *slot = buffer;
	for (int i = 1; i <= c->columns; i++)
	{
		sqlite3_value *v = c->values[c->next * c->columns + i - 1];
		int kind = kind_of(atoi(column_field(p, i, 0))), size = atoi(column_field(p, i, 1));
		int64_t n = sqlite3_value_int64(v);
		double d = sqlite3_value_double(v);
		if (sqlite3_value_type(v) != SQLITE_NULL)
		{
			slot[0] = 1;
			if (kind == 'S')
			{
				const unsigned char *text = sqlite3_value_text(v);
				int bytes = sqlite3_value_bytes(v);
				memcpy(slot + 1, text, bytes < size - 2 ? bytes : size - 2);
			}
			else
				memcpy(slot + 1, kind == 'I' ? (void *)&n : (void *)&d, 8);
		}
		slot += size;
	}
	(*env)->SetByteArrayRegion(env, row, 0, length, (jbyte *)buffer);
	c->next++;
	free(buffer);
	free(p);
	set_slot(env, st, ST_ERROR, 0);
	return NULL;
}

/*
 * Reads column i of the row buffer at offset, with numbers in the byte order given: returns the
 * kind of the column, or 0 for a null; *row is the loaded row buffer, for the caller to free.
 */
static int value(JNIEnv *env, jbyteArray block, jbyteArray buffer, int i, int offset, int little,
	int64_t *n, double *d, char **row)
{
	char *p = load(env, block);
	const char *type = column_field(p, i, 0);
	int kind = type ? kind_of(atoi(type)) : 0;
	free(p);
	*row = load(env, buffer);
	unsigned char *slot = (unsigned char *)*row + offset;
	if (!kind || !slot[0])
		return 0;
	uint64_t x = 0;
	for (int k = 0; kind != 'S' && k < 8; k++)
		x |= (uint64_t)slot[1 + (little ? k : 7 - k)] << (8 * k);
	if (kind == 'I')
		*d = *n = (int64_t)x;
	else if (kind == 'D')
	{
		memcpy(d, &x, 8);
		*n = (int64_t)*d;
	}
	else
	{
		*n = atoll((char *)slot + 1);
		*d = atof((char *)slot + 1);
	}
	return kind;
}

FN(jstring, getColumnValueString)(JNIEnv *env, jclass cls, jbyteArray block, jbyteArray buffer,
	jint i, jint length, jint offset)
{
	int64_t n;
	double d;
	char *row, text[32];
	int kind = value(env, block, buffer, i, offset, little_endian(), &n, &d, &row);
	if (kind == 'I')
		snprintf(text, sizeof text, "%lld", (long long)n);
	else if (kind == 'D')
		snprintf(text, sizeof text, "%.15g", d);
	jstring v = string(env, kind == 'S' ? row + offset + 1 : kind ? text : NULL);
	free(row);
	return v;
}

FN(jboolean, getColumnValueBoolean)(JNIEnv *env, jclass cls, jbyteArray block, jbyteArray buffer,
	jint i, jint length, jint offset)
{
	int64_t n;
	double d;
	char *row;
	int kind = value(env, block, buffer, i, offset, little_endian(), &n, &d, &row);
	jboolean v = kind == 'S' ? !strcasecmp(row + offset + 1, "true") || n != 0 : kind && d != 0;
	free(row);
	return v;
}

FN(jint, getColumnValueInt)(JNIEnv *env, jclass cls, jbyteArray block, jbyteArray buffer, jint i,
	jint endian, jint mask, jint offset)
{
	int64_t n = 0;
	double d;
	char *row;
	value(env, block, buffer, i, offset, endian, &n, &d, &row);
	free(row);
	return n;
}

FN(jdouble, getColumnValueDouble)(JNIEnv *env, jclass cls, jbyteArray block, jbyteArray buffer,
	jint i, jint endian, jint mask, jint offset)
{
	int64_t n;
	double d = 0;
	char *row;
	value(env, block, buffer, i, offset, endian, &n, &d, &row);
	free(row);
	return d;
}

/* Gives year, month, day, hour, minute, second and nanoseconds from the column's text. */
FN(jintArray, getColumnValueTimestamp)(JNIEnv *env, jclass cls, jbyteArray block, jbyteArray buffer,
	jint i, jint endian, jint mask, jint type)
{
	int64_t n;
	double d, seconds = 0;
	char *row, *p = load(env, block);
	int offset = 0, t[7] = { 1970, 1, 1, 0, 0, 0, 0 }, parsed;
	for (int k = 1; k < i; k++)
		offset += atoi(column_field(p, k, 1));
	free(p);
	int kind = value(env, block, buffer, i, offset, endian, &n, &d, &row);
	if (kind == 'S' && type == TIME)
		parsed = sscanf(row + offset + 1, "%d:%d:%lf", &t[3], &t[4], &seconds) + 3;
	else
		parsed = kind == 'S' ? sscanf(row + offset + 1, "%d-%d-%d%*c%d:%d:%lf", &t[0], &t[1], &t[2],
			&t[3], &t[4], &seconds) : 0;
	free(row);
	if (parsed < 3)
		return NULL;
	t[5] = (int)seconds;
	t[6] = (int)((seconds - t[5]) * 1e9 + 0.5);
	jintArray a = (*env)->NewIntArray(env, 7);
	(*env)->SetIntArrayRegion(env, a, 0, 7, t);
	return a;
}

FN(jbyteArray, cancel)(JNIEnv *env, jclass cls, jintArray st)
{
	Session *s = session(env, st);
	if (s)
		sqlite3_interrupt(s->db);
	return NULL;
}

FN(jbyteArray, closeCursor)(JNIEnv *env, jclass cls, jintArray st)
{
	close_cursor(env, st, ST_CURSOR);
	close_cursor(env, st, ST_UPDATE);
	set_slot(env, st, ST_ERROR, 0);
	return NULL;
}

FN(jbyteArray, disconnect)(JNIEnv *env, jclass cls, jintArray st)
{
	Session *s = session(env, st);
	if (s)
	{
		sqlite3_close_v2(s->db);
		sqlite3_free(s->error);
		free(s);
		handles[get_slot(env, st, ST_SESSION) % HANDLES] = NULL;
	}
	return NULL;
}
