/*
 * Plain bean for one area record: code, name, level, centre coordinates and two urban-rural
 * attributes, all kept as strings with no checks and no equality override.
 */
package com.elneto.caojil.citysafedefender.data;

public class AreaInfo {
    private String areaCode;
    private String areaName;
    /**
     * level is a string with no allowed values defined here, so any ordering by level must parse
     * it first.
     */
    private String level;
    /**
     * The centre coordinates areaCenterLo and areaCenterLa are text, not numbers; callers must
     * parse them, and a null or malformed value only shows up at that point.
     */
    private String areaCenterLo;
    private String areaCenterLa;
    private String urbanRuralAttr;
    private String urbanRuralType;

    public String getAreaCenterLa() {
        return areaCenterLa;
    }

    public String getAreaCenterLo() {
        return areaCenterLo;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getLevel() {
        return level;
    }

    public String getUrbanRuralAttr() {
        return urbanRuralAttr;
    }

    public String getUrbanRuralType() {
        return urbanRuralType;
    }

    public void setAreaCenterLa(String areaCenterLa) {
        this.areaCenterLa = areaCenterLa;
    }

    public void setAreaCenterLo(String areaCenterLo) {
        this.areaCenterLo = areaCenterLo;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setUrbanRuralAttr(String urbanRuralAttr) {
        this.urbanRuralAttr = urbanRuralAttr;
    }

    public void setUrbanRuralType(String urbanRuralType) {
        this.urbanRuralType = urbanRuralType;
    }
}
