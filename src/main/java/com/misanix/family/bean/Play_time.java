/*
 * Holds one list of Time entries for each weekday, giving open-time data a typed form when it is
 * read back.
 */
package com.misanix.family.bean;

import java.util.ArrayList;

/**
 * 还原集合的数据类型
 **/
public class Play_time {

    /**
     * Fields are declared alphabetically, not in weekday order, and each list is null until its
     * setter is called.
     */
    private ArrayList<Time> friday;
    private ArrayList<Time> monday;
    private ArrayList<Time> saturday;
    private ArrayList<Time> sunday;
    private ArrayList<Time> thursday;
    private ArrayList<Time> tuesday;
    private ArrayList<Time> wednesday;

    /**
     * Each getter returns the stored list itself, not a copy, so changes a caller makes to it show
     * up here.
     */
    public ArrayList<Time> getFriday() {
        return friday;
    }

    public void setFriday(ArrayList<Time> friday) {
        this.friday = friday;
    }

    public ArrayList<Time> getMonday() {
        return monday;
    }

    public void setMonday(ArrayList<Time> monday) {
        this.monday = monday;
    }

    public ArrayList<Time> getSaturday() {
        return saturday;
    }

    public void setSaturday(ArrayList<Time> saturday) {
        this.saturday = saturday;
    }

    public ArrayList<Time> getSunday() {
        return sunday;
    }

    public void setSunday(ArrayList<Time> sunday) {
        this.sunday = sunday;
    }

    public ArrayList<Time> getThursday() {
        return thursday;
    }

    public void setThursday(ArrayList<Time> thursday) {
        this.thursday = thursday;
    }

    public ArrayList<Time> getTuesday() {
        return tuesday;
    }

    public void setTuesday(ArrayList<Time> tuesday) {
        this.tuesday = tuesday;
    }

    public ArrayList<Time> getWednesday() {
        return wednesday;
    }

    public void setWednesday(ArrayList<Time> wednesday) {
        this.wednesday = wednesday;
    }

}
