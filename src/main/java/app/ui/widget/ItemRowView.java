/*
 * A horizontal list row, inflated into itself, with an optional indent, an accent bar, a title, a
 * subtitle, a value and an action button. Content is bound through setContent or bindSimple, and
 * both go through bind, which sets the row height, which parts are visible, line limits and the
 * title weight. Colours are chosen separately through applyColourScheme or setColours. setLoading
 * swaps the action button for a progress bar. The nested enums supply the colour schemes and the
 * row heights in dp.
 */
package app.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import util.AppUtils;

import net.zalberia.model.data.INamed;
import net.zalberia.mobile.rostereditor.R;

import app.roster.RosterTextUtils;

public class ItemRowView extends LinearLayout {

    private boolean loading = false;
    private View indentView;
    private View accentView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView valueView;
    private ImageView actionButton;
    private ProgressBar progressBar;

    public ItemRowView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // The layout is inflated with attachToRoot set to true, so its views become children of
        // this LinearLayout and the findViewById lookups below can find them.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_item_row, this, true);

        indentView = findViewById(R.id.item_row_indent);
        accentView = findViewById(R.id.item_row_accent);
        titleView = (TextView) findViewById(R.id.item_row_title);
        subtitleView = (TextView) findViewById(R.id.item_row_subtitle);
        valueView = (TextView) findViewById(R.id.item_row_value);
        actionButton = (ImageView) findViewById(R.id.item_row_action);
        progressBar = (ProgressBar) findViewById(R.id.item_row_progress);
    }

    /**
     * With dark set, DEFAULT passes the transparent id, which applyColours turns into the editable
     * background drawable, while HIGHLIGHTED changes only its accent. A null scheme matches no
     * branch and leaves the colours as they were.
     */
    public void applyColourScheme(ColourScheme colourScheme, boolean dark) {
        if (colourScheme == ColourScheme.DEFAULT) {
            if (dark) {
                applyColours(android.R.color.transparent, R.color.row_accent_editable, R.color.row_title, R.color.row_subtitle, R.color.row_title);
            } else {
                applyColours(R.color.row_background, R.color.row_accent, R.color.row_title, R.color.row_subtitle, R.color.row_title);
            }
        } else if (colourScheme == ColourScheme.UNSELECTED) {
            applyColours(R.color.row_background, R.color.row_accent, R.color.row_title_unselected, R.color.row_subtitle_unselected, R.color.row_title_unselected);
        } else if (colourScheme == ColourScheme.HIGHLIGHTED) {
            applyColours(R.color.row_background_highlighted, dark ? R.color.row_accent_editable : R.color.row_accent, R.color.row_title, R.color.row_subtitle, R.color.row_title);
        } else if (colourScheme == ColourScheme.HEADING_1) {
            applyColours(R.color.row_background_heading_1, R.color.row_accent, R.color.row_title_heading_1, R.color.row_subtitle_heading_1, R.color.row_title_heading_1);
        } else if (colourScheme == ColourScheme.HEADING_2) {
            applyColours(R.color.row_background_heading_2, R.color.row_accent, R.color.row_title, R.color.row_subtitle, R.color.row_title);
        } else if (colourScheme == ColourScheme.HEADING_3) {
            applyColours(R.color.row_background_heading_3, R.color.row_accent, R.color.row_title, R.color.row_subtitle, R.color.row_title);
        }
    }

    /**
     * The arguments are colour resource ids resolved through ContextCompat, and
     * android.R.color.transparent acts as a marker that selects a drawable background instead of a
     * colour.
     */
    private void applyColours(int background, int accent, int title, int subtitle, int value) {

        if (background == android.R.color.transparent) {
            setBackgroundResource(R.drawable.row_background_editable);
        } else {
            setBackgroundResource(background);
        }

        accentView.setBackgroundColor(ContextCompat.getColor(getContext(), accent));
        titleView.setTextColor(ContextCompat.getColor(getContext(), title));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), subtitle));
        valueView.setTextColor(ContextCompat.getColor(getContext(), value));
    }

    /**
     * The row size follows the subtitle: an empty subtitle gives SMALL (48dp) and any other gives
     * MEDIUM (72dp), so LARGE can only come through bindSimple.
     */
    public void setContent(int indentation, boolean showAccent, boolean bold, String title, String subtitle, String value, View.OnClickListener buttonListener, Drawable buttonDrawable) {
        RowSize suggestedSize;
        if (RosterTextUtils.isEmpty(subtitle)) {
            suggestedSize = RowSize.SMALL;
        } else {
            suggestedSize = RowSize.MEDIUM;
        }

        bind(suggestedSize, indentation, showAccent, bold, title, subtitle, value, buttonListener, buttonDrawable);
    }

    /**
     * A single-text row with no indent, normal weight and no subtitle, value or button, so its
     * title line limit comes from rowSize alone.
     */
    public void bindSimple(RowSize rowSize, boolean accentVisible, String mainText) {
        bind(
                rowSize,
                0,
                accentVisible,
                false,
                mainText,
                null,
                null,
                null,
                null
        );
    }

    private void bind(RowSize rowSize, int indentation, boolean showAccent, boolean bold, String titleText, String subtitleText, String valueText, View.OnClickListener buttonListener, Drawable buttonDrawable) {

        // The row is full width, and its height is the rowSize height in dp converted by
        // AppUtils.dpToPx, for example 72dp for MEDIUM.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(rowSize.getHeight())));

        setOrientation(HORIZONTAL);

        setHorizontalGravity(Gravity.LEFT);
        setVerticalGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 0, 0);

        ViewCompat.setElevation(this, AppUtils.dpToPx(2));

        // A negative indentation is treated as zero, which hides the indent view.
        if (indentation < 0) {
            indentation = 0;
        }

        if (indentation == 0) {
            indentView.setVisibility(GONE);
        } else {
            // Each indentation level is 4dp wide, so an indentation of 3 gives a 12dp spacer.
            LayoutParams layoutParams = new LayoutParams(AppUtils.dpToPx(indentation * 4), LayoutParams.MATCH_PARENT);
            indentView.setLayoutParams(layoutParams);
            indentView.setVisibility(VISIBLE);
        }

        if (showAccent) {
            accentView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the accent's layout space, so titles line up whether or not the
            // accent shows.
            accentView.setVisibility(INVISIBLE);
        }

        // Line limits change only when there is no subtitle and bold is false. Otherwise the
        // limits from an earlier bind on this view stay in force.
        if (RosterTextUtils.isEmpty(subtitleText) && !bold) {
            if (rowSize == RowSize.SMALL) {
                titleView.setSingleLine(true);
                titleView.setMaxLines(1);
            } else if (rowSize == RowSize.MEDIUM) {
                titleView.setSingleLine(false);
                titleView.setMaxLines(3);
            } else if (rowSize == RowSize.LARGE) {
                titleView.setSingleLine(false);
                titleView.setMaxLines(4);
            }
        }

        titleView.setText(titleText);

        // GONE removes the subtitle from the layout so the title can take its space, and clearing
        // the text keeps no stale subtitle from an earlier bind.
        if (RosterTextUtils.isEmpty(subtitleText)) {
            subtitleView.setText(null);
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setText(subtitleText);
            subtitleView.setVisibility(VISIBLE);
        }

        if (RosterTextUtils.isEmpty(valueText)) {
            valueView.setText(null);
            valueView.setVisibility(GONE);
        } else {
            valueView.setText(valueText);
            valueView.setVisibility(VISIBLE);
        }

        // The title is bold when asked for or whenever a subtitle is present, so setContent with a
        // subtitle always shows a bold title.
        if (bold || !RosterTextUtils.isEmpty(subtitleText)) {
            titleView.setTypeface(null, Typeface.BOLD);
        } else {
            titleView.setTypeface(null, Typeface.NORMAL);
        }

        // The button appears only when both a listener and a drawable are given. Otherwise the
        // listener and image are cleared, so a reused row keeps no earlier click handler.
        if (buttonListener != null && buttonDrawable != null) {
            actionButton.setOnClickListener(buttonListener);
            actionButton.setImageDrawable(buttonDrawable);
            actionButton.setVisibility(VISIBLE);
        } else {
            actionButton.setOnClickListener(null);
            actionButton.setImageDrawable(null);
            actionButton.setVisibility(GONE);
        }

        requestLayout();
    }

    public void setColours(ColourScheme colourScheme) {
        // This always uses the light variant of the chosen scheme.
        applyColourScheme(colourScheme, false);
    }

    public ImageView getActionButton() {
        return actionButton;
    }

    public void setLoading(boolean loading) {

        this.loading = loading;

        // The two views swap: loading shows only the progress bar, and not loading shows only the
        // action button.
        if (loading) {
            actionButton.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        } else {
            actionButton.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }

        requestLayout();
    }

    /**
     * Each scheme's getName returns the label given to that constant.
     */
    public enum ColourScheme implements INamed {

        DEFAULT("default", "Default"),
        UNSELECTED("unselected", "Unselected"),
        HIGHLIGHTED("highlighted", "Highlighted"),
        HEADING_1("unselected", "Unselected"),
        HEADING_2("unselected", "Unselected"),
        HEADING_3("unselected", "Unselected");

        private final String key;
        private final String label;


        ColourScheme(String key, String label) {
            this.key = key;
            this.label = label;
        }

        @Override
        public String getName() {
            return label;
        }
    }

    /**
     * Heights are in dp and are turned into the row height by bind through AppUtils.dpToPx.
     */
    public enum RowSize implements INamed {

        SMALL("small", "Small", 48),
        MEDIUM("medium", "Medium", 72),
        LARGE("large", "Large", 90);

        private final String key;
        private final String label;
        private int height;


        RowSize(String key, String label, int height) {

            this.key = key;
            this.label = label;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String getName() {
            return label;
        }
    }
}
