/*
 * Builds a 30-key scientific keypad in code and keeps the typed expression in a StringBuilder,
 * which is shown after each key. Each key edits the expression and speaks its name through
 * AppVoice. The = key sends the text to Calculate and either saves a successful result in
 * CalcHistoryStore and reloads the history list, or shows the error text. The justEvaluated flag
 * ties these steps together: the first key after = either starts a new expression or, for an
 * operator, continues from the result on screen.
 */
package com.taotao.tools.calculator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;

/** 计算器页：键盘输入表达式，= 交给 Calculate 求值，成功的结果记入 CalcHistoryStore。 */
public class CalculatorFragment extends Fragment {

    /** Keypad, row by row in a five-column grid; each key appends its text unless handled below. */
    private static final String[] KEYS = {
            "sin", "cos", "tan", "ln", "log",
            "√", "^", "!", "(", ")",
            "π", "e", "C", "⌫", "÷",
            "7", "8", "9", "×", "−",
            "4", "5", "6", "+", ".",
            "1", "2", "3", "0", "=",
    };

    private TextView tvExpression;
    private TextView tvResult;
    private ArrayAdapter<CalcHistoryStore.Item> historyAdapter;
    /**
     * Holds exactly the text shown in tvExpression. ⌫ removes one character at a time, so a
     * multi-letter key such as sin takes three presses to remove.
     */
    private final StringBuilder expression = new StringBuilder();
    /** After =, a digit starts a new expression and an operator continues from the result. */
    private boolean justEvaluated;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calculator, container, false);
        tvExpression = root.findViewById(R.id.tv_expression);
        tvResult = root.findViewById(R.id.tv_result);
        GridLayout keys = root.findViewById(R.id.gl_keys);
        // Buttons are added in KEYS order, and the grid places them row by row across its columns.
        for (String key : KEYS) {
            Button button = new Button(requireContext());
            button.setText(key);
            button.setAllCaps(false);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // A width of 0 with column weight 1 shares each row's width evenly; the row weight
            // shares any extra height among the rows.
            lp.width = 0;
            button.setLayoutParams(lp);
            button.setOnClickListener(v -> onKey(key));
            keys.addView(button);
        }
        ListView history = root.findViewById(R.id.lv_history);
        historyAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        history.setAdapter(historyAdapter);
        // Clearing empties the store first and then reloads, so the list always matches what is
        // stored.
        root.findViewById(R.id.tv_clear_history).setOnClickListener(v -> {
            CalcHistoryStore.clear(requireContext());
            refreshHistory();
        });
        // The list is loaded from CalcHistoryStore each time the view is created.
        refreshHistory();
        // Starting the speech engine here, before any key press, keeps the first spoken key from
        // waiting for the engine to start.
        AppVoice.warmUp(requireContext());
        return root;
    }

    private void onKey(String key) {
        switch (key) {
            case "C":
                expression.setLength(0);
                tvResult.setText("");
                justEvaluated = false;
                break;
            case "⌫":
                if (expression.length() > 0) {
                    expression.setLength(expression.length() - 1);
                }
                justEvaluated = false;
                break;
            case "=":
                // This returns early because evaluate sets both text views itself and speaks the
                // result instead of the key name.
                evaluate();
                return;
            default:
                if (justEvaluated) {
                    String last = tvResult.getText().toString();
                    expression.setLength(0);
                    // Example: after 2+3= shows 5, pressing + gives "5+" while pressing 7 gives
                    // "7"; after an error, every key starts a new expression.
                    if (isOperator(key) && !last.contains(getString(R.string.calc_error))) {
                        expression.append(last);
                    }
                    justEvaluated = false;
                }
                expression.append(key);
                break;
        }
        // Only the expression line changes here; the result line keeps its text until the next =
        // or C.
        tvExpression.setText(expression);
        AppVoice.speak(requireContext(), spokenKey(key));
    }

    private void evaluate() {
        String expr = expression.toString();
        String result;
        try {
            // Any exception in this block, from Calculate or from the history store, replaces the
            // result with the calc_error text and speaks only that text.
            result = Calculate.calculate(expr);
            CalcHistoryStore.add(requireContext(), expr, result);
            refreshHistory();
            AppVoice.speak(requireContext(), "等于" + result);
        } catch (Exception e) {
            result = getString(R.string.calc_error);
            AppVoice.speak(requireContext(), result);
        }
        // The evaluated expression stays on screen; the next key then uses justEvaluated to decide
        // whether it is replaced.
        tvExpression.setText(expr);
        tvResult.setText(result);
        justEvaluated = true;
    }

    private void refreshHistory() {
        // The adapter is refilled from the full stored list each time instead of having new
        // entries appended.
        historyAdapter.clear();
        historyAdapter.addAll(CalcHistoryStore.load(requireContext()));
    }

    private static boolean isOperator(String key) {
        // A key counts as an operator when it appears in these six symbols, so "(" or "√" after =
        // starts a new expression.
        return "+−×÷^!".contains(key);
    }

    /**
     * Symbol keys get Chinese names; digits, e and the function names are spoken as written, and =
     * never reaches this method because onKey returns first.
     */
    private static String spokenKey(String key) {
        switch (key) {
            case "+": return "加";
            case "−": return "减";
            case "×": return "乘";
            case "÷": return "除以";
            case "^": return "次方";
            case "!": return "阶乘";
            case "√": return "根号";
            case "(": return "左括号";
            case ")": return "右括号";
            case ".": return "点";
            case "π": return "派";
            case "C": return "清除";
            case "⌫": return "退格";
            default: return key;
        }
    }
}
