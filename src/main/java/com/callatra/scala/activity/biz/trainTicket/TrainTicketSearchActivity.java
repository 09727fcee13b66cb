/*
 * Lets the user type a 火车票机票 search keyword, showing live suggestions while text is present and
 * the saved keyword history while it is empty. The keyword field tracks the input: every text
 * change and every focus gain runs refreshSuggest, which swaps between the suggestion layout and
 * the history layout. Searching, by button or by picking a suggestion, opens
 * TrainTicketSearchResultActivity with the keyword. History is read from PrefsHelper under the
 * category code and can be cleared through a confirmation dialog.
 */
package com.callatra.scala.activity.biz.trainTicket;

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

public class TrainTicketSearchActivity extends BaseActivity {

    private LinearLayout historyLayout;

    private LinearLayout suggestLayout;

    private EditText keywordInput;

    private ImageView backButton;

    private TextView searchButton;

    private ImageView clearButton;

    private ListView suggestList;

    private KeywordAdapter suggestAdapter;

    private SearchHistoryAdapter historyAdapter;

    private RecyclerView historyList;

    /**
     * Current search term; starts from the intent extra and is then overwritten by refreshSuggest
     * on every edit and by a picked suggestion.
     */
    private String keyword;

    /**
     * Handed to SearchSuggestLoader; the list object is kept while the adapters over it are
     * replaced.
     */
    private List<Map<String, Object>> suggestItems = new ArrayList<Map<String, Object>>();

