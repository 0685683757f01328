/*
 * Shows the captured bitmap in a GPU-rendered view where the user picks one of nine tone-curve
 * looks, sets its strength, and tunes seven adjustments with one shared slider; Next saves the
 * rendered picture and opens the card editor with its path. An offscreen GPUImage renders the
 * chosen look over the original. An alpha blend filter mixes that result back at strength/10, and
 * the seven adjustment filters follow it in a master group shown by the view. mHandleWhich (the
 * active tab), the two positions, the two committed level arrays and mIndex (the pending slider
 * value) are shared by every handler. configMasterFilterGroup must run before configAdjuster,
 * because the adjuster wraps the freshly built blend filter.
 */
package com.draviria.android.whiteandroid.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.draviria.android.whiteandroid.R;
import com.draviria.android.whiteandroid.activity.CameraFilterActivity;
import com.draviria.android.whiteandroid.activity.EditCardActivity;
import com.draviria.android.whiteandroid.config.Constants;
import com.draviria.android.whiteandroid.utils.GPUImageFilterTools;
import com.draviria.android.whiteandroid.utils.LBitmapUtil;
import com.draviria.android.whiteandroid.utils.ScreenUtil;
import com.draviria.android.whiteandroid.widget.CCheckedBox;
import com.draviria.android.whiteandroid.widget.CSeekBar;
import com.draviria.android.whiteandroid.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMixBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRotateFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * 照片编辑
 */
public class FilterFragment extends BaseFragment<CameraFilterActivity> implements View.OnClickListener {
    /** 日志Tag */
    public static final String TAG = FilterFragment.class.getSimpleName();
    /** 返回 */
    ImageView iv_back;
    /** 下一步 */
    TextView tv_next;
    /** 图片 */
    FrameLayout fl_image;
    /** 辅助线 */
    ImageView iv_guide_lines;
    /** 图片控件 */
    GPUImageView mGPUImageView;
    /** 离屏滤镜处理 */
    GPUImage mGPUImage;
    /** 底部容器 */
    LinearLayout ll_bottom_container;
    /** 切换滤镜调整 */
    RadioGroup rg_filter_adjust;
    /** 滤镜 */
    RadioButton rb_filter;
    /** 调整 */
    RadioButton rb_adjust;
    /** 按钮 */
    FrameLayout fl_btn_group;
    /** 操作区 */
    LinearLayout ll_operate;
    /** SeekBar容器 */
    LinearLayout ll_seekbar;
    /** 确定 */
    ImageView iv_confirm;
    /** 取消 */
    ImageView iv_cancel;
    /** 滤镜视图 */
    HorizontalScrollView hsv_filters;
    /** 滤镜控件 */
    LinearLayout ll_filters;
    /** 调整视图 */
    HorizontalScrollView hsv_adjusters;
    /** 调整控件 */
    LinearLayout ll_adjusters;
    /** 通用自定义SeekBar */
    CSeekBar csb_seekbar;
    /** 原图 */
    Bitmap mOriginBitmap;
    /** 压缩图（用于生成滤镜缩略图） */
    Bitmap mCompressBitmap;
    /** 滤镜 */
    private GPUImageFilterGroup mFilterGroup;
    /** 透明度混合滤镜 */
    private GPUImageMixBlendFilter mAlphaFilter;
    /**
     * Group set on the on-screen view, holding the blend filter first and then the seven adjusters
     * in mAdjusters order, so adjustments act on the blended image.
     */
    private GPUImageFilterGroup mMasterGroup;
    /** 调节器 */
    GPUImageFilterTools.FilterAdjuster mAdjuster;
    /** 滤镜 */
    private CCheckedBox[] mFilterViews = new CCheckedBox[9];
    /** 调整 */
    private CCheckedBox[] mAdjusterViews = new CCheckedBox[7];
    /** 滤镜Ids */
    private int[] mFilterIds = new int[] {R.id.filter_none,  R.id.filter_k1, R.id.filter_b1, R.id.filter_y1,  R.id.filter_p1, R.id.filter_g1,R.id.filter_by1, R.id.filter_bw1, R.id.filter_bw2};
    /** 调整Ids:旋转,亮度,对比度,暖色,饱和度,色阶,锐化 */
    private int[] mAdjusterIds = new int[] {R.id.adjust_rotate, R.id.adjust_brightness, R.id.adjust_contrast, R.id.adjust_warm, R.id.adjust_saturation, R.id.adjust_grayscale, R.id.adjust_sharpen};
    /** 调整图标 */
    private int[] mAdjusterIconIds = new int[] {R.drawable.ic_adjuster_rotate, R.drawable.ic_adjuster_brightness, R.drawable.ic_adjuster_contrast, R.drawable.ic_adjuster_warm, R.drawable.ic_adjuster_saturation, R.drawable.ic_adjuster_grayscale, R.drawable.ic_adjuster_sharpen};
    /** 下一个要设置缩略图的滤镜下标 */
    private int mFilterIndex;

