package app.recovery;

import android.content.Intent;

/** Creates a {@link Problem}, with a {@link Recovery} only when both action and intent are given. */
public abstract class ProblemFactoryKt {
    public static final Problem createProblem(int title, int description,
            Integer action, Intent intent) {
        // If only one of action and intent is given, it is dropped without error.
        return (action == null || intent == null) ?
                new Problem(title, description, null) :
                new Problem(title, description, new Recovery(action, intent));
    }
}
