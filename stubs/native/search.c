/*
 * Stand-in for the app's native search library (libsearch), which is not in the tree and which no
 * registry serves: the JNI methods that com.evsanor.pressreader.android.search.SearchDbAdapterNDK
 * declares, over the machine's SQLite (its FTS4 and fts4aux tables). One connection is open at a
 * time; a statement handle is the sqlite3_stmt pointer; a failing call throws
 * android.database.sqlite.SQLiteException. The adapter's queries rank their rows with rank() and
 * srank(), registered on each connection.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <sqlite3.h>

static sqlite3 *db;

static void throwSqlite(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "android/database/sqlite/SQLiteException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

static void throwLastError(JNIEnv *env) {
    throwSqlite(env, db == NULL ? "the search database is not open" : sqlite3_errmsg(db));
}

/*
 * rank(matchinfo(table, 'pcxnals'), w1, w2, ...): the Okapi BM25 score of the row, each column's
 * part times its weight (a column with no weight counts 0). matchinfo gives 32-bit counts: p
 * phrases, c columns, then for each phrase and column the hits in this row, the hits in all rows and
 * the rows with a hit (x), the row count (n), each column's average length in tokens (a), its length
 * in this row (l) and its longest run of the phrase's tokens in order (s).
 */
static void score(sqlite3_context *context, int argc, sqlite3_value **argv) {
    const double k1 = 1.2, b = 0.75;
    const uint32_t *info;
    uint32_t phrases, columns, rows, phrase, column;
    const uint32_t *x, *average, *length;
    double result = 0.0;

    if (argc < 1 || sqlite3_value_bytes(argv[0]) < 2 * (int) sizeof(uint32_t)) {
        sqlite3_result_error(context, "rank: the first argument must be matchinfo(..., 'pcxnals')", -1);
        return;
    }
    info = (const uint32_t *) sqlite3_value_blob(argv[0]);
    phrases = info[0];
    columns = info[1];
    if ((size_t) sqlite3_value_bytes(argv[0]) != (3 + 3 * (size_t) phrases * columns + 3 * (size_t) columns) * sizeof(uint32_t)) {
        sqlite3_result_error(context, "rank: the first argument must be matchinfo(..., 'pcxnals')", -1);
        return;
    }
    x = info + 2;
    rows = x[3 * phrases * columns];
    average = x + 3 * phrases * columns + 1;
    length = average + columns;

    for (phrase = 0; phrase < phrases; phrase++) {
        for (column = 0; column < columns && (int) column + 1 < argc; column++) {
            const uint32_t *hits = x + 3 * (phrase * columns + column);
            double weight = sqlite3_value_double(argv[column + 1]);
            double idf, tf, norm;
            if (hits[0] == 0 || weight == 0.0) {
                continue;
            }
            idf = log(1.0 + ((double) rows - hits[2] + 0.5) / (hits[2] + 0.5));
            tf = hits[0];
            norm = average[column] > 0 ? (double) length[column] / average[column] : 1.0;
            result += weight * idf * tf * (k1 + 1.0) / (tf + k1 * (1.0 - b + b * norm));
        }
    }
    sqlite3_result_double(context, result);
}

JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_close(JNIEnv *env, jclass type) {
    /* statements the adapter still holds keep the connection until they are finalized */
    sqlite3_close_v2(db);
    db = NULL;
}

JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_openDb(JNIEnv *env, jclass type, jstring path) {
    const char *file;
    int rc;

    Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_close(env, type);
    file = (*env)->GetStringUTFChars(env, path, NULL);
    if (file == NULL) {
        return;
    }
    rc = sqlite3_open_v2(file, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE | SQLITE_OPEN_FULLMUTEX, NULL);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (rc == SQLITE_OK) {
        rc = sqlite3_create_function_v2(db, "rank", -1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, score, NULL, NULL, NULL);
    }
    if (rc == SQLITE_OK) {
        rc = sqlite3_create_function_v2(db, "srank", -1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, score, NULL, NULL, NULL);
    }
    if (rc != SQLITE_OK) {
        throwLastError(env);
        sqlite3_close_v2(db);
        db = NULL;
    }
}

