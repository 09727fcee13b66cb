/*
 * Runs the search entry screen: a keyword input with live suggestions, stored search history shown
 * as wrapping chips, and a confirm dialog that clears that history. Text changes and focus gains
 * both go through loadSuggestions, which shows either the suggestion panel or the history panel
 * depending on whether the input holds non-whitespace text. The search button and a tap on a
 * suggestion take the same path. Each first saves the keyword through PrefsHelper under the 搜索
 * code, then opens SearchResultActivity with it in the "keyword" extra. History is read once in
 * onCreate and changed in place afterwards.
 */
package com.callatra.scala.activity.search;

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

public class SearchActivity extends BaseActivity {

    /**
     * Suggestion rows shared with the adapter and SearchSuggestLoader. The same list instance
     * lives for the whole activity and is cleared in place when the input goes blank.
     */
    private List<Map<String, Object>> suggestData = new ArrayList<Map<String, Object>>();

    private EditText keywordInput;
    private ListView suggestListView;
    private TextView searchButton;
    /**
     * Last text read from the input by loadSuggestions; setupSuggestAdapter hands it to each new
     * KeywordAdapter.
     */
    private String keyword;
    private ImageView backButton;
    private KeywordAdapter suggestAdapter;
    private RecyclerView historyRecyclerView;
    private LinearLayout historyLayout;
    private LinearLayout suggestLayout;
    private ImageView clearButton;
    private SearchHistoryAdapter historyAdapter;
    /**
     * Backing list of historyAdapter. loadHistory appends to it and the clear dialog empties it in
     * place, so the bound adapter sees both changes.
     */
    private List<String> historyKeywords = new ArrayList<String>();

