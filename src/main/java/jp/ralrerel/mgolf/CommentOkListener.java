package jp.ralrerel.mgolf;

import android.content.DialogInterface;

/** OK in the ranking comment dialog: posts the text typed in. */
final class CommentOkListener implements DialogInterface.OnClickListener {
    private final TrampView view;

    CommentOkListener(TrampView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TrampView.closeCommentDialog(view);
        // Result 1 carries the text as typed, which may be empty; cancel reports 2.
        view.onCommentSubmitted(1, view.commentInput.getText().toString());
    }
}
