/*
 * Runs the keyword search screen for one service category. It combines a text box with live
 * suggestions, a wrapping panel of past keywords kept in preferences, and a button that opens
 * MovieSearchResultActivity. The keyword field mirrors the input. onKeywordChanged refreshes it on
 * every edit and whenever the input gains focus, showing suggestions for non-blank text and the
 * history panel for blank text. onCreate must find all the views before the setup calls, because
 * the listeners and loadHistory use those fields. Clearing history asks for confirmation first,
 * then removes the stored keywords and empties the panel.
 */
package com.callatra.scala.activity.biz.movie;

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
import com.callatra.scala.activity.base.BaseActivity;
import com.callatra.scala.activity.adapter.KeywordAdapter;
import com.callatra.scala.activity.adapter.SearchHistoryAdapter;
import com.callatra.scala.enums.ServiceCategory;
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

public class MovieSearchActivity extends BaseActivity { private EditText keywordInput;
    /**
     * Holds the latest input text. It starts from the intent, then changes through
     * onKeywordChanged or a suggestion click. search() does nothing while it is blank.
     */
    private String keyword;
    private ListView suggestList;
    private ImageView backButton;

    private KeywordAdapter suggestAdapter;
    /**
     * SearchSuggestLoader fills these suggestion rows, and a blank keyword clears them.
     */
    private List<Map<String, Object>> suggestions = new ArrayList<>();
    private LinearLayout suggestLayout;

    private RecyclerView historyList;
    private LinearLayout historyLayout;
    private ImageView clearButton;

    private SearchHistoryAdapter historyAdapter;
    /**
     * This stays one list instance because SearchHistoryAdapter is built over it. The clear dialog
     * empties it in place.
     */
    private List<String> historyItems = new ArrayList<>();

    private void setSuggestVisibility(int visibility) {
        suggestLayout.setVisibility(visibility);
    }
    private void setKeyword() {
        keywordInput.setText(keyword);
    }

