/*
 * Converts an amount from the currency chosen in a spinner into every code in
 * ExchangeRateStore.CODES, using a map of rates to CNY. Bundled rates are in use from the start.
 * ExchangeRateStore.load may later swap in a new map, update the source label and redo the
 * conversion if an amount has been typed.
 */
package com.taotao.tools.unit.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;
import com.taotao.tools.unit.exchange.ExchangeRateStore;

import java.util.Map;

/**
 * 汇率换算
 */
public class ExchangeFragment extends Fragment {

    private EditText etAmount;
    private Spinner spCurrency;
    private TextView tvResult;
    private TextView tvSource;

    /**
     * Replaced by the load callback, and the bundled map lets convert work before that callback or
     * without it.
     */
    private Map<String, Double> ratesToCny = ExchangeRateStore.bundledRatesToCny();

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exchange, container, false);
        etAmount = root.findViewById(R.id.et_convert_num);
        spCurrency = root.findViewById(R.id.sp_convert_unit);
        tvResult = root.findViewById(R.id.tv_convert_result);
        tvSource = root.findViewById(R.id.tv_rate_source);
        Button btn = root.findViewById(R.id.btn_convert);
        btn.setOnClickListener(v -> convert());

        ExchangeRateStore.load(requireContext(), (map, src, updated) -> {
            // Skips a callback that arrives once the fragment is no longer added to an activity.
            if (!isAdded()) {
                return;
            }
            ratesToCny = map;
            // When updated is false, a note is appended after the source text.
            tvSource.setText(src + (updated ? "" : "（可联网更新）"));
            if (!TextUtils.isEmpty(etAmount.getText())) {
                convert();
            }
        });
        return root;
    }

    private void convert() {
        String s = etAmount.getText() == null ? "" : etAmount.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            Toast.makeText(getContext(), "请输入金额", Toast.LENGTH_SHORT).show();
            return;
        }
        double amount;
        try {
            amount = Double.parseDouble(s);
        } catch (Exception e) {
            Toast.makeText(getContext(), "金额格式不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // Relies on spinner positions lining up with the code order behind
        // ExchangeRateStore.codeAt.
        String from = ExchangeRateStore.codeAt(spCurrency.getSelectedItemPosition());
        StringBuilder sb = new StringBuilder();
        // Unlike the unit fragments, the source currency is listed too, and trim drops the final
        // newline.
        for (String to : ExchangeRateStore.CODES) {
            double out = ExchangeRateStore.convert(amount, from, to, ratesToCny);
            sb.append(to).append("  ").append(ExchangeRateStore.formatAmount(out)).append('\n');
        }
        tvResult.setText(sb.toString().trim());
    }
}
