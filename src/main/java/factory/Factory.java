/*
 * Declares one create call that takes a class and creation extras and returns another Factory.
 */
package factory;

import androidx.lifecycle.viewmodel.CreationExtras;

public interface Factory {
    Factory create(Class modelClass, CreationExtras params);
}
