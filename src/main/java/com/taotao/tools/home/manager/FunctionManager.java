/*
 * Builds, once per process, the catalogue of tool entries shown on the home screen and answers
 * every query about it. The private constructor fills one list with a Function per tool (label,
 * target Activity, icon, a number and a category), skips any whose isHide() is true, then sorts
 * the list by Function's own ordering. That sorted list is the shared state behind grouping,
 * search, favourites, position lookups and icon lists. Favourites are resolved through
 * ToolFavoriteStore ids, and open() turns an entry into an explicit Intent.
 */
package com.taotao.tools.home.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.taotao.calculator.R;
import com.taotao.tools.answerbook.AnswerBookActivity;
import com.taotao.tools.antisickness.AntiSicknessActivity;
import com.taotao.tools.bmi.ui.BmiActivity;
import com.taotao.tools.cameradetect.CameraDetectActivity;
import com.taotao.tools.capitalamount.CapitalamountActivity;
import com.taotao.tools.clothsize.ClothSizeActivity;
import com.taotao.tools.coinflip.CoinFlipActivity;
import com.taotao.tools.collage.CollageActivity;
import com.taotao.tools.colortools.ColorToolsActivity;
import com.taotao.tools.consumerloan.ConsumerLoanActivity;
import com.taotao.tools.danmaku.DanmakuActivity;
import com.taotao.tools.datecalc.DateCalcActivity;
import com.taotao.tools.daysmatter.DaysMatterActivity;
import com.taotao.tools.dbmeter.DbMeterActivity;
import com.taotao.tools.deadpixel.DeadPixelActivity;
import com.taotao.tools.decision.DecisionActivity;
import com.taotao.tools.deposit.DepositActivity;
import com.taotao.tools.deviceinfo.DeviceInfoActivity;
import com.taotao.tools.eyecare.EyeCareActivity;
import com.taotao.tools.flipclock.FlipClockActivity;
import com.taotao.tools.gifedit.GifEditActivity;
import com.taotao.tools.gifmaker.GifMakerActivity;
import com.taotao.tools.gifsplit.GifSplitActivity;
import com.taotao.tools.gridsplit.GridSplitActivity;
import com.taotao.tools.heartrate.HeartRateActivity;
import com.taotao.tools.home.viewmodel.entity.Icon;
import com.taotao.tools.houseloans.ui.HouseLoansMainActivity;
import com.taotao.tools.idphoto.IdPhotoActivity;
import com.taotao.tools.imagecrop.ImageCropActivity;
import com.taotao.tools.imagerotate.ImageRotateActivity;
import com.taotao.tools.imgcompress.ImageCompressActivity;
import com.taotao.tools.imgconvert.ImageConvertActivity;
import com.taotao.tools.imginfo.ImageInfoActivity;
import com.taotao.tools.kuaichuan.FlashTransferActivity;
import com.taotao.tools.kuaichuan.PcReceiveActivity;
import com.taotao.tools.lifeclock.LifeClockActivity;
import com.taotao.tools.percent.PercentTaxActivity;
import com.taotao.tools.period.PeriodActivity;
import com.taotao.tools.pomodoro.PomodoroActivity;
import com.taotao.tools.programmer.ProgrammerActivity;
import com.taotao.tools.relationship.RelationShipActivity;
import com.taotao.tools.ruler.RulerActivity;
import com.taotao.tools.salarycalculator.ui.SalaryCalculatorMainActivity;
import com.taotao.tools.screenorient.ScreenOrientActivity;
import com.taotao.tools.tip.TipSplitActivity;
import com.taotao.tools.unit.ui.CompressActivity;
import com.taotao.tools.unit.ui.UnitActivity;
import com.taotao.tools.videogif.VideoGifActivity;
import com.taotao.tools.watermark.WatermarkActivity;
import com.taotao.tools.wheel.WheelActivity;
import com.taotao.tools.worldclock.WorldClockActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FunctionManager {

    /**
     * Application context taken in the constructor; holding it rather than the caller's Activity
     * keeps the static singleton from keeping a screen alive.
     */
    private Context mContext;

    /**
     * Every lookup below reads this one list; it is sorted once in init(), so entries added later
     * through addFirstScreen sit unsorted at the end.
     */
    private List<Function> mFunctionsOfFirstScreen;

    /**
     * Lazily created instance shared by all callers.
     */
    private static FunctionManager sMgr;

    /**
     * Category labels; each Function carries one of these, and getGroupedFunctions uses them as
     * map keys, so a label must match exactly to join its group.
     */
    public static final String CAT_CALC = "计算换算";
    public static final String CAT_LIFE = "生活健康";
    public static final String CAT_EFFICIENCY = "效率工具";
    public static final String CAT_FUN = "趣味休闲";
    public static final String CAT_IMAGE = "图片GIF";
    public static final String CAT_DEVICE = "设备网络";

    /** 分类展示顺序 */
    private static final String[] CATEGORY_ORDER = {
        CAT_CALC, CAT_LIFE, CAT_EFFICIENCY, CAT_FUN, CAT_IMAGE, CAT_DEVICE
    };

    /**
     * Creates the manager on the first call only; later calls return the same instance and ignore
     * their context argument.
     */
    public static FunctionManager getMgr(Context context) {
        if (sMgr == null) {
            sMgr = new FunctionManager(context);
        }
        return sMgr;
    }

    private FunctionManager(Context context) {
        mContext = context.getApplicationContext();
        // init() runs once here, so the tool list is fixed at construction apart from later
        // addFirstScreen calls.
        init();
    }

    /**
     * Registers each tool with its label, Activity, icon, a number and a category; hidden ones are
     * filtered out by addFirstScreen.
     */
    private void init() {
        mFunctionsOfFirstScreen = new ArrayList<>();
        addFirstScreen(new Function("指南针", CompressActivity.class, R.drawable.ic_tool_compass, 0, CAT_LIFE));
        addFirstScreen(new Function("工资计算器", SalaryCalculatorMainActivity.class, R.drawable.ic_tool_salary, 1, CAT_CALC));
        addFirstScreen(new Function("肥胖计算器", BmiActivity.class, R.drawable.ic_tool_bmi, 2, CAT_CALC));
        addFirstScreen(new Function("房贷计算器", HouseLoansMainActivity.class, R.drawable.ic_tool_mortgage, 4, CAT_CALC));
        addFirstScreen(new Function("亲戚关系", RelationShipActivity.class, R.drawable.ic_tool_family, 5, CAT_LIFE));
        addFirstScreen(new Function("大写转换", CapitalamountActivity.class, R.drawable.ic_tool_capital, 8, CAT_CALC));
        addFirstScreen(new Function("倒数日", DaysMatterActivity.class, R.drawable.ic_tool_countdown, 9, CAT_LIFE));
        addFirstScreen(new Function("生命时钟", LifeClockActivity.class, R.drawable.ic_tool_life_clock, 10, CAT_LIFE));
        addFirstScreen(new Function("程序员计算器", ProgrammerActivity.class, R.drawable.ic_tool_programmer, 11, CAT_CALC));
        addFirstScreen(new Function("折扣税费", PercentTaxActivity.class, R.drawable.ic_tool_percent, 12, CAT_CALC));
        addFirstScreen(new Function("小费AA", TipSplitActivity.class, R.drawable.ic_tool_tip, 13, CAT_CALC));
        addFirstScreen(new Function("车贷消费贷", ConsumerLoanActivity.class, R.drawable.ic_tool_loan, 14, CAT_CALC));
        addFirstScreen(new Function("存款复利", DepositActivity.class, R.drawable.ic_tool_deposit, 15, CAT_CALC));
        addFirstScreen(new Function("单位换算", UnitActivity.class, R.drawable.ic_tool_unit, 16, CAT_CALC));
        addFirstScreen(new Function("日期计算", DateCalcActivity.class, R.drawable.ic_tool_date, 17, CAT_CALC));
        addFirstScreen(new Function("屏幕尺子", RulerActivity.class, R.drawable.ic_tool_ruler, 18, CAT_EFFICIENCY));
        addFirstScreen(new Function("护眼模式", EyeCareActivity.class, R.drawable.ic_set_eye, 19, CAT_EFFICIENCY));
        addFirstScreen(new Function("防晕车", AntiSicknessActivity.class, R.drawable.ic_tool_anti_sickness, 20, CAT_FUN));
        addFirstScreen(new Function("小决定", DecisionActivity.class, R.drawable.ic_tool_decision, 21, CAT_FUN));
        addFirstScreen(new Function("手持弹幕", DanmakuActivity.class, R.drawable.ic_tool_danmaku, 22, CAT_FUN));
        addFirstScreen(new Function("抛硬币", CoinFlipActivity.class, R.drawable.ic_tool_coin, 23, CAT_FUN));
        addFirstScreen(new Function("翻页时钟", FlipClockActivity.class, R.drawable.ic_tool_flip_clock, 24, CAT_EFFICIENCY));
        addFirstScreen(new Function("屏幕方向", ScreenOrientActivity.class, R.drawable.ic_tool_screen_orient, 25, CAT_EFFICIENCY));
        addFirstScreen(new Function("答案之书", AnswerBookActivity.class, R.drawable.ic_tool_answer_book, 26, CAT_FUN));
        addFirstScreen(new Function("姨妈期", PeriodActivity.class, R.drawable.ic_tool_period, 27, CAT_LIFE));
        addFirstScreen(new Function("番茄钟", PomodoroActivity.class, R.drawable.ic_tool_pomodoro, 28, CAT_EFFICIENCY));
        addFirstScreen(new Function("世界时钟", WorldClockActivity.class, R.drawable.ic_tool_world_clock, 29, CAT_EFFICIENCY));
        addFirstScreen(new Function("尺码穿搭", ClothSizeActivity.class, R.drawable.ic_tool_cloth_size, 30, CAT_LIFE));
        addFirstScreen(new Function("转盘抽签", WheelActivity.class, R.drawable.ic_tool_wheel, 31, CAT_FUN));
        addFirstScreen(new Function("坏点检测", DeadPixelActivity.class, R.drawable.ic_tool_dead_pixel, 32, CAT_DEVICE));
        addFirstScreen(new Function("色彩工具", ColorToolsActivity.class, R.drawable.ic_tool_color_tools, 33, CAT_DEVICE));
        addFirstScreen(new Function("图片转格式", ImageConvertActivity.class, R.drawable.ic_tool_image_convert, 34, CAT_IMAGE));
        addFirstScreen(new Function("合成 GIF", GifMakerActivity.class, R.drawable.ic_tool_gif_maker, 35, CAT_IMAGE));
        addFirstScreen(new Function("压缩图片", ImageCompressActivity.class, R.drawable.ic_tool_image_compress, 36, CAT_IMAGE));
        addFirstScreen(new Function("加水印", WatermarkActivity.class, R.drawable.ic_tool_watermark, 37, CAT_IMAGE));
        addFirstScreen(new Function("九宫格切图", GridSplitActivity.class, R.drawable.ic_tool_grid_split, 38, CAT_IMAGE));
        addFirstScreen(new Function("GIF拆帧", GifSplitActivity.class, R.drawable.ic_tool_gif_split, 39, CAT_IMAGE));
        addFirstScreen(new Function("旋转镜像", ImageRotateActivity.class, R.drawable.ic_tool_image_rotate, 40, CAT_IMAGE));
        addFirstScreen(new Function("裁剪头像", ImageCropActivity.class, R.drawable.ic_tool_image_crop, 41, CAT_IMAGE));
        addFirstScreen(new Function("拼图", CollageActivity.class, R.drawable.ic_tool_collage, 42, CAT_IMAGE));
        addFirstScreen(new Function("GIF调速", GifEditActivity.class, R.drawable.ic_tool_gif_edit, 43, CAT_IMAGE));
        addFirstScreen(new Function("图片信息", ImageInfoActivity.class, R.drawable.ic_tool_image_info, 44, CAT_IMAGE));
        addFirstScreen(new Function("换底色", IdPhotoActivity.class, R.drawable.ic_tool_id_photo, 45, CAT_IMAGE));
        addFirstScreen(new Function("视频转GIF", VideoGifActivity.class, R.drawable.ic_tool_video_gif, 46, CAT_IMAGE));
        addFirstScreen(new Function("文件闪传", FlashTransferActivity.class, R.drawable.ic_tool_flash_transfer, 47, CAT_DEVICE));
        addFirstScreen(new Function("接收电脑文件", PcReceiveActivity.class, R.drawable.ic_tool_pc_receive, 48, CAT_DEVICE));
        addFirstScreen(new Function("摄像头探测", CameraDetectActivity.class, R.drawable.ic_tool_camera_detect, 49, CAT_DEVICE));
        addFirstScreen(new Function("心率检测", HeartRateActivity.class, R.drawable.ic_tool_heart_rate, 50, CAT_LIFE));
        addFirstScreen(new Function("分贝检测", DbMeterActivity.class, R.drawable.ic_tool_db_meter, 51, CAT_LIFE));
        addFirstScreen(new Function("手机信息", DeviceInfoActivity.class, R.drawable.ic_tool_device_info, 52, CAT_DEVICE));

        // Sorts by Function's natural ordering, which therefore decides the order of the flat
        // list, search results, icon positions and each category bucket.
        Collections.sort(mFunctionsOfFirstScreen);
    }

    /**
     * Skips entries whose isHide() is true; visible ones are appended, and after init() they are
     * not re-sorted.
     */
    public void addFirstScreen(Function function) {
        if (function.isHide()) {
            return;
        }
        mFunctionsOfFirstScreen.add(function);
    }

    /**
     * Returns a new ArrayList holding the same Function objects, so callers can reorder or trim it
     * without touching the manager's list.
     */
    public List<Function> getAllFunctions() {
        return new ArrayList<>(mFunctionsOfFirstScreen);
    }

    /**
     * 按分类分组的可见工具
     */
    public LinkedHashMap<String, List<Function>> getGroupedFunctions() {
        // Seeding the map with empty buckets in CATEGORY_ORDER fixes the group order up front,
        // whatever order the tools have in the sorted list.
        LinkedHashMap<String, List<Function>> map = new LinkedHashMap<>();
        for (String cat : CATEGORY_ORDER) {
            map.put(cat, new ArrayList<Function>());
        }
        for (Function f : mFunctionsOfFirstScreen) {
            String cat = f.getCategory();
            // Tools with a null or empty category appear in no group.
            if (TextUtils.isEmpty(cat)) {
                continue;
            }
            List<Function> bucket = map.get(cat);
            // A category not in CATEGORY_ORDER still gets a bucket, placed after the known ones in
            // the order it is first seen.
            if (bucket == null) {
                bucket = new ArrayList<>();
                map.put(cat, bucket);
            }
            bucket.add(f);
        }
        // Copies only non-empty buckets, so a category with no visible tool is left out; if every
        // CAT_FUN tool were hidden, the result would go straight from CAT_EFFICIENCY to CAT_IMAGE.
        LinkedHashMap<String, List<Function>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<Function>> e : map.entrySet()) {
            if (e.getValue() != null && !e.getValue().isEmpty()) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    /**
     * 按工具名称模糊搜索（不区分大小写）
     */
    public List<Function> search(String query) {
        List<Function> out = new ArrayList<>();
        // A null or empty query matches nothing and yields an empty list.
        if (TextUtils.isEmpty(query)) {
            return out;
        }
        // Trims and lower-cases with Locale.ROOT so matching does not depend on the device
        // language; the query " GIF " becomes "gif" and matches 合成 GIF, GIF拆帧, GIF调速 and 视频转GIF as
        // substrings, in list order.
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (Function f : mFunctionsOfFirstScreen) {
            if (f.getName() != null && f.getName().toLowerCase(Locale.ROOT).contains(q)) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * 按收藏 id 解析为可见工具列表（顺序与收藏列表一致，会过滤掉已从 FunctionManager 移除的 id）
     */
    public List<Function> getFavoriteFunctions(Context context) {
        List<Function> out = new ArrayList<>();
        // Stored ids come back de-duplicated and in favourite order, newest first when they were
        // added through toggle.
        List<String> ids = ToolFavoriteStore.loadIds(context);
        if (ids.isEmpty()) {
            return out;
        }
        // Walks the ids in stored order and, for each, scans the visible list for the first tool
        // with the same class-name id; an id with no visible match, such as a hidden tool, is
        // dropped. Cost is ids times tools.
        for (String id : ids) {
            for (Function f : mFunctionsOfFirstScreen) {
                if (id.equals(ToolFavoriteStore.idOf(f))) {
                    out.add(f);
                    break;
                }
            }
        }
        return out;
    }

    public void open(Context context, Function function) {
        // Returns without effect when the context, the entry or its target class is null.
        if (context == null || function == null || function.getTargetClass() == null) {
            return;
        }
        // Explicit Intent naming the Activity class directly.
        Intent intent = new Intent(context, function.getTargetClass());
        context.startActivity(intent);
    }

    /**
     * Position indexes the sorted list; a negative value or one at least the list size returns
     * null rather than throwing.
     */
    public Function getFunctionOfFirstScreen(int position) {
        if (position < 0 || position >= mFunctionsOfFirstScreen.size()) {
            return null;
        }
        return mFunctionsOfFirstScreen.get(position);
    }

    /**
     * Same bounds rule as getFunctionOfFirstScreen, returning only the target Activity class.
     */
    public Class<? extends AppCompatActivity> getRoutePathOfFirstScreen(int position) {
        if (position < 0 || position >= mFunctionsOfFirstScreen.size()) {
            return null;
        }
        return mFunctionsOfFirstScreen.get(position).getTargetClass();
    }

    /**
     * Builds one Icon per visible tool in list order, so icon i and getFunctionOfFirstScreen(i)
     * describe the same tool.
     */
    public List<Icon> getFirstScreenIcons() {
        List<Icon> icons = new ArrayList<>();
        for (Function function : mFunctionsOfFirstScreen) {
            icons.add(new Icon(function.getIcon(), function.getName()));
        }
        return icons;
    }
}
