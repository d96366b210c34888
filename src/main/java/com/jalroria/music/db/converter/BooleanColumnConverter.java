/*
 * Stores Boolean fields in INTEGER columns as 1 or 0, and null stays null in both directions.
 */
package com.jalroria.music.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

public class BooleanColumnConverter implements ColumnConverter<Boolean> {

    @Override
    public Boolean getFiledValue(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : cursor.getInt(index) == 1;
    }

    @Override
    public Boolean getFiledValue(String fieldStringValue) {
        // A one-character string is true only if it is "1". Longer strings go through
        // Boolean.valueOf, so "TRUE" gives true and "yes" gives false.
        return TextUtils.isEmpty(fieldStringValue) ? null :
                (fieldStringValue.length() == 1 ? "1".equals(fieldStringValue) : Boolean.valueOf(fieldStringValue));
    }

    @Override
    public Object fieldValue2ColumnValue(Boolean fieldValue) {
        return fieldValue == null ? null : (fieldValue ? 1 : 0);
    }

    @Override
    public String getColumnDbType() {
        return "INTEGER";
    }
}
