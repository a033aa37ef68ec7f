package com.apptimize;

/**
 * A store of records: sessions read it, accessors change it.
 */
public interface Storage {
    void reset();

    Session openSession();

    Accessor createAccessor();
}
