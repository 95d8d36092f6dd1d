/*
 * Event object carrying a message flag string and a finished flag.
 */
package com.belrero.gxetc.eventbus;

public class FinishEvent {
    private String msgFlag;
    private boolean isFinished = false;

    /**
     * msgFlag is stored as given and may be null. Subscribers comparing it should guard for that.
     */
    public FinishEvent(String msgFlag,boolean isFinished) {
        this.msgFlag = msgFlag;
        this.isFinished = isFinished;
    }
    public String getMsgFlag(){
        return msgFlag;
    }
    public boolean getIsFinished(){
        return isFinished;
    }
}
