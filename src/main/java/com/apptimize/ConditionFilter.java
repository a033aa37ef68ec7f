/*
 * Decides, for each Visitable pushed through the inherited stack, whether content under it is
 * allowed, starting from true at the bottom. The constructor sets the three sources once through
 * the static setters, and transform reads them on every push. Because transform starts from
 * current(), each node inherits its enclosing node's result unless a rule replaces it.
 */
package com.apptimize;

/**
 * Tracks a stack of boolean condition values for visited nodes.
 */
class ConditionFilter extends StateStack<Visitable, Boolean> {

    // Set through the static accessors below.
    private SessionSource sessionSource;
    private StateSource stateSource;
    private FlagSource flagSource;

    public ConditionFilter(SessionSource sessionSource, StateSource stateSource, FlagSource flagSource) {
        super(Visitable.class, true);
        setSessionSource(this, sessionSource);
        setStateSource(this, stateSource);
        setFlagSource(this, flagSource);
    }

    @Override
    protected Boolean transform(Visitable value) {
        // A restricted session and an image node short-circuit: the enclosing value and every rule
        // below are skipped.
        if (sessionSource.isRestricted() && value instanceof ImageVisitable) {
            // While restricted, images take the session's own value.
            return sessionSource.allowsImages();
        } else {
            // Rules apply in order and later ones win: disabled state or disallowed text force
            // false, then override or forced session force true, so disabled but forced gives
            // true.
            boolean ret = current();

            if (!stateSource.isEnabled()) ret = false;

            if (value instanceof TextVisitable && !flagSource.allowsText()) ret = false;

            // Either override forces the condition on.
            if (stateSource.isOverridden()) ret = true;

            if (sessionSource.isForced()) ret = true;

            return ret;
        }
    }

    static FlagSource setFlagSource(ConditionFilter filter, FlagSource flagSource) {
        filter.flagSource = flagSource;
        return flagSource;
    }

    static StateSource setStateSource(ConditionFilter filter, StateSource stateSource) {
        filter.stateSource = stateSource;
        return stateSource;
    }

    static SessionSource setSessionSource(ConditionFilter filter, SessionSource sessionSource) {
        filter.sessionSource = sessionSource;
        return sessionSource;
    }

}
