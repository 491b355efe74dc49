// Replaces the MiLink SDK's com.mi.milink.sdk.aidl.PacketData: one packet, a command string and
// protobuf bytes, plus the transport (mns) and business codes of an answer.
package com.mi.milink.sdk.aidl;

public class PacketData {
    private String command;
    private byte[] data;
    private int mnsCode;
    private int busiCode;

    public PacketData() {
    }

    public PacketData(String command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getMnsCode() {
        return mnsCode;
    }

    public void setMnsCode(int mnsCode) {
        this.mnsCode = mnsCode;
    }

    public int getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(int busiCode) {
        this.busiCode = busiCode;
    }
}
