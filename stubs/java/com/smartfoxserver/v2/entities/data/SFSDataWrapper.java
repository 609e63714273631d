package com.smartfoxserver.v2.entities.data;

/**
 * Stand-in for the SmartFoxServer 2X SFSDataWrapper: a typed value held in an SFSObject.
 */
public class SFSDataWrapper {

    private final SFSDataType typeId;
    private final Object object;

    public SFSDataWrapper(SFSDataType typeId, Object object) {
        this.typeId = typeId;
        this.object = object;
    }

    public SFSDataType getTypeId() {
        return typeId;
    }

    public Object getObject() {
        return object;
    }
}
