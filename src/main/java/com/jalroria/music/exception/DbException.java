package com.jalroria.music.exception;

/**
 * Thrown by DbUtils when the local database cannot do what was asked. Checked, so every caller
 * has to handle it.
 */
public class DbException extends Exception {

    private static final long serialVersionUID = 1L;

    public DbException(String detailMessage) {
        super(detailMessage);
    }

    public DbException(Throwable throwable) {
        super(throwable);
    }
}
