/*
 * Lets the user pick a delay in hours and minutes, passes it to MusicApplication.sendMessage, and
 * stores the resulting end time so a label can count down to it. The confirm button reads both
 * pickers and appends them as two-digit hex after Constant.ATSPOT. It then saves now plus the
 * delay through SharePreference under MusicApplication.currentBoxID. The repeating CountDownTimer
 * reads that same stored time back every second, so the label follows the box id that is current
 * at each tick. Preset views only fill the pickers from their minute tags; nothing is sent until
 * the button is pressed.
 */
package com.jalroria.music.ui;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.app.SharePreference;
import com.jalroria.music.ui.fragment.MainFragment;
import com.jalroria.music.utils.Constant;
import com.jalroria.music.utils.UIHelper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

/**
 * 延时关机
 */
public class PowerOff extends BaseActivity implements NumberPicker.Formatter, NumberPicker.OnValueChangeListener,
        NumberPicker.OnScrollListener {

    NumberPicker hourPicker;
    NumberPicker minutePicker;
    RelativeLayout parent;
    RelativeLayout rlbtnpoweroff;

    ImageView goHome;
    RelativeLayout rl_quicktime;
    TextView tv_delaypowerofftimeinfo;

    /**
     * Started at the end of onCreate and cancelled in onDestroy; without the cancel, its
     * self-restarting rounds would keep writing to the label after the screen is gone.
     */
    CountDownTimer offCountDown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delaypoweroff);
        hourPicker = (NumberPicker) findViewById(R.id.hourpicker);
        minutePicker = (NumberPicker) findViewById(R.id.minuteicker);
        goHome = (ImageView) findViewById(R.id.gohome);
        goHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.jump(PowerOff.this, MainFragment.class);
            }
        });
        tv_delaypowerofftimeinfo = (TextView) findViewById(R.id.tv_delaypowerofftimeinfo);

        initPicker();
        rlbtnpoweroff = (RelativeLayout) findViewById(R.id.rlbtnpoweroff);
        rlbtnpoweroff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int h = hourPicker.getValue();
                int m = minutePicker.getValue();

                // Each part becomes two lowercase hex digits: 10 hours and 30 minutes give 0a and
                // 1e, so the payload ends in 0a1e. The pickers cap hours at 24 (18) and minutes at
                // 59 (3b), so one pad is always enough.
                String hHex = Integer.toHexString(h);
                String mHex = Integer.toHexString(m);

                if (hHex.length() == 1) {
                    hHex = "0" + hHex;
                }
                if (mHex.length() == 1) {
                    mHex = "0" + mHex;
                }

                MusicApplication.sendMessage("", Constant.ATSPOT + hHex + mHex);
                Date offTime = new Date();
                Calendar rightNow = Calendar.getInstance();
                rightNow.setTime(offTime);
                // Calendar carries overflow, so 23:50 plus 0 h 20 m becomes 00:10 on the next day
                // and the stored Date stays correct.
                rightNow.add(Calendar.HOUR, h);
                rightNow.add(Calendar.MINUTE, m);
                offTime = rightNow.getTime();

                // 保存终止时间
                SharePreference.putOffTime(mContext, MusicApplication.currentBoxID, offTime);
            }
        });

        // Ticks once a second in rounds of 30 seconds: onFinish starts the next round, so the label
        // keeps refreshing until the screen is destroyed.
        offCountDown = new CountDownTimer(30 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Date offTime = SharePreference.getOffTime(mContext,
                        MusicApplication.currentBoxID);
                Date curDate = new Date();

                long diff = offTime.getTime() - curDate.getTime();
                if (diff > 0) {
                    // Days are removed before hours are taken, so hours stay within 0 to 23, and
                    // seconds are truncated. Example: a diff of 5,430,000 ms is 0 days and 1 hour
                    // (3,600,000), leaving 1,830,000 ms, which is 30 minutes, shown as 1小时30分.
                    long days = diff / (1000 * 60 * 60 * 24);
                    long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                    long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours
                            * (1000 * 60 * 60))
                            / (1000 * 60);

                    tv_delaypowerofftimeinfo.setText(hours + "小时" + minutes + "分");
                } else {
                    // An end time that is now or already past clears the label instead of showing
                    // a negative count.
                    tv_delaypowerofftimeinfo.setText("");
                }
            }

            @Override
            public void onFinish() {
                start();
            }
        }.start();

        // Each preset view must carry a numeric tag in minutes; the shared onClick below converts
        // it.
        findViewById(R.id.tv_five).setOnClickListener(this);
        findViewById(R.id.tv_ten).setOnClickListener(this);
        findViewById(R.id.tv_fifteen).setOnClickListener(this);
        findViewById(R.id.tv_thirty).setOnClickListener(this);
        findViewById(R.id.tv_onehour).setOnClickListener(this);
        findViewById(R.id.tv_twohour).setOnClickListener(this);
        findViewById(R.id.tv_threehour).setOnClickListener(this);
        findViewById(R.id.tv_fourhour).setOnClickListener(this);
    }

    /**
     * Colours both the selected-value text and the wheel that draws neighbouring values, through
     * the EditText child and the private mSelectorWheelPaint field read by reflection. Returns
     * true only if both were set; it returns false when there is no EditText child or the field
     * cannot be reached.
     */
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        boolean result = false;
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField(
                            "mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    result = true;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Splits the tag's minutes across the pickers: tag 90 sets hour 1 and minute 30, and tag
        // 240 sets 4 and 0.
        String tag = v.getTag().toString();
        int minutes = Integer.parseInt(tag);
        hourPicker.setValue(minutes / 60);
        minutePicker.setValue(minutes % 60);
    }

    private void initPicker() {
        // Hours run 0 to 24 and minutes 0 to 59, which keeps each hex part within two digits.
        hourPicker.setMaxValue(24);
        hourPicker.setMinValue(0);
        hourPicker.setValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
    }

    @Override
    protected void onDestroy() {
        offCountDown.cancel();
        super.onDestroy();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    @Override
    public String format(int value) {
        return null;
    }

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {

    }
}
