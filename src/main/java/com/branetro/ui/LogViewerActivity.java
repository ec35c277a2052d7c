/*
 * Shows the device's logcat output in a list and can send it by email. getLogcatLines runs logcat
 * once, drops lines whose priority checkbox is unchecked, and keeps only the newest lines up to a
 * size cap. onCreate fills the adapter with that list, and every checkbox change repeats the whole
 * read and replaces the adapter's contents. The upload button builds the same filtered text and
 * hands it to a send chooser, while the adapter colours and indents each row by the priority
 * letter found in it.
 */
package com.branetro.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import au.com.branetro.R;

import com.branetro.analytics.AnalyticsScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class LogViewerActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Adapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_viewer);

        listView = findViewById(R.id.listView);
        adapter = new Adapter(this, getLogcatLines());
        listView.setAdapter(adapter);

        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmailIntent();
            }
        });

        ((CheckBox)findViewById(R.id.checkbox_V)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.checkbox_D)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.checkbox_I)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.checkbox_W)).setOnCheckedChangeListener(this);
        ((CheckBox)findViewById(R.id.checkbox_E)).setOnCheckedChangeListener(this);
    }

    /**
     * This ignores which box changed: getLogcatLines reads all five states again and rebuilds the
     * list from a fresh logcat dump, so lines logged since the last read also appear.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        adapter.clear();
        adapter.addAll(getLogcatLines());
        adapter.notifyDataSetChanged();
    }

    private List<String> getLogcatLines() {
        LinkedList<String> terms = new LinkedList<>();
        boolean enableV = ((CheckBox)findViewById(R.id.checkbox_V)).isChecked();
        boolean enableD = ((CheckBox)findViewById(R.id.checkbox_D)).isChecked();
        boolean enableI = ((CheckBox)findViewById(R.id.checkbox_I)).isChecked();
        boolean enableW = ((CheckBox)findViewById(R.id.checkbox_W)).isChecked();
        boolean enableE = ((CheckBox)findViewById(R.id.checkbox_E)).isChecked();

        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            // The -d option dumps the current buffer and exits, so the read loop ends at end of
            // stream; the threadtime format puts the priority letter between spaces, which the
            // filters below match.
            process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            int length = 0;

            while ((line = bufferedReader.readLine()) != null) {
                // This is a plain substring test, so a line whose message text happens to contain
                // " E " is caught by that filter even if its own priority differs; a line is
                // skipped if any unchecked level matches.
                if (!enableV && line.contains(" V ")) continue;
                if (!enableD && line.contains(" D ")) continue;
                if (!enableI && line.contains(" I ")) continue;
                if (!enableW && line.contains(" W ")) continue;
                if (!enableE && line.contains(" E ")) continue;

                terms.add(line);
                // length counts the characters kept so far, without newlines; trim drops the
                // oldest lines once that count passes the cap and returns the reduced count.
                length = trim(terms, length + line.length());
            }
        } catch (IOException e) {
            // On a read failure, the lines gathered so far are kept and this marker is appended
            // after them.
            terms.add("\n[Exception raised while retrieving log]\n");
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }

        return terms;
    }

    /**
     * Joins the filtered lines with a newline after each to form the email body; it runs logcat
     * again instead of reusing the adapter's lines.
     */
    private String getLogcatLog() {
        List<String> lines = getLogcatLines();
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    private static int trim(LinkedList<String> terms, int length) {
        // The cap is 100,000 characters. For example, if 99,990 characters are kept and a
        // 50-character line arrives, the total becomes 100,040; if the oldest line has 60
        // characters, removing it leaves 99,980 and the loop stops.
        final int MAX = 1000 * 100;

        // A single line longer than the cap is removed as well, which leaves the list empty and
        // the length at zero.
        while (length > MAX) {
            length -= terms.getFirst().length();
            terms.removeFirst();
        }

        return length;
    }

    private void startEmailIntent() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{"logs@company.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Device log");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getLogcatLog());
        startActivity(Intent.createChooser(emailIntent, "Send log email..."));
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.LOG_VIEWER;
    }

    private static class Adapter extends ArrayAdapter<String> {
        public Adapter(Context context, List<String> terms) {
            super(context, R.layout.log_viewer_list_item, android.R.id.text1, terms);
        }

        /**
         * The span covers the whole text, so the first line is indented by marginFirstLine pixels
         * and every wrapped line by marginNextLines.
         */
        static SpannableString createIndentedText(String text, int marginFirstLine, int marginNextLines) {
            SpannableString result = new SpannableString(text);
            result.setSpan(new LeadingMarginSpan.Standard(marginFirstLine, marginNextLines), 0, text.length(), 0);
            return result;
        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            String line = getItem(position);

            TextView textView = view.findViewById(android.R.id.text1);

            // Color each line by its logcat priority
            if (line.contains(" V ")) {
                // The checks run in this order, so a line containing both " V " and " E " is
                // coloured as verbose; lines that match none of them are black, like info lines.
                textView.setTextColor(Color.rgb(140, 140, 140));
            }
            else if (line.contains(" D ")) {
                textView.setTextColor(Color.rgb(128, 128, 128));
            }
            else if (line.contains(" I ")) {
                textView.setTextColor(Color.BLACK);
            }
            else if (line.contains(" W ")) {
                textView.setTextColor(Color.rgb(180, 140, 0));
            }
            else if (line.contains(" E ")) {
                textView.setTextColor(Color.rgb(214, 0, 0));
            }
            else {
                textView.setTextColor(Color.BLACK);
            }

            // The text is set again here as a span, replacing what the superclass bound; wrapped
            // lines start 30 pixels in, so the start of each entry stands out.
            textView.setText(createIndentedText(line, 0, 30));
            return view;
        }
    }
}