    /**
     * Backs the history adapter; cleared in place on delete so the adapter still points at it.
     */
    private List<String> historyKeywords = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_train_ticket_search);

        historyLayout = (LinearLayout) findViewById(R.id.line_search_history);

        suggestLayout = (LinearLayout) findViewById(R.id.line_search_suggest);

        keywordInput = (EditText) findViewById(R.id.search_keyword);

        suggestList = (ListView) findViewById(R.id.suggest_list_view);

        searchButton = (TextView) findViewById(R.id.search_button);

        backButton = (ImageView) findViewById(R.id.back);

        historyList = (RecyclerView) findViewById(R.id.search_history_recyclerView);

        clearButton = (ImageView) findViewById(R.id.recover_keyword);

        keyword = TrainTicketSearchActivity.this.getIntent().getStringExtra("keyword");

        // Filled before setupTextWatcher registers the watcher, so this setText does not trigger a
        // suggestion load.
        fillKeyword();

        // Focus is requested before setupFocus adds its listener, so this first focus gain does
        // not call refreshSuggest either.
        focusInput();

        showKeyboard();

        setupFocus();

        setupTextWatcher();

        setupSearchButton();

        setupBack();

        setupSuggestClick();

        loadHistory();

        setupClear();

    }

    private void setSuggestVisibility(int visibility) {

        suggestLayout.setVisibility(visibility);

    }

    private void fillKeyword() {

        keywordInput.setText(keyword);

    }

    private void setupClear() {

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showClearDialog();

            }

        });

    }

    private void showClearDialog() {

        // The layout is set on the window after show(), because AlertDialog builds its own content
        // when first shown and would replace a view set earlier.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();

        dialog.show();

        Window window = dialog.getWindow();

        window.setContentView(R.layout.dialog_confirm_delete_keyword);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        final TextView deleteConfirm = (TextView)window.findViewById(R.id.continue_delete);

        deleteConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Removes the history stored under the category code, the same key loadHistory
                // reads and the result screen writes with addKeyword.
                PrefsHelper.clearPrefs(getApplicationContext(), String.valueOf(ServiceCategory.火车票机票.getCode()));

                historyLayout.setVisibility(View.GONE);

                historyKeywords.clear();
                // Null when loadHistory returned early for lack of stored keywords.
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }

                dialog.dismiss();

            }

        });

        final TextView giveUp = (TextView)window.findViewById(R.id.give_up_delete);

        giveUp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancelling leaves the stored history untouched.
                dialog.cancel();

            }

        });

    }

    private void loadHistory() {

        List<String> keywords = PrefsHelper.getKeywords(getApplicationContext(), String.valueOf(ServiceCategory.火车票机票.getCode()));

        // No stored history: the history layout keeps its layout-file visibility and
        // historyAdapter stays null.
        if (keywords == null) {
            return;
        }

        // Reverses the returned list in place, so the last stored keyword comes first; stored a,
        // b, c show as c, b, a.
        Collections.reverse(keywords);

        historyLayout.setVisibility(View.VISIBLE);

        // Flexbox lays the keywords out in rows that wrap, like tags.
        historyList.setLayoutManager(new FlexboxLayoutManager(TrainTicketSearchActivity.this, FlexDirection.ROW, FlexWrap.WRAP));

        historyAdapter = new SearchHistoryAdapter(getApplicationContext(), ServiceCategory.火车票机票.getCode(), historyKeywords);

        historyList.setAdapter(historyAdapter);

        // The adapter is bound before the list is filled, hence the notify after addAll.
        historyKeywords.addAll(keywords);

        historyAdapter.notifyDataSetChanged();

    }

    private void focusInput() {

        keywordInput.setFocusable(true);

        keywordInput.setFocusableInTouchMode(true);

        keywordInput.requestFocus();

    }

    private void showKeyboard() {

        // 显示键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

    }

    private void setupFocus() {

        keywordInput.setOnFocusChangeListener(

                new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        if (hasFocus) {

                            refreshSuggest();

                        }

                    }

                }

        );

    }

    private void setupSearchButton() {

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                search();

            }

        });

    }

    private void search() {

        // A blank keyword does nothing, so spaces alone never open results.
        if (StringUtils.isBlank(keyword)) {

            return;

        }

        hideSearchInput();

        Intent intent = new Intent(getApplicationContext(), TrainTicketSearchResultActivity.class);

        // The keyword is not saved to history here; the result screen does that.
        intent.putExtra("keyword", keyword);

        TrainTicketSearchActivity.this.startActivity(intent);

    }

    /**
     * Hides the suggestion list; the keyword text stays in the input.
     */
    private void hideSearchInput() {

        keywordInput.setFocusable(false);
        keywordInput.setFocusableInTouchMode(true);
        setSuggestVisibility(View.GONE);

    }

    private void setupBack() {

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });

    }

    private void setupSuggestAdapter() {

        // KeywordAdapter takes the keyword as a constructor argument, so a new adapter is built
        // whenever the keyword changes.
        suggestAdapter = new KeywordAdapter(getApplicationContext(), suggestItems, keyword);

        suggestList.setAdapter(suggestAdapter);

        suggestList.setEnabled(true);

    }

    private void setupSuggestClick() {

        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                TextView suggestItem = (TextView) view.findViewById(R.id.suggest_item);

                // The row's suggest_item text becomes the keyword.
                keyword = suggestItem.getText().toString();

                // This setText fires the watcher, which reloads suggestions for the same keyword
                // before search() hides them.
                keywordInput.setText(keyword);

                search();

            }

        });

    }

    private void refreshSuggest() {

        // Keeps keyword in step with the input; search() reads this field, not the input.
        keyword = keywordInput.getText().toString();

        // Non-blank text: suggestions replace the history, and a fresh adapter is attached before
        // the loader receives suggestItems.
        if (StringUtils.isNotBlank(keyword)) {

            setSuggestVisibility(View.VISIBLE);

            historyLayout.setVisibility(View.GONE);

            setupSuggestAdapter();

            SearchSuggestLoader.getInstance().loadSuggestions(getApplicationContext(),suggestAdapter, suggestItems, keyword, ServiceCategory.火车票机票.getCode());

        } else {

            // Empty or blank input: suggestions hidden and their list emptied, history layout
            // shown again.
            setSuggestVisibility(View.GONE);

            suggestItems.clear();

            historyLayout.setVisibility(View.VISIBLE);

        }

    }

    private void setupTextWatcher() {

        keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on each character change, so each keystroke builds a new adapter and starts
                // a new suggestion load.
                refreshSuggest();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

    }

}
