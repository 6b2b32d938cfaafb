package com.mivorio.dev130378.app295281;

import android.content.ContentProvider;

/**
 * Base content provider for SQLite-backed providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider
{

    /**
     * Per-thread flag.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
