/*
 * A number input with a title, a text field and increment and decrement buttons, holding a value
 * kept inside a range. Typing updates the number through a text watcher, while the buttons step it
 * by one and then rewrite the field. setRange sets the default and the bounds, and a maxNumber of
 * -1 means there is no upper bound.
 */
package app.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.zalberia.mobile.rostereditor.R;

import app.roster.RosterTextUtils;

public class NumberStepper extends FrameLayout {

    private int number;

    private int defaultNumber;
    private int minNumber;
    private int maxNumber;

    private EditText inputField;
    private ImageView incrementButton;
    private ImageView decrementButton;
    private TextView titleView;

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Empty text resets the number to the default without rewriting the field. Non-integer
        // text is ignored and the previous number is kept. An out-of-range value is clamped in
        // number, but the field still shows the typed text.
        @Override
        public void afterTextChanged(Editable s) {

            String input = inputField.getText().toString();
            if (RosterTextUtils.isEmpty(input)) {
                setNumber(defaultNumber);
                return;
            }

            if (!RosterTextUtils.isIntegerString(input)) return;

            setNumber(Integer.parseInt(input));
        }
    };

    public NumberStepper(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_number_stepper, this, true);

        titleView = (TextView) findViewById(R.id.number_stepper_title);

        inputField = (EditText) findViewById(R.id.number_stepper_input);
        inputField.addTextChangedListener(textWatcher);

        incrementButton = (ImageView) findViewById(R.id.number_stepper_increment);
        incrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // refreshInput writes the clamped value back, so pressing + at a max of 5 still
                // shows 5.
                setNumber(number + 1);
                refreshInput();
            }
        });

        decrementButton = (ImageView) findViewById(R.id.number_stepper_decrement);
        decrementButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNumber(number - 1);
                refreshInput();;
            }
        });
    }

    /**
     * The default widens the bounds instead of being clamped: setRange(10, 20, 30) sets minNumber
     * to 10, and setRange(50, 0, 30) sets maxNumber to 50. A maxNumber of -1 stays open.
     */
    public void setRange(int defaultNumber, int minNumber, int maxNumber) {

        if (defaultNumber < minNumber) {
            minNumber = defaultNumber;
        }

        if (defaultNumber > maxNumber && maxNumber != -1) {
            maxNumber = defaultNumber;
        }

        this.defaultNumber = defaultNumber;

        this.minNumber = minNumber;
        this.maxNumber = maxNumber;

        setNumber(defaultNumber);
        refreshInput();
    }

    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    private void refreshInput() {
        // The watcher is detached while the text is set, so the write does not come back through
        // afterTextChanged.
        inputField.removeTextChangedListener(textWatcher);
        inputField.setText(Integer.toString(number));
        inputField.addTextChangedListener(textWatcher);
    }

    /**
     * The upper bound is checked first and skipped when maxNumber is -1, so with a range of 0 to
     * 10, 12 becomes 10 and -3 becomes 0. Until setRange runs, both bounds are 0, so every value
     * becomes 0.
     */
    private void setNumber(int number) {

        if (maxNumber != -1 && number > maxNumber) {
            number = maxNumber;
        } else if (number < minNumber) {
            number = minNumber;
        }

        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
