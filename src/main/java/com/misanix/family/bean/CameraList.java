/*
 * Holds a camera list result. It carries an account-level state, end time, trial flag and pay
 * type, plus the cameras themselves as Cameras entries with name, open times, expiry, signature
 * and a transfer IP and port. The adapter reads cameraName and openTimes from each entry to build
 * its rows.
 */
package com.misanix.family.bean;

import java.util.ArrayList;

public class CameraList {

    private int state;
    private long end;
    private boolean isTry;
    /**
     * Null until setCameras is called; the getter returns the stored list itself, so a caller that
     * changes it changes this object.
     */
    private ArrayList<Cameras> cameras;
    private int payType;

    public ArrayList<Cameras> getCameras() {
        return cameras;
    }

    public void setCameras(ArrayList<Cameras> cameras) {
        this.cameras = cameras;
    }

    @Override
    public String toString() {
        // Prints only state and the camera list, leaving out end, isTry and payType.
        return "CameraList [state=" + state + ", cameras=" + cameras + "]";
    }

    /**
     * An inner, non-static class, so each Cameras instance holds a reference to an enclosing
     * CameraList and cannot be created without one.
     */
    public class Cameras {
        private int cameraId;
        private String transPort;
        private String cameraExpireDate;
        private String cameraName;
        private String cameraSignature;
        /**
         * Raw open-times text that TimeUtil.play_time parses into the start and end shown in each
         * adapter row.
         */
        private String openTimes;
        private String transIp;

        public String getCameraExpireDate() {
            return cameraExpireDate;
        }

        public void setCameraExpireDate(String cameraExpireDate) {
            this.cameraExpireDate = cameraExpireDate;
        }


        public String getCameraSignature() {
            return cameraSignature;
        }

        public void setCameraSignature(String cameraSignature) {
            this.cameraSignature = cameraSignature;
        }

        public String getCameraName() {
            return cameraName;
        }

        public void setCameraName(String cameraName) {
            this.cameraName = cameraName;
        }

        public int getCameraId() {
            return cameraId;
        }

        public void setCameraId(int cameraId) {
            this.cameraId = cameraId;
        }


        public String getOpenTimes() {
            return openTimes;
        }

        public void setOpenTimes(String openTimes) {
            this.openTimes = openTimes;
        }

        public String getTransIp() {
            return transIp;
        }

        public void setTransIp(String transIp) {
            this.transIp = transIp;
        }

        public String getTransPort() {
            return transPort;
        }

        public void setTransPort(String transPort) {
            this.transPort = transPort;
        }
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public boolean isTry() {
        return isTry;
    }

    public void setTry(boolean aTry) {
        isTry = aTry;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

}
