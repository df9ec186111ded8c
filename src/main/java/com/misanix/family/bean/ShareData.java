/*
 * A callback with one method that receives a message string to share.
 */
package com.misanix.family.bean;

public interface ShareData{

    public void shareData(String message);
}
