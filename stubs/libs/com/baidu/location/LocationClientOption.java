// Stand-in for LocationClientOption (com.baidu.location): what LocationClient is asked for.
package com.baidu.location;

public class LocationClientOption {

    boolean needAddress;
    private String coorType;

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    /** Coordinates are reported as Android gives them, whatever the type. */
    public String getCoorType() {
        return coorType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
