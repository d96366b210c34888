/*
 * Stores java.util.Date as its millisecond time in an INTEGER column, and null maps to null both
 * ways.
 */
package com.jalroria.music.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.Date;

public class DateColumnConverter implements ColumnConverter<Date> {
    @Override
    public Date getFiledValue(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
    }

    @Override
    public Date getFiledValue(String fieldStringValue) {
        // Expects a decimal millisecond count, so "0" gives the epoch. A non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        return TextUtils.isEmpty(fieldStringValue) ? null : new Date(Long.valueOf(fieldStringValue));
    }

    @Override
    public Object fieldValue2ColumnValue(Date fieldValue) {
        return fieldValue == null ? null : fieldValue.getTime();
    }

    @Override
    public String getColumnDbType() {
        return "INTEGER";
    }
}
