/*
 * Closes the comment dialog through the view, then reports code 2 with empty text, where OK
 * reports code 1 with the typed comment.
 */
package jp.ralrerel.mgolf;

import android.content.DialogInterface;

/** Cancel in the ranking comment dialog: posts nothing. */
final class CommentCancelListener implements DialogInterface.OnClickListener {
    private final TrampView view;

    CommentCancelListener(TrampView view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TrampView.closeCommentDialog(view);
        view.onCommentSubmitted(2, "");
    }
}
