/*
 * Carries a client's ID, avatar, name, login token and student ID as plain strings, with no checks
 * on any value.
 */
package com.misanix.family.bean;

public class ClientData {
    private String clientId; //客户ID
    private String clientIcon; //头像
    private String clientName; //客户名称
    private String token; //token
    private String studentId; //学生Id

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientIcon() {
        return clientIcon;
    }

    public void setClientIcon(String clientIcon) {
        this.clientIcon = clientIcon;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getStudentId() {
        return studentId;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    /**
     * Fills all five fields, for use when the student ID is known.
     */
    public ClientData(String clientId, String clientIcon, String clientName, String token, String studentId) {
        this.clientId = clientId;
        this.clientIcon = clientIcon;
        this.clientName = clientName;
        this.token = token;
        this.studentId = studentId;
    }

    /**
     * Leaves every field null, for code that fills the object through the setters.
     */
    public ClientData() {
    }

    /**
     * Sets the first four fields only, so studentId stays null.
     */
    public ClientData(String clientId, String clientIcon, String clientName, String token) {
        this.clientId = clientId;
        this.clientIcon = clientIcon;
        this.clientName = clientName;
        this.token = token;
    }
}
