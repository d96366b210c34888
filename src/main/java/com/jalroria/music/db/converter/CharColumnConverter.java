/*
 * Stores a Character as its integer code in an INTEGER column; null passes through unchanged both
 * ways.
 */
package com.jalroria.music.db.converter;

import android.database.Cursor;
import android.text.TextUtils;

public class CharColumnConverter implements ColumnConverter<Character> {

    @Override
    public Character getFiledValue(Cursor cursor, int index) {
        return cursor.isNull(index) ? null : (char) cursor.getInt(index);
    }

    @Override
    public Character getFiledValue(String fieldStringValue) {
        // Only the first character is kept, so "ab" reads as 'a'. Empty or null input gives null.
        return TextUtils.isEmpty(fieldStringValue) ? null : fieldStringValue.charAt(0);
    }

    @Override
    public Object fieldValue2ColumnValue(Character fieldValue) {
        return fieldValue == null ? null : (int) fieldValue;
    }

    @Override
    public String getColumnDbType() {
        return "INTEGER";
    }
}