    private void setupClearClick() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });
    }

    private void showClearDialog() {
        // show() comes first because AlertDialog installs its own content when it is first shown,
        // which would override a layout set earlier. The transparent background lets the custom
        // layout's own shape show.
        final AlertDialog dialog = new AlertDialog.Builder(MovieSearchActivity.this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_confirm_delete_keyword);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 清除记录
        TextView continueDelete = (TextView)window.findViewById(R.id.continue_delete);
        continueDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming removes the stored keywords under this category's code, hides the
                // panel and empties the shared list. historyAdapter stays null when no history was
                // found at startup, which is why it is checked.
                PrefsHelper.clearPrefs(MovieSearchActivity.this.getApplicationContext(),
                        String.valueOf(ServiceCategory.电影演出.getCode()));
                historyLayout.setVisibility(View.GONE);
                historyItems.clear();
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        // 放弃删除
        TextView giveUpDelete = (TextView)window.findViewById(R.id.give_up_delete);
        giveUpDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    private void loadHistory() {
        // If no stored keywords are returned, the history panel keeps the visibility its layout
        // gives it. Otherwise the stored order is reversed before display.
        List<String> historyKeys = PrefsHelper.getKeywords(
                getApplicationContext(), String.valueOf(ServiceCategory.电影演出.getCode()));
        if(historyKeys != null) {
            Collections.reverse(historyKeys);
            // 显示搜索历史列表
            historyLayout.setVisibility(View.VISIBLE);
            historyList.setLayoutManager(new FlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.WRAP));
            // The adapter is built over historyItems before the keys are added, and is then
            // notified, so the reversed order is what it shows.
            historyAdapter = new SearchHistoryAdapter(getApplicationContext(),
                    ServiceCategory.电影演出.getCode(), historyItems);
            historyList.setAdapter(historyAdapter);
            historyItems.addAll(historyKeys);
            // 显示搜索内容
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void focusInput() {
        // 关键词输入框获得焦点
        keywordInput.setFocusable(true);
        keywordInput.setFocusableInTouchMode(true);
        keywordInput.requestFocus();
    }
    private void showKeyboard() {
        // 显示软键盘
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard between shown and hidden. Called right after the
        // input is focused, it opens the keyboard.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setupFocus() {
        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Regaining focus re-runs onKeywordChanged, so suggestions or history come back
                // after hideSearch has taken focus away.
                if(hasFocus) {
                    MovieSearchActivity.this.onKeywordChanged();
                }
            }
        });
    }

    private void setupSearchButton() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MovieSearchActivity.this.search();
            }
        });
    }

    private void search() {
        // 校验
        if(StringUtils.isBlank(keyword)) {
            return;
        }

        hideSearch();

        Intent intent = new Intent(getApplicationContext(), MovieSearchResultActivity.class);
        intent.putExtra("keyword", keyword);
        startActivity(intent);
    }

    private void hideSearch() {
        // setFocusable(false) drops the current focus. setFocusableInTouchMode(true) then makes
        // the field focusable again, so a later tap refocuses it and the focus listener restores
        // the suggestions.
        keywordInput.setFocusable(false);
        keywordInput.setFocusableInTouchMode(true);

        setSuggestVisibility(View.GONE);
    }

    private void setupBack() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MovieSearchActivity.this.finish();
            }
        });
    }

    private void setupSuggest() {
        // A new KeywordAdapter is built on every change with the current keyword, but always over
        // the same suggestions list.
        suggestAdapter = new KeywordAdapter(getApplicationContext(), suggestions, keyword);
        suggestList.setAdapter(suggestAdapter);
        suggestList.setEnabled(true);
    }

    private void setupSuggestClick() {
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen text is read from the row's suggest_item view. The setText below
                // fires the TextWatcher, which runs onKeywordChanged and shows suggestions, before
                // search() hides them again.
                TextView suggestText = (TextView) view.findViewById(R.id.suggest_item);

                // 设置关键词
                keyword = suggestText.getText().toString();
                keywordInput.setText(keyword);
                search();
            }
        });
    }

    /**
     * Non-blank text shows the suggestion panel, hides history and starts a load. Blank text hides
     * suggestions, clears their list and shows history. For example, typing "a" and then deleting
     * it switches from suggestions back to history.
     */
    private void onKeywordChanged() {
        keyword = keywordInput.getText().toString();
        if(StringUtils.isNotBlank(keyword)) {
            setSuggestVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);

            setupSuggest();

            SearchSuggestLoader.getInstance().loadSuggestions(
                    getApplicationContext(),
                    suggestAdapter, suggestions,
                    keyword, ServiceCategory.电影演出.getCode());
        }
        else {
            setSuggestVisibility(View.GONE);
            suggestions.clear();
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setupTextWatcher() {
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This runs on every edit, including the setText from a suggestion click.
                MovieSearchActivity.this.onKeywordChanged();
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    private TextView searchButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_search);

        historyLayout = (LinearLayout)findViewById(R.id.line_search_history);
        suggestLayout = (LinearLayout)findViewById(R.id.line_search_suggest);
        keywordInput = (EditText)findViewById(R.id.search_keyword);
        suggestList = (ListView)findViewById(R.id.suggest_list_view);
        searchButton = (TextView)findViewById(R.id.search_button);
        backButton = (ImageView)findViewById(R.id.back);
        historyList = (RecyclerView)findViewById(R.id.search_history_recyclerView);
        clearButton = (ImageView)findViewById(R.id.recover_keyword);

        // setKeyword and focusInput run before the focus and text listeners are attached. Because
        // of that, the initial text and focus do not trigger suggestions on their own.
        keyword = getIntent().getStringExtra("keyword");
        setKeyword();
        focusInput();
        showKeyboard();
        setupFocus();
        setupTextWatcher();
        setupSearchButton();
        setupBack();
        setupSuggestClick();
        // loadHistory runs only after historyLayout and historyList are found. It shows the panel
        // only when stored keywords exist.
        loadHistory();
        setupClearClick();
    }
}
