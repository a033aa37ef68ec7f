package com.apptimize;

public abstract class AbstractVisitor implements EventVisitor {
    public abstract boolean dispatch(Node node);

    @Override
    public boolean visit(ViewEvent event) {
        return dispatch(event);
    }

    @Override
    public boolean visit(NetworkEvent event) {
        return dispatch(event);
    }

    @Override
    public boolean visit(CrashEvent event) {
        return dispatch(event);
    }

    @Override
    public boolean visit(TouchEvent event) {
        return dispatch(event);
    }

    @Override
    public boolean visit(ScreenEvent event) {
        return dispatch(event);
    }

    @Override
    public boolean visit(TimerEvent event) {
        return dispatch(event);
    }

    @Override
    public boolean visit(PurchaseEvent event) {
        return dispatch(event);
    }

    @Override
    public boolean visit(SessionEvent event) {
        return dispatch(event);
    }
}
