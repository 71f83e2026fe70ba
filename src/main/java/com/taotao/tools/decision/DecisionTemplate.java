/*
 * Holds one named option list for the choice picker, plus a factory that builds the built-in set
 * of quick scenes. Each template keeps its own copy of its options, and copyWithOptions builds a
 * new template with the same id, title and custom flag but different options. The wear and eat
 * scenes get generated options from DecisionSpecialty, and both draw from one seeded Random. All
 * other scenes use fixed lists, and the blank scene starts with none.
 */
package com.taotao.tools.decision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 选择器模板（快捷场景）。穿搭/餐饮模板的选项由 DecisionSpecialty 生成。
 */
public final class DecisionTemplate {

    public final String id;
    public final String title;
    public final List<String> options;
    public final boolean custom;

    /**
     * The options are copied into a new ArrayList. Later changes to the caller's list never reach
     * the template, and fixed-size inputs such as Arrays.asList or emptyList still give a
     * resizable list. A null options argument throws NullPointerException here.
     */
    public DecisionTemplate(String id, String title, List<String> options, boolean custom) {
        this.id = id;
        this.title = title;
        this.options = new ArrayList<>(options);
        this.custom = custom;
    }

    /**
     * The new options pass through the constructor and are copied again, so this template and the
     * caller's list stay independent.
     */
    public DecisionTemplate copyWithOptions(List<String> newOptions) {
        return new DecisionTemplate(id, title, newOptions, custom);
    }

    /**
     * Each call builds a new list and a new Random with the same seed. The order is wear, eat, the
     * fixed scenes, then blank last.
     */
    public static List<DecisionTemplate> builtins() {
        List<DecisionTemplate> list = new ArrayList<>();
        // Fixed seed shared by both generated templates. The eat list is drawn from whatever state
        // the wear call leaves, so reordering or adding calls that use seededRandom can change
        // the lists.
        Random seededRandom = new Random(42L);
        list.add(new DecisionTemplate(
                DecisionSpecialty.ID_WEAR,
                "今日穿什么",
                DecisionSpecialty.buildCandidates(
                        DecisionSpecialty.ID_WEAR,
                        DecisionSpecialty.defaultFilters(DecisionSpecialty.ID_WEAR),
                        seededRandom,
                        8),
                false));
        list.add(new DecisionTemplate(
                DecisionSpecialty.ID_EAT,
                "今日吃什么",
                DecisionSpecialty.buildCandidates(
                        DecisionSpecialty.ID_EAT,
                        DecisionSpecialty.defaultFilters(DecisionSpecialty.ID_EAT),
                        seededRandom,
                        8),
                false));
        list.add(new DecisionTemplate("yesno", "要不要去",
                Arrays.asList("去", "不去", "再等等看"), false));
        list.add(new DecisionTemplate("coin", "抛硬币",
                Arrays.asList("正面", "反面"), false));
        list.add(new DecisionTemplate("tonight", "今晚干嘛",
                Arrays.asList("看电影", "散步", "打游戏", "刷剧", "早点睡", "整理房间"), false));
        list.add(new DecisionTemplate("pay", "谁请客",
                Arrays.asList("我请客", "你请客", "AA", "看心情"), false));
        list.add(new DecisionTemplate("weekend", "周末安排",
                Arrays.asList("出门玩", "宅家休息", "约朋友", "加班补觉", "去运动"), false));
        list.add(new DecisionTemplate("drink", "喝点什么",
                Arrays.asList("咖啡", "奶茶", "果汁", "白开水", "可乐"), false));
        // Zero options here. A filled-in list has to come through copyWithOptions.
        list.add(new DecisionTemplate("blank", "自定义", Collections.emptyList(), false));
        return list;
    }
}
