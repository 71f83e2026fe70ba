/*
 * Supplies the two built-in wheel templates, "wear" and "eat": their filter chips, a random set of
 * wheel entries, a weighted winner, and hint and result text. A caller builds its UI from
 * filterGroups and defaultFilters, keeps a filter map keyed by group key, passes that map to
 * buildCandidates to fill the wheel, then passes the same map and those names to pickWeighted to
 * pick the winner. Both selection methods rebuild the hard-coded pool and filter it through match
 * on every call, so no state is kept between calls. All randomness comes from the caller's Random.
 */
package com.taotao.tools.decision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 今天穿什么 / 吃什么 专用逻辑：内置候选池 + 按需筛选 + 加权抽取。
 */
public final class DecisionSpecialty {

    /**
     * Template ids checked by every public method; any other id gets empty text or no filter
     * groups.
     */
    public static final String ID_WEAR = "wear";
    public static final String ID_EAT = "eat";

    /**
     * Chip id meaning "no restriction"; match skips any filter whose value equals it.
     */
    public static final String ALL = "all";

    /**
     * Group keys; they are the keys of the filter map that value() and SpecialtyOption.matches
     * read.
     */
    public static final String KEY_WEATHER = "weather";
    public static final String KEY_OCCASION = "occasion";
    public static final String KEY_MEAL = "meal";
    public static final String KEY_BUDGET = "budget";

    private DecisionSpecialty() {
    }

    /**
     * True only for exactly "wear" or "eat"; null returns false.
     */
    public static boolean isSpecialty(String templateId) {
        return ID_WEAR.equals(templateId) || ID_EAT.equals(templateId);
    }

    public static String title(String templateId) {
        if (ID_WEAR.equals(templateId)) {
            return "今日穿什么";
        }
        if (ID_EAT.equals(templateId)) {
            return "今日吃什么";
        }
        return "";
    }

    /** 筛选维度 */
    public static List<FilterGroup> filterGroups(String templateId) {
        // A fresh mutable list is built on each call, so callers may change it without affecting
        // later calls; an unknown id returns it empty.
        List<FilterGroup> groups = new ArrayList<>();
        if (ID_WEAR.equals(templateId)) {
            // Chip ids double as option tags in the pools below; every group starts with the ALL
            // chip.
            groups.add(new FilterGroup(KEY_WEATHER, "天气", Arrays.asList(
                    new FilterChip(ALL, "全部"),
                    new FilterChip("cold", "偏冷"),
                    new FilterChip("mild", "舒适"),
                    new FilterChip("hot", "偏热"),
                    new FilterChip("rain", "下雨")
            )));
            groups.add(new FilterGroup(KEY_OCCASION, "场合", Arrays.asList(
                    new FilterChip(ALL, "全部"),
                    new FilterChip("work", "上班"),
                    new FilterChip("date", "约会"),
                    new FilterChip("sport", "运动"),
                    new FilterChip("home", "居家"),
                    new FilterChip("formal", "正式")
            )));
        } else if (ID_EAT.equals(templateId)) {
            groups.add(new FilterGroup(KEY_MEAL, "餐型", Arrays.asList(
                    new FilterChip(ALL, "全部"),
                    new FilterChip("breakfast", "早餐"),
                    new FilterChip("lunch", "午餐"),
                    new FilterChip("dinner", "晚餐"),
                    new FilterChip("night", "夜宵"),
                    new FilterChip("snack", "加餐")
            )));
            groups.add(new FilterGroup(KEY_BUDGET, "预算", Arrays.asList(
                    new FilterChip(ALL, "全部"),
                    new FilterChip("cheap", "省钱"),
                    new FilterChip("mid", "适中"),
                    new FilterChip("splash", "奢侈一点")
            )));
        }
        return groups;
    }

    public static Map<String, String> defaultFilters(String templateId) {
        // LinkedHashMap keeps group order, e.g. wear gives {weather=all, occasion=all}; an unknown
        // id gives an empty map.
        Map<String, String> filters = new LinkedHashMap<>();
        for (FilterGroup group : filterGroups(templateId)) {
            filters.put(group.key, ALL);
        }
        return filters;
    }

    /**
     * 根据筛选条件随机抽取本局转盘选项（取 count 条，至少 2 条，且不超过匹配数）。
     */
    public static List<String> buildCandidates(String templateId, Map<String, String> filters,
                                               Random random, int count) {
        // With no matching option the wheel gets an empty list rather than a list padded from
        // other options.
        List<SpecialtyOption> matched = match(templateId, filters);
        if (matched.isEmpty()) {
            return Collections.emptyList();
        }
        // Copy before shuffling so the list returned by match is not reordered in place, then take
        // a prefix of the shuffled copy as a sample without repeats.
        List<SpecialtyOption> pool = new ArrayList<>(matched);
        Collections.shuffle(pool, random);
        // Clamp count to at least 2, then to the number of matches: count 5 with 3 matches takes
        // 3; count 0 with 10 matches takes 2; a single match still yields one entry.
        int take = Math.min(Math.max(count, 2), pool.size());
        List<String> result = new ArrayList<>();
        for (int i = 0; i < take; i++) {
            result.add(pool.get(i).name);
        }
        return result;
    }

