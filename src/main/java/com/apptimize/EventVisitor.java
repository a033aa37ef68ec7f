/*
 * Visitor contract with one visit overload for each kind of session, experiment, view element and
 * event object; each overload returns a boolean whose meaning is left to the implementing visitor.
 */
package com.apptimize;

public interface EventVisitor {
    boolean visit(SessionEnrollments enrollments);
    boolean visit(FrameVisitable frame);
    boolean visit(Experiment experiment);
    boolean visit(ToggleVisitable toggle);
    boolean visit(ImageVisitable image);
    boolean visit(TextVisitable text);
    boolean visit(NetworkEvent networkEvent);
    boolean visit(ButtonVisitable button);
    boolean visit(ViewEvent event);
    boolean visit(CrashEvent event);
    boolean visit(TouchEvent event);
    boolean visit(ScreenEvent event);
    boolean visit(TimerEvent event);
    boolean visit(PurchaseEvent event);
    boolean visit(SessionEvent event);
}
