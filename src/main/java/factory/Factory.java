package factory;

import creation.CreationParams;

/**
 * Returns a Factory for the given model class and params, not the model itself.
 */
public interface Factory {
    Factory create(Class modelClass, CreationParams params);
}
