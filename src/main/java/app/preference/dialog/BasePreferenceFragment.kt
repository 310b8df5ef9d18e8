/*
 * Opens dialogs for preference types that the androidx base class cannot handle. It keeps a map
 * from each preference class to a factory that builds the dialog fragment. Four bundled factories
 * are registered at construction, and subclasses may add, replace or remove entries later.
 * onDisplayPreferenceDialog lets the superclass try first and uses the map only when that call
 * throws.
 */
package app.preference.dialog

import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.slideshow.ui.SlideshowSettingsFragment
import com.valvotia.android.apps.music.slideshow.preference.SlideshowAlbumPreference
import java.util.concurrent.ConcurrentHashMap
import jp.welmerex.android.preference.DatePreference
import jp.welmerex.android.preference.DigitPreference
import jp.welmerex.android.preference.RgbColorPreference

abstract class BasePreferenceFragment : PreferenceFragmentCompat() {
    /**
     * A map of supported preference types and their dialog fragment builder.
     */
    private val preferences = ConcurrentHashMap<Class<*>, DialogCreator>()

    /**
     * Registers the dialogs of the bundled preference types.
     */
    init {
        // This runs in the base constructor, before any subclass initializer, so a subclass that
        // registers one of these four classes again overrides the bundled factory.
        registerPreference(
            DigitPreference::class.java,
            DigitDialogFactory()
        )
        registerPreference(
            RgbColorPreference::class.java,
            RgbColorDialogFactory()
        )
        registerPreference(
            DatePreference::class.java,
            DateDialogFactory()
        )
        registerPreference(
            SlideshowAlbumPreference::class.java,
            SlideshowAlbumDialogFactory()
        )
    }

    open override fun onDisplayPreferenceDialog(preference: Preference) {
        // The superclass handles the standard dialog preferences and throws
        // IllegalArgumentException for any other type, which is what sends control into the
        // registry lookup below.
        try {
            super.onDisplayPreferenceDialog(preference)
        } catch (e: IllegalArgumentException) {
            val fragmentManager = requireFragmentManager()

            // check if dialog is already showing
            if (fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
                return
            } else {
                val type = preference.javaClass
                // The lookup uses the exact class, so a subclass of a registered preference type
                // finds no factory unless it is registered itself.
                val creator = preferences[type]
                val f = creator?.createDialog(preference.key)

                if (f != null) {
                    // Dialogs built on PreferenceDialogFragmentCompat find their preference
                    // through the target fragment using the key argument, so the target is set
                    // before show.
                    f.setTargetFragment(this,0)
                    f.show(fragmentManager, DIALOG_FRAGMENT_TAG)
                } else {
                    // Reached when neither the superclass nor the registry knows the type; the
                    // hint replaces the superclass's exception.
                    throw IllegalArgumentException(
                        """
                    Tried to display dialog for unknown preference type ${type}.
                    Did you forget to register your custom preference with registerPreference()? 
                    """.trimIndent()
                    )
                }
            }
        }
    }

    /**
     * Registers a preference type.
     * @param clazz The type of the preference being registered.
     * @param creator An instance of [DialogCreator].
     */
    fun <T : Preference> registerPreference(clazz: Class<T>, creator: DialogCreator) {
        preferences[clazz] = creator
    }

    /**
     * Unregisters a preference type.
     * @param clazz The type of the preference being unregistered.
     */
    fun <T : Preference> unregisterPreference(clazz: Class<T>) {
        preferences.remove(clazz)
    }

    interface DialogCreator {
        fun createDialog(key: String): DialogFragment

    }

    class DigitDialogFactory : DialogCreator {
        override fun createDialog(key: String): DialogFragment {
            return DigitPreferenceDialog.newInstance(key)
        }
    }

    class RgbColorDialogFactory : DialogCreator {
        override fun createDialog(key: String): DialogFragment {
            return RgbColorPreferenceDialog.newInstance(key)
        }
    }

    class DateDialogFactory : DialogCreator {
        override fun createDialog(key: String): DialogFragment {
            return DatePreferenceDialog.newInstance(key)
        }
    }

    class SlideshowAlbumDialogFactory : DialogCreator {
        override fun createDialog(key: String): DialogFragment {
            return SlideshowSettingsFragment.newInstance(key)
        }
    }

    companion object {
        private const val DIALOG_FRAGMENT_TAG = "jp.welmerex.android.preferences.PreferenceFragmentCompat.DIALOG"
    }
}
