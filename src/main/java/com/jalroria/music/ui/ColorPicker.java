/*
 * A colour picker screen that returns as soon as ColorPickerView reports its first colour change.
 * That colour is put into a result intent, and the activity finishes in the same callback. The
 * left toolbar button closes without setting a result. init hides the right button, so in practice
 * the picker callback is the only way a colour leaves this screen.
 */
package com.jalroria.music.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.adapter.MsgListAdapter;
import com.jalroria.music.bean.LeaveMessageEntity;
import com.jalroria.music.view.ColorPickerView;
import com.jalroria.music.view.RefreshableView;

import java.util.ArrayList;

/**
 * Returns the chosen colour to the caller through setResult under the extra
 * com.jalroria.music.pickedcolor.
 */
public class ColorPicker extends Activity {
    /**
     * Last colour reported by the picker; it stays 0 until onColorChanged fires.
     */
    private int pickedColor = 0;

    private ColorPickerView picker = null;
    private TextView tool_center;
    private TextView tool_right;
    private boolean flag = true;

    public ArrayList<LeaveMessageEntity> leaveMsgList;
    private RefreshableView refreshableView;
    private MsgListAdapter adapter;

    private synchronized void setFlag() {
        flag = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.colorpicker);
        tool_center = (TextView) findViewById(R.id.tool_center);
        tool_right = (TextView) findViewById(R.id.tool_right);
        picker = (ColorPickerView) findViewById(R.id.colorpickerview);

        // init uses the three views found above, so it must stay after the findViewById calls.
        init();
    }

    private void init() {
        // Hiding the confirm button leaves picking a colour as the only way to return one.
        tool_right.setVisibility(View.GONE);
        tool_center.setText("颜色拾取");
        tool_right.setText("确定");
        findViewById(R.id.tool_left).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ColorPicker.this.finish();

            }
        });


        tool_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ColorPicker.this, EditHomeInfoActivity.class);
                intent.putExtra("com.jalroria.music.pickedcolor", pickedColor);
                setResult(RESULT_OK);
                ColorPicker.this.finish();
            }
        });

        picker.setColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Each change sets the result and finishes right away, so only the first colour
                // reported reaches the caller.
                pickedColor = color;
                Intent intent = new Intent(ColorPicker.this, EditHomeInfoActivity.class);
                intent.putExtra("com.jalroria.music.pickedcolor", pickedColor);
                setResult(RESULT_OK, intent);
                ColorPicker.this.finish();
            }
        });
    }

    /**
     * Hides the soft keyboard bound to the field's window; a null field is ignored.
     */
    public void closeKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager im = (InputMethodManager) editText.getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
