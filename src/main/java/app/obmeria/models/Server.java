/*
 * Realm-stored record of one server: display name, address, login name and password, type,
 * priority and several state flags, keyed by FbID. Callers build it through one of three
 * constructors, each filling a different subset of fields, then read and change it through plain
 * getters and setters. No method here checks, derives or validates any value.
 */
package app.obmeria.models;

import android.support.annotation.NonNull;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Server extends RealmObject {


    private String serverNameStr;
    private String serverIp;
    private boolean isSelected;

    /**
     * Realm treats FbID as the primary key, so two stored objects cannot share one FbID; the two
     * shorter constructors leave it unset.
     */
    @PrimaryKey
    private String FbID;

    /**
     * Separate from FbID; only the three-argument constructor with an id and setId ever assign it.
     */
    private String id;
    private boolean IsActive;
    private int Priority;
    private String UserName;
    private String Password;
    private String Type;
    private boolean IsConnectionFailed;
    private int Position;
    private int abc;

    /**
     * Realm needs this no-argument constructor to create objects when it reads them back.
     */
    public Server() {
    }

    /**
     * Only name, address and selection are set; every other field keeps its Java default of null,
     * false or 0.
     */
    public Server(String serverNameStr, String serverIp, boolean isSelected) {
        this.serverNameStr = serverNameStr;
        this.serverIp = serverIp;
        this.isSelected = isSelected;
    }

    /**
     * Fills every field except id, IsConnectionFailed, Position and abc, which stay at their
     * defaults.
     */
    public Server(String serverNameStr, String serverIp, boolean isSelected, String FbID, boolean IsActive, int Priority, String UserName, String Password, String Type) {
        this.serverNameStr = serverNameStr;
        this.serverIp = serverIp;
        this.isSelected = isSelected;
        this.FbID = FbID;
        this.IsActive = IsActive;
        this.Priority = Priority;
        this.UserName = UserName;
        this.Password = Password;
        this.Type = Type;
    }

    // The second argument is not stored
    public Server(@NonNull String id, String serverIp, String serverNameStr) {
        // Goes through setId, so id is filled while serverIp stays null and isSelected stays
        // false.
        setId(id);
        this.serverNameStr = serverNameStr;
    }


    public String getServerNameStr() {
        return serverNameStr;
    }

    public void setServerNameStr(String serverNameStr) {
        this.serverNameStr = serverNameStr;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFbID() {
        return FbID;
    }

    public void setFbID(String FbID) {
        this.FbID = FbID;
    }

    /**
     * Read with a get prefix rather than is, unlike isSelected and isConnectionFailed.
     */
    public boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean IsActive) {
        this.IsActive = IsActive;
    }

    public int getPriority() {
        return Priority;
    }

    public void setPriority(int Priority) {
        this.Priority = Priority;
    }

    public boolean isConnectionFailed() {
        return IsConnectionFailed;
    }

    public void setConnectionFailed(boolean connectionFailed) {
        IsConnectionFailed = connectionFailed;
    }

    public int getPosition() {
        return Position;
    }

    public void setPosition(int position) {
        Position = position;
    }

    public int getAbc() {
        return abc;
    }

    public void setAbc(int abc) {
        this.abc = abc;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String Password) {
        this.Password = Password;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }
}