    /**
     * Value of mHandleWhich while the filter tab is active; it is also the field's starting value,
     * matching rb_filter being checked in initView.
     */
    public static final int WHICH_FILTER = 0;
    /**
     * Value of mHandleWhich while the adjust tab is active; it makes getFilterIndex use the
     * adjuster id table and configAdjuster pick from mAdjusters.
     */
    public static final int WHICH_ADJUSTER = 1;
    /** 被操作 */
    private int mHandleWhich;
    /**
     * Slider position not yet committed: written by the slider listener and by initSeekBar, copied
     * into mFilterIndexes or mAdjusterIndexes on confirm, and dropped on cancel.
     */
    private int mIndex;
    /** SeekBar类型 */
    public static final int TYPE_SEEKBAR_RIGHT = 1;
    /**
     * Eleven labels from -5 to 5 with the origin at position 5, so the stored default of 5 is the
     * neutral centre.
     */
    public static final int TYPE_SEEKBAR_LEFT_RIGHT = 2;
    /**
     * 251 labels from -12.5 to 12.5 in 0.1 steps with the origin at position 125, matching the
     * rotate default of 125.
     */
    public static final int TYPE_SEEKBAR_LEFT_RIGHT_NO_LEVEL = 3;
    /** 滤镜Index */
    private int mFilterPosition;
    /** 调节Index */
    private int mAdjusterPosition;
    /** 滤镜强度 */
    private int[] mFilterIndexes = new int[]{10, 10, 10, 10, 10, 10, 10, 10, 10};
    /** 调整默认值 */
    private int[] mAdjusterIndexes = new int[]{125, 5, 5, 5, 5, 0, 0};
    /** 滤镜 */
    private ArrayList<GPUImageFilter> mFilters = new ArrayList<>();
    /** 调整 */
    private ArrayList<GPUImageFilter> mAdjusters = new ArrayList<>();
    /** 操作区高度 */
    private int mOperateHeight;
    private static final int CODE_FOR_WRITE_PERMISSION = 0x01;
    /** 最终路径 */
    private String mFinalBitmapPath;
    /** 加载对话框 */
    private LoadingDialog mLoadingDialog;

    /**
     * Registers with EventBus here; the matching unregister is in onDestroy. All views, filters
     * and thumbnails are built synchronously before the view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter, container, false);
        EventBus.getDefault().register(this);
        initView(v);
        return v;
    }

    /**
     * Starts the page statistics session that onPause ends under the same TAG.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 页面统计 - 开始
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onResume(mActivity);
    }

    /**
     * Ends the page statistics session opened in onResume, using the same TAG so the two calls
     * pair up.
     */
    @Override
    public void onPause() {
        super.onPause();
        // 页面统计 - 结束
        MobclickAgent.onPageEnd(TAG);
        MobclickAgent.onPause(mActivity);
        super.onPause();
    }

