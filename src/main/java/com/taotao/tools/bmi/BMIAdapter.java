/*
 * Turns a list of BMIRecord entries into list rows, putting each record's BMI result and its
 * stored time string into the bmi_content and bmi_time views of the layout passed in.
 */
package com.taotao.tools.bmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taotao.calculator.R;
import com.taotao.tools.bmi.db.BMIRecord;

import java.util.List;

public class BMIAdapter extends ArrayAdapter<BMIRecord> {
    private int resourceId;

    public BMIAdapter(Context context, int resourceId, List<BMIRecord> objects) {
        super(context, resourceId, objects);
        this.resourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BMIRecord bmiRecord = getItem(position);
        // The result is cast to float before formatting, so a value of 22.5 displays as "22.5".
        String bmi = String.valueOf((float) bmiRecord.getResult());
        // Each call inflates a new row from the layout id kept in resourceId.
        View view = LayoutInflater.from(getContext()).inflate(resourceId,parent,false);
        TextView bmiContent = view.findViewById(R.id.bmi_content);
        TextView bmiTime = view.findViewById(R.id.bmi_time);
        bmiContent.setText(bmi);
        bmiTime.setText(bmiRecord.getNowTime());
        return view;
    }
}
