package com.taotao.tools.salarycalculator.model;

import static org.junit.Assert.assertEquals;

import com.taotao.tools.salarycalculator.bean.CitySocialSecurityBean;

import org.junit.Test;

/** The contribution sums and China's cumulative withholding at the bracket edges. */
public class RateRuleManagerTest {

    private final RateRuleManager m = RateRuleManager.getMgr();

    @Test
    public void contributionsAddInsuranceAndHousingFund() {
        CitySocialSecurityBean b = new CitySocialSecurityBean();
        b.setPersonal_yanglao(8);
        b.setPersonal_yiliao(2);
        b.setPersonal_shiye(0.5f);
        b.setOrg_yanglao(16);
        b.setOrg_yiliao(9);
        b.setOrg_shiye(0.5f);
        b.setOrg_gongshang(0.2f);
        b.setOrg_shengyu(0.8f);
        assertEquals(2250f, m.getPersonalSocialSecurity(10000, 10000, b, 12, 0), 0.001);
        assertEquals(1800f, m.getPersonalSocialSecurity(10000, 5000, b, 12, 3), 0.001);
        assertEquals(3850f, m.getOrgSocialSecurity(10000, 10000, b, 12, 0), 0.001);
    }

    @Test
    public void cumulativeWithholdingAcrossTheBrackets() {
        // At or under the 5000 threshold there is no tax.
        assertEquals(0f, m.getYearTax(5000, 0, 0, 0), 0.001);
        assertEquals(4000f, m.getSalary(4000, 6, 0, 0, 0), 0.001);
        // 36000 a year is the top of the 3 % bracket: 90 every month.
        assertEquals(1080f, m.getYearTax(8000, 0, 0, 0), 0.001);
        assertEquals(90f, m.getTax(8000, 12, 0, 0, 0), 0.001);
        // 12000 taxable a month: 3 % for months 1-3, then the 10 % bracket (quick deduction 2520).
        assertEquals(360f, m.getTax(17000, 3, 0, 0, 0), 0.001);
        assertEquals(1200f, m.getTax(17000, 4, 0, 0, 0), 0.001);
        assertEquals(11880f, m.getYearTax(17000, 0, 0, 0), 0.001);
        // 144000 closes the 10 % bracket, 420000 the 25 % one, 660000 the 30 % one.
        assertEquals(2400f, m.getTax(29000, 6, 0, 0, 0), 0.001);
        assertEquals(4800f, m.getTax(29000, 7, 0, 0, 0), 0.001);
        assertEquals(8750f, m.getTax(40000, 12, 0, 0, 0), 0.001);
        assertEquals(16500f, m.getTax(60000, 12, 0, 0, 0), 0.001);
        // 960000 closes the 35 % bracket; above it 45 % (quick deduction 181920).
        assertEquals(250080f, m.getYearTax(85000, 0, 0, 0), 0.01);
        assertEquals(39000f, m.getTax(105000, 10, 0, 0, 0), 0.01);
        // Contributions and monthly deductions come off the salary; a yearly one from the total.
        assertEquals(82.5f, m.getTax(10000, 1, 2250, 0, 0), 0.001);
        assertEquals(0f, m.getTax(10000, 1, 2250, 2750, 0), 0.001);
        assertEquals(0f, m.getTax(8300, 1, 0, 0, 3600), 0.001);
        assertEquals(90f, m.getTax(8300, 2, 0, 0, 3600), 0.001);
        assertEquals(1080f, m.getYearTax(8300, 0, 0, 3600), 0.001);
        assertEquals(92010f, m.getYearSalary(10000, 2250, 0, 0), 0.01);
    }
}