    /** 初始化视图 */
    private void initView(View v) {
        // 加载对话框
        mLoadingDialog = LoadingDialog.getInstance(mActivity);
        // 返回
        iv_back = (ImageView) v.findViewById(R.id.iv_back);
        // 下一步
        tv_next = (TextView) v.findViewById(R.id.tv_next);
        // Both buttons go to onClick, which dispatches on the view id.
        iv_back.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        // 图片
        fl_image = (FrameLayout) v.findViewById(R.id.fl_image);
        // 辅助线
        iv_guide_lines = (ImageView) v.findViewById(R.id.iv_guide_lines);
        // 图片控件
        mGPUImageView = (GPUImageView) v.findViewById(R.id.gpuimage);
        // Never attached to a view: it renders only the chosen look, and its output bitmap becomes
        // the second input of the blend filter.
        mGPUImage = new GPUImage(mActivity);
        // 底部容器
        ll_bottom_container = (LinearLayout) v.findViewById(R.id.ll_bottom_container);
        // 切换滤镜调整
        rg_filter_adjust = (RadioGroup) v.findViewById(R.id.rg_filter_adjust);
        // 滤镜
        rb_filter = (RadioButton) v.findViewById(R.id.rb_filter);
        // 调整
        rb_adjust = (RadioButton) v.findViewById(R.id.rb_adjust);
        // 按钮
        fl_btn_group = (FrameLayout) v.findViewById(R.id.fl_btn_group);
        // 操作区
        ll_operate = (LinearLayout) v.findViewById(R.id.ll_operate);
        // 底部SeekBar容器
        ll_seekbar = (LinearLayout) v.findViewById(R.id.ll_seekbar);
        // 底部SeekBar
        csb_seekbar = (CSeekBar) v.findViewById(R.id.csb_seekbar);
        // SeekBar监听
        csb_seekbar.setOnSelectListener(new CSeekBar.onSelectListener() {
            @Override
            public void onSelect(int index, float value) {
                // mAdjuster stays null until a filter or adjuster button has been tapped, so
                // earlier slider moves are ignored and mIndex is not changed.
                if (mAdjuster != null) {
                    mIndex = index;
                    // Passes the raw slider position and leaves mapping it to a filter parameter
                    // to FilterAdjuster; requestRender then redraws the view with the changed
                    // filter without rebuilding the group.
                    mAdjuster.adjust(index);
                    mGPUImageView.requestRender();
                }
            }
        });
        // 确定
        iv_confirm = (ImageView) v.findViewById(R.id.iv_confirm);
        // 取消
        iv_cancel = (ImageView) v.findViewById(R.id.iv_cancel);
        iv_confirm.setOnClickListener(this);
        iv_cancel.setOnClickListener(this);
        // 滤镜
        hsv_filters = (HorizontalScrollView) v.findViewById(R.id.hsv_filters);
        // 滤镜控件
        ll_filters = (LinearLayout) v.findViewById(R.id.ll_filters);
        // 调整
        hsv_adjusters = (HorizontalScrollView) v.findViewById(R.id.hsv_adjusters);
        // 调整控件
        ll_adjusters = (LinearLayout) v.findViewById(R.id.ll_adjusters);
        // 滤镜视图回弹效果
        OverScrollDecoratorHelper.setUpOverScroll(hsv_filters);
        // 调整视图回弹效果
        OverScrollDecoratorHelper.setUpOverScroll(hsv_adjusters);
        // Checked before the listener is attached, so this initial check triggers no callback;
        // mHandleWhich already starts as WHICH_FILTER.
        rg_filter_adjust.check(R.id.rb_filter);
        rg_filter_adjust.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching tabs only flips mHandleWhich and visibility; filters are not rebuilt,
                // but every later id lookup and slider hookup follows the new mode.
                switch (checkedId) {
                    case R.id.rb_filter:
                        mHandleWhich = WHICH_FILTER;
                        hsv_filters.setVisibility(View.VISIBLE);
                        hsv_adjusters.setVisibility(View.GONE);
                        break;
                    case R.id.rb_adjust:
                        mHandleWhich = WHICH_ADJUSTER;
                        hsv_filters.setVisibility(View.GONE);
                        hsv_adjusters.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Makes the image area square by setting its height to the screen width; the params are
        // changed in place before the view is first laid out.
        int width = ScreenUtil.getWidth(mActivity);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fl_image.getLayoutParams();
        params.height = width;
        // Order matters: initGPUImage loads the bitmaps that getFilterThumbnail scales from, and
        // both init*View calls fill the filter lists and button arrays that the thumbnail callback
        // and click handlers index into.
        initGPUImage();
        initFilterView();
        initAdjustterView();
        getFilterThumbnail();
    }


    /** 初始化GPUImage */
    private void initGPUImage() {
        // CENTER_CROP fills the square area and crops whichever side of the photo is longer.
        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_CROP);
        mOriginBitmap = mActivity.getBitmap();
        // One-third size copy used only for thumbnails; integer division means a 3000x4000 photo
        // becomes 1000x1333.
        mCompressBitmap = Bitmap.createScaledBitmap(mOriginBitmap, mOriginBitmap.getWidth()/3, mOriginBitmap.getHeight()/3 , true);
        // Hands the bitmap to both renderers on a background thread, so this method returns before
        // the images are set.
        setImage(mOriginBitmap);
    }

