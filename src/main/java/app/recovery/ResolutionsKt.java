/*
 * Folds a collection of resolutions into a single Resolution.
 */
package app.recovery;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import java.util.Collection;

public abstract class ResolutionsKt {
    /**
     * Merges the extras of all satisfied resolutions; returns the first unsatisfied or
     * dismissed resolution instead, if any.
     */
    public static final Resolution merge(Collection<Resolution> resolutions) {
        Intrinsics.checkNotNullParameter(resolutions, "<this>");
        var resolutionExtras = new Bundle();

        // Extras are merged in iteration order, so a later key overwrites an earlier one. The loop
        // stops at the first Unsatisfied or Dismissed and returns it unchanged.
        for (var resolution : resolutions) {
            if (resolution instanceof Resolution.Satisfied) {
                var satisfied = (Resolution.Satisfied) resolution;
                if (satisfied.getExtras() != null)
                    resolutionExtras.putAll(satisfied.getExtras());

                continue;
            }

            if (resolution instanceof Resolution.Unsatisfied)
                return resolution;
            else if (resolution instanceof Resolution.Dismissed)
                return resolution;
        }

        // A non-null bundle is always passed here, so an empty collection gives a new Satisfied
        // with an empty bundle, never the shared empty instance.
        return Resolution.FACTORY.fromExtras(resolutionExtras);
    }
}
