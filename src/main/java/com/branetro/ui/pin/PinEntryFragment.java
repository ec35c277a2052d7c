/*
 * Collects a four-digit PIN by letting the user type into a hidden EditText and mirroring its text
 * into four digit views, shown as dots when secure. Arguments set secure display, a title and an
 * initial PIN. Each text change redraws the digits, and once the length reaches four it runs the
 * done check. That check either alerts on a short PIN or reports the PIN to the hosting activity
 * through PinEntryDelegate. The view fields are assigned in onViewCreated, and onActivityCreated
 * and setPin rely on them.
 */
package com.branetro.ui.pin;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import au.com.branetro.R;

public class PinEntryFragment extends Fragment implements
        View.OnKeyListener,
        TextWatcher
{
    public interface PinEntryDelegate
    {
        void onPinEntryDone(PinEntryFragment fragment,
                            String pin);
    }

    protected PinEntryDelegate listener;
    protected TextView instructions;
    protected View pinDisplay;
    /**
     * The array length fixes the PIN length everywhere: the digit views filled, the count in the
     * prompts and the auto-submit threshold.
     */
    protected TextView[] pins = new TextView[4];
    protected EditText invisibleEditText;
    protected boolean isSecure = true;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The host activity must implement the delegate, so attaching to any other context throws
        // here rather than later when the PIN is reported.
        if (!(context instanceof PinEntryDelegate))
        {
            throw new IllegalArgumentException("Hosting Activity must implement PinEntryDelegate interface");
        }

        listener = (PinEntryDelegate)context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With arguments present, the PIN is masked unless EXTRA_IS_SECURE is explicitly false.
        // With no arguments at all it is shown in clear, so the two defaults differ.
        if (getArguments() != null)
        {
            isSecure = getArguments().getBoolean("EXTRA_IS_SECURE",true);
        } else
        {
            isSecure = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_pin_entry,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState)
    {
        instructions = view.findViewById(R.id.instructions);
        pinDisplay = view.findViewById(R.id.pinDisplay);
        pins[0] = view.findViewById(R.id.pin0);
        pins[1] = view.findViewById(R.id.pin1);
        pins[2] = view.findViewById(R.id.pin2);
        pins[3] = view.findViewById(R.id.pin3);
        invisibleEditText = view.findViewById(R.id.invisibleEditText);

        setupViews();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // On recreation the initial PIN and focus are not reapplied; updatePinViews redraws the
        // digits from whatever text the EditText currently holds.
        if (savedInstanceState == null)
        {
            invisibleEditText.requestFocus();

            if (getArguments() != null)
            {
                String pin = getArguments().getString("EXTRA_PIN","");
                // The text watcher is already registered by setupViews, so a full four-digit
                // initial PIN fires afterTextChanged and is submitted straight away.
                setPin(pin);
            }
        }

        updatePinViews();
    }

    protected void setupViews()
    {
        pinDisplay.setOnClickListener(v -> onPinDisplayClick());
        invisibleEditText.setOnKeyListener(this);
        invisibleEditText.addTextChangedListener(this);

        // The default prompt is formatted with pins.length (4); an EXTRA_TITLE argument replaces
        // it.
        String defaultTitle = getString(R.string.please_enter_x_digit_pin,pins.length);
        String title = defaultTitle;
        if (getArguments() != null)
        {
            title = getArguments().getString("EXTRA_TITLE",defaultTitle);
        }

        instructions.setText(title);
    }

    protected void updatePinViews()
    {
        String pin = invisibleEditText.getText().toString();

        // U+2022, the bullet character, masks each entered digit.
        String dotString = Character.toString((char)0x2022);

        // Example: with text "12" and isSecure false, the views show "1", "2", "", ""; with
        // isSecure true they show two bullets and two blanks. Characters past the fourth are never
        // shown.
        for (int i=0; i<pins.length; i++)
        {
            String text = "";
            if (i < pin.length())
            {
                if (isSecure)
                {
                    text = dotString;
                } else
                {
                    text = pin.substring(i,i+1);
                }
            }

            pins[i].setText(text);
        }
    }

    public void setPin(final String pin)
    {
        invisibleEditText.setText(pin);
        invisibleEditText.setSelection(pin.length());
        updatePinViews();
    }

    public void clearPin()
    {
        setPin("");
    }

    public String getPin()
    {
        return invisibleEditText.getText().toString();
    }

    protected void onDoneClicked()
    {
        String pin = invisibleEditText.getText().toString();

        // Only a minimum length is checked, so any text of four or more characters reaches the
        // delegate.
        if (pin.length() < pins.length)
        {
            new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                    .setTitle(getString(R.string.pin_needed,pins.length))
                    .setMessage(getString(R.string.please_enter_x_digit_pin,pins.length))
                    .setPositiveButton(R.string.ok,null)
                    .create()
                    .show();
        } else
        {
            listener.onPinEntryDone(this,pin);
        }
    }

    protected void onPinDisplayClick()
    {
        invisibleEditText.requestFocus();

        InputMethodManager keyboard = (InputMethodManager)requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT requests the keyboard without forcing it; focus is requested first so the
        // keyboard targets the hidden field.
        keyboard.showSoftInput(invisibleEditText,InputMethodManager.SHOW_IMPLICIT);
    }

    ///////////////////////////////////////////////////////////////////////////
    // region OnKeyListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onKey(View v,
                         int keyCode,
                         KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_UP)
        {
            // Only the key-up half of a press is acted on, so one Enter press submits once. Every
            // other key returns false and reaches the EditText as normal input.
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            {
                onDoneClicked();
                return true;
            }
        }

        // Key event not handled, allow it to propagate further
        return false;
    }

    // endregion

    ///////////////////////////////////////////////////////////////////////////
    // region TextWatcher
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void beforeTextChanged(CharSequence charSequence,
                                  int start,
                                  int count,
                                  int after)
    {
        // unused
    }

    @Override
    public void onTextChanged(CharSequence charSequence,
                              int start,
                              int before,
                              int count)
    {
        // unused
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        updatePinViews();

        // Automatically trigger verification once all digits are entered
        String pin = getPin();
        // Testing for equality means submission fires as the fourth digit arrives; a fifth
        // character does not submit again.
        if (pin.length() == pins.length)
        {
            onDoneClicked();
        }
    }

    // endregion
}
