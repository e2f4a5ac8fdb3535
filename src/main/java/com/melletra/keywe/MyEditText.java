package com.melletra.keywe;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText that appends the untyped rest of mSuggestion after the first '@'. The hint is real text
 * in the Editable, marked only by the gray span; getTextNoHint strips it.
 */
public class MyEditText extends EditText implements TextWatcher
{
    private String mSuggestion = null;
    private boolean mEditInProgress = false;
    private boolean mSelectInProgress = false;

    private ForegroundColorSpan mTextColorBlack = null;
    private ForegroundColorSpan mTextColorGray = null;

    public MyEditText(Context context) {
        super(context);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // Spans used to color the typed text and the suggested hint text
        mTextColorBlack = new ForegroundColorSpan(Color.BLACK);
        mTextColorGray = new ForegroundColorSpan(Color.GRAY);
    }

    /**
     * Passing null detaches the watcher, so typing no longer adds hints.
     */
    public void setSuggestion(String suggestion)
    {
        mSuggestion = suggestion;
        if (mSuggestion == null) {
            // Stop watching the text if suggestion is not needed.
            removeTextChangedListener(this);
        } else {
            // Watch the text if we have a suggestion to provide the user.
            addTextChangedListener(this);
        }
    }

    public String getSuggestion()
    {
        return mSuggestion;
    }

    /**
     * Return index of start of hint (i.e., the starting position of the gray
     * colored text that is automatically suggested, based on what the user
     * has already entered). Return the length of the text if there is no hint.
     */
    private int getPartialHintStart(Editable s) {
        // Returns the first position where any ForegroundColorSpan starts or ends, or the length
        // if there is none. Example: "bob@sam" with gray "ple42" at 7..12 gives 7.
        return s.nextSpanTransition(-1, s.length(), ForegroundColorSpan.class);
    }

    private void resetTextColor(Editable s) {
        // After this no span marks the hint, so the former hint counts as typed text.
        int hintStart = getPartialHintStart(s);
        s.removeSpan(mTextColorGray);
        s.setSpan(mTextColorBlack, hintStart, s.length(), Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.removeSpan(mTextColorBlack);
    }

    /**
     * Set hint to the empty string. Also remove pre-existing color filter
     * so that default coloring is used. Do not change position of cursor.
     */
    private void removeHint(Editable s)
    {
        // The delete fires afterTextChanged again; the caller has already set mEditInProgress.
        int hintStart = getPartialHintStart(s);
        // delete hint from end of text
        s.delete(hintStart, s.length());
        // remove color
        s.removeSpan(mTextColorGray);
    }

    /**
     * Return index of "@" in the text.
     * Return -1 if there is no "@".
     */
    private int getHintIndex(String text)
    {
        // Only the first '@' counts.
        return text.indexOf('@');
    }

    /**
     * Return text in the text box, WITHOUT hint.
     */
    public String getTextNoHint()
    {
        Editable s = getText();
        int hintStart = getPartialHintStart(s);
        return s.subSequence(0, hintStart).toString();
    }

    /**
     * Keeps the caret and any selection out of the hint. Putting the caret at the very end accepts
     * the hint.
     */
    protected void onSelectionChanged(int start, int end)
    {
        super.onSelectionChanged(start, end);
        
        // Prevent weird recursion because we change selection below
        if (mSelectInProgress || mEditInProgress)
            return;
        // Lock while we update so that recursive call doesn't happen.
        mSelectInProgress = true;

        Editable s = getText();
        int hintStart = getPartialHintStart(s);
        if (hintStart == s.length()) {
            // There is no hint so we have no work to do.
            mSelectInProgress = false;
            return;
        }

        if (start == end) {
            if (s.length() == end) {
                // Cursor is at end of text, so change font to black.
                resetTextColor(s);
            } else {
                // Don't allow cursor to be set within the hint.
                if (hintStart < end) {
                    // A caret placed inside the hint snaps back to where the hint starts.
                    setSelection(hintStart);
                }
            }
        } else {
            // Change start of selection region if needed.
            if (hintStart < end) {
                // Clips the selection to the text before the hint start.
                setSelection(Math.min(start, hintStart), hintStart);
            }
        }//if (start == end) else

        mSelectInProgress = false;
    }

    public void afterTextChanged(Editable s) {

        // We do not do anything if a change is already in progress because
        // all the changes made below will trigger recursive calls into here.
        if (mEditInProgress) {
            return;
        }
        // We do not do anything if we don't have a suggestion for the user.
        if (mSuggestion == null) {
            return;
        }

        // Lock while we update so that recursive call doesn't happen.
        mEditInProgress = true;

        // Remove hint text so that we have raw user input.
        removeHint(s);

        // Get raw user input. (String does not have hint text.)
        String inputText = s.toString();
        // Find out where "@" is located.
        int hintIndex = getHintIndex(inputText);
        if (-1 == hintIndex) {
            // Not suggesting values for text without "@" character.
            mEditInProgress = false;
            return;
        }//if (-1 == hintIndex)

        // Get user-input part of text after "@". Example:
        // From "user1@" we get ""; we won't have hint text yet.
        String inputUsername = inputText.substring(hintIndex+1);

        // We have no more suggestions if the user cancelled the hint 
        // (by pressing DELETE when all of the hint but none of the user
        // input is shown).
        if (inputUsername.equals(mSuggestion)) {
            mEditInProgress = false;
            return;
        }

        // Check if the user's input matches the start of the suggestion.
        // If it does, we want to add the leftover text of the suggestion.
        // Example suggestion: "user123". In that case, we would only need
        // to add "123".
        if (mSuggestion.indexOf(inputUsername) != 0) {
            mEditInProgress = false;
            return;
        }
        
        // Save current cursor location for later.
        int savedCursorPos = getSelectionEnd();

        // Get the part of the suggestion that wasn't already typed.
        // Example: if it's "sample42" and the input was "sam",
        // the partialHint would be "ple42".
        String partialHint = mSuggestion.substring(inputUsername.length());

        // Append the non-typed portion of the suggestion as the hint
        // at the end of what the user has already entered.
        s.insert(inputText.length(), partialHint);
        // The gray span runs from the end of the typed text to the end, which getPartialHintStart
        // relies on.
        s.setSpan(mTextColorGray, inputText.length(), s.length(), Spanned.SPAN_INTERMEDIATE | Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Restore the saved cursor position.
        setSelection(savedCursorPos);

        mEditInProgress = false;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing (we only use afterTextChanged())
        return;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing (we only use afterTextChanged())
        return;
    }
}
