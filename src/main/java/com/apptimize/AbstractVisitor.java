/*
 * Routes each typed visit overload of EventVisitor to one abstract dispatch method, so a subclass
 * handles every node kind shown here in a single place instead of overriding fifteen overloads.
 * Each overload passes its argument unchanged, so that argument must be a Node, and returns
 * whatever dispatch returns.
 */
package com.apptimize;

public abstract class AbstractVisitor implements EventVisitor {
    /**
     * Receives each visited object as a Node. Its boolean becomes the return value of whichever
     * visit overload was called, and the meaning of true or false is left to the subclass and to
     * the caller of visit.
     */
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

    @Override
    public boolean visit(SessionEnrollments enrollments) {
        return dispatch(enrollments);
    }

    @Override
    public boolean visit(FrameVisitable frame) {
        return dispatch(frame);
    }

    @Override
    public boolean visit(Experiment experiment) {
        return dispatch(experiment);
    }

    @Override
    public boolean visit(ToggleVisitable toggle) {
        return dispatch(toggle);
    }

    @Override
    public boolean visit(ImageVisitable image) {
        return dispatch(image);
    }

    @Override
    public boolean visit(TextVisitable text) {
        return dispatch(text);
    }

    @Override
    public boolean visit(ButtonVisitable button) {
        return dispatch(button);
    }
}
