/*
 * Builds the note editor from the Lead passed as a serializable argument, keeps typed text across
 * recreation, and on OK hands the trimmed text to submitNote. The callback is not part of the
 * saved state, so after recreation setCallback must be called again or neither callback method
 * runs. Because the dialog closes after its OK handler, noteSubmitted comes before onDialogClosed
 * when a note is saved.
 */
package me.welretor.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.model.Lead;
import me.welretor.ui.LeadDetailsFragment;
import me.welretor.util.offline.LeadContentProviderAction;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the lead's scanner write or edit the lead's notes. A submitted note is stored on the lead, which is marked
 * unsynced and saved through the offline lead queue; the callback then gets the note.
 */
public class NoteDialogFragment extends DialogFragment {

    /**
     * Keys for the arguments bundle and the saved-state bundle.
     */
    private static final String ARG_LEAD = "lead";
    private static final String STATE_TEXT = "noteText";

    public interface NoteDialogCallback {
        void onDialogClosed();

        void noteSubmitted(String note);
    }

    private Lead mLead;
    private EditText mNoteEditText;
    private NoteDialogCallback mCallback;

    public static NoteDialogFragment createInstance(Lead lead) {
        NoteDialogFragment fragment = new NoteDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_LEAD, lead);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(NoteDialogCallback callback) {
        mCallback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The lead is read from the arguments each time the dialog is created.
        mLead = (Lead) getArguments().getSerializable(ARG_LEAD);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_note, null);
        mNoteEditText = (EditText) view.findViewById(R.id.note_edit_text);
        // Saved text wins over the lead's notes, so edits survive rotation; the notes prefill only
        // a fresh dialog, with the cursor placed at the end.
        if (savedInstanceState != null) {
            mNoteEditText.setText(savedInstanceState.getString(STATE_TEXT));
        } else if (mLead != null && StringUtils.isNotEmpty(mLead.getNotes())) {
            mNoteEditText.setText(mLead.getNotes());
            mNoteEditText.setSelection(mNoteEditText.getText().length());
        }

        // The title follows the lead's stored notes, not the field: a lead with notes "call back"
        // still gets the edit title after the field was cleared and the screen rotated.
        boolean hasNotes = mLead != null && StringUtils.isNotEmpty(mLead.getNotes());
        return new AlertDialog.Builder(getActivity())
                .setTitle(hasNotes ? R.string.edit_note : R.string.add_note)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so "  hi " is compared and stored as "hi".
                        submitNote(mNoteEditText.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The untrimmed text is saved, so the field reappears exactly as typed.
        if (mNoteEditText != null) {
            outState.putString(STATE_TEXT, mNoteEditText.getText().toString());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether by OK, cancel or back.
        if (mCallback != null) {
            mCallback.onDialogClosed();
        }
    }

    private void submitNote(String note) {
        // Nothing happens when the trimmed text equals the stored notes, with null notes counting
        // as empty. For example, with null notes and an empty field, OK saves nothing, tracks no
        // metric and calls no callback.
        if (mLead == null || StringUtils.equals(note, StringUtils.defaultString(mLead.getNotes()))) {
            return;
        }
        // The lead is marked unsynced before the update action receives it, so the saved lead
        // carries the flag together with its new note.
        mLead.setNotes(note);
        mLead.setSynced(false);
        new LeadContentProviderAction(getActivity(), LeadContentProviderAction.LeadContentProviderActionOperations.UPDATE)
                .execute(mLead);

        MetricBuilder metricBuilder = MetricBuilder.create().setMetricType("action")
                .setIdentifier("submitLeadNoteButton")
                .addMetadata("View", "leadTimeline");
        // LeadDetailsFragment adds the lead's target id and metadata to the builder, and the
        // metric is sent with track.
        LeadDetailsFragment.addTargetIdAndMetadataToMetric(metricBuilder, mLead).track();

        // The callback receives the same trimmed text that was stored on the lead.
        if (mCallback != null) {
            mCallback.noteSubmitted(note);
        }
    }
}
