/*
 * Supplies the fixed list of answers the book draws from, as a read-only view over one static
 * array. The class cannot be instantiated and is reached only through its static accessor.
 */
package com.taotao.tools.answerbook;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lightweight bundled answer database.
 */
final class AnswerBookData {
    private static final String[] ANSWERS = {
            "去做吧", "现在还不是时候", "再等等看", "可以", "不行", "先别急",
            "值得一试", "换个角度", "听从直觉", "先问自己为什么", "今天就行动", "再睡一觉再说",
            "答案已经在你心里", "别想太多", "保持现状", "该放手了", "再给一次机会", "先完成眼前这一步",
            "暂时放下", "大胆一点", "稳一点更好", "问清楚再决定", "这件事会过去", "你比自己以为的更清楚",
            "先做最小的一步", "不要现在回复", "可以答应", "委婉拒绝", "找人聊聊", "自己决定就好",
            "顺其自然", "主动出击", "先观察两天", "这件事值得", "不值得再耗下去", "重新开始",
            "坚持原来的计划", "改计划吧", "今晚先休息", "明天再说", "立刻去做", "先列三个选项",
            "选更轻松的那个", "选更长期有利的那个", "相信第一次的感觉", "第二次想的更准", "别问别人了", "听听反对意见",
            "先把情绪放一放", "现在说出口", "先写下来", "这件事会有结果", "结果不会如你所料", "比你想的顺利",
            "会有一点波折", "保持礼貌", "直接一点", "少解释", "把话说清楚", "先道歉", "不必道歉",
            "离开这个场景", "留下来看看", "买", "先别买", "去", "别去", "回消息", "先不回",
            "答应这次", "这次算了", "你已经知道答案了", "再翻一次也一样", "别翻了，去做", "今天适合开始",
            "今天适合结束", "给自己一点时间", "时间到了", "选你更不想后悔的", "先照顾好自己", "帮对方一次",
            "先帮自己一次", "这个想法不错", "这个想法再等等", "可以分享", "先自己留着", "会有人支持你",
            "不必所有人都同意", "从小处试起", "一次做完", "拆成两步", "停止比较", "看看别人怎么做",
            "按你的节奏", "加快一点", "放慢一点", "是", "不是", "也许", "再问一次",
    };

    private AnswerBookData() {
    }

    static List<String> answers() {
        // Each call wraps the same shared array: Arrays.asList gives a fixed-size view backed by
        // it, and the unmodifiable wrapper also blocks set, so callers cannot alter the array
        // through the list.
        return Collections.unmodifiableList(Arrays.asList(ANSWERS));
    }
}
