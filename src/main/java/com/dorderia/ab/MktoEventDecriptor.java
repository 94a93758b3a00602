package com.dorderia.ab;

/**
 * The events stored by MktoDataManager at one moment: their ids (to clear them once reported) and
 * the events themselves as one JSON array text.
 */
public class MktoEventDecriptor {

    public long[] ids;

    public String events;
}
