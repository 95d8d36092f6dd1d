/*
 * Event object carrying a connection type and a reopen flag for a fast-charge repair step.
 */
package com.belrero.gxetc.eventbus;

public class FastChargeRepairEvent {
    private int connectType = -1;
    private boolean isReopen = false;
    /**
     * The -1 and false field defaults are always overwritten here, since this is the only
     * constructor.
     */
    public FastChargeRepairEvent(int connectType,boolean isReopen) {
        this.connectType = connectType;
        this.isReopen = isReopen;
    }
    public int getConnectType(){
        return connectType;
    }
    public boolean getIsReopen(){
        return isReopen;
    }
}
