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
}
