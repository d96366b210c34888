/*
 * Shows a preview of a customised home screen built from intent extras: a layout mode, a text
 * colour, background image paths and a scrolling greeting. onCreate picks the layout through
 * SetViewMode before any view lookup. It then fills an ImageCycleView with backgrounds in a fixed
 * order: local files from the intent, otherwise URLs from the first stored BoxSetting, otherwise a
 * bundled drawable. loadImageCallBack turns each entry into an ImageView by its type, downsampling
 * files through getBitmapBypath and loading URLs with the shared ImageLoader. resetBoxSetting and
 * refreshBoxSetting set the four effect buttons' visibility, labels and icons.
 */
package com.jalroria.music.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.bean.BoxSetting;
import com.jalroria.music.exception.DbException;
import com.jalroria.music.images.AsyncImageLoader;
import com.jalroria.music.view.AutoScrollTextView;
import com.jalroria.music.view.ImageCycleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义设置主页
 */
public class PreviewHome extends BaseActivity {

    private ImageView snowButton = null;
    private ImageView lightButton = null;
    private ImageView flashButton = null;
    private ImageView greenLightButton = null;
    private ImageView imagebackground = null;
    private TextView snowTV = null;
    private TextView lightTV = null;
    private TextView flashTV = null;
    private TextView greenLightTV = null;

    private ImageView modeButton = null;
    private ImageView preButton = null;
    private ImageView nextButton = null;
    private ImageView playButton = null;
    private ImageCycleView edit_bgs;
    private ImageView edit_bg;
    private RelativeLayout layout_mainhome = null;
    private RelativeLayout layout_grats = null;
    private SeekBar seekBar = null;
    private TextView tvAll = null;
    private boolean isSnow = false;
    private boolean isFlash = false;
    private boolean isLight = false;
    private boolean isGreenLight = false;
    private LinearLayout llButton = null;
    private boolean isPlay = true;
    private String bgPath = "";
    private ArrayList<String> bgPaths = new ArrayList<String>();

    /**
     * Selects the layout and button alignment in SetViewMode; values 0 to 4 are handled.
     */
    private int viewMode = 0;
    private String grats = "";
    /**
     * Colour packed as 0xRRGGBB in the low 24 bits; any alpha byte is ignored when onCreate
     * unpacks it.
     */
    private int pickedColor = 0;

    private ImageLoadingListener animateFirstListener = null;

