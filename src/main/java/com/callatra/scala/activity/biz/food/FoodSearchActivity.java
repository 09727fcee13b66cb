/*
 * Runs the food keyword search screen: the search box, live suggestions, saved search history, and
 * starting the result screen. The current text is kept in keyword; each text change or focus gain
 * runs refreshSuggest, which shows suggestions for non-blank text and shows history for blank
 * text. Searching saves the keyword in prefs under the food category code, then opens
 * FoodSearchResultActivity with that keyword. History is read from the same prefs key once at
 * creation, and a confirm dialog can wipe it. The order in onCreate matters: the starting keyword
 * is put in the box before the text watcher is added, so filling it does not request suggestions.
 */
package com.callatra.scala.activity.biz.food;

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

public class FoodSearchActivity extends BaseActivity {
    private LinearLayout historyLayout;
    private LinearLayout suggestLayout;
    private EditText keywordInput;
    private TextView searchButton;
    private ImageView backButton;
    private ImageView clearButton;
    private ListView suggestList;
    private RecyclerView historyList;
    private KeywordAdapter suggestAdapter;
    private SearchHistoryAdapter historyAdapter;
    /**
     * Filled by SearchSuggestLoader and shown by suggestAdapter.
     */
    private List<Map<String, Object>> suggestions = new ArrayList<>();
    /**
     * Backs the history adapter; loadHistory fills it and the clear dialog empties it.
     */
    private List<String> history = new ArrayList<>();
    /**
     * The keyword that was last read or chosen; searches use this value, not the box text at click
     * time.
     */
    private String keyword;

    private void setSuggestVisibility(int visibility) {
        suggestLayout.setVisibility(visibility);
    }

    private void fillKeyword() {
        // If the activity was started without a keyword extra this is null, and the box then shows
        // as empty.
        keywordInput.setText(keyword);
    }

    private void setupClear() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });
    }

    private void showClearDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The content is set on the window after show() because showing an AlertDialog installs
        // its own layout, which would replace content set before.
        dialog.show();
        final Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_confirm_delete_keyword);
        // A transparent window background lets the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView okButton = (TextView) window.findViewById(R.id.continue_delete);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This removes every saved food keyword from prefs and from the history list, and
                // hides the history block.
                PrefsHelper.clearPrefs(getApplicationContext(), String.valueOf(ServiceCategory.美食.getCode()));
                historyLayout.setVisibility(View.GONE);
                history.clear();
                if (historyAdapter != null) {
                    historyAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });

        TextView cancelButton = (TextView) window.findViewById(R.id.give_up_delete);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only closes the dialog; nothing is removed.
                dialog.cancel();
            }
        });
    }

    private void loadHistory() {
        // History is stored per category, with the food code as a string for the key.
        List<String> savedKeywords = PrefsHelper.getKeywords(getApplicationContext(), String.valueOf(ServiceCategory.美食.getCode()));
        // When nothing is saved, the history block keeps whatever visibility the layout gives it.
        if (savedKeywords != null) {
            // newest keywords first
            Collections.reverse(savedKeywords);

            historyLayout.setVisibility(View.VISIBLE);
            // Keywords are laid out as wrapping rows of chips.
            historyList.setLayoutManager(new FlexboxLayoutManager(this, FlexDirection.ROW, FlexWrap.WRAP));
            historyAdapter = new SearchHistoryAdapter(getApplicationContext(), ServiceCategory.美食.getCode(), history);
            historyList.setAdapter(historyAdapter);
            // Keywords are added after the adapter is attached, then notify redraws it;
            // loadHistory runs only once, so they are not added twice.
            history.addAll(savedKeywords);
            historyAdapter.notifyDataSetChanged();
        }
    }

    private void focusInput() {
        keywordInput.setFocusable(true);
        keywordInput.setFocusableInTouchMode(true);
        // Focus is requested here, but the focus listener is attached later, so this first focus
        // does not run refreshSuggest.
        keywordInput.requestFocus();
    }

    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // This toggles the soft keyboard so that it shows when the screen opens.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void setupFocus() {
        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // Returning to the box after a search shows suggestions again for the current
                    // text.
                    refreshSuggest();
                }
            }
        });
    }

    private void setupSearchClick() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });
    }

    private void doSearch() {
        // isBlank is true for null, empty and whitespace-only text, so nothing is saved or opened
        // for those.
        if (StringUtils.isBlank(keyword)) {
            return;
        }

        PrefsHelper.addKeyword(getApplicationContext(), String.valueOf(ServiceCategory.美食.getCode()), keyword);
        // setFocusable(false) removes focus from the box, and setFocusableInTouchMode(true) makes
        // it focusable again, so the next tap refocuses it and runs refreshSuggest.
        resetInput();

        Intent searchIntent = new Intent(getApplicationContext(), FoodSearchResultActivity.class);
        searchIntent.putExtra("keyword", keyword);
        startActivity(searchIntent);
    }

    private void resetInput() {
        keywordInput.setFocusable(false);
        keywordInput.setFocusableInTouchMode(true);
        setSuggestVisibility(View.GONE);
    }

    private void setupBack() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupSuggest() {
        // A new adapter is built on each refresh so that it carries the current keyword.
        suggestAdapter = new KeywordAdapter(getApplicationContext(), suggestions, keyword);
        suggestList.setAdapter(suggestAdapter);
        suggestList.setEnabled(true);
    }

    private void setupSuggestClick() {
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView suggestItem = (TextView) view.findViewById(R.id.suggest_item);
                keyword = suggestItem.getText().toString();
                // Setting the text runs the watcher, which reloads suggestions for this keyword;
                // doSearch then hides them through resetInput.
                keywordInput.setText(keyword);
                doSearch();
            }
        });
    }

    private void refreshSuggest() {
        keyword = keywordInput.getText().toString();
        // Non-blank text swaps the history block for the suggestion list and requests suggestions
        // for the food category.
        if (StringUtils.isNotBlank(keyword)) {
            setSuggestVisibility(View.VISIBLE);
            historyLayout.setVisibility(View.GONE);
            setupSuggest();
            SearchSuggestLoader.getInstance().loadSuggestions(getApplicationContext(), suggestAdapter, suggestions, keyword, ServiceCategory.美食.getCode());
        } else {
            setSuggestVisibility(View.GONE);
            // Blank text hides the suggestions, empties their list and shows history again.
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
                // Every text change, including each keystroke, starts a new suggestion request.
                refreshSuggest();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_food_search);
        historyLayout = (LinearLayout) findViewById(R.id.line_search_history);
        suggestLayout = (LinearLayout) findViewById(R.id.line_search_suggest);
        keywordInput = (EditText) findViewById(R.id.search_keyword);
        suggestList = (ListView) findViewById(R.id.suggest_list_view);
        searchButton = (TextView) findViewById(R.id.search_button);
        backButton = (ImageView) findViewById(R.id.back);
        historyList = (RecyclerView) findViewById(R.id.search_history_recyclerView);
        clearButton = (ImageView) findViewById(R.id.recover_keyword);

        Intent intent = getIntent();
        // Null when the screen is opened from FoodActivity, which passes no keyword.
        keyword = intent.getStringExtra("keyword");

        fillKeyword();
        focusInput();
        showKeyboard();
        setupFocus();
        setupTextWatcher();
        setupSearchClick();
        setupBack();
        setupSuggestClick();
        // History is loaded last, after every listener is in place.
        loadHistory();
        setupClear();
    }
}
