/*
 * Static date arithmetic with no UI, working in the default time zone through
 * Calendar.getInstance. calendarDays turns both dates into local day numbers with epochDay and
 * subtracts them. workdays walks the calendar one day at a time, and birthday finds the next
 * occurrence of a month and day, then measures it with calendarDays. Inputs are cloned through
 * midnight before any change, so the callers' Calendar objects are left as they were.
 */
package com.taotao.tools.datecalc;

import java.util.Calendar;

/**
 * 日期计算核心算法：无 UI 依赖
 * 提供计算天数 / 工作日 / 生日倒计时三个维度
 */
public final class DateMath {

    private DateMath() {
    }

    /** 生日倒计时结果：daysLeft=距下次生日天数；age=当前年龄，未给出出生年时为 null */
    public static final class Birthday {
        public final int daysLeft;
        public final Integer age;

        public Birthday(int daysLeft, Integer age) {
            this.daysLeft = daysLeft;
            this.age = age;
        }
    }

    /** 绝对天数差：把两个日期都规整到当天零点，差值取绝对值 */
    public static int calendarDays(Calendar from, Calendar to) {
        long diff = epochDay(to) - epochDay(from);
        // Example: from Jan 10 to Jan 3 gives -7, which is returned as 7.
        return (int) Math.abs(diff);
    }

    /** 区间工作日天数（周六周日视为休息日，不含起始日自身，按真实日历前推） */
    public static int workdays(Calendar from, Calendar to) {
        Calendar a = midnight(from);
        Calendar b = midnight(to);
        // Swapping the two dates makes the result the same in either order.
        if (a.after(b)) {
            Calendar tmp = a;
            a = b;
            b = tmp;
        }
        // 按日历前推统计：跳过周六周日，计算 [start+1 日, end] 区间内的工作日
        Calendar day = (Calendar) a.clone();
        // The start day itself is skipped: from a Friday to the next Monday, only Saturday, Sunday
        // and Monday are checked, which gives 1.
        day.add(Calendar.DAY_OF_MONTH, 1);
        int count = 0;
        // The end day is included, and when both dates are the same day the loop never runs and
        // the result is 0.
        while (!day.after(b)) {
            int week = day.get(Calendar.DAY_OF_WEEK);
            if (week != Calendar.SATURDAY && week != Calendar.SUNDAY) {
                count++;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return count;
    }

    /**
     * 生日倒计时：根据用户输入的月、日（与可选出生年）算出距下一个生日还有多少天。
     * 若所给日期今年已过，则算到下一年的对应日期。
     *
     * @param month 1-12
     * @param day   1-当月最大天数（可含 29，按当年/隔年规则校验）
     * @param birthYear 出生年份，未知传 null：此时只返回距下次生日的天数
     */
    public static Birthday birthday(int month, int day, Integer birthYear) {
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("month");
        }
        Calendar today = midnight(Calendar.getInstance());
        // 校验日期在当年或下一年有效
        if (!isValidDay(today.get(Calendar.YEAR), month, day)
                && !isValidDay(today.get(Calendar.YEAR) + 1, month, day)) {
            // Rejects days that exist in neither this year nor next, such as April 31; Feb 29
            // passes only if one of the two years is a leap year.
            throw new IllegalArgumentException("day");
        }
        Calendar birthdayCal = (Calendar) today.clone();
        birthdayCal.set(Calendar.MONTH, month - 1);
        // Setting the day to 1 makes getActualMaximum read the target month rather than a month
        // pushed forward by today's day, for example today being the 31st.
        birthdayCal.set(Calendar.DAY_OF_MONTH, 1);
        int dim = birthdayCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day < 1 || day > dim) {
            // 当年该月没有这一天（如 2 月 29 日），改用下一年的同月，仍不行则抛错
            birthdayCal.add(Calendar.YEAR, 1);
            birthdayCal.set(Calendar.MONTH, month - 1);
            birthdayCal.set(Calendar.DAY_OF_MONTH, 1);
            dim = birthdayCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        if (day < 1 || day > dim) {
            throw new IllegalArgumentException("day");
        }
        birthdayCal.set(Calendar.DAY_OF_MONTH, day);
        // A birthday falling today is not before today, so it stays in this year and gives 0 days.
        if (birthdayCal.before(today)) {
            birthdayCal.add(Calendar.YEAR, 1);
            birthdayCal.set(Calendar.MONTH, month - 1);
            // Month and day are set again because adding a year can clamp the day; Feb 29 stays
            // clamped to Feb 28 in a common year instead of rolling into March.
            birthdayCal.set(Calendar.DAY_OF_MONTH, Math.min(day, birthdayCal.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        Integer age = null;
        if (birthYear != null) {
            // Example: born in 2000, and the birthday is still ahead this year in 2024: 24 - 1 =
            // 23.
            int age0 = today.get(Calendar.YEAR) - birthYear;
            // 今年生日还没到则减一岁
            Calendar thisYearBd = (Calendar) today.clone();
            thisYearBd.set(Calendar.MONTH, month - 1);
            // Feb 29 is clamped to Feb 28 in a common year, so the age goes up on Feb 28.
            thisYearBd.set(Calendar.DAY_OF_MONTH, Math.min(day, thisYearBd.getActualMaximum(Calendar.DAY_OF_MONTH)));
            if (today.before(thisYearBd)) {
                age0 -= 1;
            }
            // Stops a birth year equal to this year, with the birthday still ahead, from giving
            // -1.
            age = Math.max(age0, 0);
        }
        // Both values are at midnight, so the difference is a whole number of days.
        return new Birthday(calendarDays(today, birthdayCal), age);
    }

    private static boolean isValidDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // With lenient mode off, getTime throws for an impossible date instead of rolling it into
        // the next month.
        c.setLenient(false);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        try {
            c.getTime();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static Calendar midnight(Calendar c) {
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d;
    }

    private static long epochDay(Calendar c) {
        Calendar d = midnight(c);
        // 加上时区与夏令时偏移，使本地零点落在同一个整日上
        long localMillis = d.getTimeInMillis() + d.get(Calendar.ZONE_OFFSET) + d.get(Calendar.DST_OFFSET);
        // floorDiv rounds down, so dates before 1970 also get consistent day numbers.
        return Math.floorDiv(localMillis, 86_400_000L);
    }
}
