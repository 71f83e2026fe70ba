/*
 * Lets the user build a chain of family steps (father, mother, elder brother and so on) and then
 * looks up what that relative is called, using a relationship graph read from a JSON asset. Each
 * button press adds one key to mChainKeyList and one label to mChainTextList, and the chain is
 * shown as a spoken formula. Pressing equal walks the graph from the "自己" node, one key per level,
 * and collects the nodes it ends on in matchedNodes. The result shows those nodes' "value" names,
 * and reverse lookup shows their "revert" names. Because reverse lookup reads matchedNodes, it
 * only has data after equal has run.
 */
package com.taotao.tools.relationship;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taotao.base.BaseActivity;
import com.taotao.calculator.R;
import com.taotao.tools.calculator.voice.AppVoice;
import com.taotao.tools.calculator.voice.VoicePrefs;
import com.taotao.tools.env.AdEnv;
import com.taotao.tools.relationship.utils.Utils;
import com.taotao.tools.salarycalculator.utils.LogUtil;
import com.taotao.utils.toast.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RelationShipActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_father;
    private TextView tv_mother;
    private TextView tv_old_brother;
    private TextView tv_yong_brother;
    private TextView tv_old_sister;
    private TextView tv_young_sister;
    private TextView tv_husband;
    private TextView tv_wife;
    private TextView tv_son;
    private TextView tv_daughter;
    private TextView tv_formula;
    private TextView tv_result;
    private TextView tv_laststep;
    private TextView tv_equal;
    private TextView tv_clear;
    private TextView tv_revert;
    /**
     * The key list and the text list grow and shrink together, so index i in one always matches
     * index i in the other.
     */
    private JSONArray callJsonArray;
    private JSONArray callRevertJsonArray;
    private JSONObject resultJson;
    private StringBuilder mResultStringBuilder;
    private JSONObject mRelationGraph;
    private JSONObject mRelation;
    private StringBuilder mStringBuilder;
    /**
     * Graph keys for the chosen steps, in order; parallel to mChainTextList.
     */
    private ArrayList<String> mChainKeyList;
    /**
     * Display labels for the same steps; showFormulaText joins them.
     */
    private ArrayList<String> mChainTextList;
    private StringBuilder mRelationChainStringBuilder;
    private JSONObject mRelationShipChainJson;
    /**
     * Graph nodes reached by the last search, without duplicates; shared by showResult and revert
     * and emptied by equal and clear.
     */
    List<JSONObject> matchedNodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_realtionship);
        showToolbar("亲戚关系计算器");
        // The lists must exist before initView hooks up clicks, and the graph must be loaded
        // before any equal press.
        init();
        loadJson();
        initView();
        AdEnv.initBannerAd(this);
    }

    private void loadJson() {
        readJson();
    }

    private void init() {
        mChainKeyList = new ArrayList<>();
        mChainTextList = new ArrayList<>();
    }

    private void readJson() {
        // The asset is a JSON object keyed by relative name; each node maps step keys to arrays of
        // node names and holds "value" and "revert" name arrays.
        String jsonStr = Utils.getFromAssets(this, "relationship2.json");
        if (TextUtils.isEmpty(jsonStr)) {
            ToastUtils.show("读取数据文件失败");
            finish();
        }
        mRelationGraph = JSONObject.parseObject(jsonStr);
    }

    private void initView() {
        isVoiceOpened = VoicePrefs.isEnabled(this);
        tv_father = findViewById(R.id.tv_father);
        tv_mother = findViewById(R.id.tv_mother);
        tv_old_brother = findViewById(R.id.tv_old_brother);
        tv_yong_brother = findViewById(R.id.tv_yong_brother);
        tv_old_sister = findViewById(R.id.tv_old_sister);
        tv_young_sister = findViewById(R.id.tv_young_sister);
        tv_husband = findViewById(R.id.tv_husband);
        tv_wife = findViewById(R.id.tv_wife);
        tv_son = findViewById(R.id.tv_son);
        tv_daughter = findViewById(R.id.tv_daughter);

        tv_father.setOnClickListener(this);
        tv_mother.setOnClickListener(this);
        tv_old_brother.setOnClickListener(this);
        tv_yong_brother.setOnClickListener(this);
        tv_old_sister.setOnClickListener(this);
        tv_young_sister.setOnClickListener(this);
        tv_husband.setOnClickListener(this);
        tv_wife.setOnClickListener(this);
        tv_son.setOnClickListener(this);
        tv_daughter.setOnClickListener(this);

        tv_formula = findViewById(R.id.tv_formula);
        tv_result = findViewById(R.id.tv_result);

        tv_laststep = findViewById(R.id.tv_laststep);
        tv_clear = findViewById(R.id.tv_clear);
        tv_revert = findViewById(R.id.tv_revert);
        tv_equal = findViewById(R.id.tv_equal);

        tv_laststep.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        tv_revert.setOnClickListener(this);
        tv_equal.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each relative button appends a key and label pair, which keeps both lists the same
        // length.
        if(R.id.tv_father==id){
            mChainKeyList.add("f");
            mChainTextList.add("爸爸");
            showFormulaText();
        }else if(R.id.tv_mother==id){
            mChainKeyList.add("m");
            mChainTextList.add("妈妈");
            showFormulaText();
        }else if(R.id.tv_son==id){
            mChainKeyList.add("s");
            mChainTextList.add("儿子");
            showFormulaText();
        }else if(R.id.tv_daughter==id){
            mChainKeyList.add("d");
            mChainTextList.add("女儿");
            showFormulaText();
        }else if(R.id.tv_husband==id){
            mChainKeyList.add("h");
            mChainTextList.add("丈夫");
            showFormulaText();
        }else if(R.id.tv_wife==id){
            mChainKeyList.add("w");
            mChainTextList.add("妻子");
            showFormulaText();
        }else if(R.id.tv_old_brother==id){
            mChainKeyList.add("ob");
            mChainTextList.add("哥哥");
            showFormulaText();
        }else if(R.id.tv_yong_brother==id){
            mChainKeyList.add("yb");
            mChainTextList.add("弟弟");
            showFormulaText();
        }else if(R.id.tv_old_sister==id){
            mChainKeyList.add("os");
            mChainTextList.add("姐姐");
            showFormulaText();
        }else if(R.id.tv_young_sister==id){
            mChainKeyList.add("ys");
            mChainTextList.add("妹妹");
            showFormulaText();
        }else if(R.id.tv_laststep==id){
            lastStep();
        }else if(R.id.tv_clear==id){
            clear();
        }else if(R.id.tv_revert==id){
            revert();
        }else if(R.id.tv_equal==id){
            equal();
        }
    }

    private void equal() {
        speak("等于");
        // With an empty chain, the old result stays on screen.
        if(mChainKeyList==null||mChainKeyList.size()==0){
            return;
        }

        // Cleared first so results from an earlier chain do not mix with this one.
        matchedNodes.clear();
        JSONObject selfJsonObject = mRelationGraph.getJSONObject("自己");
        searchRelationShip(selfJsonObject,0);
        showResult();
    }

    /**
     * Depth-first walk: the key at searchIndex is looked up on json, and each node name it lists
     * is resolved in the graph. On the last key the node is collected; otherwise the walk recurses
     * with the next index. For example, the chain [f, m] reads "f" on 自己, then reads "m" on each
     * father node, and collects each node found there.
     */
    void searchRelationShip(JSONObject json,int searchIndex){
        if (json==null){
            return;
        }
        LogUtil.d("------- start -------");
        JSONArray jsonArray;
        int length = mChainKeyList.size();
        for (int i = searchIndex; i < length; i++) {
            String key = mChainKeyList.get(i);

            if(json!=null){
                jsonArray=json.getJSONArray(key);
                if (jsonArray!=null){
                    for (int j = 0; j < jsonArray.size(); j++) {
                        String value = jsonArray.getString(j);
                        // Reassigning json here is safe because jsonArray was already taken from
                        // the old node.
                        json = mRelationGraph.getJSONObject(value);
                        if((i+1)==length){
                            addResultJson(json);
                        }else {
                            searchRelationShip(json,i+1);
                        }
                    }
                }
            }
            // Only the key at searchIndex applies to this node; the recursion takes the later keys
            // from the nodes it reaches, so a node without this key ends the chain.
            break;
        }
        LogUtil.d("------- over -------");
    }

    void addResultJson(JSONObject json){
        if(json==null){
            return;
        }
        // The containment check compares node contents, so two paths that reach the same node add
        // it once.
        if(!matchedNodes.contains(json)){
            matchedNodes.add(json);
        }
    }

    /**
     * Joins every "value" name of each matched node with "/" and lets filterResult remove repeats.
     */
    private void showResult() {
        if(matchedNodes==null || matchedNodes.size()==0){
            showResult("关系太远了，暂不支持查询");
        } else {
            StringBuilder builder = new StringBuilder();
            JSONArray names ;
            JSONObject node;
            for (int i = 0; i < matchedNodes.size(); i++) {
                node = matchedNodes.get(i);
                if(node!=null){
                    names = node.getJSONArray("value");
                    for (int j = 0; j < names.size(); j++) {
                        if(node!=null){
                            builder.append(names.getString(j)).append("/");
                        }
                    }
                }
            }
            showResult(filterResult(builder.toString()));
        }
    }

    /**
     * Same joining as showResult, but over each node's "revert" names: what that relative calls
     * the user.
     */
    private void revert() {
        speak("反查");
        if(matchedNodes==null || matchedNodes.size()==0){
            showResult("关系太远了，暂不支持查询");
        } else {
            StringBuilder builder = new StringBuilder();
            JSONArray names ;
            JSONObject node;
            for (int i = 0; i < matchedNodes.size(); i++) {
                node = matchedNodes.get(i);
                if(node!=null){
                    names = node.getJSONArray("revert");
                    for (int j = 0; j < names.size(); j++) {
                        if(node!=null){
                            builder.append(names.getString(j)).append("/");
                        }
                    }
                }
            }
            showResult("她/他称呼我 \n "+filterResult(builder.toString()));
        }
    }

    /**
     * 最后结果进行唯一筛选
     */
    String filterResult(String str){
        if(TextUtils.isEmpty(str)){
            return null;
        }
        String[] strArr = str.split("/");
        Set<String> set = new LinkedHashSet<>();
        for (String s: strArr) {
            if(!TextUtils.isEmpty(s)){
                set.add(s.trim());
            }
        }

        if(set.isEmpty()){
            return null;
        }

        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String s: set) {
            if(!isFirst) {
                builder.append("/");
            }
            isFirst = false;
            builder.append(s);
        }
        return builder.toString();
    }

    private void showResult(String text) {
        // A null or empty text leaves the previous result showing and stays silent.
        if(!TextUtils.isEmpty(text)){
            tv_result.setText(text);
            speak(text);
        }
    }

    private boolean isVoiceOpened = true;

    /**
     * Makes the text speakable: newlines become spaces, "/" becomes a Chinese comma, runs of
     * whitespace collapse, and one trailing comma is dropped. For example, "她/他称呼我 \n 叔叔" is
     * spoken as "她，他称呼我 叔叔".
     */
    void speak(String text) {
        if (!isVoiceOpened) return;
        if (TextUtils.isEmpty(text)) return;

        String cleaned = text.replace('\n', ' ')
                .replace('/', '，')
                .replaceAll("\\s+", " ")
                .trim();
        if (cleaned.endsWith("，")) cleaned = cleaned.substring(0, cleaned.length() - 1);
        if (cleaned.isEmpty()) return;

        AppVoice.speak(this, cleaned);
    }

    /**
     * Time of the last formula update, in epoch milliseconds; zero lets the first update speak.
     */
    long lastFormulaSpokenAt = 0;
    /**
     * Joins labels with "的" after a "我的" prefix, so [爸爸, 妈妈] gives "我的爸爸的妈妈".
     */
    void showFormulaText(){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < mChainTextList.size(); i++) {
            String text = mChainTextList.get(i);
            builder.append(text);
            if(i!=mChainTextList.size()-1){
                builder.append("的");
            }
        }
        String formula = "我的"+builder.toString();
        tv_formula.setText(formula);

        //两次间隔500毫秒，则读出
        if(System.currentTimeMillis()-lastFormulaSpokenAt>500){
            speak("我的"+builder.toString());
        }
        // Updated on every call, not just when speech happens, so quick taps stay silent until the
        // user pauses for more than 500 ms.
        lastFormulaSpokenAt = System.currentTimeMillis();
    }

    void lastStep(){
        speak("上一步");
        // At least one step is always kept, so a one-step chain is unchanged; both lists shrink
        // together.
        if(mChainKeyList.size()>1){
            mChainKeyList.remove(mChainKeyList.size()-1);
        }

        if(mChainTextList.size()>1){
            mChainTextList.remove(mChainTextList.size()-1);
        }

        showFormulaText();
        // Recomputes the result for the shorter chain straight away.
        equal();
    }

    void clear(){
        speak("归零");
        mChainTextList.clear();
        mChainKeyList.clear();
        matchedNodes.clear();
        tv_result.setText("");
        tv_formula.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on resume so a voice setting changed on another screen takes effect here.
        isVoiceOpened = VoicePrefs.isEnabled(this);
    }

    @Override
    protected void onDestroy() {
        // Stops any speech in progress before the screen goes away.
        AppVoice.stop();
        super.onDestroy();
    }
}