    PopupWindow mPopupWindow = null;
    private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Clears the target view before each load, caches downloads on disk, scales images down to the
     * target size, and decodes with RGB_565 at 2 bytes per pixel, half of ARGB_8888.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true).cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Mode and colour are read first because SetViewMode chooses the content view, and every
        // findViewById after it depends on that choice.
        viewMode = getIntent().getIntExtra("com.jalroria.music.buttonviewmode", 0);
        pickedColor = getIntent().getIntExtra("com.jalroria.music.showtextcolor", 0);

        // Calls setContentView, so it must follow requestWindowFeature and come before all view
        // lookups.
        SetViewMode(viewMode);

        snowButton = (ImageView) findViewById(R.id.imagesnow);

        flashButton = (ImageView) findViewById(R.id.imageflash);

        lightButton = (ImageView) findViewById(R.id.imagelight);

        greenLightButton = (ImageView) findViewById(R.id.imagegreenlight);

        snowTV = (TextView) findViewById(R.id.label_snow);

        flashTV = (TextView) findViewById(R.id.label_flash);

        lightTV = (TextView) findViewById(R.id.label_light);

        greenLightTV = (TextView) findViewById(R.id.label_greenlight);

        llButton = (LinearLayout) findViewById(R.id.layout_button);

        modeButton = (ImageView) findViewById(R.id.imgplaymode);

        preButton = (ImageView) findViewById(R.id.imgpre);

        playButton = (ImageView) findViewById(R.id.imgplay);
        nextButton = (ImageView) findViewById(R.id.imgnext);
        seekBar = (SeekBar) findViewById(R.id.bar);
        tvAll = (TextView) findViewById(R.id.all);

        layout_mainhome = (RelativeLayout) findViewById(R.id.layout_mainhome);
        layout_mainhome.bringChildToFront(findViewById(R.id.layout_main));

        edit_bgs = (ImageCycleView) findViewById(R.id.imagebackground);

        // Null when the extra is absent; the check below then falls back to the stored settings.
        bgPaths = getIntent().getStringArrayListExtra("com.jalroria.music.homebgpaths");
        grats = getIntent().getStringExtra("com.jalroria.music.showtext");

        layout_grats = (RelativeLayout) findViewById(R.id.layout_grats);
        layout_grats.bringToFront();

        // Each background stays for 5,000 ms before the carousel advances.
        edit_bgs.setCycleDelayed(1000 * 5);
        // 圆点指示器样式
        edit_bgs.setIndicationStyle(ImageCycleView.IndicationStyle.COLOR, Color.BLUE, Color.RED, 1.0f);

        List<ImageCycleView.ImageInfo> bgList = new ArrayList<ImageCycleView.ImageInfo>();

        if (bgPaths != null && bgPaths.size() > 0) {
            for (String fileName : bgPaths) {
                // The File marks the entry as local for loadImageCallBack, and the path string in
                // value is what it decodes.
                bgList.add(new ImageCycleView.ImageInfo(new File(fileName), "", fileName));
            }
        } else {
            try {
                BoxSetting boxSetting = MusicApplication.dbUtils
                        .findFirst(BoxSetting.class);

                if (boxSetting != null) {

                    String url = boxSetting.getBackgroundImage1();
                    String urls = boxSetting.getBackgroundImages1();

                    // A comma-separated list takes precedence over the single image: x,y gives two
                    // entries, and the single URL is then ignored.
                    if (!urls.isEmpty()) {
                        for (String curl : urls.split(",")) {
                            bgList.add(new ImageCycleView.ImageInfo(Uri.parse(curl), "", curl));
                        }
                    } else if (url != null && !"".equals(url)) {
                        bgList.add(new ImageCycleView.ImageInfo(Uri.parse(url), "", url));
                    }
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        // Guarantees the carousel gets at least one image, whether or not the intent or the
        // database supplied any.
        if (bgList.size() == 0) {
            bgList.add(new ImageCycleView.ImageInfo(R.drawable.bg2, "", ""));
        }
        edit_bgs.loadData(bgList, loadImageCallBack);

        findViewById(R.id.tool_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!TextUtils.isEmpty(grats)) {
            AutoScrollTextView autoScrollTextView = (AutoScrollTextView) findViewById(R.id.tv_grats);

            // Unpacks the colour: 0xFF3366CC gives red 0x33 (51), green 0x66 (102) and blue 0xCC
            // (204). Color.rgb rebuilds it fully opaque, so the alpha byte has no effect.
            int red = (pickedColor & 0xff0000) >> 16;
            int green = (pickedColor & 0x00ff00) >> 8;
            int blue = (pickedColor & 0x0000ff);

            autoScrollTextView.setTextColor(Color.rgb(red, green, blue));
            autoScrollTextView.setText(grats);
            // init receives the window manager before startScroll is called, and this only runs
            // when a greeting was supplied.
            autoScrollTextView.init(getWindowManager());
            autoScrollTextView.startScroll();
        }
    }

    /***
     * 图片加载I/F适配器 */
    private ImageCycleView.LoadImageCallBack loadImageCallBack = new ImageCycleView.LoadImageCallBack() {
        // Builds a fresh ImageView for each entry, chosen by the runtime type of image. A File is
        // decoded from the path in value to about 640x800 pixels or fewer, a Uri is loaded
        // asynchronously from the string in value, and an Integer is shown as a drawable resource.
        // An undecodable file or an empty URL yields an empty view rather than null.
        @Override
        public ImageView loadAndDisplay(ImageCycleView.ImageInfo imageInfo) {
            ImageView imageView = new ImageView(PreviewHome.this);
            if (imageInfo.image instanceof File) {
                Bitmap myBitmap = getBitmapBypath((String) imageInfo.value, 640, 800);
                if (myBitmap == null) {
                    return imageView;
                }

                // 装载实例化旋转类
                Matrix m = new Matrix();
                // A 0-degree rotation leaves orientation unchanged, and the full width and height
                // are passed, so the result has the same size as the decoded bitmap.
                m.setRotate(0);
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(),
                        myBitmap.getHeight(), m, true);

                imageView.setImageBitmap(myBitmap);
            } else if (imageInfo.image instanceof Uri) {
                if (imageInfo.value != null && !"".equals(imageInfo.value)) {
                    ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
                    imageLoader.displayImage((String) imageInfo.value, imageView, options,
                            animateFirstListener);
                }
            } else if (imageInfo.image instanceof Integer) {
                imageView.setImageResource((Integer) imageInfo.image);
            }
            return imageView;
        }
    };

    @Override
    public void onClick(View v) {
    }

    /**
     * Modes 1 and 2 share one layout, and modes 3 and 4 share another. The second switch then
     * aligns the button row left, right, top or bottom within that layout, while mode 0 keeps the
     * layout's own alignment. The row is looked up here because it only exists once a content view
     * is set.
     */
    private void SetViewMode(int mode) {
        switch (mode) {
            case 0:
                setContentView(R.layout.preview_home);
                break;
            case 1:
                setContentView(R.layout.preview_home1);
                break;
            case 2:
                setContentView(R.layout.preview_home1);
                break;
            case 3:
                setContentView(R.layout.preview_home2);
                break;
            case 4:
                setContentView(R.layout.preview_home2);
                break;

            default:
                break;

        }
        llButton = (LinearLayout) findViewById(R.id.layout_button);
        switch (mode) {
            case 0:
                break;
            case 1:
                llButton.setGravity(Gravity.LEFT);
                break;
            case 2:
                llButton.setGravity(Gravity.RIGHT);
                break;
            case 3:
                llButton.setGravity(Gravity.TOP);
                break;
            case 4:
                llButton.setGravity(Gravity.BOTTOM);
                break;

            default:
                break;
        }
    }

    /**
     * 根据图片路径获取合适大小的图片
     */
    private Bitmap getBitmapBypath(String path, final int imgWidth, final int imgHeight) {
        // Decodes in two passes. The first sets inJustDecodeBounds, so only outWidth and outHeight
        // are read and no pixel memory is used. The second uses inSampleSize = ceil(sqrt(pixels /
        // maxPixels)) with integer division. Example: a 3264x2448 photo has 7,990,272 pixels
        // against 512,000 for 640x800; the quotient is 15 and sqrt gives 3.87, so the sample size
        // is 4 and the bitmap is about 816x612. An image under the limit gives 0, which the
        // decoder treats as 1.
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        // 优化内存，首先不加载图片
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        opt.inSampleSize = 1;

        Bitmap myBitmap = BitmapFactory.decodeStream(fis, null, opt);
        // The bounds pass consumes the stream, so a new one is opened for the real decode.
        IoUtils.closeSilently(fis);
        int bitmapSize = opt.outHeight * opt.outWidth;

        int imageMaxSize = imgWidth * imgHeight;

        opt.inSampleSize = (int) Math.ceil(Math.sqrt(bitmapSize / (imageMaxSize)));
        opt.inJustDecodeBounds = false;

        try (FileInputStream in = new FileInputStream(path)) {
            myBitmap = BitmapFactory.decodeStream(in, null, opt);
        } catch (Exception e2) {
            // On an ordinary exception myBitmap still holds the bounds-pass result, which is null,
            // so the caller gets null.
            e2.printStackTrace();
        } catch (OutOfMemoryError oom) {
            // 该回收的要回收
            System.gc();

            try {
                fis = new FileInputStream(path);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            // 优化内存，首先不加载图片
            opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            opt.inSampleSize = 1;

            myBitmap = BitmapFactory.decodeStream(fis, null, opt);
            IoUtils.closeSilently(fis);
            bitmapSize = opt.outHeight * opt.outWidth;

            opt.inSampleSize = (int) Math.ceil(Math.sqrt(bitmapSize
                    / (imageMaxSize))) * 2;
            opt.inJustDecodeBounds = false;

            // Cleared so that a second failure returns null instead of a stale value.
            myBitmap = null;
            try (FileInputStream in = new FileInputStream(path)) {
                myBitmap = BitmapFactory.decodeStream(in, null, opt);
            } catch (IOException e) {
            } catch (OutOfMemoryError e) {
                return myBitmap;
            }
        }

        return myBitmap;
    }

    // 改变图片亮度
    private void changeLight(ImageView imageview, int brightness) {
        // Adds brightness to the red, green and blue offsets while alpha passes through. A value
        // of 40 turns (100,100,100) into (140,140,140), results are clamped to 0..255, and a
        // negative value darkens.
        ColorMatrix matrix = new ColorMatrix();
        matrix.set(new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0,
                brightness, 0, 0, 0, 1, 0 });
        imageview.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Restores the defaults: all four effect buttons and labels visible, with the built-in labels,
     * icons and background drawable.
     */
    private void resetBoxSetting() {
        // 雪花
        snowButton.setVisibility(View.VISIBLE);
        snowTV.setVisibility(View.VISIBLE);
        snowTV.setText("飘雪");
        snowButton.setImageResource(R.drawable.skin_snowbutton);
        // 疯狂
        flashButton.setVisibility(View.VISIBLE);
        flashTV.setVisibility(View.VISIBLE);
        flashTV.setText("七彩灯");
        flashButton.setImageResource(R.drawable.skin_flashbutton);
        // 内部灯
        lightButton.setVisibility(View.VISIBLE);
        lightTV.setVisibility(View.VISIBLE);
        lightTV.setText("内景灯");
        lightButton.setImageResource(R.drawable.skin_lightbutton);
        // 外部灯
        greenLightButton.setVisibility(View.VISIBLE);
        greenLightTV.setVisibility(View.VISIBLE);
        greenLightTV.setText("外景灯");
        greenLightButton.setImageResource(R.drawable.skin_greenlightbutton);

        imagebackground.setImageResource(R.drawable.bg2);
    }

    /**
     * Applies the first stored BoxSetting; if none exists or the query fails, the views are left
     * as they are. For each of the four slots, getLineN hides or shows the button and label, and
     * getNoteN supplies the label. getIconN replaces the icon only when it is non-empty; otherwise
     * the current icon stays.
     */
    private void refreshBoxSetting() {

        BoxSetting entity = null;
        try {
            entity = MusicApplication.dbUtils
                    .findFirst(BoxSetting.class);
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (entity == null) {
            return;
        }

        // Read up front and applied last, after all the buttons are set.
        String backgroundImageString = entity.getBackgroundImage1();

        // 雪花
        if (!entity.getLine1()) {
            snowButton.setVisibility(View.GONE);
            snowTV.setVisibility(View.GONE);
        } else {
            snowButton.setVisibility(View.VISIBLE);
            snowTV.setVisibility(View.VISIBLE);
            snowTV.setText(entity.getNote1());
            if (entity.getIcon1() != null && !"".equals(entity.getIcon1())) {
                imageLoader.displayImage(entity.getIcon1(), snowButton, options,
                        animateFirstListener);
            }
        }
        // 疯狂
        if (!entity.getLine2()) {
            flashButton.setVisibility(View.GONE);
            flashTV.setVisibility(View.GONE);
        } else {
            flashButton.setVisibility(View.VISIBLE);
            flashTV.setVisibility(View.VISIBLE);
            flashTV.setText(entity.getNote2());
            if (entity.getIcon2() != null && !"".equals(entity.getIcon2())) {
                imageLoader.displayImage(entity.getIcon2(), flashButton, options,
                        animateFirstListener);
            }
        }
        // 内部灯
        if (!entity.getLine3()) {
            lightButton.setVisibility(View.GONE);
            lightTV.setVisibility(View.GONE);
        } else {
            lightButton.setVisibility(View.VISIBLE);
            lightTV.setVisibility(View.VISIBLE);
            lightTV.setText(entity.getNote3());
            if (entity.getIcon3() != null && !"".equals(entity.getIcon3())) {
                imageLoader.displayImage(entity.getIcon3(), lightButton, options,
                        animateFirstListener);
            }
        }
        // 外部灯
        if (!entity.getLine4()) {
            greenLightButton.setVisibility(View.GONE);
            greenLightTV.setVisibility(View.GONE);
        } else {
            greenLightButton.setVisibility(View.VISIBLE);
            greenLightTV.setVisibility(View.VISIBLE);
            greenLightTV.setText(entity.getNote4());
            if (entity.getIcon4() != null && !"".equals(entity.getIcon4())) {
                imageLoader.displayImage(entity.getIcon4(), greenLightButton, options,
                        animateFirstListener);
            }
        }
        // 雪花
        if (!entity.getLine1()) {
            snowButton.setVisibility(View.GONE);
            snowTV.setVisibility(View.GONE);
        } else {
            snowButton.setVisibility(View.VISIBLE);
            snowTV.setVisibility(View.VISIBLE);
            snowTV.setText(entity.getNote1());
            if (entity.getIcon1() != null && !"".equals(entity.getIcon1())) {
                imageLoader.displayImage(entity.getIcon1(), snowButton, options,
                        animateFirstListener);
            }
        }

        // 背景图片
        imageLoader.displayImage(backgroundImageString, imagebackground, options,
                animateFirstListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
