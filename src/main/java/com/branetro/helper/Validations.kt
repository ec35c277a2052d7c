/*
 * Validates form input and normalizes phone-style usernames, and ties field validators to Android
 * EditText inputs and TextView error labels. A validator reads a value through a ValueRetriever
 * and runs its ValidationFunctions in list order until one returns a non-blank message. It stores
 * the outcome in lastKnownValidity and passes the message, or an empty string, to an
 * ErrorUiUpdater that shows or hides the label. The createValidator factories assemble these
 * pieces and attach text-change and focus listeners, so validation runs again as the user types or
 * moves focus. validateAll runs a batch of validators and reports whether all of them passed.
 */
package com.branetro.helper

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import au.com.branetro.R
import org.apache.commons.lang3.StringUtils
import java.util.regex.Pattern

object Validations {

    /**
     * Needs one or more local-part segments of letters, digits, underscore, hyphen or plus joined
     * by dots, an @, and a domain whose last label is two or more letters.
     */
    private val emailPattern: Pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-\\+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})\$")
    /**
     * On its own this matches an empty string, so phoneNumberIsValid also rejects empty input.
     */
    private val phoneNumberPattern: Pattern = Pattern.compile("^\\+?[\\d ]*$")
    private val allDigitsPattern: Pattern = Pattern.compile("^[\\d]*$")

    /**
     * Strips whitespace and, for phone-like input with a carrierCountryIso, rewrites the leading
     * prefix to subCode. Example: carrierCountryIso "612" gives subCode "61", so "0412 345 678"
     * becomes "0412345678", then "^0" matches and the result is "61412345678".
     */
    @JvmStatic
    fun prepareUsername(username: String, carrierCountryIso: String?): String {
        var uname: String

        uname = StringUtils.deleteWhitespace(username)

        // Without a carrierCountryIso, or if the input is not phone-like (for example an email),
        // only the whitespace removal applies.
        if (!carrierCountryIso.isNullOrEmpty() && phoneNumberIsValid(uname)) {
            // Keeps digits and plus signs. After the whitespace removal and the check above, no
            // other characters remain.
            uname = uname.replace("[^\\d^+]".toRegex(), "")
            if (carrierCountryIso.length > 1) {
                var subCode = carrierCountryIso.substring(0, Math.max(0, carrierCountryIso.length - 1))
                // %<s reuses the same argument. The alternatives are tried left to right, so
                // "+610…" is rewritten as a whole before the shorter "+61" could match. Every
                // alternative is anchored at the start, so at most one prefix is replaced.
                val regex = String.format("(^\\+%s0)|(^%<s0)|(^\\+%<s)|(^\\+0)|(^0)", subCode)
                uname = uname.replace(regex.toRegex(), subCode)
            }
        }
        return uname
    }

    @JvmStatic
    fun emailIsValid(email: CharSequence): Boolean {
        // matches() requires the whole sequence to fit the pattern, not just a substring.
        return emailPattern.matcher(email).matches()
    }

    @JvmStatic
    fun phoneNumberIsValid(phoneNumber: CharSequence): Boolean {
        return !StringUtils.isEmpty(phoneNumber) && phoneNumberPattern.matcher(phoneNumber).matches()
    }

    interface ValueRetriever<T> {
        fun retrieve(): T
    }

    /**
     * An empty or blank return means the value passed. Any other text is the error message to
     * show.
     */
    interface ValidationFunction<T> {
        fun validate(value: T): String
    }

    /**
     * Called with an empty string when the field is valid, so implementations should clear their
     * error display.
     */
    interface ErrorUiUpdater {
        fun update(errorMessage: String)
    }

    /**
     * lastKnownValidity holds the result of the most recent validate() call, so callers can read
     * it without running the checks again.
     */
    interface FieldValidator {
        val lastKnownValidity: Boolean

        fun validate(): Boolean
    }

    /**
     * The constructor's last argument only sets lastKnownValidity until the first validate(). The
     * factories below pass their toastOnFail flag into it.
     */
    class UpdatingErrorUiFieldValidator<T>(
        private val validationFunctions: List<ValidationFunction<T>>,
        private val valueRetriever: ValueRetriever<T>,
        private var updater: ErrorUiUpdater?,
        lastKnownValidity: Boolean
    ) : FieldValidator {

        override var lastKnownValidity: Boolean = lastKnownValidity
            private set

        /**
         * Wraps a single function in a list. toastOnFail is forwarded as the initial validity.
         */
        constructor(
            validationFunction: ValidationFunction<T>,
            valueRetriever: ValueRetriever<T>,
            updater: ErrorUiUpdater,
            toastOnFail: Boolean
        ) : this(listOf(validationFunction), valueRetriever, updater, toastOnFail)

        /**
         * Stops at the first failing function, so only its message is shown. For the min-length
         * validator, empty input reports cant_be_empty, not the length message.
         */
        override fun validate(): Boolean {
            val value = valueRetriever.retrieve()
            for (validationFunction in validationFunctions) {
                val errorMessage = validationFunction.validate(value)
                if (!StringUtils.isBlank(errorMessage)) {

                    lastKnownValidity = false

                    updater?.update(errorMessage)

                    return lastKnownValidity
                }
            }
            // This point is reached only when every function returned a blank message, including
            // when the list is empty.
            lastKnownValidity = true
            updater?.update("")
            return lastKnownValidity
        }
    }

    /**
     * A blank message hides the label with GONE but leaves its old text in place. The callback
     * runs after both showing and hiding.
     */
    @JvmStatic
    fun createErrorUiUpdater(textView: TextView, colorRetriever: ValueRetriever<Int>?, onUpdateCallback: Runnable? = null): ErrorUiUpdater {
        return object : ErrorUiUpdater {
            override fun update(errorMessage: String) {
                if (StringUtils.isBlank(errorMessage)) {
                    textView.visibility = View.GONE
                } else {
                    textView.text = errorMessage
                    if (colorRetriever != null) {
                        // The color is fetched on each update, so a focus-dependent retriever
                        // reflects the focus state at that moment.
                        textView.setTextColor(colorRetriever.retrieve())
                    }
                    textView.visibility = View.VISIBLE
                }

                onUpdateCallback?.run()
            }
        }
    }

    @JvmStatic
    fun createEditTextValueRetriever(editText: EditText): ValueRetriever<String> {
        return object : ValueRetriever<String> {
            override fun retrieve(): String {
                return editText.text.toString()
            }
        }
    }

    @JvmStatic
    fun createEditTextColorRetriever(editText: EditText): ValueRetriever<Int> {
        return object : ValueRetriever<Int> {
            override fun retrieve(): Int {
                // While the field has focus the error uses the hint color. Otherwise it uses the
                // danger color.
                return ContextCompat.getColor(editText.context, if (editText.isFocused) R.color.text_hint_light else R.color.danger)
            }
        }
    }

    @JvmStatic
    fun createNonEmptyStringValidationFunc(context: Context): ValidationFunction<String> {
        return object : ValidationFunction<String> {
            override fun validate(value: String): String {
                // isBlank treats whitespace-only input as empty.
                return if (StringUtils.isBlank(value)) { context.getString(R.string.cant_be_empty) } else { "" }
            }
        }
    }

    @JvmStatic
    fun createMinLengthStringValidationFunc(minLength: Int, context: Context): ValidationFunction<String> {
        return object : ValidationFunction<String> {
            override fun validate(value: String): String {
                // Trims characters at or below the space character from both ends. Example: "  ab
                // " trims to length 2, which fails when minLength is 3.
                return if (value
                    .trim { it <= ' ' }
                    .length < minLength
                ) { context.getString(R.string.at_least_characters, minLength) } else { "" }
            }
        }
    }

    @JvmStatic
    fun createEmailValidationFunc(emptyIsValid: Boolean, context: Context): ValidationFunction<String> {
        return object : ValidationFunction<String> {
            override fun validate(value: String): String {
                // Blank input is handled before the pattern check, so emptyIsValid alone decides
                // the result for it.
                if (StringUtils.isBlank(value))
                    return if (emptyIsValid) "" else context.getString(R.string.cant_be_empty)
                return if (!emailIsValid(value)) context.getString(R.string.is_invalid) else { "" }
            }
        }
    }

    @JvmStatic
    fun <T> createNonNullValidationFunc(context: Context): ValidationFunction<T> {
        return object : ValidationFunction<T> {
            override fun validate(value: T): String {
                return if (value == null) context.getString(R.string.must_be_set) else ""
            }
        }
    }

    private fun addTextChangedTrigger(validator: FieldValidator, text: EditText) {
        text.addTextChangedListener(object : TextWatcher {
            // Runs after every edit, including text set from code.
            override fun afterTextChanged(s: Editable) {
                validator.validate()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })
    }

    private fun addFocusChangedTrigger(validator: FieldValidator, view: View) {
        // Replaces any existing focus listener on the view. Validation runs both when focus is
        // gained and when it is lost.
        view.onFocusChangeListener = View.OnFocusChangeListener { _, _ -> validator.validate() }
    }

    /**
     * When errorCol is null, the error color follows the EditText's focus state through
     * createEditTextColorRetriever.
     */
    fun createValidator(validationFunctions: List<ValidationFunction<String>>,
                        toastOnFail: Boolean,
                        editText: EditText,
                        errorUi: TextView,
                        onUpdateCallback: Runnable? = null,
                        errorCol: ValueRetriever<Int>? = null): UpdatingErrorUiFieldValidator<String> {
        val valueRetriever: ValueRetriever<String> =
            createEditTextValueRetriever(editText)

        val updater: ErrorUiUpdater =
            createErrorUiUpdater(errorUi, errorCol?: createEditTextColorRetriever(editText), onUpdateCallback)

        val validator =
            UpdatingErrorUiFieldValidator(validationFunctions, valueRetriever, updater, toastOnFail)

        // The listeners are attached without running validate() now, so the label keeps its
        // current state until the first edit or focus change.
        addTextChangedTrigger(validator, editText)
        addFocusChangedTrigger(validator, editText)

        return validator
    }

    @JvmStatic
    fun createValidator(validationFunction: ValidationFunction<String>,
                        toastOnFail: Boolean,
                        editText: EditText,
                        errorUi: TextView,
                        onUpdateCallback: Runnable? = null,
                        errorCol: ValueRetriever<Int>? = null): UpdatingErrorUiFieldValidator<String> {
        return createValidator(listOf(validationFunction), toastOnFail, editText, errorUi, onUpdateCallback, errorCol)
    }

    @JvmStatic
    fun createNonEmptyValidator(editText: EditText,
                                errorUi: TextView,
                                onUpdateCallback: Runnable? = null): UpdatingErrorUiFieldValidator<String> {
        // Passes false, so lastKnownValidity reads false until the field is first validated.
        return createValidator(createNonEmptyStringValidationFunc(editText.context), false, editText, errorUi, onUpdateCallback)
    }

    @JvmStatic
    fun createMinLengthValidator(minLength: Int,
                                 editText: EditText,
                                 errorUi: TextView,
                                 onUpdateCallback: Runnable? = null, @ColorRes errorCol: Int? = null): UpdatingErrorUiFieldValidator<String> {
        // A given color resource gives a fixed error color, overriding the focus-dependent
        // default.
        var retriever: ValueRetriever<Int>? = null;
        if (errorCol != null) {
            retriever = object : ValueRetriever<Int> {
                override fun retrieve(): Int {
                    return ContextCompat.getColor(editText.context, errorCol)
                }
            }
        }
        // The non-empty check comes first, so blank input shows the empty-field message instead of
        // the length message.
        return createValidator(listOf(
                createNonEmptyStringValidationFunc(editText.context),
                createMinLengthStringValidationFunc(minLength, editText.context)
        ), false, editText, errorUi, onUpdateCallback, retriever)
    }

    @JvmStatic
    fun createEmailValidator(isEmailAddress: Boolean,
                             editText: EditText,
                             errorUi: TextView,
                             onUpdateCallback: Runnable? = null): UpdatingErrorUiFieldValidator<String> {
        // isEmailAddress serves both as emptyIsValid and as the initial lastKnownValidity. When it
        // is true, a blank field passes.
        return createValidator(listOf(
                createEmailValidationFunc(isEmailAddress, editText.context)), isEmailAddress, editText, errorUi, onUpdateCallback)
    }

    @JvmStatic
    fun validateAll(validators: List<FieldValidator>): Boolean {
        var errors = 0
        validators.forEach {
            errors += if (!it.validate()) 1 else 0
        }
        return errors == 0
    }

    // Keeping those for compatibility with Java
    @JvmStatic
    fun createErrorUiUpdater(textView: TextView, colorRetriever: ValueRetriever<Int>?): ErrorUiUpdater {
        // Passes null, so no callback runs after an update.
        return createErrorUiUpdater(textView, colorRetriever, null)
    }
}
