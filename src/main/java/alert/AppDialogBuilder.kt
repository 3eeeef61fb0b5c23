/*
 * Wraps AlertDialog.Builder so that each setter returns this wrapper for chaining. Each button
 * action receives only the DialogInterface, and the clicked button's index is dropped. show()
 * builds and shows the dialog in one step.
 */
package alert

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** An AlertDialog builder whose buttons hand the dialog to their action. */
class AppDialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    fun setTitle(title: String) = apply { builder.setTitle(title) }

    fun setMessage(message: String) = apply { builder.setMessage(message) }

    fun setCancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

    fun setPositiveButton(text: String, onClick: (DialogInterface) -> Unit) =
        apply { builder.setPositiveButton(text) { dialog, _ -> onClick(dialog) } }

    fun setNegativeButton(text: String, onClick: (DialogInterface) -> Unit) =
        apply { builder.setNegativeButton(text) { dialog, _ -> onClick(dialog) } }

    fun show(): AlertDialog = builder.show()
}
