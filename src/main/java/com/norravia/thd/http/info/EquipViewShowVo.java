/*
 * Holds display titles, units and four show flags, all set by field initializers. A new instance
 * therefore starts with both titles and both units filled in and with every flag true.
 */
package com.norravia.thd.http.info;

public class EquipViewShowVo {

    public String currentTempTitle = "温度";

    public String currentRhTitle = "湿度";

    public String currentTempDataUnit = "\u2103";

    public String currentRhDataUnit = "%RH";

    public boolean showScale = true;

    public boolean showIconTemp = true;

    public boolean showIconRh = true;

    public boolean showRh = true;

}
