/*
 * Contract for turning one field type into stored column values, reading it back from a cursor or
 * string, and naming its SQL column type.
 */
package com.jalroria.music.db.converter;

import android.database.Cursor;

public interface ColumnConverter<T> {

    public T getFiledValue(Cursor cursor, int index);

    public T getFiledValue(String fieldStringValue);

    public Object fieldValue2ColumnValue(T fieldValue);

    public String getColumnDbType();
}
