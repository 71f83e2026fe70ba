package com.taotao.tools.bmi.db;

import org.litepal.crud.DataSupport;

/**
 * One BMI result saved by LitePal (mapped in assets/litepal.xml): the BMI value and the time it
 * was calculated.
 */
public class BMIRecord extends DataSupport {

    private double result;
    private String nowTime;

    public double getResult() {
        return result;
    }

    public void setResult(double result) {
        this.result = result;
    }

    public String getNowTime() {
        return nowTime;
    }

    public void setNowTime(String nowTime) {
        this.nowTime = nowTime;
    }
}
