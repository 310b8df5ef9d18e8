/*
 * A dialog that asks the user to confirm sign-out and reports the choice to its host activity
 * through confirmSignOut.
 */
package signout

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valvotia.android.apps.music.google.app.GoogleAuthActivity
import jp.welmerex.ValvoTia.R

/**
 * Asks whether to sign out of Google; the answer goes to the hosting [GoogleAuthActivity].
 */
class SignOutDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            AlertDialog.Builder(requireContext())
                    .setTitle(R.string.sign_out_dialog_title)
                    .setMessage(R.string.sign_out_dialog_message)
                    .setPositiveButton(R.string.sign_out_dialog_positive) { _, _ -> confirm(true) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> confirm(false) }
                    .create()

    /**
     * Dismissing the dialog with back or a tap outside counts as a no, so the host still gets an
     * answer.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        confirm(false)
    }

    /**
     * The cast throws a ClassCastException if the fragment is hosted by any other kind of
     * activity.
     */
    private fun confirm(positive: Boolean) {
        (requireActivity() as GoogleAuthActivity).confirmSignOut(positive)
    }
}
