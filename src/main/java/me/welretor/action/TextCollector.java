package me.welretor.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks the user for a text (a private message, ...) in a dialog. The done button is enabled only while the text is
 * not blank, so {@link #onTextCollected(String)} always gets a trimmed, non-empty text.
 */
public abstract class TextCollector {

    private final Context mContext;
    private AlertDialog mDialog;
    private EditText mEditText;

    public TextCollector(Context context) {
        mContext = context;
    }

    /**
     * Shows the dialog.
     *
     * @param titleRes  the dialog's title
     * @param doneRes   the text of the button that hands the text over
     * @param cancelRes the text of the button that drops it
     */
    public void show(int titleRes, int doneRes, int cancelRes) {
        // Each call makes a new field and dialog. The fields keep only the last one, which the
        // click listener reads.
        mEditText = new EditText(mContext);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setMinLines(3);

        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(titleRes)
                .setView(mEditText)
                .setPositiveButton(doneRes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = mEditText.getText().toString().trim();
                        // Checked again at click time, so a blank text never reaches
                        // onTextCollected, whatever state the button is in.
                        if (StringUtils.isNotBlank(text)) {
                            onTextCollected(text);
                        }
                    }
                })
                .setNegativeButton(cancelRes, null)
                .create();
        // The window may be null. When it exists, the keyboard opens at once so the user can type
        // straight away.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        mDialog.show();

        // The dialog's buttons exist only after show(), so this lookup must come after it.
        final Button doneButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The field starts empty, so the button starts disabled.
        doneButton.setEnabled(false);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                doneButton.setEnabled(StringUtils.isNotBlank(s));
            }
        });
    }

    /**
     * Called with the text once the user is done: subclasses send it on.
     *
     * @param text the trimmed, non-blank text
     */
    protected void onTextCollected(String text) {
    }
}