    /** 初始化滤镜 */
    private void initFilterView() {
        // 加载滤镜文件（用来后面滤镜生效用）
        initFilters();
        // The loop runs over the string array's length, while mFilterViews and mFilterIds hold
        // nine entries and mFilters follows the same order, so the array must list the looks in
        // that order.
        String[] filterNames = getResources().getStringArray(R.array.filters);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.filter_adjust_btn_margin_left);
        for (int i = 0; i < filterNames.length; i++) {
            CCheckedBox ccb = new CCheckedBox(mActivity);
            mFilterViews[i] = ccb;
            ccb.setId(mFilterIds[i]);
            // The first button, the no-filter entry, gets no left margin and no icon and starts
            // checked; all later ones get the margin and an icon.
            if (i != 0) {
                ccb.setLayoutParams(params);
                ccb.setDrawIcon(true);
            } else {
                ccb.setChecked(true);
            }
            ccb.setText(filterNames[i]);
            ccb.setOnCheckedListener(new CCheckedBox.OnCheckedListener() {
                @Override
                public void onChecked(CCheckedBox view, int clickCount) {
                    // Gives radio-button behaviour: clears all nine buttons, then checks only the
                    // tapped one.
                    resetAllFilterBtns();
                    view.setChecked(true);
                    // These buttons are visible only on the filter tab, so getFilterIndex normally
                    // uses the filter table here and returns a position from 0 to 8.
                    int index = getFilterIndex(view.getId());
                    mFilterPosition = index;
                    // The group is rebuilt first so that configAdjuster wraps the new mAlphaFilter
                    // rather than the one from the previous build.
                    configMasterFilterGroup();
                    configAdjuster(index);
                    // In filter mode this opens the strength panel only when clickCount is 2 on a
                    // look other than the no-filter entry; a first tap just applies the look.
                    if (index != 0 || mHandleWhich != WHICH_FILTER ) {
                        if (2 == clickCount) {
                            showAdjusterBoard(true);
                        }
                    }
                    // The strength scale runs from 0 to 10, and initSeekBar then moves the thumb
                    // to the stored strength, which starts at 10 (full mix).
                    initSeekBar(TYPE_SEEKBAR_RIGHT);
                }
            });
            ll_filters.addView(ccb);
        }

    }
    /** 配置主滤镜组 */
    private void configMasterFilterGroup() {
        // Each call builds brand-new groups; the look and adjuster filter instances are reused
        // from mFilters and mAdjusters, so adjuster settings carry over between rebuilds.
        mFilterGroup = new GPUImageFilterGroup();
        mMasterGroup = new GPUImageFilterGroup();
        mFilterGroup.addFilter(mFilters.get(mFilterPosition));
        // The offscreen renderer gets only the look, so the bitmap it renders next holds the look
        // without any adjustments.
        mGPUImage.setFilter(mFilterGroup);
        // Building the blend filter renders that bitmap right away, so it must follow setFilter
        // above.
        mAlphaFilter = createBlendFilter(mActivity, GPUImageAlphaBlendFilter.class);
        mMasterGroup.addFilter(mAlphaFilter);
        // Adjusters are added after the blend filter, so they act on the mixed image rather than
        // only on the look.
        configAjusterGroup();
        mGPUImageView.setFilter(mMasterGroup);
    }

    /** 创建混合滤镜，失败时返回null */
    private GPUImageMixBlendFilter createBlendFilter(Context context, Class<? extends GPUImageMixBlendFilter> filterClass) {
        // Stays null when any step below throws, because the catch sets it back.
        GPUImageMixBlendFilter filter = null;
        try {
            // Renders the current look over the image set on mGPUImage; this bitmap becomes the
            // blend's overlay texture.
            Bitmap bitmap = mGPUImage.getBitmapWithFilterApplied();
            // Reflection needs a public no-argument constructor on the given class.
            filter = filterClass.newInstance();
            filter.setBitmap(bitmap);
            // Mix is the stored strength divided by ten: a strength of 10 gives 1.0 (the look
            // fully shown), and 5 gives 0.5 (half look, half original).
            filter.setMix(mFilterIndexes[mFilterPosition]/10f);
        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /** 配置调节器组 */
    private void configAjusterGroup() {
        // Bounded by mAdjusterIndexes' length of seven, which matches the seven filters
        // initAdjusters puts into mAdjusters.
        for (int i = 0; i < mAdjusterIndexes.length; i++) {
            mMasterGroup.addFilter(mAdjusters.get(i));
        }
    }

    /**
     * Chooses what the slider drives: in filter mode the blend filter's mix, in adjust mode the
     * adjuster filter at index, which must be a valid position from 0 to 6.
     */
    private void configAdjuster(int index) {
        if (mHandleWhich == WHICH_FILTER) {
            mAdjuster = new GPUImageFilterTools.FilterAdjuster(mAlphaFilter);
        } else {
            GPUImageFilter filter = mAdjusters.get(index);
            mAdjuster = new GPUImageFilterTools.FilterAdjuster(filter);
        }
    }

    /** 初始化调节 */
    private void initAdjustterView() {
        // 调节
        initAdjusters();
        // The loop follows the string array's length, while mAdjusterViews, mAdjusterIds and
        // mAdjusterIconIds hold seven entries in the order rotate, brightness, contrast, warm,
        // saturation, levels, sharpen.
        String[] adjusterNames = getResources().getStringArray(R.array.adjusters);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.filter_adjust_btn_margin_left);
        for (int i = 0; i < adjusterNames.length; i++) {
            CCheckedBox ccb = new CCheckedBox(mActivity);
            mAdjusterViews[i] = ccb;
            ccb.setId(mAdjusterIds[i]);
            // Unlike filter buttons, every adjuster button gets the left margin, an icon, its own
            // background and no cover.
            ccb.setIcon(mAdjusterIconIds[i]);
            ccb.setBackground(R.drawable.bg_adjuster_btn);
            ccb.setDrawCover(false);
            ccb.setLayoutParams(params);
            ccb.setText(adjusterNames[i]);
            ccb.setOnCheckedListener(new CCheckedBox.OnCheckedListener() {
                @Override
                public void onChecked(CCheckedBox view, int clickCount) {
                    // Unchecks all seven adjuster buttons before handling the tap.
                    for (int i = 0; i < mAdjusterViews.length; i++) {
                       mAdjusterViews[i].setChecked(false);
                    }
                    // The adjuster row is visible only on the adjust tab, so mHandleWhich selects
                    // the adjuster id table here.
                    int index = getFilterIndex(view.getId());
                    mAdjusterPosition = index;
                    // Rebuilds the whole master group even for an adjustment, re-rendering the
                    // look and a new blend filter at the current look's stored strength.
                    configMasterFilterGroup();
                    configAdjuster(index);
                    // Unlike a filter button, a single tap on an adjuster opens the slider panel.
                    showAdjusterBoard(true);
                    // The scale follows the adjuster's default: rotate's 125 is the centre of the
                    // 251-step scale, brightness through saturation start at 5, the centre of
                    // -5..5, and levels and sharpen start at 0 on 0..10.
                    switch (index) {
                        case 0:
                            // 旋转
                            iv_guide_lines.setVisibility(View.VISIBLE);
                            initSeekBar(TYPE_SEEKBAR_LEFT_RIGHT_NO_LEVEL);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // 亮度、对比度、暖色、饱和度
                            initSeekBar(TYPE_SEEKBAR_LEFT_RIGHT);
                            break;
                        case 5:
                        case 6:
                            // 色阶、锐化
                            initSeekBar(TYPE_SEEKBAR_RIGHT);
                            break;
                    }
                }
            });
            ll_adjusters.addView(ccb);
        }
    }

    /** 重置所有Filter按钮 */
    private void resetAllFilterBtns() {
        // Visits all nine slots, so every entry must have been filled by initFilterView first.
        for (int i = 0; i < mFilterViews.length; i++) {
            mFilterViews[i].setChecked(false);
        }
    }

    /** 加载滤镜文件 */
    private void initFilters() {
        // One grayscale instance is shared by both black-and-white groups.
        GPUImageGrayscaleFilter grayFilter = new GPUImageGrayscaleFilter();
        // Position 0 is a tone-curve filter with no curve file loaded, paired with the no-filter
        // button.
        mFilters.add(new GPUImageToneCurveFilter());
        // Positions 1 onward follow Constants.FILTER_FILES order, which must match mFilterIds and
        // the names array from position 1 on.
        for (int fileId : Constants.FILTER_FILES) {
            GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
            filter.setFromCurveFileInputStream(getResources().openRawResource(fileId));
            // For the bw1 and bw2 curves the grayscale filter runs first and the curve second,
            // both wrapped in one group that takes a single slot in mFilters.
            if (R.raw.bw1 == fileId || R.raw.bw2 == fileId) {
                GPUImageFilterGroup group = new GPUImageFilterGroup();
                group.addFilter(grayFilter);
                group.addFilter(filter);
                mFilters.add(group);
            } else {
                mFilters.add(filter);
            }

        }
    }

    /** 初始化调节器 */
    private void initAdjusters() {
        // Positions must match mAdjusterIds, mAdjusterIndexes and the slider type chosen in the
        // adjuster click handler.
        resetAndAddToAdjusters(0, new GPUImageRotateFilter());
        resetAndAddToAdjusters(1, new GPUImageExposureFilter());
        resetAndAddToAdjusters(2, new GPUImageContrastFilter());
        resetAndAddToAdjusters(3, new GPUImageWhiteBalanceFilter());
        resetAndAddToAdjusters(4, new GPUImageSaturationFilter());
        resetAndAddToAdjusters(5, new GPUImageLevelsFilter());
        resetAndAddToAdjusters(6, new GPUImageSharpenFilter());
    }

    /** 统一设置默认值参数 */
    private void resetAndAddToAdjusters(int position, GPUImageFilter filter) {
        // The adjuster only applies the stored default through the same mapping the slider uses,
        // so a filter's starting state matches its slider position; only the filter is kept.
        GPUImageFilterTools.FilterAdjuster adjuster = new GPUImageFilterTools.FilterAdjuster(filter);
        adjuster.adjust(mAdjusterIndexes[position]);
        mAdjusters.add(filter);
    }


    /** 获取滤镜缩略图（设置滤镜缩略图） */
    private void getFilterThumbnail() {
        // Renders every look over the small copy and calls back once per result. mFilterIndex
        // starts at 0 and is never reset, so the results must arrive in mFilters order for each
        // thumbnail to land on its own button.
        GPUImage.getBitmapForMultipleFilters(mCompressBitmap, mFilters, new GPUImage.ResponseListener<Bitmap>() {
            @Override
            public void response(Bitmap item) {
                mFilterViews[mFilterIndex].setImage(item);
                mFilterIndex++;
            }
        });

    }

    /** 设置Image到GpuImage */
    private void setImage(final Bitmap bitmap) {
        // Runs on a new thread, and removeCameraFragment is called from that thread only after
        // both images are set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mGPUImageView.setImage(bitmap);
                mGPUImage.setImage(bitmap);
                // 销毁相机控件
                mActivity.removeCameraFragment();
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id for the back, next, confirm and cancel buttons registered in
        // initView.
        switch (v.getId()) {
            case R.id.iv_back:
                // 返回
                mActivity.finish();
                break;
            case R.id.tv_next:
                // 下一步
                next();
                break;
            case R.id.iv_confirm:
                // 确定
                iv_guide_lines.setVisibility(View.GONE);
                // Confirm commits the pending slider value into the array for the current tab; for
                // example, brightness moved to position 7 stores 7 in mAdjusterIndexes[1].
                if (WHICH_ADJUSTER == mHandleWhich) {
                    mAdjusterIndexes[mAdjusterPosition] = mIndex;
                } else {
                    mFilterIndexes[mFilterPosition] = mIndex;
                }
                showAdjusterBoard(false);
                break;
            case R.id.iv_cancel:
                // 取消
                iv_guide_lines.setVisibility(View.GONE);
                // Cancel reapplies the last committed value, so the preview drops any slider moves
                // made since the panel opened.
                backToPreviewRender();
                showAdjusterBoard(false);
                break;
        }
    }

    /** 返回到预览 */
    public void backToPreviewRender() {
        // Needs a non-null mAdjuster; it applies the committed value for the active tab and
        // redraws.
        if (WHICH_ADJUSTER == mHandleWhich) {
            mAdjuster.adjust(mAdjusterIndexes[mAdjusterPosition]);
        } else {
            mAdjuster.adjust(mFilterIndexes[mFilterPosition]);
        }
        mGPUImageView.requestRender();
    }

    /** 显示 */
    private void showAdjusterBoard(boolean isShow) {
        // Both branches animate the height of ll_seekbar; only hiding also resets the layout at
        // the end.
        if (isShow) {
            showAdjusterBoardAnimation();
        } else {
            hideAdjusterBoardAnimation();
        }
    }

    /** 显示调整面板动画 */
    private void showAdjusterBoardAnimation() {
        // The panel is made visible at its current height, then grown from 0 to the operate area's
        // height, which is also saved for the hide animation.
        ll_seekbar.setVisibility(View.VISIBLE);
        mOperateHeight = ll_operate.getHeight();
        // Uses the animator's default duration, while hiding uses 200 ms.
        ValueAnimator anim = ValueAnimator.ofFloat(0, mOperateHeight);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated value as the layout height and requests a layout,
                // so the panel resizes smoothly.
                float value = (Float) animation.getAnimatedValue();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_seekbar.getLayoutParams();
                params.height = (int) value;
                ll_seekbar.requestLayout();
            }
        });
        anim.start();
    }

    /** 隐藏调整面板动画 */
    private void hideAdjusterBoardAnimation() {
        // Shrinks from the height saved when the panel was shown, so showing must come before
        // hiding for the start value to be right.
        ValueAnimator anim = ValueAnimator.ofFloat(mOperateHeight, 0);
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_seekbar.getLayoutParams();
                params.height = (int) value;
                ll_seekbar.requestLayout();
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the panel reaches zero height it is removed from layout, and the tab bar's
                // height is reset to the switch-bar dimension.
                ll_seekbar.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rg_filter_adjust.getLayoutParams();
                params.height = mActivity.getResources().getDimensionPixelSize(R.dimen.camera_switch_bar_height);
                ll_bottom_container.requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
    }

    /** EventBus图片事件（不做处理） */
    public void onEvent(Bitmap bitmap) {

    }

    /** 下一步 */
    private void next() {
        // The dialog stays up until the save callback finishes, including when reading the saved
        // file fails.
        mLoadingDialog.show();
        long now = System.currentTimeMillis();
        // The name comes from the current time in milliseconds, so two saves in the same
        // millisecond would share a name.
        String fileName = now + ".png";
        // 图片保存到相册
        mGPUImageView.saveToPictures("WhiteImages", fileName, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {
                // Reads the saved picture back from its content URI, deletes that entry, then
                // writes the bitmap into the app's files directory and replaces the path with that
                // location.
                mFinalBitmapPath = uri.toString();
                try {
                    InputStream in = mActivity.getContentResolver().openInputStream(Uri.parse(mFinalBitmapPath));
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // 删除原文件
                    LBitmapUtil.deletePhoto(mActivity, mFinalBitmapPath);
                    // 图片保存到本地
                    mFinalBitmapPath = LBitmapUtil.saveImageToFilesDir(mActivity, bitmap);
                    // The bitmap is recycled once saved, because only its path is passed on.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } catch (IOException e) {
                    // If an IOException is thrown before the local save returns, mFinalBitmapPath
                    // still holds the content URI string, and the dialog is still dismissed and
                    // the editor opened.
                    e.printStackTrace();
                }
                mLoadingDialog.dismiss();
                // 跳转到编辑卡片界面
                toEditCardActivity();
            }
        });
    }

    /** 跳转到编辑卡片界面 */
    private void toEditCardActivity() {
        Intent intent = new Intent(mActivity, EditCardActivity.class);
        // The editor receives the path under the key image_path.
        intent.putExtra("image_path", mFinalBitmapPath);
        startActivity(intent);
    }

    /**
     * 获取滤镜下标
     * @param id ID
     * @return 如果相等，返回下标，否则-1
     */
    private int getFilterIndex(int id) {
        // Maps ids directly, so it does not depend on the id arrays' order; an unknown id gives
        // -1.
        int index;
        // The table comes from mHandleWhich, not from which row the id belongs to, so the active
        // tab must match the button's row.
        if (mHandleWhich == WHICH_FILTER) {
            switch (id) {
                case R.id.filter_none:
                    index = 0;
                    break;
                case R.id.filter_b1:
                    index = 2;
                    break;
                case R.id.filter_bw1:
                    index = 7;
                    break;
                case R.id.filter_bw2:
                    index = 8;
                    break;
                case R.id.filter_by1:
                    index = 6;
                    break;
                case R.id.filter_g1:
                    index = 5;
                    break;
                case R.id.filter_k1:
                    index = 1;
                    break;
                case R.id.filter_p1:
                    index = 4;
                    break;
                case R.id.filter_y1:
                    index = 3;
                    break;
                default:
                    index = -1;
                    break;
            }
        } else {
            switch (id) {
                case R.id.adjust_brightness:
                    index = 1;
                    break;
                case R.id.adjust_contrast:
                    index = 2;
                    break;
                case R.id.adjust_grayscale:
                    index = 5;
                    break;
                case R.id.adjust_rotate:
                    index = 0;
                    break;
                case R.id.adjust_saturation:
                    index = 4;
                    break;
                case R.id.adjust_sharpen:
                    index = 6;
                    break;
                case R.id.adjust_warm:
                    index = 3;
                    break;
                default:
                    index = -1;
                    break;
            }
        }
        return index;
    }

    /**
     * 初始化SeekBar
     * @param type 类型
     */
    private void initSeekBar(int type) {
        String[] strs;
        switch (type) {
            case TYPE_SEEKBAR_RIGHT:
                // Eleven labels, 0 to 10, with the origin at the left end.
                strs = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
                csb_seekbar.setDrawablSmallCircle(true);
                csb_seekbar.setString(strs);
                csb_seekbar.setOriginPosition(0);
                break;
            case TYPE_SEEKBAR_LEFT_RIGHT:
                strs = new String[]{"-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5"};
                csb_seekbar.setString(strs);
                csb_seekbar.setDrawablSmallCircle(true);
                // (11 - 1) / 2 = 5, the index of the "0" label.
                csb_seekbar.setOriginPosition((strs.length - 1) / 2);
                break;
            case TYPE_SEEKBAR_LEFT_RIGHT_NO_LEVEL:
                // -12.5 - 12.5
                DecimalFormat df = new DecimalFormat("0.0");
                // 251 labels because -12.5 to 12.5 in 0.1 steps is 250 steps plus one.
                String[] results = new String[251];
                float value = -12.5f;
                for (int i = 0; i < results.length; i++) {
                    results[i] = df.format(value);
                    value += 0.1f;
                }
                // Adding 0.1f over and over drifts, so the centre label is set to "0.0" explicitly
                // instead of trusting the formatted sum.
                results[125] = "0.0";
                csb_seekbar.setDrawablSmallCircle(false);
                csb_seekbar.setString(results);
                csb_seekbar.setOriginPosition(125);
                break;
        }
        // The slider reopens at the stored committed position for the current mode, not at the
        // scale origin; that position is also what a confirm without a move keeps.
        if (WHICH_ADJUSTER == mHandleWhich) {
            mIndex = mAdjusterIndexes[mAdjusterPosition];
        } else {
            mIndex = mFilterIndexes[mFilterPosition];
        }
        // For example, rotate with its default of 125 opens on the "0.0" label, and a look at full
        // strength opens on "10".
        csb_seekbar.setCurrentPosition(mIndex);
    }

    /**
     * Frees both GPU images, recycles the original and compressed bitmaps, and removes the
     * EventBus registration made in onCreateView.
     */
    @Override
    public void onDestroy() {
        mGPUImage.deleteImage();
        mGPUImageView.getGPUImage().deleteImage();
        mOriginBitmap.recycle();
        mOriginBitmap = null;
        mCompressBitmap.recycle();
        mCompressBitmap = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