    /** 按权重从候选中选中一项（权重越大越容易被选中） */
    public static String pickWeighted(String templateId, Map<String, String> filters,
                                      List<String> candidates, Random random) {
        // Null or empty candidates return null, so callers must handle a null winner.
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        // Weights are looked up by name in the pool matched by the given filters, so pass the same
        // filters used for buildCandidates.
        List<SpecialtyOption> pool = match(templateId, filters);
        Map<String, Integer> weightMap = new LinkedHashMap<>();
        for (SpecialtyOption option : pool) {
            weightMap.put(option.name, option.weight);
        }
        int[] weights = new int[candidates.size()];
        int total = 0;
        for (int i = 0; i < candidates.size(); i++) {
            Integer w = weightMap.get(candidates.get(i));
            // A name missing from the matched pool gets weight 3, and any stored weight below 1 is
            // raised to 1, so every candidate keeps some chance.
            weights[i] = w != null ? Math.max(1, w) : 3;
            total += weights[i];
        }
        if (total <= 0) {
            return candidates.get(random.nextInt(candidates.size()));
        }
        // Roulette walk: with weights 4, 5, 3 the total is 12; tickets 0–3 pick the first, 4–8 the
        // second, 9–11 the third.
        int ticket = random.nextInt(total);
        int cursor = 0;
        for (int i = 0; i < candidates.size(); i++) {
            cursor += weights[i];
            if (ticket < cursor) {
                return candidates.get(i);
            }
        }
        return candidates.get(candidates.size() - 1);
    }

    public static String tip(String templateId, Map<String, String> filters) {
        // Reads the device's current time in its default zone; MONTH is zero-based, hence +1.
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH) + 1;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Checks run in a fixed order and the first hit wins: rain beats season, season beats
        // occasion.
        if (ID_WEAR.equals(templateId)) {
            String weather = value(filters, KEY_WEATHER);
            String occasion = value(filters, KEY_OCCASION);
            if ("rain".equals(weather)) {
                return "下雨天优先防水鞋与外套，浅色易脏可先放一放。";
            }
            // Filter choice or calendar can trigger this: with weather left at "all", any day in
            // December through February still gets the cold tip.
            if ("cold".equals(weather) || month == 12 || month <= 2) {
                return "偏冷季节注意分层保暖，外套好脱好穿更灵活。";
            }
            // June through August counts as hot unless rain or cold already matched.
            if ("hot".equals(weather) || (month >= 6 && month <= 8)) {
                return "偏热天气选透气面料，浅色更凉快；防晒别忘了。";
            }
            if ("formal".equals(occasion)) {
                return "正式场合以干净利落为主，鞋面整洁比多配饰更加分。";
            }
            if ("sport".equals(occasion)) {
                return "运动装优先弹性与透气，方便活动比好看更重要。";
            }
            if ("date".equals(occasion)) {
                return "约会可在舒适底色上加一件提气色的单品。";
            }
            return "按天气和场合筛一筛，再点换一批，很快就能定下今天穿啥。";
        }

