/*
 * Search input screen that shows live keyword suggestions while typing and saved search history
 * otherwise. keyword holds the current query: it is set from the intent, rewritten by
 * updateSuggest from the text field on each edit or focus gain, and set again when a suggestion is
 * tapped. updateSuggest switches between the suggestion list, loaded through SearchSuggestLoader,
 * and the history panel read from PrefsHelper under this category's code. doSearch hands a
 * non-blank keyword to HotelSearchResultActivity, and the clear button deletes stored history
 * after a confirmation dialog.
 */
package com.callatra.scala.activity.biz.hotel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callatra.scala.R;
import com.callatra.scala.enums.ServiceCategory;
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.adapter.KeywordAdapter;
import com.callatra.scala.activity.adapter.SearchHistoryAdapter;
import com.callatra.scala.service.SearchSuggestLoader;
import com.callatra.scala.util.PrefsHelper;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HotelSearchActivity extends BaseActivity {

    /**
     * May be null when the intent carries no keyword; doSearch treats null like blank and does
     * nothing.
     */
    private String keyword;

    /**
     * 搜索输入框
     */
    private EditText searchEditText;

    private ListView suggestListView;

    private List<Map<String, Object>> suggestList;

    private ImageView backButton;

    private KeywordAdapter suggestAdapter;

    private TextView searchButton;

    private LinearLayout suggestLayout;

    private RecyclerView historyRecyclerView;

    private LinearLayout historyLayout;

    private ImageView clearButton;

    private SearchHistoryAdapter historyAdapter;

    private List<String> historyList;

    /**
     * Order matters: the keyword is filled in and focus requested before the focus listener and
     * text watcher are attached, so neither triggers updateSuggest during setup and the field
     * opens with the passed keyword and no suggestions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_search);

        this.suggestList = new ArrayList();
        this.historyList = new ArrayList();
        this.historyLayout = findViewById(R.id.line_search_history);
        this.suggestLayout = findViewById(R.id.line_search_suggest);
        this.searchEditText = findViewById(R.id.search_keyword);
        this.suggestListView = findViewById(R.id.suggest_list_view);
        this.searchButton = findViewById(R.id.search_button);
        this.backButton = findViewById(R.id.back);
        this.historyRecyclerView = findViewById(R.id.search_history_recyclerView);
        this.clearButton = findViewById(R.id.recover_keyword);

        // 接收传递过来的keyword查询条件
        this.keyword = getIntent().getStringExtra("keyword");

        // 回显关键字
        fillKeyword();

        // 获得搜索输入框焦点，使光标游标可闪动
        requestSearchFocus();

        // 弹出软件盘
        showKeyboard();

        // 初始化输入框焦点事件，获取焦点时执行keyword模糊查询
        initFocusListener();

        // 初始化关键字输入事件
        initTextWatcher();

        // 初始化关键字查询按钮点击事件
        initSearchClick();

        // 初始化返回按钮点击事件
        initBackClick();

        // 初始化关键字提示列表项点击事件
        initSuggestClick();

        // 加载历史查询记录
        loadHistory();

        // 初始化清除按钮点击事件
        initClearClick();
    }

    /**
     * 设置搜索提示可见
     */
    private void setSuggestVisibility(int visibility) {
        this.suggestLayout.setVisibility(visibility);
    }

    /**
     * 回显关键字
     */
    private void fillKeyword() {
        // A null keyword leaves the field empty.
        this.searchEditText.setText(keyword);
    }

    /**
     * 初始化清除按钮点击事件
     */
    private void initClearClick() {
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });
    }

    /**
     * 删除搜索历史记录时，弹出确认框
     */
    private void showDeleteDialog() {
        // The dialog is shown before its window is given the custom layout, which then replaces
        // the standard alert content.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        final Window window = dialog.getWindow();
        // 设置窗口的内容页面,dialog_confirm_delete_keyword.xml文件中定义view内容
        window.setContentView(R.layout.dialog_confirm_delete_keyword);
        //设置透明背景
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 为确认按钮添加事件,删除历史查询记录
        TextView continueDelete = (TextView) window.findViewById(R.id.continue_delete);
        continueDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the keywords stored under this category's code and the history rows on
                // screen.
                PrefsHelper.clearPrefs(getApplicationContext(), String.valueOf(ServiceCategory.酒店民宿.getCode()));
                // Hiding the panel and clearing the bound list keeps the screen in step with the
                // emptied storage.
                historyLayout.setVisibility(View.GONE);
                historyList.clear();
                // historyAdapter stays null if loadHistory found no stored keywords.
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        TextView giveUpDelete = (TextView) window.findViewById(R.id.give_up_delete);
        giveUpDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the dialog without touching the stored history.
                dialog.cancel();
            }
        });
    }

    /**
     * 加载历史查询记录
     */
    private void loadHistory() {
        // The stored keywords are copied into the field list the adapter is bound to.
        List<String> savedKeywords = PrefsHelper.getKeywords(getApplicationContext(), String.valueOf(ServiceCategory.酒店民宿.getCode()));

        // With null stored keywords the history panel keeps its layout visibility and no adapter
        // is created.
        if (savedKeywords != null) {
            //反向
            Collections.reverse(savedKeywords);
            this.historyLayout.setVisibility(View.VISIBLE);

            // 横向排列，自动换行
            final FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.WRAP);

            this.historyRecyclerView.setLayoutManager(layoutManager);

            // The adapter gets the still-empty field list, which is filled afterwards, so
            // notifyDataSetChanged must follow the addAll.
            this.historyAdapter = new SearchHistoryAdapter(getApplicationContext(), ServiceCategory.酒店民宿.getCode(), this.historyList);
            this.historyRecyclerView.setAdapter(historyAdapter);

            this.historyList.addAll(savedKeywords);
            this.historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获得搜索输入框焦点，使光标游标可闪动
     */
    private void requestSearchFocus() {
        this.searchEditText.setFocusable(true);
        this.searchEditText.setFocusableInTouchMode(true);
        this.searchEditText.requestFocus();
    }

    /**
     * 弹出软键盘
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state instead of always showing it, so this opens it
        // only when it is currently closed.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 初始化输入框焦点事件，获取焦点时执行keyword模糊查询
     */
    private void initFocusListener() {
        this.searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus refreshes suggestions; losing it, as resetSearchFocus causes,
                // leaves the panels as they are.
                if (hasFocus) {
                    updateSuggest();
                }
            }
        });
    }

    /**
     * 初始化查询按钮点击事件
     */
    private void initSearchClick() {
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });
    }

    /**
     * 执行keyword模糊查询
     */
    private void doSearch() {
        // Blank means null, empty or whitespace only, such as "  "; nothing is searched or opened
        // then.
        if (StringUtils.isBlank(keyword)) return;

        // 隐藏提示框
        resetSearchFocus();

        // 查询后跳转到查询结果页
        Intent intent = new Intent(getApplicationContext(), HotelSearchResultActivity.class);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    /**
     * 隐藏提示框
     */
    private void resetSearchFocus() {
        // Dropping focusability clears the field's focus; re-enabling touch focus, which also
        // makes the view focusable again, lets the next tap refocus it and run updateSuggest
        // through the focus listener.
        this.searchEditText.setFocusable(false);
        this.searchEditText.setFocusableInTouchMode(true);
        setSuggestVisibility(View.GONE);
    }

    /**
     * 初始化返回按钮点击事件
     */
    private void initBackClick() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 初始化关键字提示列表数据
     */
    private void initSuggestList() {
        // A new adapter is built on each update with the current keyword, over the same
        // suggestList that the loader is given.
        this.suggestAdapter = new KeywordAdapter(getApplicationContext(), suggestList, keyword);

        this.suggestListView.setAdapter(suggestAdapter);
        this.suggestListView.setEnabled(true);
    }

    /**
     * 初始化关键字提示列表项点击事件
     */
    private void initSuggestClick() {
        this.suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView suggestText = view.findViewById(R.id.suggest_item);
                // setText below fires the text watcher, so updateSuggest runs once more with this
                // text before doSearch hides the suggestions again.
                keyword = suggestText.getText().toString();
                searchEditText.setText(keyword);

                // 执行查询动作
                doSearch();
            }
        });
    }

    /**
     * 更新搜索提示
     */
    private void updateSuggest() {
        // 从查询输入框获取关键字查询条件
        keyword = searchEditText.getText().toString();
        // Example: "inn" shows the suggestion panel and hides history; "" or " " hides
        // suggestions, empties suggestList and shows the history panel again.
        if (StringUtils.isNotBlank(keyword)) {
            setSuggestVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);

            // 初始化提示列表数据
            initSuggestList();
            // 加载提示列表数据
            SearchSuggestLoader.getInstance().loadSuggestions(getApplicationContext(), suggestAdapter, suggestList, keyword, ServiceCategory.酒店民宿.getCode());
        } else {
            setSuggestVisibility(View.GONE);
            this.suggestList.clear();

            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化关键字输入事件
     */
    private void initTextWatcher() {
        // onTextChanged runs on each edit, including programmatic setText, so suggestions follow
        // every keystroke.
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 更新搜索提示
                updateSuggest();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}