    private void initClearButton() {

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showClearHistoryDialog();
            }
        });

    }

    /**
     * Shows the dialog first and only then swaps its window content for the custom layout with a
     * transparent background. The yes and no views are looked up in that layout.
     */
    private void showClearHistoryDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
        final AlertDialog dialog = builder.create();

        dialog.show();
        final Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_confirm_delete_keyword);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView yesButton = (TextView) window.findViewById(R.id.continue_delete);
        TextView noButton = (TextView) window.findViewById(R.id.give_up_delete);

        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirming removes every keyword stored under the search category, empties the
                // keywords on screen and hides the history block.
                PrefsHelper.clearPrefs(getApplicationContext(),
                        String.valueOf(ServiceCategory.搜索.getCode()));
                historyLayout.setVisibility(View.GONE);
                historyKeywords.clear();
                // historyAdapter stays null when loadHistory found no stored keywords, so the
                // notify must be guarded.
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

    }

    /**
     * Reads the stored keywords for the 搜索 code. A null result leaves the history block as the
     * layout set it, and no adapter is created. Otherwise the list is reversed in place so the
     * last stored keyword shows first, then laid out as wrapping rows.
     */
    private void loadHistory() {

        List<String> keywords = PrefsHelper.getKeywords(getApplicationContext(),
                String.valueOf(ServiceCategory.搜索.getCode()));

        if (null != keywords) {
            Collections.reverse(keywords);
            historyLayout.setVisibility(View.VISIBLE);

            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this, FlexDirection.ROW,
                    FlexWrap.WRAP);
            historyRecyclerView.setLayoutManager(layoutManager);
            // The adapter is bound to the historyKeywords field rather than the local list, so a
            // later clear() reaches it. The keywords are copied in after binding, and the notify
            // refreshes the view.
            historyAdapter = new SearchHistoryAdapter(getApplicationContext(),
                    ServiceCategory.搜索.getCode(), historyKeywords);

            historyRecyclerView.setAdapter(historyAdapter);

            historyKeywords.addAll(keywords);
            historyAdapter.notifyDataSetChanged();
        }

    }

    /**
     * onCreate calls this before the focus listener is attached, so this first focus does not
     * trigger loadSuggestions.
     */
    private void requestKeywordFocus() {
        keywordInput.setFocusable(true);
        keywordInput.setFocusableInTouchMode(true);
        keywordInput.requestFocus();
    }

    private void toggleKeyboard() {
        // 立即弹出键盘
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void initBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Focusing the input reruns loadSuggestions, so coming back to a field that already holds text
     * shows its suggestions again.
     */
    private void initKeywordFocusListener() {

        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    loadSuggestions();
                }

            }
        });
    }

    private void initTextWatcher() {

        keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every edit, including deleting the last character, goes through loadSuggestions,
                // which picks between suggestions and history.
                loadSuggestions();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Switches panels by whether the text is blank. For "ab", history hides, suggestions show, and
     * a new adapter plus the shared list go to SearchSuggestLoader. For "" or "  ", the suggestion
     * list is emptied and history shows again.
     */
    private void loadSuggestions() {
        keyword = keywordInput.getText().toString();

        if (StringUtils.isNotBlank(keyword)) {
            historyLayout.setVisibility(View.GONE);
            suggestLayout.setVisibility(View.VISIBLE);

            setupSuggestAdapter();

            SearchSuggestLoader.getInstance().loadSuggestions(getApplicationContext(),
                    suggestAdapter, suggestData, keyword, null);

        } else {
            historyLayout.setVisibility(View.VISIBLE);
            suggestLayout.setVisibility(View.GONE);
            suggestData.clear();
            refreshSuggestAdapter();
        }

    }

    /**
     * Rebinds a fresh adapter over the emptied list and notifies it, so the list view drops the
     * old rows.
     */
    private void refreshSuggestAdapter() {
        setupSuggestAdapter();
        suggestAdapter.notifyDataSetChanged();
    }

    /**
     * A new KeywordAdapter is made on each call so it carries the current keyword, and the list
     * view is re-enabled each time.
     */
    private void setupSuggestAdapter() {
        suggestAdapter = new KeywordAdapter(getApplicationContext(), suggestData, keyword);
        suggestListView.setAdapter(suggestAdapter);
        suggestListView.setEnabled(true);
    }

    private void initSearchButton() {
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Reads the input directly rather than the keyword field. Whitespace-only text
                // returns without saving or navigating.
                String keyword = keywordInput.getText().toString();

                if (StringUtils.isBlank(keyword)) {
                    return;
                }

                // The keyword is stored before the result screen opens, so it is part of history
                // the next time loadHistory runs.
                PrefsHelper.addKeyword(getApplicationContext(),
                        String.valueOf(ServiceCategory.搜索.getCode()), keyword);

                Intent intent = new Intent(getApplicationContext(), SearchResultActivity.class);
                intent.putExtra("keyword", keyword);
                startActivity(intent);

            }
        });
    }

    private void initSuggestItemClick() {
        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The keyword comes from the tapped row's text view, not from suggestData.
                TextView text = (TextView) view.findViewById(R.id.suggest_item);

                PrefsHelper.addKeyword(getApplicationContext(),
                        String.valueOf(ServiceCategory.搜索.getCode()), text.getText().toString());

                Intent intent = new Intent(getApplicationContext(), SearchResultActivity.class);
                intent.putExtra("keyword", text.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        historyLayout = (LinearLayout) findViewById(R.id.line_search_history);
        suggestLayout = (LinearLayout) findViewById(R.id.line_search_suggest);

        keywordInput = (EditText) findViewById(R.id.merchant_search_keyword);
        suggestListView = (ListView) findViewById(R.id.suggest_list_view);
        searchButton = (TextView) findViewById(R.id.search_button);
        backButton = (ImageView) findViewById(R.id.back);

        historyRecyclerView = (RecyclerView) findViewById(R.id.search_history_recyclerView);
        clearButton = (ImageView) findViewById(R.id.recover_keyword);

        requestKeywordFocus();
        toggleKeyboard();

        initKeywordFocusListener();

        initTextWatcher();
        initSuggestItemClick();
        initBackButton();
        initSearchButton();

        // History loads after all listeners are wired; with no stored keywords, historyAdapter
        // stays null.
        loadHistory();
        initClearButton();

    }// onCreate

}