        if (ID_EAT.equals(templateId)) {
            String meal = value(filters, KEY_MEAL);
            String budget = value(filters, KEY_BUDGET);
            // The clock can override the filters: before 10:00 the breakfast tip shows even when
            // "dinner" is selected, and from 21:00 the late-night tip shows.
            if ("breakfast".equals(meal) || hour < 10) {
                return "早上宜清淡好消化，粥面豆浆比重油更轻松。";
            }
            if ("night".equals(meal) || hour >= 21) {
                return "夜宵少而精，汤粉面比烧烤炸物更不容易负担。";
            }
            // Budget tips come before lunch and dinner tips, so "cheap" with "lunch" shows the
            // budget tip.
            if ("cheap".equals(budget)) {
                return "省钱也能吃好：家常菜、盖饭、面食性价比通常更高。";
            }
            if ("splash".equals(budget)) {
                return "想犒劳一下就选火锅、烤肉或你们惦记很久的那家店。";
            }
            if ("lunch".equals(meal)) {
                return "午餐别太油太撑，下午还要继续干活。";
            }
            if ("dinner".equals(meal)) {
                return "晚餐可丰盛一点，但也给肠胃留点余地。";
            }
            return "按餐型和预算缩小范围，不满意就换一批候选。";
        }
        return "";
    }

    /**
     * Wraps the winner in corner brackets; null result is concatenated as the text "null".
     */
    public static String resultNote(String templateId, String result) {
        if (ID_WEAR.equals(templateId)) {
            return "今天就穿「" + result + "」吧，觉得不对再换一批。";
        }
        if (ID_EAT.equals(templateId)) {
            return "今天就吃「" + result + "」吧，别再纠结啦。";
        }
        return "";
    }

    private static List<SpecialtyOption> match(String templateId, Map<String, String> filters) {
        // Any id other than "wear" falls through to the eat pool.
        List<SpecialtyOption> pool = ID_WEAR.equals(templateId) ? wearPool() : eatPool();
        List<SpecialtyOption> result = new ArrayList<>();
        for (SpecialtyOption option : pool) {
            if (option.matches(filters)) {
                result.add(option);
            }
        }
        return result;
    }

    /**
     * A null map or a missing key both read as ALL, so tip treats them as "no restriction".
     */
    private static String value(Map<String, String> filters, String key) {
        if (filters == null) {
            return ALL;
        }
        String v = filters.get(key);
        return v != null ? v : ALL;
    }

    // ---------- 内置候选池 ----------

    private static List<SpecialtyOption> wearPool() {
        // Rebuilt on each call; each entry is a name, a weight, then tags drawn from both weather
        // and occasion chip ids.
        List<SpecialtyOption> list = new ArrayList<>();
        list.add(opt("卫衣 + 牛仔裤", 4, "cold", "mild", "work", "home", "date"));
        list.add(opt("针织衫 + 阔腿裤", 4, "cold", "mild", "work", "date"));
        list.add(opt("羽绒服 + 卫衣内搭", 5, "cold", "work", "home"));
        list.add(opt("大衣 + 高领毛衣", 4, "cold", "work", "formal", "date"));
        list.add(opt("西装外套 + 西裤", 3, "mild", "cold", "formal", "work"));
        list.add(opt("衬衫 + 休闲裤", 4, "mild", "work", "formal"));
        list.add(opt("Polo 衫 + 卡其裤", 3, "mild", "hot", "work"));
        list.add(opt("白 T + 牛仔裤", 5, "mild", "hot", "home", "date", "work"));
        list.add(opt("短袖衬衫 + 短裤", 4, "hot", "home", "date"));
        list.add(opt("防晒衣 + 运动短裤", 4, "hot", "sport", "home"));
        list.add(opt("运动套装", 5, "mild", "hot", "cold", "sport", "home"));
        list.add(opt("瑜伽裤 + 宽松上衣", 4, "mild", "hot", "sport", "home"));
        list.add(opt("连帽外套 + 工装裤", 3, "mild", "rain", "home", "work"));
        list.add(opt("风衣 + 直筒裤", 4, "mild", "rain", "work", "date"));
        list.add(opt("防水冲锋衣 + 牛仔裤", 4, "rain", "cold", "mild", "work", "sport"));
        list.add(opt("雨靴 + 长裤套装", 3, "rain", "cold", "mild", "home", "work"));
        list.add(opt("碎花裙 + 小外套", 3, "mild", "hot", "date"));
        list.add(opt("小黑裙 + 细跟鞋", 2, "mild", "cold", "date", "formal"));
        list.add(opt("针织连衣裙", 3, "mild", "cold", "date", "work"));
        list.add(opt("家居服套装", 5, "mild", "cold", "hot", "home"));
        list.add(opt("法兰绒睡衣 + 拖鞋", 3, "cold", "home"));
        list.add(opt("亚麻衬衫 + 宽松裤", 4, "hot", "home", "date"));
        list.add(opt("薄牛仔外套 + T 恤", 4, "mild", "rain", "work", "date", "home"));
        list.add(opt("马甲 + 长袖内搭", 3, "cold", "mild", "work", "home"));
        list.add(opt("正装衬衫 + 领带", 2, "mild", "cold", "formal"));
        list.add(opt("雪纺上衣 + 半身裙", 3, "mild", "hot", "date", "formal"));
        return list;
    }

    /**
     * Tags mix meal and budget chip ids; higher weights make an entry more likely in pickWeighted.
     */
    private static List<SpecialtyOption> eatPool() {
        List<SpecialtyOption> list = new ArrayList<>();
        list.add(opt("豆浆油条", 4, "breakfast", "cheap"));
        list.add(opt("皮蛋瘦肉粥", 4, "breakfast", "cheap", "mid"));
        list.add(opt("三明治 + 咖啡", 4, "breakfast", "mid"));
        list.add(opt("燕麦酸奶杯", 3, "breakfast", "snack", "mid"));
        list.add(opt("包子豆浆", 5, "breakfast", "cheap"));
        list.add(opt("煎蛋吐司", 4, "breakfast", "cheap", "mid"));
        list.add(opt("盖浇饭", 5, "lunch", "dinner", "cheap", "mid"));
        list.add(opt("黄焖鸡米饭", 4, "lunch", "dinner", "cheap", "mid"));
        list.add(opt("麻辣香锅", 4, "lunch", "dinner", "mid", "splash"));
        list.add(opt("麻辣烫", 4, "lunch", "dinner", "night", "cheap", "mid"));
        list.add(opt("牛肉面", 5, "lunch", "dinner", "breakfast", "cheap", "mid"));
        list.add(opt("炒河粉", 4, "lunch", "dinner", "cheap", "mid"));
        list.add(opt("轻食沙拉", 3, "lunch", "dinner", "snack", "mid"));
        list.add(opt("日式定食", 3, "lunch", "dinner", "mid", "splash"));
        list.add(opt("韩式拌饭", 4, "lunch", "dinner", "mid"));
        list.add(opt("汉堡薯条", 4, "lunch", "dinner", "snack", "cheap", "mid"));
        list.add(opt("披萨", 3, "lunch", "dinner", "night", "mid", "splash"));
        list.add(opt("火锅", 5, "dinner", "splash", "mid"));
        list.add(opt("烧烤", 4, "dinner", "night", "mid", "splash"));
        list.add(opt("烤鱼", 3, "dinner", "splash", "mid"));
        list.add(opt("家常小炒", 5, "lunch", "dinner", "cheap", "mid"));
        list.add(opt("酸菜鱼", 4, "dinner", "mid", "splash"));
        list.add(opt("寿司拼盘", 3, "lunch", "dinner", "splash", "mid"));
        list.add(opt("意面", 3, "lunch", "dinner", "mid"));
        list.add(opt("煲仔饭", 4, "lunch", "dinner", "cheap", "mid"));
        list.add(opt("饺子混沌", 4, "lunch", "dinner", "breakfast", "night", "cheap", "mid"));
        list.add(opt("螺蛳粉", 3, "lunch", "dinner", "night", "cheap", "mid"));
        list.add(opt("关东煮", 3, "night", "snack", "cheap", "mid"));
        list.add(opt("夜宵炒粉", 4, "night", "cheap", "mid"));
        list.add(opt("小笼包", 4, "breakfast", "snack", "night", "cheap", "mid"));
        list.add(opt("水果拼盘", 3, "snack", "breakfast", "cheap", "mid"));
        list.add(opt("奶茶配薯条", 2, "snack", "night", "mid"));
        list.add(opt("鸡胸肉便当", 3, "lunch", "dinner", "mid"));
        list.add(opt("自助餐", 2, "lunch", "dinner", "splash"));
        list.add(opt("海鲜大餐", 2, "dinner", "splash"));
        list.add(opt("外卖随便点", 3, "lunch", "dinner", "night", "cheap", "mid"));
        list.add(opt("清粥小菜", 3, "breakfast", "dinner", "night", "cheap"));
        list.add(opt("汤面一碗", 5, "breakfast", "lunch", "dinner", "night", "cheap", "mid"));
        return list;
    }

    /**
     * Varargs tags let each pool line list any number of chip ids.
     */
    private static SpecialtyOption opt(String name, int weight, String... tags) {
        return new SpecialtyOption(name, weight, tags);
    }

    /**
     * One row of chips; key is the filter map key and the groupKey DecisionStore saves under.
     */
    public static final class FilterGroup {
        public final String key;
        public final String label;
        public final List<FilterChip> chips;

        public FilterGroup(String key, String label, List<FilterChip> chips) {
            this.key = key;
            this.label = label;
            this.chips = chips;
        }
    }

    /**
     * id is the value stored in the filter map and compared against option tags; label is display
     * text.
     */
    public static final class FilterChip {
        public final String id;
        public final String label;

        public FilterChip(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * A pool entry; name is both the wheel text and the lookup key for its weight.
     */
    private static final class SpecialtyOption {
        final String name;
        final int weight;
        final List<String> tags;

        SpecialtyOption(String name, int weight, String... tags) {
            this.name = name;
            this.weight = weight;
            // Arrays.asList wraps the varargs array as a fixed-size list.
            this.tags = Arrays.asList(tags);
        }

        boolean matches(Map<String, String> filters) {
            // Null or empty filters match everything, as defaultFilters for an unknown id would
            // give.
            if (filters == null || filters.isEmpty()) {
                return true;
            }
            // Map keys are ignored; each chosen value is looked up among all tags, which works
            // because no chip id is shared between groups.
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                String value = entry.getValue();
                if (value == null || ALL.equals(value)) {
                    continue;
                }
                // Every non-ALL filter must be present: weather "rain" plus occasion "work" leaves
                // five wear options.
                if (!tags.contains(value)) {
                    return false;
                }
            }
            return true;
        }
    }
}