/* The next statement of sql from *offset on (in UTF-16 code units), or NULL at the end; offset moves past it. */
static sqlite3_stmt *prepareNext(JNIEnv *env, jstring sql, jsize *offset, int *failed) {
    const jchar *chars;
    const void *tail = NULL;
    sqlite3_stmt *stmt = NULL;
    jsize length = (*env)->GetStringLength(env, sql);
    int rc;

    *failed = 0;
    if (db == NULL) {
        throwLastError(env);
        *failed = 1;
        return NULL;
    }
    chars = (*env)->GetStringChars(env, sql, NULL);
    if (chars == NULL) {
        *failed = 1;
        return NULL;
    }
    rc = sqlite3_prepare16_v2(db, chars + *offset, (int) ((length - *offset) * sizeof(jchar)), &stmt, &tail);
    *offset = tail == NULL ? length : (jsize) ((const jchar *) tail - chars);
    (*env)->ReleaseStringChars(env, sql, chars);
    if (rc != SQLITE_OK) {
        throwLastError(env);
        *failed = 1;
        return NULL;
    }
    return stmt;
}

JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_execute(JNIEnv *env, jclass type, jstring sql) {
    jsize offset = 0, length = (*env)->GetStringLength(env, sql);
    int failed;

    while (offset < length) {
        int rc;
        sqlite3_stmt *stmt = prepareNext(env, sql, &offset, &failed);
        if (failed) {
            return;
        }
        if (stmt == NULL) {
            continue; /* white space or a comment */
        }
        while ((rc = sqlite3_step(stmt)) == SQLITE_ROW) {
        }
        if (rc != SQLITE_DONE) {
            throwLastError(env);
            sqlite3_finalize(stmt);
            return;
        }
        sqlite3_finalize(stmt);
    }
}

JNIEXPORT jlong JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_prepareStmt(JNIEnv *env, jclass type, jstring sql) {
    jsize offset = 0;
    int failed;
    sqlite3_stmt *stmt = prepareNext(env, sql, &offset, &failed);

    if (!failed && stmt == NULL) {
        throwSqlite(env, "no statement to prepare");
    }
    return (jlong) (intptr_t) stmt;
}

/* The current row's columns as strings (a NULL column as null), or null after the last row. */
JNIEXPORT jobjectArray JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_step(JNIEnv *env, jclass type, jlong handle) {
    sqlite3_stmt *stmt = (sqlite3_stmt *) (intptr_t) handle;
    jclass string;
    jobjectArray row;
    int rc, count, i;

    if (stmt == NULL) {
        throwSqlite(env, "no statement to step");
        return NULL;
    }
    rc = sqlite3_step(stmt);
    if (rc == SQLITE_DONE) {
        return NULL;
    }
    if (rc != SQLITE_ROW) {
        throwSqlite(env, sqlite3_errmsg(sqlite3_db_handle(stmt)));
        return NULL;
    }
    count = sqlite3_column_count(stmt);
    string = (*env)->FindClass(env, "java/lang/String");
    if (string == NULL) {
        return NULL;
    }
    row = (*env)->NewObjectArray(env, count, string, NULL);
    for (i = 0; row != NULL && i < count; i++) {
        const void *text = sqlite3_column_text16(stmt, i);
        if (text != NULL) {
            jstring value = (*env)->NewString(env, (const jchar *) text, sqlite3_column_bytes16(stmt, i) / (int) sizeof(jchar));
            if (value == NULL) {
                return NULL;
            }
            (*env)->SetObjectArrayElement(env, row, i, value);
            (*env)->DeleteLocalRef(env, value);
        }
    }
    return row;
}

JNIEXPORT void JNICALL Java_com_evsanor_pressreader_android_search_SearchDbAdapterNDK_finalize(JNIEnv *env, jclass type, jlong handle) {
    sqlite3_finalize((sqlite3_stmt *) (intptr_t) handle);
}
